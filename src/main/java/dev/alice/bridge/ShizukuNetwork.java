/*
 * Reports whether the Shizuku mode is chosen and usable, and binds ShizukuNetworkService to hand
 * back its AIDL interface. The current connection and its arguments live in static fields that
 * bind and unbind change only under the class lock. bind always unbinds first, so at most one
 * binding is kept. In this class, lastStatus changes only when the service disconnects.
 */
package dev.alice.bridge;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import rikka.shizuku.Shizuku;

/** The app's side of the Shizuku mode: ShizukuNetworkService runs as a Shizuku user service. */
final class ShizukuNetwork {
    /** The service's last status() JSON, exported by Diagnostics. */
    static volatile String lastStatus = "{}";
    private static ServiceConnection connection;
    private static Shizuku.UserServiceArgs args;

    static boolean selected(Context c) {
        // An unset mode counts as "root", so only an explicit "shizuku" selects this mode.
        return "shizuku".equals(c.getSharedPreferences("config", Context.MODE_PRIVATE).getString("connection_mode", "root"));
    }

    static boolean permitted() {
        try {
            return Shizuku.pingBinder() && !Shizuku.isPreV11()
                    && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED;
        } catch (RuntimeException e) {
            // A Shizuku call that throws, for example when its binder is absent, counts as not
            // permitted.
            return false;
        }
    }

    /** Binds the user service in Shizuku's shell process and waits up to 20 s for its binder. */
    static synchronized IShizukuNetwork bind(Context c) throws Exception {
        if (!permitted()) throw new IOException("Shizuku не запущен или доступ не разрешён");
        // Capacity one: a second connect callback finds the queue full and its binder is dropped.
        BlockingQueue<IBinder> bound = new ArrayBlockingQueue<>(1);
        unbind();
        args = new Shizuku.UserServiceArgs(new ComponentName(c.getPackageName(), ShizukuNetworkService.class.getName()))
                .daemon(false).processNameSuffix("network").version(1);
        connection = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder service) { bound.offer(service); }
            // Only records the disconnection; the connection stays bound until unbind.
            @Override public void onServiceDisconnected(ComponentName name) { lastStatus = "{\"error\":\"Служба Shizuku отключилась\"}"; }
        };
        Shizuku.bindUserService(args, connection);
        // Blocks the caller for up to 20 s while holding the class lock, so unbind waits as well.
        // The result is null on timeout.
        IBinder binder = bound.poll(20, TimeUnit.SECONDS);
        if (binder == null || !binder.pingBinder()) throw new IOException("Служба Shizuku не ответила");
        return IShizukuNetwork.Stub.asInterface(binder);
    }

    static synchronized void unbind() {
        // A failing unbind is ignored, so the fields are still cleared.
        if (connection != null) try { Shizuku.unbindUserService(args, connection, true); } catch (RuntimeException ignored) {}
        connection = null;
        args = null;
    }
}
