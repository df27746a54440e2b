package dev.alice.bridge;

import java.util.Map;

/** The first station model has its own setup plan: the model that DeviceNames calls "Станция 1". */
final class Station1Plan {
    static boolean matches(Map<String, String> stationInfo) {
        return DeviceNames.name(stationInfo).equals("Станция 1");
    }
}
