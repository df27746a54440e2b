package dev.alice.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test public void mainScreenOpensThroughTheStart() throws Exception {
        PhoneScreen.Phone phone = new PhoneScreen.Phone();
        String screen = phone.screen();
        for (String button : new String[] {"Запустить мост (root)", "Без root: через Shizuku", "Остановить мост",
                "Установить YSE и Entware", "Установить Zsh", "Терминал колонки", "Сохранить диагностику", "Подробно"})
            assertTrue(button, screen.contains(button));
        phone.step("tap Терминал колонки");
        assertEquals(TerminalActivity.class, phone.top().getClass());
        phone.settle(1500);
        assertTrue(phone.screen().contains("Нет соединения ADB"));
        phone.close();
    }

    @Test public void journalShowsLoggedEvents() throws Exception {
        PhoneScreen.Phone phone = new PhoneScreen.Phone();
        Session.log(phone.app, "DNS", "192.168.43.7", "quasar.yandex.net · A → 127.0.0.53 · UDP", "NOERROR");
        Session.log(phone.app, "DNS", "192.168.43.7", "quasar.yandex.net · A → 127.0.0.53 · UDP", "NOERROR");
        phone.settle(1200);
        assertTrue(phone.screen(), phone.screen().contains("DNS · NOERROR · ×2"));
        phone.step("tap Подробно");
        // The detailed journal shows each event whole: both queries with their upstream, none folded.
        String detailed = phone.screen();
        assertEquals(detailed, 2, detailed.split("quasar.yandex.net · A → 127.0.0.53 · UDP", -1).length - 1);
        assertFalse(detailed.contains("×2"));
        phone.close();
    }

    @Test public void guideRefusesWithoutShizuku() throws Exception {
        PhoneScreen.Phone phone = new PhoneScreen.Phone();
        phone.step("tap Без root: через Shizuku");
        assertTrue(phone.screen().contains("Shizuku не запущен или доступ ещё не разрешён"));
        phone.step("tap Разрешить доступ AliceBridge");
        assertEquals("Сначала запустите службу в приложении Shizuku", ShadowToast.getTextOfLatestToast());
        phone.step("tap Начать через Shizuku");
        assertFalse(ShizukuNetwork.selected(phone.app));
        assertTrue(phone.services.isEmpty());
        phone.close();
    }

    @Test public void diagnosticsExportLeavesSecretsOut() throws Exception {
        PhoneScreen.Phone phone = new PhoneScreen.Phone();
        phone.app.getSharedPreferences("config", 0).edit().putString("hotspot_passphrase", "sekret-hotspot-42")
                .putString("hotspot_ssid", "AliceBridge").apply();
        Session.log(phone.app, "WIFI", "test", "ключ sekret-hotspot-42", "Сеть");
        File zip = new File("target/alicebridge-diagnostics.zip");
        zip.delete();
        phone.step("tap Сохранить диагностику");
        for (int i = 0; i < 120 && !"Диагностика сохранена".equals(String.valueOf(ShadowToast.getTextOfLatestToast())); i++) phone.settle(500);
        assertEquals("Диагностика сохранена", String.valueOf(ShadowToast.getTextOfLatestToast()));
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) entries.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        for (String name : new String[] {"README.txt", "phone-app.json", "state-current.json", "events.jsonl", "phone-network.txt", "adb-and-station.txt", "collection.txt"})
            assertTrue(name, entries.containsKey(name));
        entries.forEach((name, text) -> assertFalse(name, text.contains("sekret-hotspot-42")));
        assertTrue(entries.get("events.jsonl").contains("<скрыто>"));
        phone.close();
    }

    @Test public void crashOnABackgroundThreadIsJournaled() throws Exception {
        // A fresh process: MainActivity installs the handler for this app, not an earlier test's.
        java.lang.reflect.Field installed = Diagnostics.class.getDeclaredField("crashHandlerInstalled");
        installed.setAccessible(true);
        installed.set(null, false);
        PhoneScreen.Phone phone = new PhoneScreen.Phone();
        Thread worker = new Thread(() -> { throw new IllegalStateException("сбой в фоне"); }, "worker");
        worker.start();
        worker.join();
        String journal = new String(java.nio.file.Files.readAllBytes(new File(phone.app.getFilesDir(), "session.jsonl").toPath()), StandardCharsets.UTF_8);
        assertTrue(journal, journal.contains("\"CRASH\"") && journal.contains("сбой в фоне"));
        phone.close();
    }

    @Test public void trackerPicksTheHintedVendor() {
        String neighbours = "192.168.43.7 dev ap0 lladdr 3c:28:6d:01:02:03 REACHABLE\n"
                + "192.168.43.20 dev ap0 lladdr 02:00:5e:10:00:20 STALE\n";
        assertEquals("192.168.43.20", new StationTracker().discoverNeighbors(neighbours, new LocalNetwork("192.168.43.1", 24), "02:00:5E", 1));
    }

    @Test public void packetMetadataRules() {
        byte[] udp = new byte[28];
        udp[0] = 0x45; udp[9] = 17; udp[12] = (byte) 192; udp[13] = (byte) 168; udp[14] = 43; udp[15] = 7;
        udp[16] = (byte) 224; udp[19] = 1; udp[20] = 0x14; udp[21] = (byte) 0xe9; udp[23] = 53;
        assertEquals("IPv4 UDP 192.168.43.7 → 224.0.0.1 ports=5353→53 bytes=28 MULTICAST", PacketMetadata.describe(udp, 28));
        udp[6] = 0x20; udp[7] = 1;
        assertFalse(PacketMetadata.describe(udp, 28).contains("ports"));
        assertEquals("IPv4 truncated", PacketMetadata.describe(udp, 19));
        udp[0] = 0x4f;
        assertEquals("IPv4 invalid IHL", PacketMetadata.describe(udp, 28));
        assertEquals("IPv6 truncated bytes=8", PacketMetadata.describe(new byte[] {0x60, 0, 0, 0, 0, 0, 0, 0}, 8));
    }
}
