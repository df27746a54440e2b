/*
 * Tracks one speaker's IP address, first learned from a DNS query source or from the neighbour
 * table, then followed across address changes by its MAC. observe() records when each source last
 * queried. discoverNeighbors() picks a first address when none is known. refresh() learns the MAC
 * from the current address and moves to whichever address now carries that MAC. Every method is
 * synchronized over the shared address, mac and query-time map, and reset() clears all three.
 */
package dev.alice.bridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class StationTracker {
    /**
     * Holds the last query time per source address, as passed in now; refresh() reads it to break
     * ties.
     */
    private final Map<String, Long> queries = new HashMap<>();
    private String address = "";
    private String mac = "";

    public synchronized Map<String, Object> diagnostics() {
        var result = new LinkedHashMap<String, Object>();
        result.put("address", address);
        result.put("mac", mac);
        // Copies the map, so callers get a snapshot that later calls do not change.
        result.put("dns_seen_at", new LinkedHashMap<>(queries));
        return result;
    }

    public synchronized void reset() {
        address = "";
        mac = "";
        queries.clear();
    }

    public synchronized String observe(String source, long now) {
        queries.put(source, now);
        // Pruning runs only past 128 entries and drops entries older than 120_000 relative to now,
        // e.g. now 200_000 removes an entry from 50_000. The map can stay above 128 if every entry
        // is recent.
        if (queries.size() > 128) queries.entrySet().removeIf(entry -> now - entry.getValue() > 120_000);
        // The first source ever seen becomes the address. Later calls only update its time; only
        // refresh() or reset() changes the address.
        if (address.isEmpty()) address = source;
        return address;
    }

    public synchronized String discoverNeighbors(String neighbours, LocalNetwork network, String ouiHint, long now) {
        // Once an address is known, this only follows it by MAC.
        if (!address.isEmpty()) return refresh(neighbours, network);
        var macs = new LinkedHashMap<String, String>();
        for (var line : neighbours.split("\n")) {
            var parts = line.trim().split("\\s+");
            var words = Arrays.asList(parts);
            int marker = words.indexOf("lladdr");
            // Keeps lines for client addresses that have an lladdr field followed by a value, and
            // skips FAILED and INCOMPLETE entries.
            if (parts.length < 3 || !network.client(parts[0]) || marker < 0 || marker + 1 >= parts.length
                    || words.contains("FAILED") || words.contains("INCOMPLETE")) continue;
            var candidate = parts[marker + 1].toLowerCase(Locale.ROOT);
            if (candidate.matches("(?:[0-9a-f]{2}:){5}[0-9a-f]{2}") && !candidate.equals("00:00:00:00:00:00")) macs.put(parts[0], candidate);
        }
        var hinted = new ArrayList<String>();
        // An empty hint matches nothing, so selection falls back to the single-client rule.
        for (var entry : macs.entrySet()) if (!ouiHint.isEmpty() && entry.getValue().startsWith(ouiHint.toLowerCase(Locale.ROOT)))
            hinted.add(entry.getKey());
        // Picks a host only if exactly one MAC starts with the hint (a vendor prefix or a whole MAC),
        // or else if exactly one client has a MAC. Ties give "".
        String selected = hinted.size() == 1 ? hinted.get(0) : macs.size() == 1 ? macs.keySet().iterator().next() : "";
        // observe() makes the pick the address, and refresh() then learns its MAC from the same
        // table.
        if (!selected.isEmpty()) observe(selected, now);
        return selected.isEmpty() ? "" : refresh(neighbours, network);
    }

    public synchronized String refresh(String neighbours, LocalNetwork network) {
        var macs = new HashMap<String, String>();
        var reachable = new HashSet<String>();
        for (var line : neighbours.split("\n")) {
            var parts = line.trim().split("\\s+");
            if (parts.length < 3 || !network.client(parts[0])) continue;
            var states = Arrays.asList(parts);
            int marker = states.indexOf("lladdr");
            if (marker < 0 || marker + 1 >= parts.length || states.contains("FAILED") || states.contains("INCOMPLETE")) continue;
            String candidate = parts[marker + 1].toLowerCase(Locale.ROOT);
            if (candidate.matches("(?:[0-9a-f]{2}:){5}[0-9a-f]{2}") && !candidate.equals("00:00:00:00:00:00")) {
                macs.put(parts[0], candidate);
                // These states count as currently reachable. Entries in other states still supply
                // a MAC but lose ties against reachable ones.
                if (states.contains("REACHABLE") || states.contains("DELAY") || states.contains("PROBE")) reachable.add(parts[0]);
            }
        }
        // The MAC is learned once, from the current address, and kept until reset(). Until then
        // the address is returned unchanged.
        if (mac.isEmpty() && macs.containsKey(address)) mac = macs.get(address);
        if (mac.isEmpty()) return address;

        String selected = address;
        for (var entry : macs.entrySet()) {
            String candidate = entry.getKey();
            if (!mac.equals(entry.getValue()) || candidate.equals(selected)) continue;
            long candidateQuery = queries.getOrDefault(candidate, Long.MIN_VALUE);
            long selectedQuery = queries.getOrDefault(selected, Long.MIN_VALUE);
            if ((reachable.contains(candidate) && !reachable.contains(selected))
                    || reachable.contains(candidate) == reachable.contains(selected)
                    && candidateQuery > selectedQuery) selected = candidate;
        }
        address = selected;
        return address;
    }
}
