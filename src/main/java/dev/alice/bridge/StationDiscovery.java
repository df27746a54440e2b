/*
 * Finds hosts that accept TCP connections on port 5555 across the local Wi-Fi subnets, with a
 * preferred address placed first. candidates() blocks until every probe has finished and returns
 * addresses in a stable order with no duplicates.
 */
package dev.alice.bridge;

import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class StationDiscovery {
    /**
     * Returns the only key when the map holds exactly one speaker, and "" when it holds none or
     * several.
     */
    public static String soleSpeaker(Map<String, String> speakers) {
        return speakers.size() == 1 ? speakers.keySet().iterator().next() : "";
    }

    public static List<String> candidates(String preferred) throws Exception {
        var result = new LinkedHashSet<String>();
        if (preferred != null && !preferred.isEmpty()) result.add(preferred);

        var subnets = new LinkedHashSet<String>();
        var local = new HashSet<String>();
        for (var network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            // Only interfaces that are up and whose name looks like Wi-Fi or an access point are
            // used, and only their private IPv4 addresses.
            if (!network.isUp() || !network.getName().matches("(?i).*(wlan|swlan|wifi|ap[0-9]).*")) continue;
            for (var address : network.getInterfaceAddresses()) {
                if (address.getAddress() instanceof Inet4Address && address.getAddress().isSiteLocalAddress()) {
                    String self = address.getAddress().getHostAddress();
                    local.add(self);
                    subnets.add(self.substring(0, self.lastIndexOf('.') + 1));
                }
            }
        }

        // With twenty threads and a 220 ms connect timeout, one subnet takes at worst about 13
        // rounds (254 / 20) of waiting, roughly 3 s.
        var pool = Executors.newFixedThreadPool(20);
        var probes = new ArrayList<Future<String>>();
        try {
            for (var base : subnets)
                for (int i = 1; i < 255; i++) {
                    String host = base + i;
                    // Own addresses are skipped, and so is the preferred host, which is already
                    // first in the result.
                    if (local.contains(host) || host.equals(preferred)) continue;
                    probes.add(pool.submit(() -> {
                        try (var socket = new Socket()) {
                            socket.connect(new InetSocketAddress(host, 5555), 220);
                            return host;
                        } catch (Exception ignored) {
                            return "";
                        }
                    }));
                }
            // Futures are read in submission order, so results follow address order. Failed probes
            // return "" and are dropped.
            for (var probe : probes) {
                String host = probe.get();
                if (!host.isEmpty()) result.add(host);
            }
        } finally {
            // shutdownNow also interrupts any probes still running if get() throws.
            pool.shutdownNow();
        }
        return new ArrayList<>(result);
    }
}
