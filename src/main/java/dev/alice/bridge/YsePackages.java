/*
 * Provides a browser for YSE packages with two tabs: installed packages and the catalogue. Every
 * page (list, detail, remove confirmation, install-by-name, command output) is rebuilt from
 * scratch on a new root, and the page field records which one is showing. All YSE commands go
 * through submit, which runs them one at a time on a single background thread and guards them with
 * the busy flag. Results are handed back on the main thread, where they are parsed into the
 * installed or catalog lists and drawn by render. While the activity is resumed, a half-second
 * timer copies the shared Session.yseOperation text into the status line.
 */
package dev.alice.bridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/** YSE catalogue and installed package browser. */
public final class YsePackages extends Activity {
  /**
   * A unit of background work whose returned string is passed to the success callback of submit;
   * any exception it throws becomes the error text shown in the status line.
   */
  private interface Job {
    String run() throws Exception;
  }

  /**
   * Single-threaded, so queued jobs run in submission order and never overlap, even apart from the
   * busy guard.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  private final Handler handler = new Handler(Looper.getMainLooper());
  private LinearLayout root;
  private LinearLayout body;
  private TextView status;
  private TextView ownTab;
  private TextView catalogTab;
  private ProgressBar progress;
  /**
   * Both lists start empty rather than null, so render and installed(id) work before the first
   * load finishes.
   */
  private List<YseCatalog.Item> installed = List.of();
  private List<YseCatalog.Item> catalog = List.of();
  private YseCatalog.Item selected;
  private boolean busy;
  private boolean inCatalog;
  private String query = "";
  /**
   * One of list, detail, remove, install or output; render only draws while this is list, and
   * onBackPressed leaves the activity only from list.
   */
  private String page = "list";
  /**
   * Re-posts itself every 500 ms until onPause removes it. It restores the operation title to a
   * status view that statusRow recreated empty after a page rebuild during a running job.
   */
  private final Runnable refresh = new Runnable() {
    @Override public void run() {
      if (busy && status != null && !Session.yseOperation.isEmpty()) status.setText(Session.yseOperation);
      handler.postDelayed(this, 500);
    }
  };

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    listPage();
    load(false);
  }

  /**
   * Rebuilds the whole list screen, reassigning root, status, progress, the tabs and body, so any
   * later setText or render targets the new views.
   */
  private void listPage() {
    page = "list";
    root = ScreenUi.root(this, "Пакеты", this::finish);
    root.addView(ScreenUi.text(this, "YSE · Entware и .yap · " + Session.station, 13, ScreenUi.MUTED),
        ScreenUi.space(this, 12));
    LinearLayout tabs = ScreenUi.row(this);
    tabs.setBackground(ScreenUi.bg(ScreenUi.PANEL, 16, this));
    ownTab = ScreenUi.button(this, "Установленные", () -> {
      inCatalog = false;
      listPage();
      load(false);
    }, false);
    catalogTab = ScreenUi.button(this, "Каталог", () -> {
      inCatalog = true;
      listPage();
      // The catalogue is fetched only once per activity; after that, switching tabs reuses the
      // cached list unless the reload button is pressed.
      if (catalog.isEmpty()) load(true);
    }, false);
    tabs.addView(ownTab, new LinearLayout.LayoutParams(0, ScreenUi.dp(this, 48), 1));
    tabs.addView(catalogTab, new LinearLayout.LayoutParams(0, ScreenUi.dp(this, 48), 1));
    root.addView(tabs, ScreenUi.space(this, 18));

    EditText search = ScreenUi.field(this, "Поиск по названию и описанию", false);
    // The text is restored before the watcher is attached, so restoring the query does not trigger
    // an extra render.
    search.setText(query);
    root.addView(search, ScreenUi.space(this, 14));
    search.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
        query = value.toString();
        render();
      }
      @Override public void afterTextChanged(Editable value) {}
    });

    statusRow();
    ScrollView scroll = new ScrollView(this);
    body = ScreenUi.column(this);
    scroll.addView(body);
    root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

    LinearLayout footer = ScreenUi.row(this);
    footer.addView(ScreenUi.button(this, "Установить по имени", this::installPage, true),
        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    // Reloads whichever tab is active; on the catalogue tab this also runs update first (see
    // load).
    TextView reload = ScreenUi.button(this, "↻", () -> load(inCatalog), false);
    LinearLayout.LayoutParams reloadParams = new LinearLayout.LayoutParams(
        ScreenUi.dp(this, 52), ScreenUi.dp(this, 52));
    reloadParams.leftMargin = ScreenUi.dp(this, 10);
    footer.addView(reload, reloadParams);
    root.addView(footer, ScreenUi.space(this, 12));
    render();
  }

  private void statusRow() {
    LinearLayout row = ScreenUi.row(this);
    progress = new ProgressBar(this);
    row.addView(progress, new LinearLayout.LayoutParams(ScreenUi.dp(this, 18), ScreenUi.dp(this, 18)));
    status = ScreenUi.text(this, "", 12, ScreenUi.MUTED);
    LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    statusParams.leftMargin = ScreenUi.dp(this, 10);
    row.addView(status, statusParams);
    root.addView(row, ScreenUi.space(this, 12));
    // Keeps the spinner showing when a page is rebuilt while a job is still running.
    progress.setVisibility(busy ? View.VISIBLE : View.GONE);
  }

  /**
   * Linear scan by id over the installed list; catalogue items count as installed when their id
   * matches one of those entries.
   */
  private boolean installed(String id) {
    return installed.stream().anyMatch(item -> item.id().equals(id));
  }

  private void render() {
    // The search watcher can fire while another page is showing; this skips drawing into a
    // detached body.
    if (!"list".equals(page) || body == null) return;
    body.removeAllViews();
    ownTab.setBackground(ScreenUi.bg(inCatalog ? ScreenUi.PANEL : 0xff30334b, 14, this));
    catalogTab.setBackground(ScreenUi.bg(inCatalog ? 0xff30334b : ScreenUi.PANEL, 14, this));
    List<YseCatalog.Item> source = inCatalog ? catalog : installed;
    // Matching is against id plus description, not the display name, lower-cased with Locale.ROOT.
    // An empty query matches every item because contains("") is true.
    String lower = query.toLowerCase(Locale.ROOT);
    int count = 0;
    for (YseCatalog.Item item : source) {
      if (!(item.id() + " " + item.description()).toLowerCase(Locale.ROOT).contains(lower)) continue;
      // Every match is counted but only the first 80 get cards. For example, 95 matches draw 80
      // cards and then report "Найдено 95".
      if (++count > 80) continue;
      LinearLayout card = ScreenUi.card(this);
      TextView name = ScreenUi.text(this, item.name(), 20, ScreenUi.TEXT);
      name.setTypeface(null, android.graphics.Typeface.BOLD);
      card.addView(name);
      // The installed mark and green colour appear on both tabs, so catalogue entries that are
      // already installed stand out.
      card.addView(ScreenUi.text(this, item.version() + " · " + item.source()
          + (installed(item.id()) ? " · установлен" : ""), 12,
          installed(item.id()) ? ScreenUi.GREEN : ScreenUi.MUTED), ScreenUi.space(this, 8));
      if (!item.description().isEmpty()) {
        card.addView(ScreenUi.text(this, item.description(), 13, ScreenUi.MUTED), ScreenUi.space(this, 10));
      }
      card.setOnClickListener(v -> {
        selected = item;
        detail();
      });
      body.addView(card, ScreenUi.space(this, 12));
    }
    // The empty-state heading prefers the loading message while busy, then distinguishes an empty
    // list from a search with no results.
    if (count == 0) {
      LinearLayout empty = ScreenUi.card(this);
      empty.addView(ScreenUi.text(this, busy ? "Загружаем пакеты…" : query.isEmpty() ? "Пакетов пока нет"
          : "Ничего не найдено", 20, ScreenUi.TEXT));
      empty.addView(ScreenUi.text(this, "Откройте каталог или укажите имя пакета для установки.", 14, ScreenUi.MUTED),
          ScreenUi.space(this, 14));
      body.addView(empty, ScreenUi.space(this, 18));
    }
    if (count > 80) {
      body.addView(ScreenUi.text(this, "Найдено " + count + ". Показаны первые 80 — уточните поиск.",
          13, ScreenUi.MUTED), ScreenUi.space(this, 12));
    }
  }

  /**
   * Requires selected to be set. The back action returns to the list, and the terminal button
   * appears only for installed packages.
   */
  private void detail() {
    page = "detail";
    root = ScreenUi.root(this, selected.name(), this::listPage);
    root.addView(ScreenUi.text(this, selected.id() + " · " + selected.version(), 15, ScreenUi.MUTED),
        ScreenUi.space(this, 18));
    root.addView(ScreenUi.text(this, selected.description(), 16, ScreenUi.TEXT), ScreenUi.space(this, 14));
    statusRow();
    if (installed(selected.id())) {
      root.addView(ScreenUi.button(this, "Открыть в терминале", () -> startActivity(
          new Intent(this, TerminalActivity.class).putExtra("package", selected.id())), false),
          ScreenUi.space(this, 16));
    }
    root.addView(ScreenUi.button(this, "Сведения о пакете", () -> submit("Читаем сведения…",
        () -> YseClient.command(this, "info", selected.id()), this::showOutput), false),
        ScreenUi.space(this, 18));
    // The label and action are chosen once at build time. Removal goes through a confirmation
    // page, while install goes straight to mutate, which asks with a dialog.
    root.addView(ScreenUi.button(this, installed(selected.id()) ? "Удалить пакет" : "Установить пакет",
        () -> {
          if (installed(selected.id())) confirmRemove();
          else mutate("install", selected.id());
        }, true), ScreenUi.space(this, 16));
  }

  private void confirmRemove() {
    page = "remove";
    root = ScreenUi.root(this, "Удаление пакета", this::detail);
    root.addView(ScreenUi.text(this, "Удалить «" + selected.name() + "»?", 26, ScreenUi.TEXT),
        ScreenUi.space(this, 28));
    root.addView(ScreenUi.text(this, "YSE удалит этот пакет с колонки. Зависимости других пакетов проверит менеджер Entware.",
        15, ScreenUi.MUTED), ScreenUi.space(this, 16));
    statusRow();
    // No further dialog follows for removal, because this page is already the confirmation.
    root.addView(ScreenUi.button(this, "Удалить", () -> mutate("remove", selected.id()), true),
        ScreenUi.space(this, 26));
    root.addView(ScreenUi.button(this, "Отмена", this::detail, false), ScreenUi.space(this, 12));
  }

  private void installPage() {
    page = "install";
    root = ScreenUi.root(this, "Установка пакета", this::listPage);
    root.addView(ScreenUi.text(this, "Имя пакета", 27, ScreenUi.TEXT), ScreenUi.space(this, 24));
    root.addView(ScreenUi.text(this,
        "Например: ent:htop или yap:jq. Без префикса источник выберет YSE.", 15, ScreenUi.MUTED),
        ScreenUi.space(this, 14));
    EditText id = ScreenUi.field(this, "Название или источник:название", false);
    root.addView(id, ScreenUi.space(this, 20));
    statusRow();
    root.addView(ScreenUi.button(this, "Установить",
        () -> mutate("install", id.getText().toString().trim()), true), ScreenUi.space(this, 22));
  }

  private void showOutput(String output) {
    page = "output";
    root = ScreenUi.root(this, "Результат YSE", this::listPage);
    ScrollView scroll = new ScrollView(this);
    // Commands that print nothing show a generic completion message instead of an empty screen.
    TextView text = ScreenUi.text(this, output.isBlank() ? "Выполнено" : output, 13, ScreenUi.TEXT);
    text.setTextIsSelectable(true);
    scroll.addView(text);
    root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
  }

  private void mutate(String command, String id) {
    if (command.equals("install")) {
      if (id.isEmpty()) {
        Toast.makeText(this, "Введите имя пакета", Toast.LENGTH_SHORT).show();
        return;
      }
      new AlertDialog.Builder(this)
          .setTitle("Установить пакет?")
          .setMessage("Вы действительно хотите установить «" + id + "» на колонку? Менеджер также установит необходимые зависимости.")
          .setPositiveButton("Установить", (dialog, which) -> runMutation(command, id))
          .setNegativeButton("Отмена", null)
          .show();
    } else runMutation(command, id);
  }

  private void runMutation(String command, String id) {
    submit(command.equals("install") ? "Устанавливаем…" : "Удаляем…",
        () -> YseClient.command(this, command, id), output -> {
          inCatalog = false;
          query = "";
          listPage();
          load(false);
        });
  }

  private void load(boolean catalogue) {
    // For the catalogue, update runs first and its output is discarded; if it throws, the catalog
    // command is never run and the error is shown instead.
    submit("Читаем пакеты…", () -> {
      if (catalogue) YseClient.command(this, "update", null);
      return YseClient.command(this, catalogue ? "catalog" : "list", null);
    }, output -> {
      List<YseCatalog.Item> parsed = YseCatalog.parse(output);
      if (catalogue) catalog = parsed;
      else installed = parsed;
      render();
    });
  }

  private void submit(String title, Job job, Consumer<String> success) {
    // A request made while another job is running is dropped silently rather than queued, for
    // example tapping reload during a load.
    if (busy) return;
    busy = true;
    Session.yseOperation = title;
    // Writes to the status and progress views of the current page, so every page that calls submit
    // builds a statusRow first.
    status.setText(title);
    progress.setVisibility(View.VISIBLE);
    io.execute(() -> {
      String result = "";
      String error = "";
      try {
        result = job.run();
      } catch (Exception ex) {
        // Exceptions without a message fall back to toString, so the status line is never left
        // blank on failure.
        error = ex.getMessage() == null ? ex.toString() : ex.getMessage();
      }
      String finalResult = result;
      String finalError = error;
      runOnUiThread(() -> {
        // Cleared before the finishing check so the flag never stays set, even if the activity is
        // closing.
        busy = false;
        if (isFinishing() || isDestroyed()) return;
        progress.setVisibility(View.GONE);
        if (!finalError.isEmpty()) {
          status.setText(finalError);
          // The warning colour stays on this status view until a page rebuild creates a new one.
          status.setTextColor(ScreenUi.WARN);
          Session.log(this, "YSE", "Пакеты", finalError, "Ошибка");
        } else {
          status.setText("Готово");
          // The callback runs only on success, so a failed load leaves the previous list in place.
          success.accept(finalResult);
        }
      });
    });
  }

  @Override protected void onResume() {
    super.onResume();
    handler.post(refresh);
  }

  @Override protected void onPause() {
    handler.removeCallbacks(refresh);
    super.onPause();
  }

  @Override public void onBackPressed() {
    // From any other page, back returns straight to the list, skipping intermediate pages such as
    // detail.
    if ("list".equals(page)) super.onBackPressed();
    else listPage();
  }

  @Override protected void onDestroy() {
    // Stops new submissions but lets a running job finish; its UI callback then returns early
    // because the activity is destroyed.
    io.shutdown();
    super.onDestroy();
  }
}
