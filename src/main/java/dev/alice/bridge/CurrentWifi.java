package dev.alice.bridge;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The phone's current Wi-Fi network and, where root can read Android's saved config, its password. */
final class CurrentWifi {
    private static final Pattern SSID = Pattern.compile("<string name=\"SSID\">&quot;(.*?)&quot;</string>");
    private static final Pattern KEY = Pattern.compile("<string name=\"PreSharedKey\">&quot;(.*?)&quot;</string>");
    record Result(String ssid, String password) {}

    static Result read(Context context) throws Exception {
        WifiManager wifi = context.getApplicationContext().getSystemService(WifiManager.class);
        String ssid = wifi == null || wifi.getConnectionInfo() == null ? "" : wifi.getConnectionInfo().getSSID();
        if (ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID)) ssid = "";
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) ssid = ssid.substring(1, ssid.length() - 1);
        if (ssid.isEmpty()) return new Result("", "");
        String password = "";
        try {
            RootShell.Result saved = RootShell.run(context, "cat /data/misc/apexdata/com.android.wifi/WifiConfigStore.xml", 5);
            if (saved.code() == 0) password = password(saved.output(), ssid);
        } catch (Exception ignored) {
            // Without root the name alone is filled in.
        }
        return new Result(ssid, password);
    }

    /** The PreSharedKey of the network block whose SSID matches, from WifiConfigStore.xml. */
    static String password(String store, String ssid) {
        for (String block : store.split("<Network>")) {
            Matcher name = SSID.matcher(block);
            Matcher key = KEY.matcher(block);
            if (name.find() && unescape(name.group(1)).equals(ssid) && key.find()) return unescape(key.group(1));
        }
        return "";
    }

    private static String unescape(String xml) {
        return xml.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }
}
