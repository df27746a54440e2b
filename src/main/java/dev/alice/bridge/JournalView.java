/*
 * Builds the text of a connection and settings journal from a list of entries, newest first and
 * capped at 100 displayed blocks. In the compact mode, ADB and DNS entries that share a key are
 * folded into the newest one, tagged with how many times that key occurs in the whole list, and
 * DNS lines show only their question. The detailed mode prints every entry with its full detail.
 * Counting happens in a pass over all entries before the display loop, so a folded count can
 * exceed what is displayed.
 */
package dev.alice.bridge;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class JournalView {
    static String format(List<Entry> entries, boolean detailed) {
        StringBuilder out = new StringBuilder();
        SimpleDateFormat clock = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        Set<String> shown = new HashSet<>();
        int displayed = 0;
        // Counts cover every ADB or DNS entry, including ones past the 100-block cap.
        Map<String, Integer> counts = new HashMap<>(); for (Entry e : entries) if (noisy(e)) counts.merge(key(e), 1, Integer::sum);
        // Walks from the end of the list, so the newest entry of each repeated key is the one
        // shown.
        for (int i = entries.size() - 1; i >= 0 && displayed < 100; i--) {
            Entry e = entries.get(i);
            String key = key(e);
            // The set's add returns false for an already seen key, which skips older repeats.
            if (!detailed && noisy(e) && !shown.add(key)) continue;
            out.append(clock.format(new Date(e.time()))).append(" · ").append(e.kind()).append(" · ").append(e.status());
            int count = counts.getOrDefault(key, 1); if (!detailed && noisy(e) && count > 1) out.append(" · ×").append(count);
            out.append('\n').append(e.source());
            if (!detailed && e.kind().equals("DNS")) out.append(" · ").append(question(e));
            if (detailed) out.append('\n').append(e.detail());
            else if (!noisy(e) && !e.detail().isBlank()) out.append(" · ").append(e.detail().length() > 260 ? e.detail().substring(0, 260) + "…" : e.detail());
            out.append("\n\n"); displayed++;
        }
        // Empty output yields a placeholder message instead of an empty string; the compact-mode
        // header below is never added to it.
        if (out.length() == 0) return "Здесь появятся события подключения и настройки.";
        if (!detailed) out.insert(0, "Повторы ADB и DNS сгруппированы. Полный вывод — в подробном режиме и файле диагностики.\n\n");
        return out.toString();
    }
    /**
     * Takes the detail text before " → ", or before the first " · " when there is no arrow.
     */
    private static String question(Entry e) { int end = e.detail().indexOf(" → "); return end >= 0 ? e.detail().substring(0, end) : e.detail().split(" · ", 2)[0]; }
    /**
     * DNS keys also include the question, so different lookups from the same source are not
     * merged.
     */
    private static String key(Entry e) { return e.kind() + "|" + e.source() + "|" + e.status() + (e.kind().equals("DNS") ? "|" + question(e) : ""); }
    private static boolean noisy(Entry e) { return e.kind().equals("ADB") || e.kind().equals("DNS"); }

    record Entry(long time, String kind, String source, String detail, String status) {}
}
