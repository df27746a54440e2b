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
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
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
import org.robolectric.shadows.ShadowToast;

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
        // The first start ends in an error (DnsProxy's port is taken): it is undone and start works again.
        try (DatagramSocket taken = new DatagramSocket(new InetSocketAddress("192.168.43.1", 5354))) {
            phone.step("tap Запустить мост (root)");
            waitFor(20, () -> Session.phase == Session.Phase.ERROR && !Session.flowActive);
            waitFor(5, () -> phone.screen().contains("Мост: остановлен · ERROR"));
            assertFalse(host("iptables", "-t", "nat", "-S").contains("ALICE_DNS"));
        }
        bridge();
        assertEquals("0", Session.stationInfo.get("UID"));
        assertEquals("Станция Мини 2", DeviceNames.name(Session.stationInfo));
        waitFor(15, () -> journal().contains("\"NOERROR\"") && journal().contains("203.0.113.10"));
        assertTrue(host("iptables", "-t", "nat", "-S").contains("ALICE_DNS"));
        phone.step("tap Остановить мост");
        waitFor(20, () -> !Session.flowActive);
        assertFalse(host("iptables", "-t", "nat", "-S").contains("ALICE_DNS"));
    }

    @Test public void unrooted() throws Exception {
        // adbd runs as the shell user until `adb root`, which restarts it and drops its connections.
        Files.writeString(new File(STATION, "system/build.prop").toPath(), "ro.secure=1\n", java.nio.file.StandardOpenOption.APPEND);
        bridge();
        assertEquals("0", Session.stationInfo.get("UID"));
        assertTrue(journal().contains("restarting adbd as root"));
        waitFor(5, () -> phone.screen().contains("Доступ: root · UID 0"));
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
        // The repaired steps' answers are journaled, as the first run's are.
        waitFor(5, () -> journal().contains("alicebridge-ota-disabled\",\"status\":\"Готово\""));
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
        // An earlier yamd build is removed before YSE is installed.
        File yamd = new File(STATION, "data/quasar/yam/bin/yamd");
        yamd.getParentFile().mkdirs();
        Files.writeString(yamd.toPath(), "");
        Files.writeString(new File(STATION, "data/quasar/yam/alicebridge-release").toPath(), "");
        bridge();
        phone.step("tap Установить YSE и Entware");
        waitFor(60, () -> Session.yseReady && !Session.busy);
        assertFalse(yamd.exists());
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

    @Test public void packages() throws Exception {
        bridge();
        phone.step("tap Установить YSE и Entware");
        waitFor(60, () -> Session.yseReady && !Session.busy);
        waitFor(10, () -> phone.screen().contains("Пакеты YSE  →"));
        phone.step("tap Пакеты YSE  →");
        waitFor(20, () -> phone.screen().contains("libpthread"));
        phone.step("tap Каталог");
        waitFor(20, () -> phone.screen().contains("htop"));
        phone.step("type Поиск по названию и описанию process viewer");
        assertFalse(phone.screen().contains("libpthread"));
        phone.step("tap Установить по имени");
        phone.step("tap Установить");
        assertEquals("Введите имя пакета", ShadowToast.getTextOfLatestToast().toString());
        phone.step("type Название или источник:название ent:htop");
        phone.step("tap Установить");
        phone.step("tap Установить");
        waitFor(30, () -> phone.screen().contains("3.2.1-1 · Entware · установлен"));
        assertTrue(new File(STATION, "data/opt/bin/htop").canExecute());
        phone.step("tap htop");
        phone.step("tap Удалить пакет");
        phone.step("tap Удалить");
        waitFor(30, () -> !phone.screen().contains("htop") && !phone.screen().contains("Удаляем"));
        assertFalse(new File(STATION, "data/opt/bin/htop").exists());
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
        phone.wifi("HomeNet");
        bridge();
        waitFor(10, () -> phone.screen().contains("Подключить домашний Wi-Fi  →"));
        phone.step("tap Подключить домашний Wi-Fi  →");
        waitFor(5, () -> phone.screen().contains("[HomeNet]") && phone.screen().contains("Название текущей сети подставлено"));
        // A wrong passphrase: the station rolls back to the hotspot, where the search does not count it as home.
        phone.step("type Не менее 8 символов wrong-pass");
        phone.step("tap Подключить Алису");
        File switchLog = new File(STATION, "data/quasar/alicebridge-wifi-switch.log");
        waitFor(60, () -> { try { return Files.readString(switchLog.toPath()).contains("ROLLED_BACK"); } catch (IOException e) { return false; } });
        // A whole search after the rollback, with the station back on the hotspot.
        int rolledBack = Session.wifiSearchAttempts;
        waitFor(40, () -> Session.wifiSearchAttempts > rolledBack + 1 && Session.adbConnected);
        assertFalse(Session.wifiDone);
        assertEquals("192.168.43.20", Session.station);
        assertTrue(Session.wifiStatus.startsWith("Колонка пока не ответила"));
        phone.step("tap Изменить название сети или пароль");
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

    @Test public void tun() throws Exception {
        // The Shizuku mode's tun, served by the code BridgeService runs on it, with packets as Android's
        // tethering sends them from the test network's address.
        BlockingQueue<byte[]> toApp = new LinkedBlockingQueue<>(), fromApp = new LinkedBlockingQueue<>();
        InputStream tunIn = new InputStream() {
            @Override public int read() { throw new UnsupportedOperationException(); }
            @Override public int read(byte[] b, int off, int len) {
                byte[] packet = toApp.poll();
                while (packet == null) try { packet = toApp.poll(1, TimeUnit.SECONDS); } catch (InterruptedException e) { return -1; }
                System.arraycopy(packet, 0, b, off, packet.length);
                return packet.length == 0 ? -1 : packet.length;
            }
        };
        OutputStream tunOut = new OutputStream() {
            @Override public void write(int b) { throw new UnsupportedOperationException(); }
            @Override public void write(byte[] b, int off, int len) { fromApp.add(Arrays.copyOfRange(b, off, off + len)); }
        };
        Thread relay = new Thread(() -> { try { new TunRelay(phone.app, tunIn, tunOut).run(); } catch (Exception ignored) { } });
        relay.start();
        byte[] query = DnsWire.query("quasar.yandex.net", 1, 0x1234);
        toApp.add(packet(17, "127.0.0.53", 40000, 53, 0, 0, 0, query));
        byte[] dns = next(fromApp, 17, "127.0.0.53", 53, 40000);
        assertEquals(List.of("203.0.113.10"), DnsWire.ipv4Answers(Arrays.copyOfRange(dns, 28, dns.length)));
        try (ServerSocket web = new ServerSocket(80, 1, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try (Socket client = web.accept()) {
                    client.getInputStream().readAllBytes();
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nSet-Cookie: id=1\r\n\r\nhello".getBytes(StandardCharsets.US_ASCII));
                } catch (IOException ignored) { }
            }).start();
            toApp.add(packet(6, "127.0.0.1", 40001, 80, 1000, 0, 0x02, new byte[0]));
            byte[] synAck = next(fromApp, 6, "127.0.0.1", 80, 40001);
            assertEquals(0x12, synAck[33]);
            assertEquals(1001, i32(synAck, 28));
            int server = i32(synAck, 24) + 1;
            byte[] request = "GET / HTTP/1.1\r\nHost: example.com\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
            toApp.add(packet(6, "127.0.0.1", 40001, 80, 1001, server, 0x18, request));
            toApp.add(packet(6, "127.0.0.1", 40001, 80, 1001 + request.length, server, 0x11, new byte[0]));
            StringBuilder relayed = new StringBuilder();
            byte[] segment = synAck;
            while ((segment[33] & 0x01) == 0) {
                segment = next(fromApp, 6, "127.0.0.1", 80, 40001);
                relayed.append(new String(segment, 40, segment.length - 40, StandardCharsets.US_ASCII));
            }
            // The app's FIN comes after the response and acknowledges the request and our FIN.
            assertEquals(1002 + request.length, i32(segment, 28));
            assertTrue(relayed.toString(), relayed.toString().endsWith("\r\n\r\nhello"));
        }
        waitFor(5, () -> journal().contains("Тело ответа: 5 байт\\nhello") && journal().contains("set-cookie: [скрыто]"));
        // A flow whose connect fails is reset; other packets are journaled in one group when the tun ends.
        toApp.add(packet(6, "127.0.0.1", 40002, 81, 5000, 0, 0x02, new byte[0]));
        assertEquals(0x14, next(fromApp, 6, "127.0.0.1", 81, 40002)[33]);
        toApp.add(packet(17, "127.0.0.1", 40003, 123, 0, 0, 0, new byte[8]));
        toApp.add(packet(17, "127.0.0.1", 40003, 123, 0, 0, 0, new byte[8]));
        toApp.add(new byte[0]);
        relay.join(5_000);
        assertTrue(journal().contains("IPv4 UDP 198.18.77.1 → 127.0.0.1 ports=40003→123 × 2"));
    }

    /** An IPv4 packet from the test network's address, checksums left out (the app does not check them). */
    private static byte[] packet(int protocol, String to, int from, int port, int seq, int ack, int flags, byte[] data) throws Exception {
        int header = protocol == 17 ? 8 : 20;
        ByteBuffer packet = ByteBuffer.allocate(20 + header + data.length);
        packet.put((byte) 0x45).put((byte) 0).putShort((short) packet.capacity()).putInt(0).put((byte) 64).put((byte) protocol).putShort((short) 0);
        packet.put(InetAddress.getByName("198.18.77.1").getAddress()).put(InetAddress.getByName(to).getAddress()).putShort((short) from).putShort((short) port);
        if (protocol == 17) packet.putShort((short) (8 + data.length)).putShort((short) 0);
        else packet.putInt(seq).putInt(ack).put((byte) 0x50).put((byte) flags).putShort((short) 65535).putInt(0);
        return packet.put(data).array();
    }

    /** The next packet the app writes into the tun: back to the test network's address, with right checksums. */
    private static byte[] next(BlockingQueue<byte[]> fromApp, int protocol, String from, int port, int to) throws Exception {
        byte[] p = fromApp.poll(10, TimeUnit.SECONDS);
        assertTrue("nothing came back", p != null);
        assertEquals(0x45, p[0]);
        assertEquals(protocol, p[9]);
        assertEquals(from, InetAddress.getByAddress(Arrays.copyOfRange(p, 12, 16)).getHostAddress());
        assertEquals("198.18.77.1", InetAddress.getByAddress(Arrays.copyOfRange(p, 16, 20)).getHostAddress());
        assertEquals(port, ((p[20] & 0xff) << 8) | (p[21] & 0xff));
        assertEquals(to, ((p[22] & 0xff) << 8) | (p[23] & 0xff));
        assertEquals("IP checksum", 0, checksum(p, 0, 20, 0));
        assertEquals("UDP/TCP checksum", 0, checksum(p, 20, p.length - 20, (~checksum(p, 12, 8, 0) & 0xffff) + protocol + p.length - 20));
        return p;
    }

    /** The Internet checksum over b[at, at + length) added to sum: 0 where the packet's own checksum is right. */
    private static int checksum(byte[] b, int at, int length, long sum) {
        for (int i = 0; i < length; i += 2) sum += ((b[at + i] & 0xff) << 8) | (i + 1 < length ? b[at + i + 1] & 0xff : 0);
        while (sum >> 16 != 0) sum = (sum & 0xffff) + (sum >> 16);
        return (int) ~sum & 0xffff;
    }

    private static int i32(byte[] p, int at) {
        return ByteBuffer.wrap(p).getInt(at);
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
