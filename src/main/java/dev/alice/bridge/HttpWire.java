package dev.alice.bridge;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class HttpWire {
    /** An HTTP response head: header names in lower case, each with its values in order. */
    record Head(Map<String, List<String>> fields) {
        Head {
            Map<String, List<String>> lower = new LinkedHashMap<>();
            fields.forEach((name, values) -> lower.computeIfAbsent(name.toLowerCase(Locale.ROOT),
                    key -> new ArrayList<>()).addAll(values));
            fields = lower;
        }

        String get(String name) {
            List<String> values = fields.get(name.toLowerCase(Locale.ROOT));
            return values == null || values.isEmpty() ? "" : values.get(0);
        }
    }
}
