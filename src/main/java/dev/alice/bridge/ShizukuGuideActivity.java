/*
 * Shows a step-by-step guide for running the bridge through Shizuku instead of root, with a status
 * line and a button that starts BridgeService in that mode. A self-rescheduling runnable refreshes
 * the status while the screen is visible, and a Shizuku permission listener refreshes it when a
 * grant result arrives. The start button checks the Android version, the Shizuku permission and
 * Session.flowActive in turn. Only when all three pass does it store the "shizuku" connection
 * mode, start the service and close the guide.
 */
package dev.alice.bridge;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import rikka.shizuku.Shizuku;

public final class ShizukuGuideActivity extends Activity {
    /**
     * Bound to the main looper, so tick and update() run on the UI thread and may touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView state;
    /**
     * Reacts only to request code 71, the same code request() passes, so grant results for any
     * other request code are ignored.
     */
    private final Shizuku.OnRequestPermissionResultListener permission = (requestCode, grantResult) -> { if (requestCode == 71) update(); };
    /**
     * Reschedules itself every 1500 ms; onResume posts it and onPause removes it, so polling runs
     * only while the screen is in front.
     */
    private final Runnable tick = new Runnable() { @Override public void run() { update(); handler.postDelayed(this, 1500); } };

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        // Registered before the views are built and removed in onDestroy.
        Shizuku.addRequestPermissionResultListener(permission);
        LinearLayout root = ScreenUi.root(this, "Shizuku", this::finish);
        ScrollView scroll = new ScrollView(this); LinearLayout page = ScreenUi.column(this); scroll.addView(page);
        // Height 0 with weight 1 makes the scroll area fill whatever space the root leaves below
        // its header.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        add(page, ScreenUi.text(this, "Хотспот без root телефона", 24, ScreenUi.TEXT), 22);
        add(page, ScreenUi.text(this, "Экспериментальный режим · Android 13+\nDFRoot и KernelSU для этого режима не нужны. Shizuku запускается с правами ADB. Совместимость зависит от прошивки телефона.", 15, ScreenUi.MUTED), 12);
        // Kept in a field so update() can rewrite it; the placeholder stays until the first tick
        // posted from onResume.
        state = ScreenUi.text(this, "Проверяем Shizuku…", 16, ScreenUi.ACCENT); add(page, state, 18);
        step(page, "1. Установите Shizuku", "Используйте официальный APK. Разрешите приложению работу в фоне.");
        add(page, ScreenUi.button(this, "Скачать Shizuku", () -> browser("https://github.com/RikkaApps/Shizuku/releases/latest"), false), 10);
        step(page, "2. Включите беспроводную отладку", "Настройки телефона → Для разработчиков → Беспроводная отладка. Телефон должен быть подключён к Wi-Fi.");
        step(page, "3. Запустите Shizuku", "В Shizuku выберите запуск через беспроводную отладку → Сопряжение. Откройте «Подключить устройство с помощью кода сопряжения» и введите код в уведомлении Shizuku. Вернитесь в Shizuku и нажмите «Запустить».");
        add(page, ScreenUi.button(this, "Открыть Shizuku", () -> {
            // Returns null when the Shizuku app is not installed, in which case the download page
            // opens instead.
            Intent launch = getPackageManager().getLaunchIntentForPackage("moe.shizuku.privileged.api");
            if (launch != null) startActivity(launch); else browser("https://github.com/RikkaApps/Shizuku/releases/latest");
        }, false), 10);
        step(page, "4. Разрешите AliceBridge", "Вернитесь сюда и нажмите кнопку ниже. В запросе Shizuku разрешите доступ приложению AliceBridge.");
        add(page, ScreenUi.button(this, "Разрешить доступ AliceBridge", this::request, false), 10);
        step(page, "5. Начните настройку", "Отключите другой VPN и уже работающий хотспот. AliceBridge создаст точку доступа и проверит маршрут DNS. После появления названия сети добавьте колонку в «Доме с Алисой» и вернитесь сюда.");
        add(page, ScreenUi.button(this, "Начать через Shizuku", () -> {
            // Checks run in order. An old Android version stops here, a missing permission
            // triggers the request flow instead of starting, and a running session blocks a second
            // start.
            if (Build.VERSION.SDK_INT < 33) { toast("Нужен Android 13 или новее"); return; }
            if (!ShizukuNetwork.permitted()) { request(); return; }
            if (Session.flowActive) { toast("Сначала завершите текущую сессию"); return; }
            // The mode is written before the service is started. apply() updates the in-memory
            // preferences at once and writes to disk in the background.
            getSharedPreferences("config", MODE_PRIVATE)
                    .edit().putString("connection_mode", "shizuku").apply();
            startForegroundService(new Intent(this, BridgeService.class).setAction("start"));
            finish();
        }, true), 18);
        add(page, ScreenUi.text(this, "После перезагрузки телефона Shizuku нужно запускать снова. Если Android не поддерживает нужные сетевые API, приложение покажет ошибку — можно выбрать режим Root. Этот режим не устраняет ошибки сертификата самой колонки.", 13, ScreenUi.MUTED), 16);
    }
    /**
     * Each step is a larger heading spaced 22 from the previous item, followed by muted detail
     * text 7 below it.
     */
    private void step(LinearLayout page, String heading, String detail) { add(page, ScreenUi.text(this, heading, 18, ScreenUi.TEXT), 22); add(page, ScreenUi.text(this, detail, 15, ScreenUi.MUTED), 7); }
    private void add(LinearLayout page, View view, int top) { page.addView(view, ScreenUi.space(this, top)); }
    private void request() {
        try {
            // Without a live Shizuku binder the request cannot be delivered, so the user is sent
            // to start the service first.
            if (!Shizuku.pingBinder()) { toast("Сначала запустите службу в приложении Shizuku"); return; }
            // If access is already granted, the status is refreshed instead of asking again.
            if (ShizukuNetwork.permitted()) { toast("Доступ уже разрешён"); update(); return; }
            // The answer arrives later through the permission listener with this same code.
            Shizuku.requestPermission(71);
        } catch (Exception e) { toast("Не удалось запросить доступ. Откройте Shizuku → Приложения → AliceBridge"); }
    }
    private void update() {
        // The listener is registered before state is assigned in onCreate, so a callback can reach
        // here while it is still null.
        if (state == null) return;
        // The checks are evaluated in order. On SDK 32 the version message wins even if permission
        // is granted; on 33+ the text depends only on permitted().
        state.setText(Build.VERSION.SDK_INT < 33 ? "Нужен Android 13 или новее"
            : ShizukuNetwork.permitted() ? "✓ Shizuku работает · доступ разрешён"
            : "Shizuku не запущен или доступ ещё не разрешён");
    }
    private void browser(String url) { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }
    /**
     * post runs the first refresh immediately, and every later one follows 1500 ms after the
     * previous.
     */
    @Override protected void onResume() { super.onResume(); handler.post(tick); }
    /**
     * Removed before super.onPause so no refresh is queued after the screen leaves the foreground.
     */
    @Override protected void onPause() { handler.removeCallbacks(tick); super.onPause(); }
    /**
     * Unregistering keeps Shizuku from calling back into a destroyed activity.
     */
    @Override protected void onDestroy() { Shizuku.removeRequestPermissionResultListener(permission); super.onDestroy(); }
}
