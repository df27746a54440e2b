/*
 * Collects the app's runtime state into JSON and keeps it both on disk and in an exported zip
 * report. state gathers Session fields, the setup steps and selected shared preferences into one
 * object. checkpoint writes that object to diagnostic-state.json at most every three seconds; on
 * its first save in a process it first copies the existing file to
 * diagnostic-previous-process.json, so the state from before a restart survives. write streams a
 * report archive with both saved files, the session journal, device details and the output of
 * shell, root and logcat commands run under timeouts.
 */
package dev.alice.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Diagnostics {
    /**
     * Elapsed-realtime millis of the last checkpoint that passed the throttle; 0 means none yet in
     * this process, which lets the first call always proceed.
     */
    private static long lastCheckpoint;
    /**
     * Set once the previous-process copy has been attempted, so the copy runs at most once per
     * process even if it fails.
     */
    private static boolean processCheckpoint;
    /**
     * Read and written only inside the synchronized installCrashHandler, so two threads cannot
     * both install a handler.
     */
    private static boolean crashHandlerInstalled;

    /**
     * Builds a fresh snapshot on each call by reading Session fields directly, so values can come
     * from slightly different moments if other threads change Session meanwhile. Nested maps are
     * wrapped into JSONObjects, and JSONException from org.json propagates to the caller.
     */
    static JSONObject state(Context c) throws JSONException {
        JSONObject j = new JSONObject();

        j
                .put("time", System.currentTimeMillis())
                .put("process", android.os.Process.myPid())
                .put("phase", Session.phase.name()).put("station", Session.station)
                .put("station_info", new JSONObject(Session.stationInfo)).put("adb_connected", Session.adbConnected)
                .put("adb_attempts", Session.adbAttempts)
                .put("last_adb_attempt", Session.lastAdbAttempt).put("adb", Session.adb)
                .put("running", Session.running).put("busy", Session.busy).put("flow_active", Session.flowActive)
                .put("direct_mode", Session.directMode).put("stop_requested", Session.stopRequested)
                .put("root", Session.root).put("network", Session.network)
                .put("hotspot", Session.hotspot).put("problem", Session.problem)
                .put("backend", Session.backend).put("backend_error", Session.backendError)
                .put("backend_payload", Session.backendPayload).put("station_info_error", Session.stationInfoError)
                .put("wifi_status", Session.wifiStatus).put("home_ssid", Session.homeSsid)
                .put("wifi_pending", Session.wifiSwitchPending)
                .put("wifi_done", Session.wifiDone).put("wifi_editing", Session.wifiEditing)
                .put("wifi_searching", Session.wifiSearching).put("wifi_search_attempts", Session.wifiSearchAttempts)
                .put("wifi_wait_started_elapsed", Session.wifiWaitStarted)
                .put("discovery_running", Session.discoveryRunning).put("discovery_status", Session.discoveryStatus)
                .put("discovered_stations", new JSONObject(Session.discoveredStations))
                .put("tracker", new JSONObject(Session.tracker.diagnostics()))
                .put("stages", new JSONObject(Session.stageSnapshot()))
                .put("domains", new JSONObject(Session.domainSnapshot()));
        // Setup steps become an array in list order, each with its id, title, status and output.
        JSONArray steps = new JSONArray();

        for (StationSetup.Step step : Session.setupSteps)
            steps.put(new JSONObject().put("id", step.id()).put("title", step.title())
                    .put("status", step.status()).put("output", step.output()));
        j.put("setup_steps", steps).put("yse", Session.yseStatus).put("yse_operation", Session.yseOperation)
                .put("ssh", Session.sshStatus).put("zsh", Session.zshStatus);
        SharedPreferences p = c.getSharedPreferences("config", Context.MODE_PRIVATE);
        JSONObject settings = new JSONObject();
        // Only these allow-listed config keys are exported, so no other config entry reaches the
        // snapshot; absent keys are left out rather than written as null.
        String[] exported = {"resolver", "last_station", "last_station_mac", "home_ssid", "hotspot_ssid",
                "workflow_boot", "reboot_required"};

        for (String k : exported)
            if (p.contains(k))
                settings.put(k, p.getAll().get(k));
        j.put("settings", settings);
        // Every entry of the station1 preferences file is copied as is, with no key filtering.
        JSONObject boot = new JSONObject(
                c.getSharedPreferences("station1", Context.MODE_PRIVATE).getAll());

        j.put("station1_reboot_state", boot);
        return j;
    }

    static synchronized void installCrashHandler(Context c) {
        if (crashHandlerInstalled)
            return;

        crashHandlerInstalled = true;
        // The earlier handler is captured before it is replaced, so whatever it does after logging
        // (normally ending the process) still happens.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

        // Logs a process-start entry with pid, Android release and model, marking where each new
        // process begins in the journal.
        Session.log(c, "APP", "AliceBridge", "Запуск процесса pid=" + android.os.Process.myPid()
                + "; Android " + android.os.Build.VERSION.RELEASE + "; модель=" + android.os.Build.MODEL,
                "Начало процесса");
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            // Logging is wrapped so a failure while recording the crash cannot stop the hand-off
            // to the previous handler.
            try {
                StringWriter trace = new StringWriter();
                error.printStackTrace(new PrintWriter(trace));
                Session.log(c, "CRASH", thread.getName(), trace.toString(), "Необработанная ошибка");
            }
            catch (Throwable e) {
            }
            // With no previous handler, the error goes no further than the log.
            if (previous != null)
                previous.uncaughtException(thread, error);
        }
        );
    }

    /**
     * Throttle example: calls at 10000 ms and 11500 ms of elapsed realtime save only the first
     * (1500 < 3000), while a call at 13000 saves again. Changes made during a skipped window are
     * stored only by the next call that passes.
     */
    static void checkpoint(Context c) {
        long now = SystemClock.elapsedRealtime();
        // Save at most once every 3 seconds
        if (lastCheckpoint != 0 && now - lastCheckpoint < 3000)
            return;
        // The timestamp is set before writing, so a failed write still delays the next attempt by
        // three seconds.
        lastCheckpoint = now;
        // On the first checkpoint of this process, keep the previous process's snapshot
        if (!processCheckpoint) {
            processCheckpoint = true;
            // The copy must run before the first overwrite below; otherwise
            // diagnostic-previous-process.json would hold this process's own state. Copy errors
            // are swallowed and, since the flag is already set, never retried.
            try {
                File old = new File(c.getFilesDir(), "diagnostic-state.json");
                if (old.exists())
                    Files.copy(old.toPath(),
                            new File(c.getFilesDir(), "diagnostic-previous-process.json").toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
            }
            catch (Exception e) {
            }
        }
        try {
            // AtomicFile writes to a separate file and replaces diagnostic-state.json only in
            // finishWrite, so a crash mid-write leaves the previous snapshot readable.
            AtomicFile file = new AtomicFile(new File(c.getFilesDir(), "diagnostic-state.json"));
            FileOutputStream out = null;

            try {
                out = file.startWrite();
                out.write(state(c).toString().getBytes(StandardCharsets.UTF_8));
                file.finishWrite(out);
            }
            catch (Exception e) {
                // failWrite discards the partial write; if startWrite itself threw, out is still
                // null and there is nothing to discard.
                if (out != null)
                    file.failWrite(out);
            }
        }
        catch (Exception ignoredBoundary) {
        }
    }

    /**
     * Sections are collected one after another. Command failures and timeouts become text in the
     * report instead of exceptions, but exceptions from state, the package lookup or the archive
     * itself propagate to the caller.
     */
    static void write(Context c, OutputStream destination) throws Exception {
        long started = System.currentTimeMillis();
        // String values of config keys that DiagnosticRedactor.secretKey flags are gathered so the
        // redactor knows the literal secret texts; non-string values are skipped.
        List<String> secrets = new ArrayList<>();

        for (Map.Entry<String, ?> e : c.getSharedPreferences("config", Context.MODE_PRIVATE).getAll().entrySet())
            if (DiagnosticRedactor.secretKey(e.getKey()) && e.getValue() instanceof String)
                secrets.add((String) e.getValue());
        DiagnosticRedactor redact = new DiagnosticRedactor(secrets);

        // The archive receives the redactor and is closed by try-with-resources even when a
        // section throws.
        try (DiagnosticArchive zip = new DiagnosticArchive(destination, redact)) {
            put(zip, "README.txt", "AliceBridge: полный отчёт диагностики\n" + "Создан: "
                    + new Date(started) + "\n"
                    + "Время в events.jsonl — Unix milliseconds. Все накопленные события приложения экспортируются, включая подробный ADB.\n"
                    + "Файл включает локальные IP, MAC, имена Wi-Fi, сведения о прошивках и сетевой конфигурации; передавайте его разработчику. Пароли, токены и ключи исключены.\n"
                    + "Снимки собираются последовательно, время указано в каждом разделе. Недоступный root/ADB или тайм-аут отмечаются в файле и не отменяют экспорт.\n"
                    + "state-current.json — текущее состояние процесса; state-last-recorded.json — последний сохранённый снимок (важен после перезапуска).\n"
                    + "Сервер: включён последний полученный статус через DNS; полного журнала удалённого сервера в приложении нет.\n"
                    + "Сеть не изменяется, поиск по подсети и переподключение ADB при экспорте не запускаются.\n", redact);
            // captured records the wall-clock time of this section and elapsed_ms the device
            // uptime, so the two clocks can be matched against the timestamps in the other
            // sections.
            JSONObject app = new JSONObject();

            app.put("version", c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName);
            app.put("code", c.getPackageManager().getPackageInfo(c.getPackageName(), 0).getLongVersionCode());
            app.put("android", android.os.Build.VERSION.RELEASE);
            app.put("sdk", android.os.Build.VERSION.SDK_INT);
            app.put("manufacturer", android.os.Build.MANUFACTURER);
            app.put("model", android.os.Build.MODEL);
            app.put("device", android.os.Build.DEVICE);
            app.put("build", android.os.Build.DISPLAY);
            app.put("security_patch", android.os.Build.VERSION.SECURITY_PATCH);
            app.put("supported_abis", new JSONArray(Arrays.asList(android.os.Build.SUPPORTED_ABIS)));
            app.put("elapsed_ms", SystemClock.elapsedRealtime());
            app.put("timezone", java.util.TimeZone.getDefault().getID());
            app.put("captured", System.currentTimeMillis());
            put(zip, "phone-app.json", app.toString(2), redact);
            put(zip, "state-current.json", state(c).toString(2), redact);
            // Saved snapshots are read through Streams.readBounded with a cap of 2 * 1024 * 1024 =
            // 2097152 bytes; state-last-recorded.json shows what checkpoint last stored, which
            // matters after a restart.
            File saved = new File(c.getFilesDir(), "diagnostic-state.json");

            if (saved.exists())
                put(zip, "state-last-recorded.json", read(saved, 2 * 1024 * 1024), redact);
            File previous = new File(c.getFilesDir(), "diagnostic-previous-process.json");

            if (previous.exists())
                put(zip, "state-previous-process.json", read(previous, 2 * 1024 * 1024), redact);
            File journal = new File(c.getFilesDir(), "session.jsonl");
            // The length returned by zip.journal is reported in collection.txt as the journal size
            // when copying began.
            long length = zip.journal(journal);

            put(zip, "phone-shizuku-network.json", ShizukuNetwork.lastStatus, redact);
            put(zip, "phone-network.txt", command(c, new String[]{
                    "sh", "-c",
                    "date; uname -a; ip -4 addr; ip -4 route show table all; ip neigh; cat /proc/net/arp; cmd wifi status"
            }, 8), redact);
            // When Shizuku network mode is selected, each root section is replaced by a fixed note
            // and su is never called; otherwise the root commands run with timeouts of 12, 8 and 6
            // seconds.
            if (ShizukuNetwork.selected(c))
                put(zip, "phone-root-network.txt", "Режим Shizuku: root телефона не запрашивается. См. phone-shizuku-network.json", redact);
            else
                put(zip, "phone-root-network.txt", command(c, new String[]{
                    "su", "-c",
                    "id; cmd wifi status; ip -4 addr; ip -4 route show table all; ip rule; ip neigh; cat /proc/net/arp; iptables -w 2 -t nat -S; iptables -w 2 -S; cat /data/misc/dhcp/dnsmasq.leases 2>/dev/null; cat /data/misc/apexdata/com.android.tethering/dnsmasq.leases 2>/dev/null"
                }, 12), redact);
            if (ShizukuNetwork.selected(c))
                put(zip, "phone-tethering.txt", "Режим Shizuku: root телефона не запрашивается. См. phone-shizuku-network.json", redact);
            else
                put(zip, "phone-tethering.txt", command(c, new String[]{"su", "-c", "dumpsys tethering"},
                    8), redact);
            if (ShizukuNetwork.selected(c))
                put(zip, "phone-connectivity.txt", "Режим Shizuku: root телефона не запрашивается. См. phone-shizuku-network.json", redact);
            else
                put(zip, "phone-connectivity.txt", command(c, new String[]{"su", "-c", "dumpsys connectivity"},
                    6), redact);
            // logcat is limited to this process's pid: the last 1500 lines of the default buffers
            // here and the last 200 lines of the crash buffer below.
            put(zip, "app-logcat.txt", command(c, new String[]{
                    "logcat", "-d", "-v", "threadtime", "-t", "1500",
                    "--pid=" + android.os.Process.myPid()
            }, 6), redact);
            put(zip, "app-crashes.txt", command(c, new String[]{
                    "logcat", "-b", "crash", "-d", "-v", "threadtime", "-t", "200",
                    "--pid=" + android.os.Process.myPid()
            }, 6), redact);
            // NativeAdb failures become a one-line note naming the exception class, so the export
            // still finishes.
            try {
                put(zip, "adb-and-station.txt", new NativeAdb(c).diagnosticSnapshot(), redact);
            }
            catch (Exception e) {
                put(zip, "adb-and-station.txt",
                        "Недоступно: " + e.getClass().getSimpleName(), redact);
            }
            // Start and end are Unix milliseconds, giving the total collection time alongside the
            // journal size.
            put(zip, "collection.txt",
                    "Начало: " + started + "\nКонец: " + System.currentTimeMillis()
                            + "\nРазмер журнала на начало копирования: " + length + " байт\n",
                    redact);
        }
    }

    private static void put(DiagnosticArchive zip, String name, String text, DiagnosticRedactor redaction) throws IOException {
        zip.put(name, text);
    }

    /**
     * How many bytes beyond max are handled is left to Streams.readBounded; the bytes it returns
     * are decoded as UTF-8.
     */
    private static String read(File file, int max) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            return new String(Streams.readBounded(input, max), StandardCharsets.UTF_8);
        }
    }

    /**
     * Runs args with stderr merged into a temp file in the cache dir instead of a pipe, so a
     * command with a lot of output cannot block on a full pipe while this thread waits. The result
     * is a header with the start time and either the exit code or a timeout note, followed by
     * output read with a cap of 1 << 20 = 1048576 bytes; any exception yields only the exception
     * class name.
     */
    private static String command(Context c, String[] args, int seconds) {
        long started = System.currentTimeMillis();
        File output = null;
        Process process = null;
        try {

            output = File.createTempFile("ab-diagnostic-", ".txt", c.getCacheDir());
            process = new ProcessBuilder(args)
                    .redirectErrorStream(true)
                    .redirectOutput(output)
                    .start();
            // On timeout the process is killed and whatever it has written so far is still
            // included.
            if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return "Время: " + started + "\nТайм-аут " + seconds + " с\n"
                        + read(output, 1 << 20);
            }
            return "Время: " + started + "\nКод: " + process.exitValue() + "\n"
                    + read(output, 1 << 20);
        }
        catch (Exception e) {
            return "Время: " + started + "\nНедоступно: " + e.getClass().getSimpleName();
        }
        finally {
            // The finally block kills the process and deletes the temp file on every path,
            // including after a normal exit or an exception.
            if (process != null)
                process.destroyForcibly();
            if (output != null)
                output.delete();
        }
    }
}
