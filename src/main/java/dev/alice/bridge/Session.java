/*
 * Holds the process-wide state as static fields. Most are volatile, so each read sees the latest
 * write, but related fields are not updated together and a reader can see a mix of old and new
 * values. The domains map is a plain LinkedHashMap guarded by the Session.class lock: reset and
 * log are static synchronized, domainSnapshot locks explicitly, and followStation leaves the lock
 * to its caller. Progress has its own lock and keeps the first time each stage was reached, and
 * log appends to the journal file.
 */
package dev.alice.bridge;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/** The app's shared state: BridgeService writes it, the screens read it. */
final class Session {
    enum Phase { IDLE, STARTING, WAITING_STATION, CONNECTING, SETUP, READY, STOPPING, ERROR }

    /** When each stage of the session was first reached, in elapsed milliseconds. */
    static final class Progress {
        /**
         * Insertion order is kept, so a snapshot lists stages in the order they were first
         * reached.
         */
        private final Map<String, Long> stages = new LinkedHashMap<>();

        synchronized void mark(String stage) {
            // putIfAbsent keeps the first wall-clock time. A mark of "SETUP" at 100 and again at
            // 200 leaves 100.
            stages.putIfAbsent(stage, System.currentTimeMillis());
        }

        /** The station's platform identifier, recorded as a stage once it is known. */
        synchronized String platform() {
            String platform = DeviceNames.identifier(stationInfo);
            // No stage is marked while the identifier is "—". A later, different platform adds a
            // second "platform:" key rather than replacing the first.
            if (!platform.equals("—")) mark("platform:" + platform);
            return platform;
        }

        synchronized Map<String, Object> snapshot() {
            // A copy, so callers can iterate it without holding the Progress lock.
            return new LinkedHashMap<>(stages);
        }

        synchronized void clear() {
            stages.clear();
        }
    }

    static volatile Phase phase = Phase.IDLE;
    static volatile String station = "";
    static volatile Map<String, String> stationInfo = Map.of();
    static volatile String stationInfoError = "";
    static volatile boolean adbConnected;
    static volatile int adbAttempts;
    static volatile long lastAdbAttempt;
    static volatile String adb = "";
    static volatile boolean running, busy, flowActive, directMode, stopRequested;
    static volatile String root = "", network = "", hotspot = "", problem = "";
    static volatile String backend = "", backendError = "", backendPayload = "";
    static volatile String wifiStatus = "", homeSsid = "";
    static volatile boolean wifiSwitchPending, wifiDone, wifiEditing, wifiSearching;
    static volatile int wifiSearchAttempts;
    static volatile long wifiWaitStarted;
    static volatile boolean discoveryRunning;
    static volatile String discoveryStatus = "";
    /**
     * Concurrent, so discovery can add stations while screens read without a lock.
     */
    static final Map<String, String> discoveredStations = new ConcurrentHashMap<>();
    static final StationTracker tracker = new StationTracker();
    /**
     * Not thread-safe by itself; every access must hold Session.class.
     */
    static final Map<String, String> domains = new LinkedHashMap<>();
    /**
     * Replaced as a whole list rather than edited, so readers never see a half-updated list.
     */
    static volatile List<StationSetup.Step> setupSteps = StationSetup.initial();
    static volatile String yseStatus = "", yseOperation = "", sshStatus = "", zshStatus = "";
    static volatile boolean yseReady, zshReady;
    static volatile int zshRevision;
    static final Progress progress = new Progress();

    /** Appends one JSON line to files/session.jsonl, the journal that JournalView shows. */
    static synchronized void log(Context c, String kind, String source, String detail, String status) {
        // Opens in append mode for each line. Because log is static synchronized, lines from
        // different threads never interleave.
        try (FileOutputStream out = new FileOutputStream(new File(c.getFilesDir(), "session.jsonl"), true)) {
            JSONObject line = new JSONObject().put("time", System.currentTimeMillis()).put("kind", kind)
                    .put("source", source).put("detail", detail).put("status", status);
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // A failed write is only logged to logcat and never reaches the caller.
            Log.w("AliceBridge", "journal", e);
        }
    }

    /** Moves the session to the address the tracker follows; the caller holds Session.class. */
    static void followStation(Context c, String address) {
        // A null, empty or unchanged address writes no preference and adds no journal line.
        if (address == null || address.isEmpty() || address.equals(station)) return;
        String previous = station;
        station = address;
        // apply() saves asynchronously, and the address survives a restart.
        c.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("last_station", address).apply();
        log(c, "STATION", address, previous.isEmpty() ? "Колонка найдена по DNS" : "Колонка сменила адрес: " + previous + " → " + address, "Найдена");
    }

    static Map<String, Object> stageSnapshot() {
        return progress.snapshot();
    }

    static Map<String, String> domainSnapshot() {
        // The same lock reset takes, so the copy never sees a half-cleared map.
        synchronized (Session.class) {
            return new LinkedHashMap<>(domains);
        }
    }

    /** Back to the state of a fresh start, keeping the journal and what the screens cached. */
    static synchronized void reset() {
        // station, stationInfo, root, backend, the wifi fields and the yse, ssh and zsh fields
        // keep their values.
        phase = Phase.IDLE;
        adbConnected = false;
        adbAttempts = 0;
        lastAdbAttempt = 0;
        adb = "";
        running = busy = flowActive = directMode = stopRequested = false;
        network = hotspot = problem = "";
        discoveryRunning = false;
        discoveryStatus = "";
        discoveredStations.clear();
        tracker.reset();
        domains.clear();
        setupSteps = StationSetup.initial();
        progress.clear();
    }
}
