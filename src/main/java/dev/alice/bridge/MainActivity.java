package dev.alice.bridge;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** The main screen: the bridge's state, the station card, the actions and the journal. */
public final class MainActivity extends Activity {
    private static final int SAVE_DIAGNOSTICS = 41;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private StationCard card;
    private TextView state, journal, journalMode, yse, zsh;
    private boolean detailed;
    private long journalSize = -1;

    private final Runnable refresh = new Runnable() {
        @Override public void run() { update(); handler.postDelayed(this, 1000); }
    };

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        Diagnostics.installCrashHandler(this);
        // BridgeService checkpoints as the session changes; this one keeps the state at launch.
        Diagnostics.checkpoint(this);
        // Android 10+ names the phone's current Wi-Fi (the home Wi-Fi form's autofill) only with location access.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        LinearLayout root = ScreenUi.root(this, "AliceBridge", this::finish);
        ScrollView scroll = new ScrollView(this);
        LinearLayout body = ScreenUi.column(this);
        scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        state = ScreenUi.text(this, "", 15, ScreenUi.MUTED);
        body.addView(state, ScreenUi.space(this, 14));
        body.addView(ScreenUi.button(this, "Запустить мост (root)", () -> {
            getSharedPreferences("config", MODE_PRIVATE).edit().putString("connection_mode", "root").apply();
            service("start");
        }, true), ScreenUi.space(this, 16));
        body.addView(ScreenUi.button(this, "Без root: через Shizuku", () -> startActivity(new Intent(this, ShizukuGuideActivity.class)), false), ScreenUi.space(this, 10));
        body.addView(ScreenUi.button(this, "Остановить мост", () -> service("stop"), false), ScreenUi.space(this, 10));
        card = new StationCard(this, () -> service("repair"),
                () -> startActivity(new Intent(this, YsePackages.class)),
                () -> startActivity(new Intent(this, HomeWifiActivity.class)));
        body.addView(card, ScreenUi.space(this, 18));
        yse = ScreenUi.text(this, "", 14, ScreenUi.MUTED);
        body.addView(yse, ScreenUi.space(this, 16));
        body.addView(ScreenUi.button(this, "Установить YSE и Entware", () -> connected("yse"), false), ScreenUi.space(this, 8));
        zsh = ScreenUi.text(this, "", 14, ScreenUi.MUTED);
        body.addView(zsh, ScreenUi.space(this, 16));
        body.addView(ScreenUi.button(this, "Установить Zsh", () -> connected("zsh"), false), ScreenUi.space(this, 8));
        body.addView(ScreenUi.button(this, "Терминал колонки", () -> startActivity(new Intent(this, TerminalActivity.class)), false), ScreenUi.space(this, 10));
        body.addView(ScreenUi.button(this, "Сохранить диагностику", () -> startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip")
                .putExtra(Intent.EXTRA_TITLE, "alicebridge-diagnostics.zip"), SAVE_DIAGNOSTICS), false), ScreenUi.space(this, 10));
        LinearLayout header = ScreenUi.row(this);
        header.addView(ScreenUi.text(this, "Журнал", 18, ScreenUi.TEXT), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        journalMode = ScreenUi.button(this, "Подробно", () -> { detailed = !detailed; journalSize = -1; update(); }, false);
        header.addView(journalMode);
        body.addView(header, ScreenUi.space(this, 22));
        journal = ScreenUi.text(this, "", 12, ScreenUi.MUTED);
        journal.setTextIsSelectable(true);
        body.addView(journal, ScreenUi.space(this, 10));
        update();
    }

    private void service(String action) {
        startForegroundService(new Intent(this, BridgeService.class).setAction(action));
    }

    private void connected(String action) {
        if (!Session.adbConnected) { Toast.makeText(this, "Нет соединения ADB. Дождитесь подключения колонки.", Toast.LENGTH_LONG).show(); return; }
        service(action);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != SAVE_DIAGNOSTICS || result != RESULT_OK || data == null || data.getData() == null) return;
        new Thread(() -> {
            String message;
            try (OutputStream out = getContentResolver().openOutputStream(data.getData())) {
                Diagnostics.write(this, out);
                message = "Диагностика сохранена";
            } catch (Exception e) {
                message = "Не удалось сохранить диагностику: " + e.getMessage();
            }
            String shown = message;
            runOnUiThread(() -> Toast.makeText(this, shown, Toast.LENGTH_LONG).show());
        }, "diagnostics").start();
    }

    private void update() {
        state.setText("Мост: " + (Session.flowActive ? "работает" : "остановлен") + " · " + Session.phase.name()
                + (Session.hotspot.isEmpty() ? "" : "\nТочка доступа: " + Session.hotspot)
                + (Session.station.isEmpty() ? "" : "\nКолонка: " + Session.station)
                + (Session.adb.isEmpty() ? "" : "\nADB: " + Session.adb)
                + (Session.discoveryStatus.isEmpty() ? "" : "\n" + Session.discoveryStatus)
                + (Session.problem.isEmpty() ? "" : "\n" + Session.problem));
        card.update();
        yse.setText(Session.yseStatus.isEmpty() ? "YSE и Entware" : Session.yseStatus);
        zsh.setText(Session.zshStatus.isEmpty() ? "Zsh" : Session.zshStatus);
        journalMode.setText(detailed ? "Кратко" : "Подробно");
        File file = new File(getFilesDir(), "session.jsonl");
        if (file.length() != journalSize) {
            journalSize = file.length();
            List<JournalView.Entry> entries = new ArrayList<>();
            try {
                if (file.exists()) for (String line : Files.readAllLines(file.toPath())) {
                    JSONObject j = new JSONObject(line);
                    entries.add(new JournalView.Entry(j.getLong("time"), j.getString("kind"), j.getString("source"), j.getString("detail"), j.getString("status")));
                }
            } catch (Exception ignored) {
                // A line cut short by a crash ends the read; what was read is shown.
            }
            journal.setText(JournalView.format(entries, detailed));
        }
    }

    @Override protected void onResume() { super.onResume(); handler.post(refresh); }
    @Override protected void onPause() { handler.removeCallbacks(refresh); super.onPause(); }
}
