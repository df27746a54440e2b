/*
 * Turns the text printed by each job poll into a State: the first line is RUNNING or an exit code
 * from 0 to 255, and the rest is the log tail.
 */
package dev.alice.bridge;

public final class YseJob {
    public static State parse(String output) {
        String[] parts = output.trim().split("\\R", 2);
        String status = parts[0].trim();
        String log = parts.length > 1 ? parts[1] : "";
        if (status.equals("RUNNING")) return new State(true, -1, log);
        // Empty or non-numeric status throws; for example "0\nok" parses to finished, code 0, log
        // "ok".
        if (!status.matches("[0-9]{1,3}")) {
            throw new IllegalArgumentException("Неполный статус задачи YSE");
        }
        int code = Integer.parseInt(status);
        if (code > 255) throw new IllegalArgumentException("Некорректный код YSE");
        return new State(false, code, log);
    }

    public record State(boolean running, int code, String log) {}
}
