package dev.alice.bridge;

final class AdbForward {
    /** `adb forward --list` prints one "serial local remote" line per forward. */
    static boolean matches(String list, String target, int port) {
        for (String line : list.split("\\R")) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 3 && parts[0].equals(target + ":5555") && parts[1].equals("tcp:" + port)
                    && parts[2].equals("tcp:8099")) return true;
        }
        return false;
    }
}
