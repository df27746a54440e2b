package dev.alice.bridge;

import java.util.ArrayList;
import java.util.List;

/** The three setup steps run on the station as root; each keeps the station's answer. */
final class StationSetup {
    record Step(String id, String title, String status, String output) {}

    static List<Step> initial() {
        return List.of(new Step("adb", "ADB после перезагрузки", "Ожидает", ""),
                new Step("ota", "Обновления OTA", "Ожидает", ""),
                new Step("telemetry", "Телеметрия", "Ожидает", ""));
    }

    static boolean complete(List<Step> steps) {
        return !steps.isEmpty() && steps.stream().allMatch(step -> step.status().equals("Готово"));
    }

    /**
     * Runs every step that is not done yet, in order, publishing each status to Session. The first
     * station has no /data/local/tmp tools of its own, so its plan keeps its markers in /data/quasar
     * only and leaves the OTA daemon's binary untouched.
     */
    static void run(NativeAdb adb, boolean station1) throws Exception {
        List<Step> steps = new ArrayList<>(Session.setupSteps);
        for (int i = 0; i < steps.size(); i++) {
            Step step = steps.get(i);
            if (step.status().equals("Готово")) continue;
            steps.set(i, new Step(step.id(), step.title(), "Выполняется", ""));
            Session.setupSteps = List.copyOf(steps);
            NativeAdb.Result result = adb.shell(script(step.id(), station1));
            steps.set(i, new Step(step.id(), step.title(), result.code() == 0 ? "Готово" : "Ошибка", result.output()));
            Session.setupSteps = List.copyOf(steps);
        }
    }

    private static String script(String id, boolean station1) {
        String backup = "mkdir -p /data/quasar/alicebridge-backup\n";
        return switch (id) {
            case "adb" -> "set -e\n" + backup
                    + "touch /data/quasar/activate_adb_quasmodrom /data/quasar/activate_network_adb\n"
                    + "ls -l /data/quasar/activate_adb_quasmodrom /data/quasar/activate_network_adb\n";
            case "ota" -> "set -e\n" + backup
                    + "touch /data/quasar/alicebridge-ota-disabled\n"
                    + (station1 ? "" : "[ ! -x /system/bin/updatesd ] || chmod 644 /system/bin/updatesd\n")
                    + "for p in $(pidof updatesd 2>/dev/null); do kill \"$p\"; done\n"
                    + "ls -l /data/quasar/alicebridge-ota-disabled\n";
            default -> "set -e\n" + backup
                    + "touch /data/quasar/alicebridge-telemetry-disabled\n"
                    + "for p in $(pidof metricad 2>/dev/null); do kill \"$p\"; done\n"
                    + "ls -l /data/quasar/alicebridge-telemetry-disabled\n";
        };
    }
}
