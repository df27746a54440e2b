package dev.alice.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The jobs against the test world (stubs/world.sh start, as the README's test command does): the
 * app runs in the phone's namespace, the station is reset to its factory state before each test.
 * Test names stay short: Robolectric puts them in the files directory's path, and the app's adb
 * server socket there must fit a Unix socket path (108 bytes).
 */
@RunWith(RobolectricTestRunner.class)
public class StationTest {
    private static final File STATION = new File("/tmp/alicebridge-world/station");
    private PhoneScreen.Phone phone;

    @Before public void fresh() throws Exception {
        assertTrue("the test world is not up: sh stubs/world.sh start", new File("/run/netns/phone").exists());
        assertEquals("", host("sh", "stubs/world.sh", "reset"));
        // Each test is a fresh start of the app's process, whose statics Robolectric keeps.
        Session.reset();
        Session.station = "";
        Session.stationInfo = java.util.Map.of();
        Session.wifiDone = Session.wifiSwitchPending = Session.wifiEditing = Session.yseReady = Session.zshReady = false;
        phone = new PhoneScreen.Phone();
        phone.app.getSharedPreferences("config", 0).edit().putString("resolver", "127.0.0.53").commit();
    }

    @After public void stop() throws Exception {
        phone.app.startService(new Intent(phone.app, BridgeService.class).setAction("stop"));
        waitFor(30, () -> journal().contains("\"Остановлено\""));
        phone.close();
    }

    @Test public void rootBridge() throws Exception {
        bridge();
        assertEquals("0", Session.stationInfo.get("UID"));
        assertEquals("Станция Мини 2", DeviceNames.name(Session.stationInfo));
        for (StationSetup.Step step : Session.setupSteps) assertEquals(step.title(), "Готово", step.status());
        waitFor(15, () -> journal().contains("\"NOERROR\"") && journal().contains("203.0.113.10"));
        assertTrue(host("iptables", "-t", "nat", "-S").contains("ALICE_DNS"));
        phone.step("tap Остановить мост");
        waitFor(20, () -> !Session.flowActive);
        assertFalse(host("iptables", "-t", "nat", "-S").contains("ALICE_DNS"));
    }

    @Test public void repair() throws Exception {
        File quasar = new File(STATION, "data/quasar");
        quasar.delete();
        Files.writeString(quasar.toPath(), "not a directory");
        phone.step("tap Запустить мост (root)");
        waitFor(40, () -> Session.setupSteps.stream().allMatch(step -> step.status().equals("Ошибка")));
        waitFor(10, () -> phone.screen().contains("Повторить настройку  ↻"));
        quasar.delete();
        phone.step("tap Повторить настройку  ↻");
        waitFor(20, () -> StationSetup.complete(Session.setupSteps));
    }

    @Test public void lostStation() throws Exception {
        bridge();
        host("ip", "netns", "exec", "station", "ip", "link", "set", "wlan0", "down");
        waitFor(40, () -> !Session.adbConnected);
        phone.settle(3_000);
        assertNotEquals(Session.Phase.ERROR, Session.phase);
        host("ip", "netns", "exec", "station", "ip", "link", "set", "wlan0", "up");
        waitFor(60, () -> Session.phase == Session.Phase.READY);
    }

    @Test public void yseAndZsh() throws Exception {
        bridge();
        phone.step("tap Установить YSE и Entware");
        waitFor(60, () -> Session.yseReady && !Session.busy);
        assertTrue(YseClient.command(phone.app, "install", "ent:htop").contains("Installing htop"));
        assertTrue(YseCatalog.parse(YseClient.command(phone.app, "list", null)).stream().anyMatch(item -> item.id().equals("ent:htop")));
        assertTrue(new File(STATION, "data/opt/bin/htop").canExecute());
        new File(STATION, "data/quasar/alicebridge-yse/lock").mkdir();
        try {
            YseClient.command(phone.app, "list", null);
            fail("the lock of another job let a second one run");
        } catch (java.io.IOException expected) {
            assertTrue(expected.getMessage().contains("Другая операция YSE ещё выполняется"));
        }
        new File(STATION, "data/quasar/alicebridge-yse/lock").delete();
        phone.step("tap Установить Zsh");
        waitFor(60, () -> Session.zshReady && !Session.busy);
        assertTrue(Files.readString(new File(STATION, "etc/passwd").toPath()).contains(":/data/opt/bin/alicebridge-login"));
    }

    @Test public void badBundle() throws Exception {
        bridge();
        // An APK whose Entware archive no longer matches the checksum in its descriptor.
        File apk = File.createTempFile("tampered", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/entware/aarch64-k3.10.json"));
            zip.write(phone.app.getAssets().open("entware/aarch64-k3.10.json").readAllBytes());
            zip.putNextEntry(new ZipEntry("assets/entware/aarch64-k3.10.bin"));
            zip.write("not the archive".getBytes(StandardCharsets.UTF_8));
        }
        AssetManager assets = AssetManager.class.getConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getAbsolutePath());
        Context tampered = new ContextWrapper(phone.app) {
            @Override public AssetManager getAssets() { return assets; }
        };
        NativeAdb adb = new NativeAdb(phone.app);
        assertTrue(adb.check(Session.station).connected());
        try {
            EntwareBootstrap.stage(tampered, adb, "entware");
            fail("a damaged bundle was staged");
        } catch (java.io.IOException expected) {
            assertEquals("Повреждён офлайн-комплект Entware", expected.getMessage());
        }
        assertFalse(new File(STATION, "tmp/alicebridge-offline").exists());
    }

    @Test public void homeWifi() throws Exception {
        bridge();
        waitFor(10, () -> phone.screen().contains("Подключить домашний Wi-Fi  →"));
        phone.step("tap Подключить домашний Wi-Fi  →");
        phone.step("type SSID домашней сети HomeNet");
        phone.step("type Не менее 8 символов secret123");
        phone.step("tap Подключить Алису");
        waitFor(90, () -> Session.wifiDone);
        assertEquals("192.168.1.20", Session.station);
        waitFor(5, () -> phone.screen().contains("Алиса в домашней сети"));
        assertTrue(Files.readString(new File(STATION, "bkupgrade/data/wpa_supplicant.conf").toPath())
                .contains("ssid=" + "HomeNet".chars().mapToObj(c -> String.format("%02x", c)).reduce("", String::concat)));
    }

    @Test public void terminal() throws Exception {
        bridge();
        phone.step("tap Терминал колонки");
        phone.settle(2_000);
        phone.step("type Команда id; uname -m");
        phone.step("tap Отправить");
        waitFor(10, () -> phone.screen().contains("uid=0(root)") && phone.screen().contains("aarch64"));
    }

    /** Starts the bridge in root mode as a person does and waits for the station to be ready. */
    private void bridge() throws Exception {
        phone.step("tap Запустить мост (root)");
        waitFor(60, () -> Session.phase == Session.Phase.READY && StationSetup.complete(Session.setupSteps));
    }

    private String journal() {
        try {
            return Files.readString(new File(phone.app.getFilesDir(), "session.jsonl").toPath());
        } catch (java.io.IOException e) {
            return "";
        }
    }

    private void waitFor(int seconds, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("not within " + seconds + " s:\n" + phone.screen());
            phone.settle(500);
        }
    }

    private static String host(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return output.trim();
    }
}
