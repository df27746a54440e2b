/*
 * Masks secrets in text, first by replacing exact known values, then by pattern rules for
 * private-key blocks, auth headers, key=value pairs, status host names and XML string entries.
 * secretKey judges only a JSON key's name.
 */
package dev.alice.bridge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class DiagnosticRedactor {
    private final List<String> secrets = new ArrayList<>();

    DiagnosticRedactor(Collection<String> values) {
        // Nulls and values under 8 characters are dropped and never replaced literally.
        for (String value : values) if (value != null && value.length() >= 8) secrets.add(value);
        // Longest first, so a secret containing another is replaced whole.
        secrets.sort(Comparator.comparingInt(String::length).reversed());
    }

    static boolean secretKey(String key) {
        // Matches a substring of the lower-cased name, so "userToken" or "pskHint" count as
        // secret.
        return key.toLowerCase(Locale.ROOT).matches(".*(password|passphrase|presharedkey|psk|token|secret|cookie|authorization|activation_code|private.?key|backend_session).*");
    }

    String clean(String input) {
        if (input == null) return "";
        String value = input;
        for (String secret : secrets) value = value.replace(secret, "<скрыто>");
        value = value.replaceAll("(?s)-----BEGIN [^-]*PRIVATE KEY-----.*?-----END [^-]*PRIVATE KEY-----", "<закрытый ключ скрыт>");
        value = value.replaceAll("(?im)(\\b(?:authorization|cookie|set-cookie)\\s*:\\s*)[^\\r\\n]+", "$1<скрыто>");
        // Example: "token=abc123&x=1" becomes "token=<скрыто>&x=1", and a quoted value is masked
        // whole.
        value = value.replaceAll("(?i)(\\b(?:password|passphrase|preSharedKey|psk|token|access_token|refresh_token|conversationToken|activation_code|backend_session|secret)\\b[\\\"']?\\s*[=:]\\s*)(?:\\\"(?:\\\\.|[^\\\"\\\\])*\\\"|'[^']*'|[^\\s&,;<>]+)", "$1<скрыто>");
        value = value.replaceAll("(?i)status\\.[a-z0-9-]+\\.alicebridge\\.invalid", "status.<сеанс скрыт>.alicebridge.invalid");
        value = value.replaceAll("(?is)(<string\\s+name=[\"'](?:PreSharedKey|Password)[\"']>).*?(</string>)", "$1<скрыто>$2");
        return value;
    }
}
