package dev.alice.bridge;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONObject;

/** The bridge: hotspot DNS, the station's ADB, its setup and the jobs the screens ask for. */
public final class BridgeService extends Service {
    /** The station's wlan0 MAC, which stays the same when its address changes. */
    private static final String STATION_MAC = "ip link show wlan0 2>/dev/null | awk '/ether/{print $2}'";
    private final ExecutorService ops = Executors.newSingleThreadExecutor();
    private Thread flow, search;
    private DnsProxy proxy;
    private IShizukuNetwork shizuku;
    private volatile ParcelFileDescriptor tun;
    private LocalNetwork network;
    private String iface = "";

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("bridge", "AliceBridge", NotificationManager.IMPORTANCE_LOW));
        startForeground(1, new Notification.Builder(this, "bridge").setContentTitle("AliceBridge")
                .setContentText("Мост с колонкой работает").setSmallIcon(android.R.drawable.stat_sys_data_bluetooth).build());
        String action = intent == null || intent.getAction() == null ? "" : intent.getAction();
        switch (action) {
            case "start" -> start();
            case "stop" -> ops.execute(this::stop);
            case "repair" -> operation("Повтор настройки", this::setup, message -> { });
            case "yse" -> operation("YSE", adb -> YseClient.ensure(this, adb), message -> Session.yseStatus = "Ошибка YSE: " + message);
            case "zsh" -> operation("Zsh", adb -> YseClient.installZsh(this, adb), message -> Session.zshStatus = "Ошибка Zsh: " + message);
            case "home-wifi" -> operation("Домашний Wi-Fi", adb -> homeWifi(adb, intent.getStringExtra("ssid"), intent.getStringExtra("password")), message -> Session.wifiStatus = message);
            case "find-home" -> ops.execute(() -> findHome(intent.getStringExtra("host")));
            default -> { }
        }
        return START_NOT_STICKY;
    }

    private interface Job { void run(NativeAdb adb) throws Exception; }

    /** Runs a job on its own ADB client against the current station, one job at a time. */
    private void operation(String name, Job job, Consumer<String> failed) {
        ops.execute(() -> {
            Session.busy = true;
            try {
                NativeAdb adb = new NativeAdb(this);
                NativeAdb.Check check = adb.check(Session.station);
                if (!check.connected()) throw new java.io.IOException(check.status());
                job.run(adb);
            } catch (Exception e) {
                String message = e.getMessage() == null ? e.toString() : e.getMessage();
                failed.accept(message);
                Session.log(this, "ERROR", name, message, "Ошибка");
            } finally {
                Session.busy = false;
                Diagnostics.checkpoint(this);
            }
        });
    }

    private SharedPreferences config() { return getSharedPreferences("config", MODE_PRIVATE); }

    private synchronized void start() {
        if (Session.flowActive) return;
        Session.reset();
        Session.flowActive = Session.running = true;
        Session.phase = Session.Phase.STARTING;
        flow = new Thread(this::run, "bridge-flow");
        flow.start();
    }

    private void run() {
        NativeAdb adb = new NativeAdb(this);
        try {
            String resolver = config().getString("resolver", "77.88.8.8");
            Session.log(this, "APP", "BridgeService", "Режим: " + (ShizukuNetwork.selected(this) ? "Shizuku" : "root") + " · DNS " + resolver, "Запуск");
            if (ShizukuNetwork.selected(this)) startShizuku(resolver); else startRoot(resolver);
            Session.phase = Session.Phase.WAITING_STATION;
            long lastScan = 0, lastCheck = 0;
            while (!Session.stopRequested) {
                String neighbours = neighbours();
                String hint = config().getString("last_station_mac", "");
                synchronized (Session.class) {
                    Session.followStation(this, Session.tracker.discoverNeighbors(neighbours, network, hint, trackerClock()));
                }
                long now = System.currentTimeMillis();
                if (Session.station.isEmpty() && now - lastScan > 15_000) { lastScan = now; discover(adb); }
                if (!Session.station.isEmpty() && (!Session.adbConnected || now - lastCheck > 10_000)) {
                    lastCheck = now;
                    connect(adb);
                }
                if (shizuku != null) {
                    // The service stops itself when Android changes the hotspot's upstream or drops the test network.
                    ShizukuNetwork.lastStatus = shizuku.status();
                    String error = new JSONObject(ShizukuNetwork.lastStatus).optString("error");
                    if (!error.isEmpty()) throw new java.io.IOException(error);
                }
                Diagnostics.checkpoint(this);
                Thread.sleep(2_000);
            }
        } catch (InterruptedException ignored) {
        } catch (Exception e) {
            Session.problem = e.getMessage() == null ? e.toString() : e.getMessage();
            Session.phase = Session.Phase.ERROR;
            Session.log(this, "ERROR", "BridgeService", Session.problem, "Ошибка");
            // The error stays on the screen; what the flow set up is undone as stop does, and start works again.
            teardown();
            Session.flowActive = Session.running = false;
        } finally {
            adb.close();
        }
    }

    private void startRoot(String resolver) throws Exception {
        RootShell.Result id = RootShell.run(this, "id", 10);
        id.requireSuccess();
        Session.root = id.output();
        Session.progress.mark("root");
        for (int i = 0; i < 60 && iface.isEmpty() && !Session.stopRequested; i++) {
            iface = hotspotInterface();
            if (iface.isEmpty()) { Session.problem = "Включите точку доступа на телефоне"; Thread.sleep(1_000); }
        }
        if (iface.isEmpty()) throw new java.io.IOException("Точка доступа не найдена");
        Session.problem = "";
        Session.hotspot = iface;
        RootShell.run(this, RootShell.cleanup(), 20).requireSuccess();
        RootShell.run(this, RootShell.routing(iface, network.cidr(), network.gateway()), 20).requireSuccess();
        Session.log(this, "ROOT", iface, "DNS " + network.cidr() + " → " + network.gateway() + ":5354", "Маршрут DNS");
        proxy = new DnsProxy(this, network, resolver);
        proxy.start();
        Session.progress.mark("dns");
    }

    private void startShizuku(String resolver) throws Exception {
        shizuku = ShizukuNetwork.bind(this);
        ParcelFileDescriptor opened = tun = shizuku.prepare(resolver, new Binder());
        new Thread(() -> {
            try {
                new TunRelay(this, new FileInputStream(opened.getFileDescriptor()), new FileOutputStream(opened.getFileDescriptor())).run();
            } catch (Exception e) {
                // stopHotspot closes the tun on purpose; any other end is an error.
                if (tun == opened) Session.log(this, "ERROR", "Shizuku", String.valueOf(e.getMessage()), "Ошибка");
            }
        }, "shizuku-tun").start();
        String passphrase = config().getString("hotspot_passphrase", "");
        if (passphrase.isEmpty()) {
            passphrase = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            config().edit().putString("hotspot_passphrase", passphrase).apply();
        }
        String ssid = config().getString("hotspot_ssid", "AliceBridge");
        ShizukuNetwork.lastStatus = shizuku.startHotspot(ssid, passphrase);
        iface = new JSONObject(ShizukuNetwork.lastStatus).optString("interface");
        if (!locate(iface)) throw new java.io.IOException("У точки доступа " + iface + " нет адреса IPv4");
        Session.hotspot = iface + " · «" + ssid + "» · пароль " + passphrase;
        Session.log(this, "SHIZUKU", iface, shizuku.probe(), "Проверка DNS");
    }

    /** The first up Wi-Fi hotspot interface with a private IPv4 address; sets network. */
    private String hotspotInterface() throws Exception {
        for (NetworkInterface candidate : Collections.list(NetworkInterface.getNetworkInterfaces()))
            if (candidate.isUp() && candidate.getName().matches("(ap|swlan|wlan)[0-9]+") && locate(candidate.getName()))
                return candidate.getName();
        return "";
    }

    private boolean locate(String iface) throws Exception {
        NetworkInterface found = NetworkInterface.getByName(iface);
        if (found == null) return false;
        for (InterfaceAddress address : found.getInterfaceAddresses())
            if (address.getAddress() instanceof Inet4Address && address.getAddress().isSiteLocalAddress()) {
                network = new LocalNetwork(address.getAddress().getHostAddress(), address.getNetworkPrefixLength());
                Session.network = network.cidr();
                return true;
            }
        return false;
    }

    private String neighbours() throws Exception {
        if (shizuku != null) return iface.isEmpty() ? "" : shizuku.neighbors(iface);
        RootShell.Result result = RootShell.run(this, "ip neigh show dev " + RootShell.quote(iface), 5);
        return result.code() == 0 ? result.output() : "";
    }

    /** Without a tracked address: probe the hotspot subnet for ADB and take a sole speaker. */
    private void discover(NativeAdb adb) throws Exception {
        Session.discoveryRunning = true;
        Session.discoveryStatus = "Ищем колонку в сети точки доступа";
        Map<String, String> found = new LinkedHashMap<>();
        for (String host : StationDiscovery.candidates(config().getString("last_station", "")))
            if (network.client(host)) {
                NativeAdb.Check check = adb.check(host);
                if (check.connected()) found.put(host, check.status());
            }
        Session.discoveredStations.clear();
        Session.discoveredStations.putAll(found);
        String sole = StationDiscovery.soleSpeaker(found);
        Session.discoveryStatus = found.isEmpty() ? "Колонка пока не найдена" : sole.isEmpty() ? "Найдено несколько колонок" : "Найдена колонка " + sole;
        Session.discoveryRunning = false;
        synchronized (Session.class) {
            if (!sole.isEmpty()) Session.followStation(this, Session.tracker.observe(sole, trackerClock()));
        }
    }

    private void connect(NativeAdb adb) throws Exception {
        Session.phase = Session.Phase.CONNECTING;
        Session.adbAttempts++;
        Session.lastAdbAttempt = System.currentTimeMillis();
        NativeAdb.Check check = adb.check(Session.station);
        Session.adb = check.status();
        if (!check.connected()) {
            if (Session.adbConnected) Session.log(this, "ADB", Session.station, check.detail(), "Связь потеряна");
            Session.adbConnected = false;
            Session.phase = Session.Phase.WAITING_STATION;
            return;
        }
        if (Session.adbConnected) { Session.phase = Session.Phase.READY; return; }
        Session.adbConnected = true;
        Session.log(this, "ADB", Session.station, check.detail(), check.status());
        readInfo(adb);
        if (!"0".equals(Session.stationInfo.get("UID"))) {
            Session.log(this, "ADB", Session.station, adb.rootStation().output(), "adb root");
            // adbd restarts as root and drops its connections: wait, bounded, until it answers again.
            for (int i = 0; i < 15 && !adb.check(Session.station).connected(); i++) Thread.sleep(2_000);
            readInfo(adb);
        }
        Session.phase = Session.Phase.SETUP;
        YseClient.inspect(adb);
        YseClient.inspectZsh(adb);
        setup(adb);
        Session.phase = Session.Phase.READY;
    }

    /** Runs the steps not done yet and journals each answer; the first station reboots once they all are. */
    private void setup(NativeAdb adb) throws Exception {
        boolean station1 = Station1Plan.matches(Session.stationInfo);
        StationSetup.run(adb, station1);
        for (StationSetup.Step step : Session.setupSteps)
            Session.log(this, "SETUP", step.title(), step.output(), step.status());
        if (station1 && StationSetup.complete(Session.setupSteps)) rebootOnce(adb);
    }

    /** The tracker's one clock, the one DnsProxy observes with. */
    private static long trackerClock() {
        return System.nanoTime() / 1_000_000;
    }

    /** The first station takes its ADB markers only after a reboot, once per station. */
    private void rebootOnce(NativeAdb adb) throws Exception {
        SharedPreferences boot = getSharedPreferences("station1", MODE_PRIVATE);
        String key = Session.stationInfo.getOrDefault("MAC", Session.station);
        if (boot.contains(key)) return;
        boot.edit().putLong(key, System.currentTimeMillis()).apply();
        config().edit().putBoolean("reboot_required", false).putLong("workflow_boot", System.currentTimeMillis()).apply();
        Session.log(this, "ADB", Session.station, adb.rebootStation().output(), "Перезагрузка");
        Session.adbConnected = false;
    }

    private void readInfo(NativeAdb adb) throws Exception {
        NativeAdb.Result info = adb.shell("""
                echo "UPTIME=$(cut -d' ' -f1 /proc/uptime)"
                echo "DATA=$(df -Pk /data | tail -n 1 | awk '{print $4}')"
                echo "UID=$(id -u)"
                echo "VERSION=$(cat /system/vendor/quasar/version_full 2>/dev/null)"
                echo "KERNEL=$(uname -r)"
                echo "BUILDNAME=$(cat /etc/buildname 2>/dev/null)"
                echo "PLATFORM=$(getprop ro.board.platform 2>/dev/null)"
                echo "DEVICE=$(getprop ro.product.device 2>/dev/null)"
                echo "HOSTNAME=$(hostname 2>/dev/null)"
                echo "MODEL=$(getprop ro.product.model 2>/dev/null)"
                """ + "echo \"MAC=$(" + STATION_MAC + ")\"\n");
        if (info.code() != 0) { Session.stationInfoError = "Не удалось прочитать данные колонки: " + info.output(); return; }
        Map<String, String> values = new LinkedHashMap<>();
        for (String line : info.output().split("\\R")) {
            int at = line.indexOf('=');
            if (at > 0 && at < line.length() - 1) values.put(line.substring(0, at), line.substring(at + 1).trim());
        }
        Session.stationInfo = values;
        Session.stationInfoError = "";
        if (values.containsKey("MAC")) config().edit().putString("last_station_mac", values.get("MAC")).putString("last_station", Session.station).apply();
        Session.log(this, "STATION", Session.station, info.output(), "Данные колонки");
    }

    private void homeWifi(NativeAdb adb, String ssid, String password) throws Exception {
        Session.wifiStatus = "Сохраняем настройки домашней сети…";
        NativeAdb.Result result = adb.shell(HomeWifi.script(ssid, password));
        if (result.code() != 0) throw new java.io.IOException(result.output());
        config().edit().putString("home_ssid", ssid).apply();
        Session.homeSsid = ssid;
        Session.wifiStatus = result.output();
        Session.wifiWaitStarted = 0;
        Session.wifiSearchAttempts = 0;
        Session.wifiDone = false;
        Session.wifiSwitchPending = true;
        Session.log(this, "WIFI", ssid, result.output(), "Сеть сохранена");
        // The pending screen promises a search every 10 seconds until the station answers.
        if (search != null) search.interrupt();
        search = new Thread(() -> {
            try {
                while (Session.wifiSwitchPending && !Session.wifiDone) {
                    Thread.sleep(10_000);
                    if (Session.wifiSwitchPending && !Session.wifiSearching) ops.execute(() -> findHome(""));
                }
            } catch (InterruptedException ignored) { }
        }, "home-wifi-search");
        search.start();
    }

    /** Looks for the same station (same wlan0 MAC) at a new address and moves the session there. */
    private void findHome(String host) {
        if (Session.wifiSearching) return;
        Session.wifiSearching = true;
        Session.wifiSearchAttempts++;
        try {
            List<String> candidates = StationDiscovery.candidates(host);
            String mac = config().getString("last_station_mac", "");
            NativeAdb adb = new NativeAdb(this);
            for (String candidate : candidates) {
                // A station still on the hotspot (or back there after a rollback) is not at home.
                if (network != null && network.client(candidate) || !adb.check(candidate).connected()) continue;
                NativeAdb.Result id = adb.shell(STATION_MAC);
                if (id.code() != 0 || !id.output().trim().equalsIgnoreCase(mac)) continue;
                String previous = Session.station;
                synchronized (Session.class) {
                    // The tracker follows the station to its home address, off the hotspot.
                    Session.tracker.reset();
                    Session.station = Session.tracker.observe(candidate, trackerClock());
                }
                config().edit().putString("last_station", candidate).apply();
                Session.wifiSwitchPending = false;
                Session.wifiDone = true;
                Session.directMode = true;
                Session.wifiStatus = "Алиса подключена к «" + Session.homeSsid + "» · " + candidate;
                Session.log(this, "WIFI", candidate, previous + " → " + candidate, "Колонка найдена");
                stopHotspot();
                return;
            }
            Session.wifiStatus = "Колонка пока не ответила · попытка " + Session.wifiSearchAttempts;
        } catch (Exception e) {
            Session.wifiStatus = "Поиск: " + e.getMessage();
        } finally {
            Session.wifiSearching = false;
        }
    }

    /** The hotspot's DNS redirect and proxy end; the station stays reachable on the home network. */
    private void stopHotspot() {
        if (proxy != null) proxy.close();
        proxy = null;
        try {
            ParcelFileDescriptor closing = tun;
            tun = null;
            if (closing != null) closing.close();
            if (shizuku != null) shizuku.stop();
            else RootShell.run(this, RootShell.cleanup(), 20).requireSuccess();
        } catch (Exception e) {
            Session.log(this, "ERROR", "Точка доступа", String.valueOf(e.getMessage()), "Ошибка");
        }
        Session.hotspot = "";
        iface = "";
    }

    /** The DNS redirect and proxy, the Shizuku hotspot and its service end. */
    private void teardown() {
        stopHotspot();
        if (shizuku != null) try { shizuku.destroy(); } catch (Exception ignored) { }
        shizuku = null;
        ShizukuNetwork.unbind();
    }

    private void stop() {
        Session.stopRequested = true;
        if (flow != null) { flow.interrupt(); try { flow.join(15_000); } catch (InterruptedException ignored) { } }
        if (search != null) search.interrupt();
        teardown();
        Session.reset();
        Session.log(this, "APP", "BridgeService", "DNS, маршрут и ADB остановлены", "Остановлено");
        Diagnostics.checkpoint(this);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }
}
