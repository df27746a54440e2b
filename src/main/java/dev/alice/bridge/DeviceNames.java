/*
 * Turns a device's property map into a display name by matching its fields against a fixed table
 * of known model keys, and separately picks a raw identifier string. The table is the only state
 * and is never changed. Both methods scan fields in a fixed order and stop at the first usable
 * value.
 */
package dev.alice.bridge;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class DeviceNames {
    /**
     * Keys are lower-case and must match exactly, and several raw spellings share one display
     * name.
     */
    private static final Map<String, String> MODELS = Map.ofEntries(
        Map.entry("yandexstation", "Станция 1"), Map.entry("tulip-d1", "Станция 1"),
        Map.entry("yandexmicro", "Станция Лайт 1"), Map.entry("yandex-micro", "Станция Лайт 1"), Map.entry("yandex station micro v1.2", "Станция Лайт 1"),
        Map.entry("yandexmini", "Станция Мини 1"), Map.entry("yandex-mini", "Станция Мини 1"),
        Map.entry("yandexmini_2", "Станция Мини 2"), Map.entry("yandex-mini2", "Станция Мини 2"), Map.entry("yandex,station-mini2", "Станция Мини 2"),
        Map.entry("yandexstation_2", "Станция Макс"), Map.entry("plum", "Станция Лайт 2"), Map.entry("cucumber", "Станция Миди"),
        Map.entry("yandex,cucumber-dvt2", "Станция Миди"), Map.entry("yandex,station-midi", "Станция 2"),
        Map.entry("bergamot", "Станция Мини 3"), Map.entry("yandex,station-mini3", "Станция Мини 3"),
        Map.entry("mango", "Станция Стрит"), Map.entry("yandex station mango dvt", "Станция Стрит"),
        Map.entry("yandex,saturn", "Умный хаб Яндекса")
    );
    public static String name(Map<String, String> device) {
        // The first exact match wins in this order. Example: a missing BUILDNAME becomes "", and
        // PLATFORM " Plum " becomes "plum", which is a table key.
        for (String field : List.of("BUILDNAME", "PLATFORM", "DEVICE", "HOSTNAME", "MODEL")) {
            String raw = device.getOrDefault(field, "").trim().toLowerCase(Locale.ROOT);
            if (MODELS.containsKey(raw)) return MODELS.get(raw);
        }
        // No known model: fall back to the first non-empty raw field, without control characters and capped at 64 chars.
        for (String field : List.of("BUILDNAME", "PLATFORM", "DEVICE", "MODEL")) {
            // Unlike the lookup above, this keeps the original case and skips HOSTNAME.
            String value = device.getOrDefault(field, "").replaceAll("[\\p{Cntrl}]", "").trim();
            // Example: a 70-character value returns its first 64 characters.
            if (!value.isEmpty()) return value.length() > 64 ? value.substring(0, 64) : value;
        }
        return "Определяем модель…";
    }
    /**
     * Returns the first non-empty value as is, untrimmed, so a spaces-only value counts. A dash
     * comes back when all three fields are missing or empty.
     */
    public static String identifier(Map<String, String> device) {
        for (String field : List.of("BUILDNAME", "PLATFORM", "DEVICE")) {
            String value = device.getOrDefault(field, "");
            if (!value.isEmpty()) return value;
        }
        return "—";
    }
}
