/*
 * Drives a bundled adb executable, shipped as a native library, by running each client command as
 * a child process. Every command talks to a private server over a socket file in the app's files
 * directory, with its own HOME and TMPDIR. check must succeed first: it starts the server once,
 * records the target host and connects to port 5555; push, shell, terminal and forwardYam refuse
 * to run until then. The started flag, the target and the cached forward port are shared across
 * calls, and forgetTarget and close reset parts of that state. Shell scripts get a busybox PATH
 * prefix and an exit-code marker so their result can be parsed from mixed output.
 */
package dev.alice.bridge;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public final class NativeAdb implements AutoCloseable {
    // Links busybox applets into a private directory on the station once and puts it on PATH.
    private static final String STATION_TOOLS =
            """
            if [ -x /system/bin/busybox-smp ]; then
                if [ ! -f /data/local/tmp/alicebridge-tools/.ready ]; then
                    /system/bin/busybox-smp mkdir -p /data/local/tmp/alicebridge-tools
                    ab_applets=$(/system/bin/busybox-smp --list 2>/dev/null) || ab_applets='awk sed grep head tail cut tr sha256sum stty tty tar gunzip df stat dd chmod chown cp mv rm mkdir rmdir ln ls cat touch uname sort find wc sleep sync'
                    for ab_applet in $ab_applets; do
                        case "$ab_applet" in su|reboot|poweroff|halt) continue;; esac
                        /system/bin/busybox-smp ln -sf /system/bin/busybox-smp "/data/local/tmp/alicebridge-tools/$ab_applet"
                    done
                    /system/bin/busybox-smp touch /data/local/tmp/alicebridge-tools/.ready
                fi
                export PATH=/data/local/tmp/alicebridge-tools:/system/bin:/system/xbin:$PATH
            fi
            """;

    private final Context context;
    private final File binary;
    private final File home;
    private final File temporary;
    /**
     * Passed with -L so client and server meet at a socket file instead of the default address;
     * diagnosticSnapshot tests the same file to decide whether the server is up.
     */
    private final String serverSocket;
    /**
     * Set only after version and start-server succeed in check; cleared by close.
     */
    private boolean started;
    /**
     * Host without port, with an empty string meaning none; ":5555" is appended at each call.
     */
    private String target = "";
    /**
     * Local port returned by adb forward, or 0 for none; it is reused only while yamForwardTarget
     * equals target.
     */
    private int yamForwardPort;
    private String yamForwardTarget = "";

    public NativeAdb(Context context) {
        this.context = context;
        binary = new File(context.getApplicationInfo().nativeLibraryDir, "libadb.so");
        home = new File(context.getFilesDir(), "adb-home");
        temporary = new File(context.getCacheDir(), "adb-tmp");
        serverSocket = "localfilesystem:"
                + new File(context.getFilesDir(), "adb-server.sock").getAbsolutePath();
    }

    public String target() {
        return target;
    }

    /**
     * Disconnect runs only when a server and target exist; the fields are cleared after it
     * returns, whatever its exit code.
     */
    public void forgetTarget() throws IOException, InterruptedException {
        if (started && !target.isEmpty()) run(3, "disconnect", target + ":5555");
        target = "";
        yamForwardPort = 0;
        yamForwardTarget = "";
    }

    /**
     * Runs one adb client command, waits up to timeout seconds and returns the exit code with
     * trimmed output, read through Streams.readBounded with a limit of 32768 bytes. args must not
     * be empty, since the timeout message uses args[0].
     */
    private Result run(int timeout, String... args) throws IOException, InterruptedException {
        if (!binary.isFile()) throw new IOException("В APK отсутствует Android ADB для ARM64");
        // && binds tighter than ||, so each directory fails only when it is missing and mkdirs
        // also fails; both must exist because they become the working directory, HOME and TMPDIR.
        if (!home.isDirectory() && !home.mkdirs()
                || !temporary.isDirectory() && !temporary.mkdirs()) {
            throw new IOException("Не удалось создать закрытый каталог ADB");
        }
        var command = new ArrayList<>(List.of(binary.getAbsolutePath(), "-L", serverSocket));
        command.addAll(Arrays.asList(args));
        // Stdout and stderr go to a file rather than a pipe, so a chatty command cannot block on a
        // full pipe while waitFor is waiting.
        var output = File.createTempFile("adb-client-", ".log", context.getCacheDir());
        Process process = null;
        try {
            var builder = new ProcessBuilder(command)
                    .directory(home).redirectErrorStream(true).redirectOutput(output);
            builder.environment().put("HOME", home.getAbsolutePath());
            builder.environment().put("TMPDIR", temporary.getAbsolutePath());
            // Stops the server from connecting devices it finds over mDNS, so only the explicitly
            // requested endpoint is connected.
            builder.environment().put("ADB_MDNS_AUTO_CONNECT", "0");
            process = builder.start();
            if (!process.waitFor(timeout, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new IOException("adb " + args[0] + ": время ожидания " + timeout + " с истекло");
            }
            try (var stream = new FileInputStream(output)) {
                return new Result(process.exitValue(),
                        new String(Streams.readBounded(stream, 32_768), StandardCharsets.UTF_8).trim());
            }
        } finally {
            // Also reached when waitFor is interrupted, so the child is killed on that path too; a
            // log file that cannot be deleted is only reported.
            if (process != null && process.isAlive()) process.destroyForcibly();
            if (!output.delete()) Log.w("AliceBridge", "ADB temporary output remains");
        }
    }

    /**
     * Validates the host, starts the server on first use, then runs connect, get-state and, when
     * the device answers, shell id. Version and start-server failures throw, but failures of the
     * later three become Result(-1, message), so details always holds every transcript.
     */
    public Check check(String host) throws IOException, InterruptedException {
        RootShell.validateIpv4(host);
        // Switching to another host first disconnects the old one and drops its forward cache.
        if (!target.isEmpty() && !target.equals(host)) forgetTarget();
        target = host;
        var endpoint = host + ":5555";
        if (!started) {
            var version = run(4, "version");
            if (version.code() != 0) throw new IOException(version.output());
            Session.log(context, "ADB", "Встроенный Android ADB", version.output(), "Запуск клиента");
            var server = run(10, "start-server");
            if (server.code() != 0) throw new IOException("ADB server: " + server.output());
            started = true;
        }
        Result connect;
        try {
            connect = run(8, "connect", endpoint);
        } catch (IOException connectFailure) {
            connect = new Result(-1, connectFailure.getMessage());
        }
        Result state;
        try {
            state = run(4, "-s", endpoint, "get-state");
        } catch (IOException stateFailure) {
            state = new Result(-1, stateFailure.getMessage());
        }
        var details = "adb connect " + endpoint + "\n" + connect.output()
                + "\nadb -s " + endpoint + " get-state\n" + state.output();
        // Only the exact state "device" counts; "offline" or "unauthorized" fall through to the
        // classification below.
        if (state.code() == 0 && state.output().equals("device")) {
            Result shell;
            try {
                shell = run(5, "-s", endpoint, "shell", "id");
            } catch (IOException shellFailure) {
                shell = new Result(-1, shellFailure.getMessage());
            }
            details += "\nadb -s " + endpoint + " shell id\n" + shell.output();
            if (shell.code() == 0 && shell.output().contains("uid=")) {
                return new Check(true, "ADB подключён · shell id подтверждён", details);
            }
            return new Check(false, "ADB transport доступен · shell пока не ответил", details);
        }
        // The first matching phrase wins, so details containing both "offline" and "refused"
        // report offline; run's own timeout message is matched by its second phrase.
        var lowerDetails = details.toLowerCase(Locale.ROOT);
        String status;
        if (lowerDetails.contains("unauthorized")) status = "ADB требует авторизацию ключа";
        else if (lowerDetails.contains("offline")) status = "ADB найден · устройство offline";
        else if (lowerDetails.contains("no route to host")) status = "Колонка недоступна по сети · No route to host";
        else if (lowerDetails.contains("refused")) status = "ADB 5555 отклоняет подключение";
        else if (lowerDetails.contains("timed out") || lowerDetails.contains("время ожидания")) {
            status = "ADB 5555 · тайм-аут, повторим попытку";
        } else status = "Ожидаем подключения ADB";
        return new Check(false, status, details);
    }

    /**
     * Returns a local port forwarded to station port 8099. A cached port is trusted only if
     * forward --list still shows it for this target; otherwise a new forward is made.
     */
    public int forwardYam() throws IOException, InterruptedException {
        if (!started || target.isEmpty()) throw new IOException("Нет подключения ADB");
        if (yamForwardPort > 0 && yamForwardTarget.equals(target)) {
            var list = run(4, "forward", "--list");
            if (list.code() == 0 && AdbForward.matches(list.output(), target, yamForwardPort)) {
                return yamForwardPort;
            }
        }
        // tcp:0 lets adb pick a free local port and print it, so output such as "41234" is parsed
        // to 41234.
        var result = run(5, "-s", target + ":5555", "forward", "tcp:0", "tcp:8099");
        if (result.code() != 0) throw new IOException(result.output());
        try {
            yamForwardPort = Integer.parseInt(result.output().trim());
        } catch (NumberFormatException invalid) {
            throw new IOException("ADB не вернул порт YAM: " + result.output());
        }
        yamForwardTarget = target;
        return yamForwardPort;
    }

    /**
     * No started or target check here; with an empty target the endpoint becomes ":5555".
     */
    public Result rootStation() throws IOException, InterruptedException {
        return run(8, "-s", target + ":5555", "root");
    }

    public Result rebootStation() throws IOException, InterruptedException {
        return run(8, "-s", target + ":5555", "reboot");
    }

    /**
     * Allows up to 90 seconds for large files.
     */
    public Result push(File file, String destination) throws IOException, InterruptedException {
        if (!started || target.isEmpty()) throw new IOException("Нет подключения ADB");
        return run(90, "-s", target + ":5555", "push", file.getAbsolutePath(), destination);
    }

    /**
     * Returns the live interactive process without a timeout, so the caller owns it and must
     * destroy it. -tt forces a pseudo-terminal, and STATION_TOOLS runs before the terminal
     * command.
     */
    public Process terminal(String token, int cols, int rows) throws IOException {
        if (!started || target.isEmpty()) throw new IOException("Нет соединения ADB");
        var builder = new ProcessBuilder(
                binary.getAbsolutePath(), "-L", serverSocket, "-s", target + ":5555",
                "shell", "-tt", STATION_TOOLS + TerminalCommands.open(token, cols, rows))
                .directory(home).redirectErrorStream(true);
        builder.environment().put("HOME", home.getAbsolutePath());
        builder.environment().put("TMPDIR", temporary.getAbsolutePath());
        builder.environment().put("TERM", "xterm-256color");
        return builder.start();
    }

    /**
     * Uses the default 90-second timeout.
     */
    public Result pull(String source, File destination) throws IOException, InterruptedException {
        return pull(source, destination, 90);
    }

    public Result pull(String source, File destination, int timeoutSeconds)
            throws IOException, InterruptedException {
        return run(timeoutSeconds, "-s", target + ":5555", "pull",
                source, destination.getAbsolutePath());
    }

    /**
     * The random marker differs per call, so script output cannot imitate it; RemoteShell.wrap and
     * parse use it to separate the script's exit code from its output, and quote keeps the whole
     * script a single argument to the remote sh -c.
     */
    public Result shell(String script) throws IOException, InterruptedException {
        if (!started || target.isEmpty()) throw new IOException("Нет подключения ADB");
        var marker = "AB_EXIT_" + UUID.randomUUID().toString().replace("-", "") + "=";
        var raw = run(90, "-s", target + ":5555", "shell",
                "sh", "-c", RootShell.quote(RemoteShell.wrap(STATION_TOOLS + script, marker)));
        var parsed = RemoteShell.parse(raw.output(), marker);
        return new Result(parsed.code(), parsed.output());
    }

    /**
     * Builds a text report that does not depend on target: it addresses Session.station directly
     * and starts with a millisecond timestamp.
     */
    public String diagnosticSnapshot() throws IOException, InterruptedException {
        final var report = new StringBuilder()
                .append("Время: ").append(System.currentTimeMillis()).append('\n');
        if (!new File(context.getFilesDir(), "adb-server.sock").exists()) {
            return report.append("Собственный ADB-сервер не запущен.\n").toString();
        }
        // Each command's arguments, exit code and output are appended; a timeout throws out of the
        // whole method.
        for (var args : new String[][] {
                {"version"}, {"devices", "-l"}, {"forward", "--list"}
        }) {
            var result = run(4, args);
            report.append(Arrays.toString(args)).append(" · exit=").append(result.code())
                    .append('\n').append(result.output()).append("\n\n");
        }
        var station = Session.station;
        try {
            // An empty or malformed station address ends the report here.
            RootShell.validateIpv4(station);
        } catch (IllegalArgumentException absent) {
            return report.append("Адрес выбранной колонки отсутствует.\n").toString();
        }
        var state = run(4, "-s", station + ":5555", "get-state");
        report.append("get-state: ").append(state.code()).append(' ').append(state.output())
                .append('\n');
        if (state.code() != 0 || !state.output().equals("device")) {
            return report.append("Колонка не отвечает; сохранённые сведения — в state-*.json.\n")
                    .toString();
        }
        // Most commands that may be missing on a station send their errors to /dev/null, so the
        // script keeps going after one fails.
        var snapshotScript = """
                date; id; uname -a; cat /proc/uptime; cat /proc/sys/kernel/random/boot_id
                cat /system/vendor/quasar/version_full /etc/buildname 2>/dev/null
                getprop ro.board.platform 2>/dev/null; getprop ro.build.display.id 2>/dev/null
                ip -4 addr; ip -4 route; ip neigh; df -h; cat /etc/resolv.conf
                wpa_cli -i wlan0 status 2>/dev/null
                ps | grep -E 'adbd|maind|quasar_launcher|dropbear|wifid|updatesd' | grep -v grep
                ls -l /data/quasar/activate_adb_quasmodrom /data/quasar/activate_network_adb /data/opt/bin/alicebridge-login 2>/dev/null
                for f in /data/quasar/daemons_logs/wifid.log /data/quasar/daemons_logs/updatesd.log /data/quasar/daemons_logs/wifid.log.1 /data/quasar/daemons_logs/updatesd.log.1; do
                    echo "=== $f ==="; tail -n 35 "$f" | cut -c 1-160 2>/dev/null
                done
                """;
        // A single 10-second limit covers the whole snapshot script.
        var snapshot = run(10,
                "-s", station + ":5555", "shell", "sh", "-c", RootShell.quote(snapshotScript));
        return report.append("Снимок колонки · exit=").append(snapshot.code()).append('\n')
                .append(snapshot.output()).toString();
    }

    /**
     * Stops the server only if this instance started it. Errors are logged rather than thrown, and
     * an interrupt is re-asserted. The state is reset even when kill-server fails, but target is
     * kept.
     */
    @Override
    public void close() {
        if (!started) return;
        try {
            final var result = run(5, "kill-server");
            if (result.code() != 0) {
                Session.log(context, "ADB", "Собственный ADB-сервер", result.output(),
                        "Ошибка остановки");
            }
        } catch (IOException failure) {
            Session.log(context, "ADB", "Собственный ADB-сервер", failure.toString(),
                    "Ошибка остановки");
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        started = false;
        yamForwardPort = 0;
        yamForwardTarget = "";
    }

    /**
     * check uses code -1 for a command that threw instead of returning.
     */
    public record Result(int code, String output) {
    }

    /**
     * connected is true only when get-state reported device and shell id printed "uid=".
     */
    public record Check(boolean connected, String status, String detail) {
    }
}
