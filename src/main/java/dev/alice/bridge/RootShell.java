package dev.alice.bridge;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

public final class RootShell {
  public record Result(int code, String output) {
    public void requireSuccess() throws IOException {
      if (code != 0) throw new IOException("su exit=" + code + ": " + output);
    }
  }

  public static Result run(Context context, String command, int seconds) throws Exception {
    Process process = null;
    // Output goes to a cache file, not a pipe, so a chatty command can't block on a full pipe
    // while we wait for it to finish.
    File log = File.createTempFile("shell-", ".log", context.getCacheDir());
    try {
      process = new ProcessBuilder("su", "-c", command)
          .redirectErrorStream(true).redirectOutput(log).start();
      if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
        process.destroyForcibly();
        throw new IOException("Тайм-аут root-команды (" + seconds + " с)");
      }
      try (InputStream in = new FileInputStream(log)) {
        return new Result(process.exitValue(),
            new String(Streams.readBounded(in, 64_000), StandardCharsets.UTF_8).trim());
      }
    } finally {
      // Runs on every path, including timeout and read errors. The command never outlives the
      // call, and the log file is always removed.
      if (process != null && process.isAlive()) process.destroyForcibly();
      if (!log.delete()) Log.w("AliceBridge", "Temporary root log not removed");
    }
  }

  // Wraps the value in single quotes for sh, escaping embedded quotes.
  public static String quote(String value) {
    // For example, it's becomes 'it'\''s', which sh reads back as one literal word.
    return "'" + value.replace("'", "'\\''") + "'";
  }

  public static void validateIpv4(String value) {
    // The -1 limit keeps trailing empty fields, so "1.2.3." gives four parts and fails the digit
    // check.
    String[] parts = value.split("\\.", -1);
    if (parts.length != 4) throw new IllegalArgumentException("Нужен IPv4-адрес");
    for (String part : parts) {
      // Each part must be 1–3 digits and at most 255. Leading zeros such as "010" pass.
      if (!part.matches("[0-9]{1,3}") || Integer.parseInt(part) > 255) {
        throw new IllegalArgumentException("Неверный IPv4-адрес");
      }
    }
  }

  public static void validateInterface(String value) {
    if (!value.matches("[a-zA-Z0-9_.-]{1,15}")) {
      throw new IllegalArgumentException("Неверный сетевой интерфейс");
    }
  }

  public static String cleanup() {
    // set -e aborts if iptables or the base chains can't be read. Every jump to a chain is
    // removed, duplicates included, before it is flushed and deleted, because a referenced chain
    // can't be deleted. Missing chains are skipped, so running this twice is harmless.
    return """
set -e
command -v iptables >/dev/null
iptables -w 5 -t nat -S PREROUTING >/dev/null
iptables -w 5 -S INPUT >/dev/null
if iptables -w 5 -t nat -S ALICE_DNS >/dev/null 2>&1; then
 while iptables -w 5 -t nat -C PREROUTING -j ALICE_DNS 2>/dev/null; do iptables -w 5 -t nat -D PREROUTING -j ALICE_DNS; done
 iptables -w 5 -t nat -F ALICE_DNS
 iptables -w 5 -t nat -X ALICE_DNS
fi
if iptables -w 5 -t filter -S ALICE_DNS_IN >/dev/null 2>&1; then
 while iptables -w 5 -t filter -C INPUT -j ALICE_DNS_IN 2>/dev/null; do iptables -w 5 -t filter -D INPUT -j ALICE_DNS_IN; done
 iptables -w 5 -t filter -F ALICE_DNS_IN
 iptables -w 5 -t filter -X ALICE_DNS_IN
fi
""";
  }

  // Redirects DNS from the hotspot subnet to the local resolver on port 5354.
  public static String routing(String iface, String station, String gateway) {
    validateInterface(iface);
    validateIpv4(gateway);
    // station is an address with an optional "/n" prefix, where n is 1–32. A trailing "/" or a
    // second "/" is rejected.
    String[] source = station.split("/", -1);
    validateIpv4(source[0]);
    if (source.length > 2 || source.length == 2
        && (!source[1].matches("[0-9]{1,2}")
            || Integer.parseInt(source[1]) < 1 || Integer.parseInt(source[1]) > 32)) {
      throw new IllegalArgumentException("Неверная подсеть хотспота");
    }
    String scope = " -i " + quote(iface) + " -s " + quote(station);
    StringBuilder script = new StringBuilder("set -e\n");
    // -N fails if the chain already exists and set -e stops the script, so cleanup() must run
    // first.
    script.append("iptables -w 5 -t nat -N ALICE_DNS\n");
    script.append("iptables -w 5 -N ALICE_DNS_IN\n");
    for (String protocol : new String[] { "udp", "tcp" }) {
      script.append("iptables -w 5 -t nat -A ALICE_DNS").append(scope)
          .append(" -p ").append(protocol).append(" --dport 53 -j DNAT --to-destination ")
          .append(quote(gateway + ":5354")).append('\n');
      script.append("iptables -w 5 -A ALICE_DNS_IN").append(scope)
          .append(" -d ").append(quote(gateway)).append(" -p ").append(protocol)
          .append(" --dport 5354 -j ACCEPT\n");
    }
    // The hooks are inserted at position 1, after both chains are filled, so they come before any
    // existing rules.
    script.append("iptables -w 5 -I INPUT 1 -j ALICE_DNS_IN\n");
    script.append("iptables -w 5 -t nat -I PREROUTING 1 -j ALICE_DNS\n");
    return script.toString();
  }
}
