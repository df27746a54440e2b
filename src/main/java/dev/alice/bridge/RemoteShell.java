package dev.alice.bridge;

/** Carries a script's exit code in its output, after a marker, because adb may not pass it on. */
final class RemoteShell {
    static String wrap(String script, String marker) {
        return "( " + script + "\n)\nab_rc=$?\necho\necho '" + marker + "'\"$ab_rc\"\n";
    }

    /** A missing marker (the shell never finished) gives code -1 and the whole output. */
    static Result parse(String output, String marker) {
        int at = output.lastIndexOf(marker);
        if (at < 0) return new Result(-1, output.trim());
        String rest = output.substring(at + marker.length()).trim().split("\\s", 2)[0];
        int code;
        try { code = Integer.parseInt(rest); } catch (NumberFormatException e) { code = -1; }
        return new Result(code, output.substring(0, at).trim());
    }

    record Result(int code, String output) {}
}
