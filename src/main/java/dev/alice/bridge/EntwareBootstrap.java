/*
 * Ensures Entware, or a zsh bundle, is present on a station reached through NativeAdb by shipping
 * an archive packaged in the APK. prepare probes the station and, when the tools are missing,
 * calls stage and returns a shell prefix that runs the unpacked installer before the caller's own
 * command. stage picks the build for the station's CPU, checks the asset against a SHA-256 from a
 * bundled JSON descriptor, pushes archive and installer, and has the station verify and unpack
 * them.
 */
package dev.alice.bridge;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

final class EntwareBootstrap {
    static String prepare(Context context, NativeAdb adb) throws Exception {
        // The probe exits 0 only if curl and opkg are executable and opkg lists libpthread as
        // installed; any other exit code triggers staging.
        NativeAdb.Result probe = adb.shell("[ -x /opt/bin/curl ] && [ -x /opt/bin/opkg ] && /opt/bin/opkg list-installed | grep -q '^libpthread '");
        if (probe.code() == 0) return "";
        Payload payload = stage(context, adb, "entware");
        // Returns e.g. "sh /tmp/alicebridge-offline/entware/install.sh
        // /tmp/alicebridge-offline/entware armv7sf-k3.2 && ", so the caller's command runs only if
        // installation succeeds.
        return "sh " + payload.base() + "/install.sh " + payload.base() + " " + payload.arch() + " && ";
    }

    static Payload stage(Context context, NativeAdb adb, String kind) throws Exception {
        if (!kind.equals("entware") && !kind.equals("zsh")) throw new IllegalArgumentException("Unknown offline payload");
        // The staging root depends on whether Station1Plan matches the current station info.
        String base = (Station1Plan.matches(Session.stationInfo)
                ? "/data/local/tmp/alicebridge-offline/" : "/tmp/alicebridge-offline/") + kind;
        String prefix = kind.equals("entware") ? "" : "zsh-";
        NativeAdb.Result stationArch = adb.shell("uname -m"); require(stationArch);
        // For example, uname output "armv7l" selects "armv7sf-k3.2", read from
        // entware/armv7sf-k3.2.json and .bin, or from entware/zsh-armv7sf-k3.2.* for zsh.
        String arch = switch (stationArch.output().trim()) {
            case "aarch64", "arm64" -> "aarch64-k3.10";
            case "armv7l", "armv6l", "arm" -> "armv7sf-k3.2";
            default -> throw new IOException("Entware: неподдерживаемая архитектура " + stationArch.output());
        };
        if (kind.equals("entware")) Session.yseStatus = "Передаём Entware из APK на колонку";
        String expectedHash;
        try (InputStream descriptor = context.getAssets().open("entware/" + prefix + arch + ".json")) {
            JSONObject metadata = new JSONObject(new String(Streams.readBounded(descriptor, 65_536), StandardCharsets.UTF_8));
            expectedHash = metadata.getString("archiveSha256");
        }
        // Only a 64-character lowercase hex digest can equal the string built from the computed
        // hash below.
        if (!expectedHash.matches("[0-9a-f]{64}")) throw new IOException("Некорректная контрольная сумма Entware");
        // Both cache files are deleted in the finally block whether staging succeeds or fails.
        File archive = new File(context.getCacheDir(), kind + "-offline.tar.gz");
        File installer = new File(context.getCacheDir(), "install-" + kind + "-offline.sh");
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            try (InputStream source = context.getAssets().open("entware/" + prefix + arch + ".bin");
                    OutputStream target = new FileOutputStream(archive)) {
                byte[] buffer = new byte[65_536];
                // The digest is computed while copying, so the asset is read only once.
                for (int read; (read = source.read(buffer)) != -1;) {
                    target.write(buffer, 0, read);
                    sha256.update(buffer, 0, read);
                }
            }
            StringBuilder actual = new StringBuilder();
            for (byte value : sha256.digest()) actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            if (!actual.toString().equals(expectedHash)) throw new IOException("Повреждён офлайн-комплект Entware");
            try (InputStream source = context.getAssets().open("scripts/install-" + kind + "-offline.sh");
                    OutputStream target = new FileOutputStream(installer)) {
                target.write(Streams.readBounded(source, 32_768));
            }
            // Each remote step must exit 0; require turns any other code into an IOException
            // carrying the command's output.
            require(adb.shell("mkdir -p " + base)); require(adb.push(archive, base + "/bundle.tar.gz"));
            require(adb.push(installer, base + "/install.sh"));
            // The station re-checks the archive hash before unpacking it.
            require(adb.shell("set -e\n[ \"$(sha256sum " + base + "/bundle.tar.gz | awk '{print $1}')\" = " + expectedHash
                    + " ]\ngunzip -c " + base + "/bundle.tar.gz | tar -xf - -C " + base + "\nrm " + base + "/bundle.tar.gz"));
            return new Payload(base, arch);
        } finally { archive.delete(); installer.delete(); }
    }

    private static void require(NativeAdb.Result result) throws IOException { if (result.code() != 0) throw new IOException(result.output()); }

    record Payload(String base, String arch) {}
}
