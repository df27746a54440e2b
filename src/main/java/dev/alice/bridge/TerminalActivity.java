package dev.alice.bridge;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** A shell on the station through NativeAdb.terminal; it ends when the screen closes. */
public final class TerminalActivity extends Activity {
    private Process process;
    private TextView output;
    private ScrollView scroll;

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        String extra = getIntent().getStringExtra("package");
        LinearLayout root = ScreenUi.root(this, extra == null ? "Терминал" : "Терминал · " + extra, this::finish);
        scroll = new ScrollView(this);
        output = ScreenUi.text(this, "", 13, ScreenUi.TEXT);
        output.setTypeface(Typeface.MONOSPACE);
        output.setTextIsSelectable(true);
        scroll.addView(output);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        EditText input = ScreenUi.field(this, "Команда", false);
        // A package's page opens the terminal with the package's command ready to run.
        if (extra != null) input.setText(extra.replaceFirst("^(ent|yap):", ""));
        root.addView(input, ScreenUi.space(this, 10));
        root.addView(ScreenUi.button(this, "Отправить", () -> {
            send(input.getText().toString() + "\n");
            input.setText("");
        }, true), ScreenUi.space(this, 10));
        new Thread(this::open, "terminal").start();
    }

    private void open() {
        try {
            NativeAdb adb = new NativeAdb(this);
            if (Session.adbConnected) adb.check(Session.station);
            Process started = adb.terminal(UUID.randomUUID().toString().replace("-", ""), 80, 24);
            synchronized (this) { process = started; }
            // One UTF-8 stream, so a letter split between two reads stays whole.
            Reader in = new InputStreamReader(started.getInputStream(), StandardCharsets.UTF_8);
            char[] buffer = new char[4096];
            for (int read; (read = in.read(buffer)) > 0; ) {
                // Colour and cursor escapes are dropped; the text itself is shown as it comes.
                String text = new String(buffer, 0, read)
                        .replaceAll("\u001b\\[[0-9;?]*[A-Za-z]|\u001b\\][^\u0007]*\u0007|\r", "");
                runOnUiThread(() -> { output.append(text); scroll.post(() -> scroll.fullScroll(ScrollView.FOCUS_DOWN)); });
            }
        } catch (Exception e) {
            runOnUiThread(() -> output.append(e.getMessage() + "\n"));
        }
    }

    private void send(String line) {
        new Thread(() -> {
            try {
                Process current;
                synchronized (this) { current = process; }
                if (current == null) return;
                OutputStream out = current.getOutputStream();
                out.write(line.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (Exception e) {
                runOnUiThread(() -> output.append(e.getMessage() + "\n"));
            }
        }).start();
    }

    @Override protected void onDestroy() {
        synchronized (this) { if (process != null) process.destroy(); }
        super.onDestroy();
    }
}
