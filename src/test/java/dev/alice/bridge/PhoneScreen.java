package dev.alice.bridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The start: Robolectric stands in for the phone. It installs Debian's adb as the app's bundled
 * libadb.so, launches MainActivity, starts what the app asks Android to start, and plays a script
 * of a person's actions (-Dphone.script): tap TEXT, type HINT TEXT, wait SECONDS, back, screen,
 * shot FILE. -Dphone.config=key=value,... presets the app's config, as the phone's saved settings;
 * -Dphone.wifi=SSID is the Wi-Fi network the phone is on.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneScreen {
    @Test public void play() throws Exception {
        Phone phone = new Phone();
        String script = System.getProperty("phone.script", "");
        List<String> lines = script.isEmpty() ? List.of("screen") : Files.readAllLines(new File(script).toPath());
        for (String line : lines) if (!line.isBlank() && !line.startsWith("#")) phone.step(line.trim());
        phone.close();
    }

    /** The phone and the person: used by the start and by the tests that go through it. */
    static final class Phone {
        final Application app = RuntimeEnvironment.getApplication();
        final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
        final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
        private CharSequence toast, shownToast;
        private int startId;

        Phone() throws Exception {
            File lib = new File(app.getFilesDir().getParentFile(), "lib");
            lib.mkdirs();
            File adb = new File(lib, "libadb.so");
            if (!adb.exists()) Files.createSymbolicLink(adb.toPath(), new File("/usr/bin/adb").toPath());
            app.getApplicationInfo().nativeLibraryDir = lib.getAbsolutePath();
            SharedPreferences.Editor config = app.getSharedPreferences("config", 0).edit();
            for (String pair : System.getProperty("phone.config", "").split(","))
                if (pair.contains("=")) config.putString(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            config.commit();
            wifi(System.getProperty("phone.wifi", ""));
            open(new Intent(app, MainActivity.class));
            settle(300);
        }

        /** The Wi-Fi network the phone is on, as Android names it to the app ("" for none). */
        void wifi(String ssid) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            if (!ssid.isEmpty()) shadowOf(info).setSSID(ssid);
            shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        }

        Activity top() { return screens.peek().get(); }

        void step(String line) throws Exception {
            System.out.println("> " + line);
            String[] words = line.split(" ", 2);
            String rest = words.length > 1 ? words[1] : "";
            switch (words[0]) {
                case "tap" -> tap(rest);
                case "type" -> type(rest);
                case "wait" -> settle((long) (Double.parseDouble(rest) * 1000));
                case "back" -> {
                    Dialog dialog = ShadowDialog.getLatestDialog();
                    if (dialog != null && dialog.isShowing()) dialog.cancel(); else top().onBackPressed();
                    settle(300);
                }
                case "screen" -> { }
                case "shot" -> System.out.println("(снимок экрана здесь недоступен: " + rest + ")");
                default -> throw new IllegalArgumentException("Неизвестный шаг: " + line);
            }
            settle(300);
            System.out.println(screen());
        }

        void tap(String text) {
            View view = find(root(), v -> v instanceof TextView t && t.isShown() && t.getText().toString().trim().equals(text));
            if (view == null) view = find(root(), v -> v instanceof TextView t && t.isShown() && t.getText().toString().contains(text));
            if (view == null) throw new IllegalStateException("Нет на экране: " + text);
            // A finger on a text reaches the nearest view that takes clicks, such as a list card.
            while (!view.isClickable() && view.getParent() instanceof View parent) view = parent;
            view.performClick();
        }

        void type(String hintAndText) {
            for (View v : all(root(), new ArrayList<>()))
                if (v instanceof EditText e && e.isShown() && e.getHint() != null && hintAndText.startsWith(e.getHint() + " ")) {
                    e.setText(hintAndText.substring(e.getHint().length() + 1));
                    return;
                }
            throw new IllegalStateException("Нет поля для: " + hintAndText);
        }

        /** The dialog on top if one shows, else the top screen. */
        View root() {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
            return top().getWindow().getDecorView();
        }

        String screen() {
            StringBuilder out = new StringBuilder("[" + top().getClass().getSimpleName() + "]\n");
            for (View v : all(root(), new ArrayList<>()))
                if (v instanceof TextView t && t.isShown()) {
                    String text = t.getText().toString();
                    if (text.isEmpty() && t.getHint() != null) text = "(" + t.getHint() + ")";
                    if (!text.isEmpty()) out.append(v instanceof EditText ? "  [" + text + "]" : "  " + text).append('\n');
                }
            if (toast != null && toast != shownToast) out.append("  Toast: ").append(toast).append('\n');
            shownToast = toast;
            return out.toString();
        }

        /** Lets the main looper run in real time while background threads work. */
        void settle(long millis) throws Exception {
            long end = System.currentTimeMillis() + millis;
            do {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                android();
                Thread.sleep(50);
            } while (System.currentTimeMillis() < end);
        }

        /** What Android does with the activities and services the app asks for. */
        private void android() throws Exception {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends Service> service = services.get(type);
                if (service == null) {
                    service = Robolectric.buildService(type.asSubclass(Service.class), intent).create();
                    services.put(type, service);
                }
                service.withIntent(intent).startCommand(0, ++startId);
            }
            for (ActivityController<? extends Activity> screen : List.copyOf(screens)) {
                Intent intent;
                while ((intent = shadowOf(screen.get()).getNextStartedActivity()) != null) deliver(screen.get(), intent);
            }
            while (!screens.isEmpty() && top().isFinishing()) {
                screens.pop().pause().stop().destroy();
                if (!screens.isEmpty()) screens.peek().restart().resume();
            }
            CharSequence latest = ShadowToast.getTextOfLatestToast();
            if (latest != null && latest != toast) toast = latest;
        }

        private void deliver(Activity from, Intent intent) throws Exception {
            if (Intent.ACTION_CREATE_DOCUMENT.equals(intent.getAction())) {
                File file = new File(System.getProperty("phone.save", "target"), intent.getStringExtra(Intent.EXTRA_TITLE));
                file.getAbsoluteFile().getParentFile().mkdirs();
                System.out.println("(Android: сохранить как " + file.getAbsolutePath() + ")");
                shadowOf(from).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file.getAbsoluteFile())));
            } else if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                // The person allows what the app asks for.
                String[] names = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
                shadowOf(app).grantPermissions(names);
                System.out.println("(Android: разрешено " + String.join(", ", names) + ")");
            } else if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                open(intent);
            } else {
                System.out.println("(Android: " + intent.getAction() + " " + intent.getDataString() + " — вне приложения)");
            }
        }

        private void open(Intent intent) throws Exception {
            if (!screens.isEmpty()) screens.peek().pause().stop();
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            screens.push(Robolectric.buildActivity(type, intent).setup());
        }

        void close() throws Exception {
            while (!screens.isEmpty()) screens.pop().pause().stop().destroy();
            for (ServiceController<? extends Service> service : services.values()) service.destroy();
        }

        private static View find(View root, java.util.function.Predicate<View> test) {
            for (View v : all(root, new ArrayList<>())) if (test.test(v)) return v;
            return null;
        }

        private static List<View> all(View view, List<View> out) {
            out.add(view);
            if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) all(group.getChildAt(i), out);
            return out;
        }
    }
}
