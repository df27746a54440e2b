/*
 * Installs and drives a command-line package tool on a station reached over ADB, recording
 * readiness and progress in shared static Session fields. ensure pushes the bundled binary, moves
 * a leftover OTA image to the phone when space is low, stages the Entware environment and runs a
 * bootstrap job; installZsh and command both refuse to run until that readiness is set. Every YSE
 * command goes through execute, which writes a shell job script to the station, starts it
 * detached, then polls its exit file and log tail until it finishes or fifteen minutes pass. Any
 * non-zero remote result becomes an IOException through require.
 */
package dev.alice.bridge;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public final class YseClient {
    /**
     * Working directory on the station for job scripts, logs, pid and exit files, and the lock
     * directory that lets only one job run at a time.
     */
    private static final String JOBS = "/data/quasar/alicebridge-yse";
    private static final String BIN = "/data/opt/bin/yse";

    /**
     * Sets yseReady only when the binary, curl and opkg are executable and libpthread is listed as
     * installed; the && chain makes the first failing test decide the exit code.
     */
    public static void inspect(NativeAdb adb) throws IOException, InterruptedException {
        NativeAdb.Result result = adb.shell("test -x " + BIN + " && test -x /opt/bin/curl"
                + " && test -x /opt/bin/opkg"
                + " && /opt/bin/opkg list-installed | grep -q '^libpthread '");
        Session.yseReady = result.code() == 0;
        Session.yseStatus = Session.yseReady
                ? "YSE и Entware установлены"
                : "YSE и Entware не установлены · установка по кнопке";
    }

    /**
     * Clears readiness first, so a failure part way through leaves yseReady false. The steps run
     * in order: optional station script, binary copy through a cache file, removal of the old yamd
     * build, push and rename, OTA space check, Entware bootstrap, then a final check that repeats
     * the inspect conditions plus a version call.
     */
    public static void ensure(Context c, NativeAdb adb) throws Exception {
        Session.yseStatus = "Устанавливаем YSE и Entware";
        Session.yseReady = false;
        // Only stations matched by Station1Plan get the extra environment script, read with a
        // 32768-byte bound and sent as a single shell command.
        if (Station1Plan.matches(Session.stationInfo)) {
            try (InputStream is = c.getAssets().open("scripts/station1-environment.sh")) {
                require(adb.shell(new String(Streams.readBounded(
                        is, 32768), StandardCharsets.UTF_8)));
            }
        }
        File tmp = new File(c.getCacheDir(), "yse");
        try (InputStream is = c.getAssets().open("yse/yse");
             OutputStream os = new FileOutputStream(tmp)) {
            // The bundled binary is read with a 131072-byte bound before being written to the
            // cache file.
            os.write(Streams.readBounded(is, 131072));
        }
        // Stop and remove a previously installed yamd build before installing YSE.
        require(adb.shell(
                "set -eu\n" +
                "base=/data/quasar/yam\n" +
                "if [ -f \"$base/alicebridge-release\" ]; then\n" +
                "    if [ -f \"$base/yamd.pid\" ]; then\n" +
                "        pid=$(cat \"$base/yamd.pid\")\n" +
                "        case \"$pid\" in ''|*[!0-9]*) exit 1;; esac\n" +
                "        exe=$(readlink \"/proc/$pid/exe\" 2>/dev/null || true)\n" +
                "        case \"$exe\" in \"$base/bin/yamd\"|\"$base/bin/yamd (deleted)\") kill \"$pid\";; esac\n" +
                "    fi\n" +
                "    rm -f \"$base/bin/yamd\" \"$base/bin/yamd.previous\" \"$base/bin/yamd.new\" \"$base/yamd.pid\"\n" +
                "fi\n" +
                "mkdir -p /data/opt/bin " + JOBS + "\n"));
        // Pushing to a .new name and renaming in the next step means BIN is never left as a partly
        // copied file.
        require(adb.push(tmp, BIN + ".new"));
        require(adb.shell("chmod 755 " + BIN + ".new && mv " + BIN + ".new " + BIN));
        // Runs before Entware staging so a nearly full /data gets space freed first.
        preserveOtaCache(c, adb);
        String environment = EntwareBootstrap.prepare(c, adb);
        // The environment string returned by prepare is placed before the bootstrap call inside
        // execute.
        execute(c, adb, "bootstrap", null, environment);
        require(adb.shell("set -e\n" +
                "/opt/bin/opkg list-installed | grep -q '^libpthread '\n" +
                "[ -x /opt/bin/curl ]\n" + BIN + " version"));
        Session.yseReady = true;
        Session.yseStatus = "YSE готов · Entware и .yap";
        Session.log(c, "YSE", adb.target(), "YSE установлен; Entware проверен", "Готово");
    }

    /**
     * Refuses to run until ensure or inspect has set yseReady. After the job it re-inspects, and
     * only a confirmed install throws nothing and increments zshRevision.
     */
    static void installZsh(Context context, NativeAdb adb) throws Exception {
        if (!Session.yseReady) {
            throw new IOException("Сначала установите YSE и Entware отдельной кнопкой");
        }
        Session.zshStatus = "Проверяем место для Zsh";
        preserveOtaCache(context, adb);
        Session.zshStatus = "Передаём Zsh из APK";
        EntwareBootstrap.Payload payload = EntwareBootstrap.stage(context, adb, "zsh");
        Session.zshStatus = "Устанавливаем Zsh и настраиваем тему adam1";
        // For the zsh command execute runs this string in place of a YSE call, so the staged
        // install.sh receives the payload directory and architecture as arguments.
        execute(context, adb, "zsh", null, "sh " + payload.base()
                + "/install.sh " + payload.base() + " " + payload.arch());
        inspectZsh(adb);
        if (!Session.zshReady) throw new IOException("Не удалось подтвердить оболочку Zsh");
        Session.zshRevision++;
    }

    /**
     * Passes only when zsh, the login wrapper and the configured marker exist, and root's login
     * shell (the seventh colon-separated field of /etc/passwd) is one of the three
     * alicebridge-login paths and is executable.
     */
    static void inspectZsh(NativeAdb adb) throws IOException, InterruptedException {
        NativeAdb.Result result = adb.shell("test -x /opt/bin/zsh"
                + " && test -x /data/opt/bin/alicebridge-login"
                + " && test -f /data/quasar/alicebridge-zsh/configured || exit 1\n"
                + "ab_shell=$(awk -F: '$1==\"root\"{print $7}' /etc/passwd)\n"
                + "case \"$ab_shell\" in /usr/bin/alicebridge-login"
                + "|/system/bin/alicebridge-login"
                + "|/data/opt/bin/alicebridge-login) test -x \"$ab_shell\";;"
                + " *) exit 1;; esac\n");
        Session.zshReady = result.code() == 0;
        Session.zshStatus = Session.zshReady
                ? "Zsh готов · тема adam1 · оболочка по умолчанию"
                : "Zsh · установка по кнопке";
    }

    /**
     * Entry point for user commands: needs an ADB connection and YSE readiness, opens a fresh
     * NativeAdb, and throws the check's status text if the saved station is not connected.
     */
    public static String command(Context c, String command, String argument) throws Exception {
        if (!Session.adbConnected || !Session.yseReady) throw new IOException("Дождитесь подключения YSE");
        NativeAdb adb = new NativeAdb(c);
        NativeAdb.Check check = adb.check(Session.station);
        if (!check.connected()) {
            throw new IOException(check.status());
        }
        return execute(c, adb, command, argument);
    }

    private static String execute(Context c, NativeAdb adb, String command, String argument)
            throws Exception {
        return execute(c, adb, command, argument, "");
    }

    private static String execute(
            Context c, NativeAdb adb, String command, String argument,
            String environment
    ) throws Exception {
        // Only the listed commands are accepted; catalog maps to list -a, and anything else throws
        // before the station is touched.
        String verb = switch (command) {
            case "bootstrap", "update", "list", "info", "install", "remove", "zsh" -> command;
            case "catalog" -> "list -a";
            default -> throw new IOException("Неизвестная команда YSE");
        };
        // Package commands need a name of at most 101 characters starting with a letter or digit,
        // optionally prefixed by ent: or yap:; ".." is rejected separately because the character
        // class allows dots. For example yap:foo.bar passes and a..b fails.
        if (Set.of("info", "install", "remove").contains(command)
                && (argument == null || !argument.matches(
                "(?:(?:ent|yap):)?[a-zA-Z0-9][a-zA-Z0-9+_.-]{0,100}")
                || argument.contains(".."))) {
            throw new IOException("Недопустимое имя пакета");
        }
        // The random UUID without dashes gives each job its own script, log, pid and exit paths
        // under JOBS.
        String id = UUID.randomUUID().toString().replace("-", "");
        String base = JOBS + "/" + id;
        String run = BIN + " " + verb + (argument == null ? "" :
                " " + RootShell.quote(argument));
        // Bootstrap runs with the prepared environment prefix and YSE_OFFLINE=1; for zsh the next
        // line replaces the whole command with the environment string.
        if (command.equals("bootstrap")) run = environment + "YSE_OFFLINE=1 " + run;
        if (command.equals("zsh")) run = environment;
        // The job runs detached on the station and writes its exit code to <base>.exit.
        String script = "#!/bin/sh\n"
                + "exec > " + base + ".log 2>&1\n"
                + "export HOME=/data/opt/home\n"
                + "mkdir -p \"$HOME\"\n"
                + "if ! mkdir " + JOBS + "/lock 2>/dev/null; then echo 'Другая операция YSE ещё выполняется'; echo 75 > "
                + base + ".exit; exit; fi\n"
                + "printf '%s\n' \"$$\" > " + JOBS + "/lock/pid\n"
                + "cat /proc/sys/kernel/random/boot_id > " + JOBS + "/lock/boot\n"
                + "trap 'rm -f " + JOBS + "/lock/pid " + JOBS
                + "/lock/boot; rmdir " + JOBS + "/lock' EXIT\n"
                + run
                + "\nrc=$?\nprintf '%s\n' \"$rc\" > " + base + ".exit.new\nmv "
                + base + ".exit.new " + base + ".exit\n";
        // The quoted here-document stops the station shell from expanding $$ and $? while writing
        // the script. The script takes the lock with mkdir, which fails if another job holds it,
        // and then writes exit code 75 so the poller reports failure; the EXIT trap removes the
        // lock, and the code is written to .exit.new and renamed so a poll never reads a partial
        // value. start-stop-daemon is preferred, then setsid.
        require(adb.shell("mkdir -p " + JOBS + "\ncat > " + base + ".sh <<'AB_YSE_JOB'\n"
                + script + "AB_YSE_JOB\n"
                + "if command -v start-stop-daemon >/dev/null 2>&1; then\n"
                + "start-stop-daemon --start --background --make-pidfile --pidfile "
                + base + ".pid --startas /bin/sh -- " + base + ".sh\n"
                + "elif command -v setsid >/dev/null 2>&1; then\n"
                + "setsid /bin/sh " + base
                + ".sh < /dev/null > /dev/null 2>&1 &\n"
                + "echo $! > " + base + ".pid\n"
                + "else echo 'Нет start-stop-daemon или setsid для фоновой задачи'; exit 1\nfi\n"));
        // Polls every 700 ms for up to 15 minutes (900000 ms); each poll prints the exit code or
        // RUNNING, then the last 900 bytes of the log. A timeout throws but leaves the remote job
        // running.
        long deadline = System.currentTimeMillis() + 15 * 60_000;
        while (System.currentTimeMillis() < deadline) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            NativeAdb.Result state = adb.shell("if [ -f " + base + ".exit ]; then cat " + base
                    + ".exit; else echo RUNNING; fi\n"
                    + "tail -c 900 " + base + ".log 2>/dev/null || true");
            require(state);
            YseJob.State parsed = YseJob.parse(state.output());
            // The log tail becomes the visible progress text, with a generic message while the log
            // is still empty.
            Session.yseOperation = parsed.log().isEmpty()
                    ? "Выполняем команду YSE…" : parsed.log();
            if (!parsed.running()) {
                // The full log is pulled and read with a 4194304-byte bound; a non-zero code
                // throws the log text, or a message with the code if the log is blank. The finally
                // block deletes the temp file on both paths.
                File tmp = File.createTempFile("yse-result-", ".log", c.getCacheDir());
                try {
                    require(adb.pull(base + ".log", tmp));
                    String out;
                    try (InputStream is = new FileInputStream(tmp)) {
                        out = new String(Streams.readBounded(is, 4_194_304), StandardCharsets.UTF_8);
                    }
                    if (parsed.code() != 0) {
                        throw new IOException(out.isBlank()
                                ? "YSE завершился с ошибкой " + parsed.code() : out);
                    }
                    // Only the last 5000 characters are logged; a 12000-character output is logged
                    // from index 7000.
                    Session.log(c, "YSE", command + (argument == null ? "" : " " + argument),
                            out.length() > 5000 ? out.substring(out.length() - 5000) : out,
                            "Выполнено");
                    return out;
                } finally {
                    tmp.delete();
                }
            }
            Thread.sleep(700);
        }
        throw new IOException("Операция YSE ещё выполняется на колонке. "
                + "Проверьте журнал перед повтором.");
    }

    /**
     * Acts only when df reports 32768 KiB or less free on /data, and returns silently if the
     * output is not a number. Each update_<digits and dots>.img is pulled to the phone and hashed,
     * and the station copy is removed only after both hashes match.
     */
    private static void preserveOtaCache(Context c, NativeAdb adb) throws Exception {
        NativeAdb.Result free = adb.shell("df -Pk /data | tail -n 1 | awk '{print $4}'");
        require(free);
        long available;
        try {
            available = Long.parseLong(free.output().trim());
        } catch (NumberFormatException ignored) {
            return;
        }
        if (available > 32_768) return;
        NativeAdb.Result find = adb.shell(
                "for f in /bkupgrade/update_*.img; do "
                + "[ ! -f \"$f\" ] || basename \"$f\"; done");
        require(find);
        File destination = new File(c.getFilesDir(), "firmware-backups");
        if (!destination.isDirectory() && !destination.mkdirs()) {
            throw new IOException("Не удалось создать резервную копию OTA");
        }
        for (String name : find.output().split("\\R")) {
            if (!name.matches("update_[0-9.]+\\.img")) continue;
            String remote = "/bkupgrade/" + name;
            Session.yseStatus = "Сохраняем остаточный образ OTA на телефон";
            NativeAdb.Result remoteHash = adb.shell("sha256sum " + RootShell.quote(remote)
                    + " | awk '{print $1}'");
            require(remoteHash);
            String expected = remoteHash.output().trim();
            if (!expected.matches("[a-f0-9]{64}")) {
                throw new IOException("Не удалось проверить образ OTA");
            }
            File local = new File(destination, name);
            require(adb.pull(remote, local, 300));
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream is = new FileInputStream(local)) {
                byte[] buffer = new byte[65_536];
                for (int read; (read = is.read(buffer)) != -1;) digest.update(buffer, 0, read);
            }
            StringBuilder localHash = new StringBuilder();
            // Masking with 0xff keeps each byte as two lowercase hex digits, so a byte of -1
            // becomes ff.
            for (byte b : digest.digest()) localHash.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            if (!localHash.toString().equals(expected)) {
                throw new IOException("Резервная копия OTA не совпала; файл на колонке сохранён");
            }
            // The hash is recomputed on the station just before rm, so a file that changed since
            // the pull is kept; sync flushes the deletion.
            require(adb.shell("set -e\n[ \"$(sha256sum " + RootShell.quote(remote)
                    + " | awk '{print $1}')\" = " + expected + " ]\nrm "
                    + RootShell.quote(remote) + "\nsync"));
            Session.log(c, "YSE", "Место для пакетов",
                    name + " сохранён на телефоне; SHA256 совпал. Остаточный OTA удалён с колонки.",
                    "Готово");
        }
    }

    private static void require(NativeAdb.Result result) throws IOException {
        if (result.code() != 0) throw new IOException(result.output());
    }
}
