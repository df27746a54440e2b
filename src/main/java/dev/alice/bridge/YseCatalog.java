package dev.alice.bridge;

import java.util.ArrayList;
import java.util.List;

/** Reads `yse list` and `yse list -a`: one "source:name - version - description" line a package. */
final class YseCatalog {
    record Item(String id, String name, String version, String source, String description) {}

    static List<Item> parse(String output) {
        List<Item> items = new ArrayList<>();
        for (String line : output.split("\\R")) {
            String[] parts = line.trim().split(" - ", 3);
            if (parts.length < 2 || !parts[0].matches("(?:ent|yap):[a-zA-Z0-9][a-zA-Z0-9+_.-]*")) continue;
            String[] id = parts[0].split(":", 2);
            items.add(new Item(parts[0], id[1], parts[1].trim(), id[0].equals("ent") ? "Entware" : ".yap",
                    parts.length > 2 ? parts[2].trim() : ""));
        }
        return items;
    }
}
