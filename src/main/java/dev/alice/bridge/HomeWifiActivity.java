/*
 * Moves the speaker from the temporary hotspot onto a home Wi-Fi network, then follows the search
 * for it on that network. render chooses one of three layouts (form, pending search, done) from
 * shared Session flags and rebuilds views only when that choice changes; every call also refreshes
 * the live texts. A 400 ms main-thread loop, started in onResume and removed in onPause, keeps
 * calling it. User actions reach BridgeService as foreground-service intents, and the form is
 * prefilled from a background CurrentWifi read that is applied only if the form is still shown and
 * untouched.
 */
package dev.alice.bridge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public final class HomeWifiActivity extends Activity {
    /**
     * Bound to the main looper, so both the refresh loop and the autofill result run on the UI
     * thread and may touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * help, searchButton, searchProgress and waitInfo are set only by the pending layout and are
     * nulled on each rebuild; the block near the end of render relies on waitInfo being non-null
     * meaning the other three exist too.
     */
    private TextView live, help, searchButton;
    private ProgressBar searchProgress;
    private TextView waitInfo;
    /**
     * Becomes true only after the form passes validation and the ADB check; from then on live
     * mirrors Session.wifiStatus instead of keeping its form hint or error.
     */
    private boolean sent;
    /**
     * Key of the layout currently built; the buttons set it to "" to force a rebuild even when the
     * key would not change.
     */
    private String rendered = "";
    @Override public void onCreate(Bundle b) { super.onCreate(b); render(); }
    /**
     * Starting the loop here and removing it in onPause keeps render from firing while the screen
     * is hidden.
     */
    @Override protected void onResume() { super.onResume(); handler.post(refresh); }
    @Override protected void onPause() { handler.removeCallbacks(refresh); super.onPause(); }

    /**
     * Re-posts itself after every render, so status text and the elapsed-time counter tick about
     * every 400 ms.
     */
    private final Runnable refresh = new Runnable() { public void run() { render(); handler.postDelayed(this, 400); } };
    private void send(String action, String key, String value) { startForegroundService(new Intent(this, BridgeService.class).setAction(action).putExtra(key, value)); }

    /**
     * Reads the current network off the UI thread, then posts the result back through the main
     * handler.
     */
    private void autofill(EditText ssid, EditText password, TextView status) {
        // Snapshot of the SSID field at launch, compared later to tell whether the user has typed
        // since.
        String initial = ssid.getText().toString();
        new Thread(() -> {
            CurrentWifi.Result found;
            // Any failure becomes an empty result, which falls through to the "enter manually"
            // message instead of crashing the thread.
            try { found = CurrentWifi.read(getApplicationContext()); }
            catch (Exception e) { found = new CurrentWifi.Result("", ""); }
            CurrentWifi.Result result = found;
            handler.post(() -> {
                // The form may have been replaced or the activity closed while the read ran;
                // writing into detached fields would be pointless.
                if (isFinishing() || isDestroyed() || !rendered.equals("form") || !ssid.isAttachedToWindow()) return;
                // User input wins: if the SSID changed or a password was typed, nothing is
                // overwritten.
                if (!ssid.getText().toString().equals(initial) || !password.getText().toString().isEmpty()) {
                    status.setText("Введите данные сети и проверьте их перед подключением."); return;
                }
                if (result.ssid().isEmpty()) {
                    status.setText("Данные текущей Wi-Fi сети недоступны. Введите их вручную."); return;
                }
                ssid.setText(result.ssid());
                password.setText(result.password());
                status.setText(result.password().isEmpty()
                    ? "Название текущей сети подставлено. Введите её пароль."
                    : "Данные текущей Wi-Fi сети подставлены. Проверьте сеть перед подключением.");
            });
        }, "home-wifi-autofill").start();
    }

    private void render() {
        // Precedence is done, then pending, then form, so a stale pending flag cannot hide a
        // confirmed connection.
        String key = Session.wifiDone ? "done" : Session.wifiSwitchPending ? "pending" : "form";
        if (!key.equals(rendered)) {
            rendered = key; waitInfo = null; help = null; searchButton = null; searchProgress = null;
            LinearLayout root = ScreenUi.root(this, "Домашний Wi-Fi", this::finish);
            ScrollView scroll = new ScrollView(this); LinearLayout body = ScreenUi.column(this);
            // Height 0 with weight 1 lets the scroll area fill whatever space the header leaves.
            scroll.addView(body); root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            TextView step = ScreenUi.text(this, Session.wifiDone ? "ПОДКЛЮЧЕНИЕ ПОДТВЕРЖДЕНО" : Session.wifiSwitchPending ? "ПОИСК В ДОМАШНЕЙ СЕТИ" : "ФИНАЛЬНЫЙ ШАГ", 11, Session.wifiDone ? ScreenUi.GREEN : ScreenUi.ACCENT);
            step.setLetterSpacing(.12f); body.addView(step, ScreenUi.space(this, 26));
            if (Session.wifiDone) {
                body.addView(ScreenUi.text(this, "Алиса в домашней сети", 29, ScreenUi.TEXT), ScreenUi.space(this, 14));
                live = ScreenUi.text(this, Session.wifiStatus, 16, ScreenUi.MUTED); body.addView(live, ScreenUi.space(this, 14));
                body.addView(ScreenUi.text(this, "Новый адрес: " + Session.station + ":5555\nПрошивка: " + Session.stationInfo.getOrDefault("VERSION", "—") + "\nADB проверен. Терминал доступен; YSE/Entware и SSH устанавливаются отдельно по кнопкам.", 15, ScreenUi.MUTED), ScreenUi.space(this, 16));
                body.addView(ScreenUi.button(this, "Открыть панель управления", this::finish, true), ScreenUi.space(this, 28));
                // Clearing both flags and setting wifiEditing makes the rebuild land on the form
                // layout.
                body.addView(ScreenUi.button(this, "Выбрать другую сеть", () -> { Session.wifiDone = false; Session.wifiSwitchPending = false; Session.wifiEditing = true; rendered = ""; render(); }, false), ScreenUi.space(this, 12));
            }
            else if (Session.wifiSwitchPending) {
                body.addView(ScreenUi.text(this, "Ищем Алису в новой сети", 29, ScreenUi.TEXT), ScreenUi.space(this, 14));
                live = ScreenUi.text(this, Session.wifiStatus, 15, ScreenUi.MUTED); body.addView(live, ScreenUi.space(this, 14));
                searchProgress = new ProgressBar(this); body.addView(searchProgress, new LinearLayout.LayoutParams(ScreenUi.dp(this, 30), ScreenUi.dp(this, 30)));
                waitInfo = ScreenUi.text(this, "", 13, ScreenUi.ACCENT); body.addView(waitInfo, ScreenUi.space(this, 12));
                LinearLayout helpCard = ScreenUi.card(this);
                helpCard.addView(ScreenUi.text(this, "Подождите, пока Алиса сменит сеть", 18, ScreenUi.TEXT));
                helpCard.addView(ScreenUi.text(this, "1. Подключите телефон к «" + Session.homeSsid + "».\n2. Оставьте AliceBridge открытым: поиск запускается автоматически.\n3. После ответа ADB покажем новый IP и выключим временную точку доступа.", 14, ScreenUi.MUTED), ScreenUi.space(this, 10));
                body.addView(helpCard, ScreenUi.space(this, 20));
                body.addView(ScreenUi.button(this, "Открыть настройки Wi-Fi", () -> startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)), false), ScreenUi.space(this, 12));
                help = ScreenUi.text(this, "", 14, ScreenUi.WARN); body.addView(help, ScreenUi.space(this, 16));
                EditText manual = ScreenUi.field(this, "IP колонки, если известен · необязательно", false); body.addView(manual, ScreenUi.space(this, 24));
                // Refuses while a search or another job runs. An empty IP skips validation and is
                // sent as an empty host; a malformed one surfaces the IllegalArgumentException
                // message as a toast.
                searchButton = ScreenUi.button(this, "Повторить поиск сейчас", () -> { if (Session.busy || Session.wifiSearching) { Toast.makeText(this, "Поиск уже выполняется, подождите", Toast.LENGTH_SHORT).show(); return; } String value = manual.getText().toString().trim(); try { if (!value.isEmpty()) RootShell.validateIpv4(value); send("find-home", "host", value); } catch (IllegalArgumentException e) { Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show(); } }, true);
                body.addView(searchButton, ScreenUi.space(this, 14)); body.addView(ScreenUi.button(this, "Изменить название сети или пароль", () -> { Session.wifiSwitchPending = false; Session.wifiEditing = true; rendered = ""; render(); }, false), ScreenUi.space(this, 12));
            } else {
                body.addView(ScreenUi.text(this, "Подключим к вашей сети", 29, ScreenUi.TEXT), ScreenUi.space(this, 14));
                body.addView(ScreenUi.text(this, "Выберите обычную Wi-Fi сеть 2,4 ГГц. После переключения найдём Алису на новом адресе и отключим временную точку доступа.", 15, ScreenUi.MUTED), ScreenUi.space(this, 14));
                body.addView(ScreenUi.text(this, "Название сети", 12, ScreenUi.MUTED), ScreenUi.space(this, 26));
                EditText ssid = ScreenUi.field(this, "SSID домашней сети", false);
                // Saved SSID goes in before autofill starts, so autofill replaces it only if the
                // user leaves it unchanged.
                ssid.setText(getSharedPreferences("config", MODE_PRIVATE).getString("home_ssid", ""));
                body.addView(ssid, ScreenUi.space(this, 8)); body.addView(ScreenUi.text(this, "Пароль", 12, ScreenUi.MUTED), ScreenUi.space(this, 20));
                EditText password = ScreenUi.field(this, "Не менее 8 символов", true); body.addView(ScreenUi.passwordField(this, password), ScreenUi.space(this, 8));
                live = ScreenUi.text(this, "Пароль отправляется колонке через ADB и не записывается в журнал.", 12, ScreenUi.MUTED); body.addView(live, ScreenUi.space(this, 14));
                TextView autofill = ScreenUi.text(this, "Читаем данные текущей Wi-Fi сети…", 12, ScreenUi.MUTED);
                body.addView(autofill, ScreenUi.space(this, 8));
                autofill(ssid, password, autofill);
                // sent is reset first so a failed attempt keeps its error visible. HomeWifi.script
                // is used only to validate, and its exception message is shown. The hotspot name,
                // defaulting to AliceBridge, is rejected. Without ADB nothing is sent. On success
                // the password field is cleared right after the intent is built.
                body.addView(ScreenUi.button(this, "Подключить Алису", () -> { String name = ssid.getText().toString(), passphrase = password.getText().toString(); sent = false; try { HomeWifi.script(name, passphrase); String hotspot = getSharedPreferences("config", MODE_PRIVATE).getString("hotspot_ssid", "AliceBridge"); if (name.equals(hotspot)) throw new IllegalArgumentException("Выберите домашнюю сеть, а не AliceBridge"); } catch (Exception e) { live.setText(e.getMessage()); live.setTextColor(ScreenUi.WARN); return; } if (!Session.adbConnected) { live.setText("Нет соединения ADB. Дождитесь подключения колонки."); live.setTextColor(ScreenUi.WARN); return; } sent = true; Session.wifiEditing = true; Session.wifiStatus = "Сохраняем настройки домашней сети…"; startForegroundService(new Intent(this, BridgeService.class).setAction("home-wifi").putExtra("ssid", name).putExtra("password", passphrase)); password.setText(""); live.setText(Session.wifiStatus); }, true), ScreenUi.space(this, 26));
            }
        }
        // In the form layout live is overwritten only after a send, so hints and validation errors
        // stay until then.
        if (live != null && (sent || Session.wifiDone || Session.wifiSwitchPending)) live.setText(Session.wifiStatus);
        if (waitInfo != null) {
            // Zero means no wait is running; the first pending render starts the clock, and
            // elapsedRealtime keeps counting through sleep and clock changes.
            if (Session.wifiWaitStarted == 0) Session.wifiWaitStarted = SystemClock.elapsedRealtime();
            // Whole seconds since the wait began; for example, 125 s gives 125 / 60 = 2 and 125 %
            // 60 = 5, shown as "2 мин 5 с".
            long seconds = Math.max(0, (SystemClock.elapsedRealtime() - Session.wifiWaitStarted) / 1000);
            waitInfo.setText((Session.wifiSearching ? "Проверяем адреса и ADB" : "Ждём колонку · поиск повторяется каждые 10 секунд") + "\nПрошло: " + seconds / 60 + " мин " + seconds % 60 + " с · попыток: " + Session.wifiSearchAttempts);
            // While a search runs, the spinner shows and the retry button is disabled and dimmed
            // to half opacity; both revert when it ends.
            searchProgress.setVisibility(Session.wifiSearching ? View.VISIBLE : View.GONE); searchButton.setEnabled(!Session.wifiSearching); searchButton.setAlpha(Session.wifiSearching ? .5f : 1);
            // From 60 elapsed seconds on, the reassuring hint is replaced with troubleshooting
            // advice.
            help.setText(seconds >= 60 ? "Поиск затянулся? Проверьте, что телефон и Алиса в одной Wi-Fi сети, и повторите поиск. Если за 2–3 минуты связи нет, полностью закройте и снова откройте AliceBridge: при запуске приложение заново найдёт колонку. Сбрасывать Алису для этого не нужно." : "Переключение сети может занять некоторое время. Пока Алиса подключается, ADB временно недоступен — это ожидаемо.");
        }
    }
}
