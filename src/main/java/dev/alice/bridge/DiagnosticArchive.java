/*
 * Writes a zip archive of diagnostic entries whose strings pass through a DiagnosticRedactor
 * before storage. put stores one named entry, and journal streams a newline-delimited log into
 * events.jsonl. Both send JSON through the recursive sanitize and value pair, which masks values
 * under secret-looking keys and redacts strings. All writes go to one shared ZipOutputStream, so
 * each call finishes its entry before the next begins, and close completes the archive.
 */
package dev.alice.bridge;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DiagnosticArchive implements AutoCloseable {
    private final ZipOutputStream zip;
    private final DiagnosticRedactor redactor;

    DiagnosticArchive(OutputStream stream, DiagnosticRedactor redactor) {
        // Entry names are encoded as UTF-8.
        this.zip = new ZipOutputStream(stream, StandardCharsets.UTF_8);
        this.redactor = redactor;
    }

    void put(String path, String content) throws IOException {
        String safe;
        // A .json path must hold one object, pretty-printed with indent 2. A top-level array or
        // plain text fails parsing and is stored, redacted, under "unparsed".
        if (path.endsWith(".json")) {
            try { safe = sanitize(new JSONObject(content)).toString(2); }
            catch (JSONException ignored) { safe = new JSONObject(Map.of("unparsed", redactor.clean(content))).toString(); }
        } else {
            safe = redactor.clean(content);
        }
        zip.putNextEntry(new ZipEntry(path));
        zip.write(safe.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /**
     * The length taken before copying is both the read limit and the return value, so bytes
     * appended meanwhile are left out. A missing file yields an empty entry and returns 0.
     */
    long journal(File file) throws IOException {
        long size = file.length();
        zip.putNextEntry(new ZipEntry("events.jsonl"));
        if (file.exists()) {
            // Reads only up to the size seen at the start; overlong lines are split into 4 MiB chunks.
            try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
                ByteArrayOutputStream line = new ByteArrayOutputStream();
                // Bytes are read one at a time through the buffer, and each newline ends one
                // record.
                for (long read = 0; read < size; read++) {
                    int value = in.read();
                    if (value < 0) break;
                    if (value == '\n') {
                        event(new String(line.toByteArray(), StandardCharsets.UTF_8));
                        line.reset();
                    } else {
                        line.write(value);
                        // A chunk cut here is usually not complete JSON, so it normally lands in
                        // the unparsed fallback.
                        if (line.size() >= 4 * 1024 * 1024) {
                            event(new String(line.toByteArray(), StandardCharsets.UTF_8));
                            line.reset();
                        }
                    }
                }
                // A last line with no trailing newline is still written.
                if (line.size() > 0) event(new String(line.toByteArray(), StandardCharsets.UTF_8));
            }
        }
        zip.closeEntry();
        return size;
    }

    private void event(String line) throws IOException {
        String safe;
        try { safe = sanitize(new JSONObject(line)).toString(); }
        catch (JSONException ignored) { safe = new JSONObject(Map.of("unparsed", redactor.clean(line))).toString(); }
        // Each record is written compactly on its own line.
        zip.write((safe + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds a new object instead of editing the input. A key matching secretKey gets the
     * placeholder whatever its value type, even a nested object.
     */
    private JSONObject sanitize(JSONObject object) throws JSONException {
        JSONObject copy = new JSONObject();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            copy.put(key, DiagnosticRedactor.secretKey(key) ? "<скрыто>" : value(object.get(key)));
        }
        return copy;
    }

    private Object value(Object value) throws JSONException {
        if (value instanceof JSONObject object) return sanitize(object);
        if (value instanceof JSONArray array) {
            JSONArray copy = new JSONArray();
            for (int index = 0; index < array.length(); index++) copy.put(value(array.get(index)));
            return copy;
        }
        if (value instanceof String text) {
            // Strings holding embedded JSON are sanitized as JSON before plain redaction.
            try {
                // Text like "{oops" fails parsing and falls through to plain redaction. Parsed
                // text is returned as a string again, so the field keeps its type.
                if (text.trim().startsWith("{")) return sanitize(new JSONObject(text)).toString();
                if (text.trim().startsWith("[")) return value(new JSONArray(text)).toString();
            } catch (JSONException ignored) {}
            return redactor.clean(text);
        }
        // Numbers, booleans and JSON null pass through unchanged.
        return value;
    }

    @Override public void close() throws IOException { zip.close(); }
}
