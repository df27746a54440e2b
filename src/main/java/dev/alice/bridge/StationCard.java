/*
 * Builds a rounded panel card that shows the state of one connected speaker, and redraws it from
 * shared Session fields each time update() is called. The constructor lays out the views once and
 * wires the retry, packages and Wi-Fi rows to the three Runnables passed in. After that, update()
 * changes only texts, colours and visibility. It reads Session.stationInfo as a key-value map
 * (UPTIME, DATA, UID, VERSION, KERNEL) together with Session.setupSteps, so the card keeps no
 * state beyond its views.
 */
package dev.alice.bridge;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public final class StationCard extends LinearLayout {
    private final TextView title;
    private final TextView status;
    private final TextView details;
    /**
     * Holds one row per setup step. update() fills row i from entry i of Session.setupSteps, so
     * that list must hold at least three entries.
     */
    private final TextView[] steps = new TextView[3];
    private final TextView error;
    private final TextView retry;
    private final TextView yam;
    private final TextView packages;
    private final TextView wifi;
    private final TextView wifiButton;

    /**
     * Each Runnable runs when its row is tapped: repair on the retry row, install on the packages
     * row, and switchWifi on the Wi-Fi button. The texts set here are placeholders until the first
     * update().
     */
    public StationCard(Context context, Runnable repair, Runnable install, Runnable switchWifi) {
        super(context);
        setOrientation(VERTICAL);
        setPadding(dp(20), dp(18), dp(20), dp(18));
        var shape = new GradientDrawable();
        shape.setColor(ScreenUi.PANEL);
        shape.setCornerRadius(dp(24));
        setBackground(shape);

        title = text("ВАША АЛИСА", 11, ScreenUi.ACCENT);
        title.setLetterSpacing(.12f);
        addView(title);

        status = text("Читаем данные через ADB…", 20, ScreenUi.TEXT);
        status.setTypeface(null, Typeface.BOLD);
        addView(status, spaced(10));

        details = text("", 13, ScreenUi.MUTED);
        // Selectable, so the user can copy the address and firmware lines.
        details.setTextIsSelectable(true);
        details.setLineSpacing(dp(4), 1);
        addView(details, spaced(10));

        for (int i = 0; i < steps.length; i++) {
            steps[i] = text("", 14, ScreenUi.TEXT);
            addView(steps[i], spaced(13));
        }

        error = text("", 13, ScreenUi.WARN);
        addView(error, spaced(12));

        retry = text("Повторить настройку  ↻", 14, ScreenUi.ACCENT);
        retry.setMinHeight(dp(48));
        retry.setGravity(Gravity.CENTER_VERTICAL);
        retry.setOnClickListener(ignored -> repair.run());
        addView(retry);

        yam = text("", 14, ScreenUi.ACCENT);
        addView(yam, spaced(12));

        packages = text("Пакеты YSE  →", 15, ScreenUi.ACCENT);
        packages.setMinHeight(dp(48));
        packages.setGravity(Gravity.CENTER_VERTICAL);
        packages.setOnClickListener(ignored -> install.run());
        addView(packages);

        wifi = text("", 14, ScreenUi.MUTED);
        addView(wifi, spaced(12));

        wifiButton = text("Подключить домашний Wi-Fi  →", 15, ScreenUi.ACCENT);
        wifiButton.setMinHeight(dp(48));
        wifiButton.setGravity(Gravity.CENTER_VERTICAL);
        wifiButton.setOnClickListener(ignored -> switchWifi.run());
        addView(wifiButton);

        TextView note = text("Перед изменениями сохраняем исходные настройки на колонке. Работу постоянного ADB после перезагрузки ещё нужно подтвердить.", 11, ScreenUi.MUTED);
        addView(note, spaced(12));
    }

    public void update() {
        // The card shows while ADB is connected or while station data remains from an earlier
        // read, and is GONE otherwise.
        setVisibility(Session.adbConnected || !Session.stationInfo.isEmpty() ? VISIBLE : GONE);
        var values = Session.stationInfo;
        var setupSteps = Session.setupSteps;
        // A step counts as failed only when its status equals the error string exactly; the same
        // string marks problem rows below.
        boolean failed = setupSteps.stream().anyMatch(step -> step.status().equals("Ошибка"));
        // Status priority: a lost connection comes first, then all steps complete (split by
        // whether Wi-Fi is done), then any failed step, else setup is still running.
        status.setText(!Session.adbConnected ? "Связь с Алисой потеряна" : StationSetup.complete(setupSteps) ? (Session.wifiDone ? "Алиса настроена" : "Подключите домашний Wi-Fi") : failed ? "Нужно проверить настройку" : "Настраиваем Алису");

        String uptime = values.getOrDefault("UPTIME", "");
        try {
            // The cast applies to the parsed seconds before the integer division, so "3725.4"
            // becomes 3725 / 60 = 62 min. A missing key yields "", which throws, so a dash is
            // shown.
            uptime = (long) Double.parseDouble(uptime) / 60 + " мин";
        } catch (NumberFormatException exception) {
            uptime = "—";
        }
        String freeSpace = values.getOrDefault("DATA", "");
        try {
            // DATA is read as kilobytes and shown as whole megabytes with Russian number
            // formatting, e.g. 2097152 / 1024.0 = 2048 МБ. A missing or non-integer value shows a
            // dash.
            freeSpace = String.format(Locale.forLanguageTag("ru"), "%.0f МБ", Long.parseLong(freeSpace) / 1024.0);
        } catch (NumberFormatException ignored) {
            freeSpace = "—";
        }
        // UID "0" is shown as root, any other UID as it stands, and a missing UID as still being
        // checked.
        String accessStatus = "0".equals(values.get("UID")) ? "root · UID 0" : values.containsKey("UID") ? "UID " + values.get("UID") : "проверяем";
        Session.progress.platform();
        String model = DeviceNames.name(values);
        title.setText("ВАША АЛИСА · " + model);
        // Multiline summary: model and address with the fixed port 5555, then firmware, access,
        // uptime with free /data space, and kernel. Absent keys show a placeholder.
        details.setText(model + " · " + Session.station + ":5555\nПрошивка: " + values.getOrDefault("VERSION", "читаем…") + "\nДоступ: " + accessStatus + "\nВремя работы: " + uptime + " · свободно /data: " + freeSpace + "\nЯдро: " + values.getOrDefault("KERNEL", "—"));
        for (int i = 0; i < steps.length; i++) {
            var step = setupSteps.get(i);
            boolean done = step.status().equals("Готово");
            boolean problem = step.status().equals("Ошибка");
            String mark = done ? "✓  " : problem ? "!  " : "○  ";
            // When Station1Plan matches this station, the raw step status is shown. Otherwise a
            // finished step gets wording chosen by its id (adb, ota, or any other id), and an
            // unfinished step still shows its status.
            if (Station1Plan.matches(values)) steps[i].setText(mark + step.title() + " · " + step.status());
            else {
                String complete = step.id().equals("adb") ? "маркеры проверены" : step.id().equals("ota") ? "отключены" : "отключена";
                steps[i].setText(mark + step.title() + " · " + (done ? complete : step.status()));
            }
            // Green for done, warning for failed, muted for pending, matching the mark chosen
            // above.
            steps[i].setTextColor(done ? ScreenUi.GREEN : problem ? ScreenUi.WARN : ScreenUi.MUTED);
        }
        // An error from reading station info outranks the generic failed-step message. With
        // neither, the text is empty and the next line hides the view.
        error.setText(Session.stationInfoError.isEmpty() ? (failed ? "Один из шагов не выполнен. Ответ колонки записан в журнал." : "") : Session.stationInfoError);
        error.setVisibility(error.getText().length() == 0 ? GONE : VISIBLE);
        // Retry appears only when the connection is live and some step has failed.
        retry.setVisibility(Session.adbConnected && failed ? VISIBLE : GONE);
        yam.setText(Session.yseStatus);
        packages.setVisibility(Session.yseReady && Session.adbConnected ? VISIBLE : GONE);
        wifi.setText(Session.wifiStatus);
        // The label follows the Wi-Fi stage: a pending switch first, then Wi-Fi already done, else
        // a first connection. The button appears only once every setup step is complete or while a
        // switch is pending.
        wifiButton.setText(Session.wifiSwitchPending ? "Найти Алису в домашней сети  →" : Session.wifiDone ? "Сменить домашнюю сеть  →" : "Подключить домашний Wi-Fi  →");
        wifiButton.setVisibility(StationSetup.complete(setupSteps) || Session.wifiSwitchPending ? VISIBLE : GONE);
    }

    private int dp(int value) {
        // Scales by screen density and rounds, e.g. 20 dp at density 2.75 gives 55 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, int size, int color) {
        var view = new TextView(getContext());
        view.setText(value);
        // The int size is read in scaled pixels (sp), the TextView default unit.
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    private LinearLayout.LayoutParams spaced(int top) {
        // Full width, content height, with the gap above given in dp.
        var params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(top);
        return params;
    }
}
