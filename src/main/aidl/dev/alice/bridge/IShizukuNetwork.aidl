package dev.alice.bridge;

import android.os.ParcelFileDescriptor;

/** Binder of ShizukuNetworkService, the hotspot side that runs as a Shizuku user service. */
interface IShizukuNetwork {
    ParcelFileDescriptor prepare(String resolver, IBinder client) = 1;
    String startHotspot(String ssid, String passphrase) = 2;
    String status() = 3;
    String neighbors(String iface) = 4;
    void stop() = 5;
    String probe() = 6;
    // Shizuku calls this reserved transaction when the user service is unbound for good.
    void destroy() = 16777114;
}
