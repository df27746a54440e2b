package dev.alice.bridge;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds screens in code. Colors are ARGB ints, and sizes passed to the helpers are in dp.
 */
final class ScreenUi {
  static final int BG = 0xff090d17;
  static final int PANEL = 0xff141a29;
  static final int TEXT = 0xffedf0fc;
  static final int MUTED = 0xff909ab3;
  static final int ACCENT = 0xffb6a1ff;
  static final int GREEN = 0xff72e1bc;
  static final int WARN = 0xffffba9e;

  /**
   * Converts dp to pixels, rounded. For example, 16 dp at density 2.75 gives 44 px.
   */
  static int dp(Activity activity, int value) {
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }

  static LinearLayout column(Activity activity) {
    LinearLayout value = new LinearLayout(activity);
    value.setOrientation(LinearLayout.VERTICAL);
    return value;
  }

  static LinearLayout row(Activity activity) {
    LinearLayout value = new LinearLayout(activity);
    value.setGravity(Gravity.CENTER_VERTICAL);
    return value;
  }

  static GradientDrawable bg(int color, int radius, Activity activity) {
    GradientDrawable value = new GradientDrawable();
    value.setColor(color);
    value.setCornerRadius(dp(activity, radius));
    return value;
  }

  static TextView text(Activity activity, String value, int size, int color) {
    TextView view = new TextView(activity);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(color);
    view.setLineSpacing(dp(activity, 3), 1f);
    return view;
  }

  static TextView button(Activity activity, String value, Runnable action, boolean primary) {
    // A primary button shows BG text on an ACCENT fill. A secondary one shows ACCENT text on a
    // dark fill.
    TextView view = text(activity, value, 15, primary ? BG : ACCENT);
    view.setTypeface(null, android.graphics.Typeface.BOLD);
    view.setGravity(Gravity.CENTER);
    view.setMinHeight(dp(activity, 50));
    view.setPadding(dp(activity, 14), dp(activity, 12), dp(activity, 14), dp(activity, 12));
    view.setBackground(bg(primary ? ACCENT : 0xff22283a, 16, activity));
    view.setOnClickListener(ignored -> action.run());
    return view;
  }

  static LinearLayout.LayoutParams space(Activity activity, int top) {
    // The view spans the full width at its natural height.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    params.topMargin = dp(activity, top);
    return params;
  }

  static LinearLayout card(Activity activity) {
    LinearLayout card = column(activity);
    card.setPadding(dp(activity, 18), dp(activity, 16), dp(activity, 18), dp(activity, 16));
    card.setBackground(bg(PANEL, 22, activity));
    return card;
  }

  static EditText field(Activity activity, String hint, boolean secret) {
    EditText input = new EditText(activity);
    input.setSingleLine(true);
    input.setTextColor(TEXT);
    input.setHintTextColor(MUTED);
    input.setTextSize(15);
    input.setHint(hint);
    input.setPadding(dp(activity, 16), dp(activity, 14), dp(activity, 16), dp(activity, 14));
    input.setBackground(bg(PANEL, 14, activity));
    // Secret fields hide their input. Plain fields only turn off suggestions.
    input.setInputType(InputType.TYPE_CLASS_TEXT
        | (secret ? InputType.TYPE_TEXT_VARIATION_PASSWORD
            : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS));
    return input;
  }

  /**
   * The frame draws the panel background behind both children. The input's 64 dp right padding
   * keeps text clear of the 48 dp eye button and its 4 dp margin.
   */
  static FrameLayout passwordField(Activity activity, EditText input) {
    FrameLayout frame = new FrameLayout(activity);
    frame.setBackground(bg(PANEL, 14, activity));
    input.setBackgroundColor(Color.TRANSPARENT);
    input.setPadding(dp(activity, 16), dp(activity, 14), dp(activity, 64), dp(activity, 14));
    frame.addView(input, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

    ImageButton eye = new ImageButton(activity);
    eye.setBackgroundColor(Color.TRANSPARENT);
    eye.setImageResource(R.drawable.ic_eye);
    eye.setContentDescription("Показать пароль");
    eye.setPadding(dp(activity, 12), dp(activity, 12), dp(activity, 12), dp(activity, 12));
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
        dp(activity, 48), dp(activity, 48), Gravity.CENTER_VERTICAL | Gravity.END);
    params.rightMargin = dp(activity, 4);
    frame.addView(eye, params);
    eye.setOnClickListener(ignored -> {
      // The selection is read before the transformation swap and restored afterwards, clamped to
      // the current length. Negative values mean there is no selection, so nothing is restored.
      int start = input.getSelectionStart();
      int end = input.getSelectionEnd();
      // The button's selected state is the only record of whether the password is shown.
      boolean visible = !eye.isSelected();
      eye.setSelected(visible);
      input.setTransformationMethod(visible
          ? HideReturnsTransformationMethod.getInstance()
          : PasswordTransformationMethod.getInstance());
      if (start >= 0 && end >= 0) {
        input.setSelection(Math.min(start, input.length()), Math.min(end, input.length()));
      }
      eye.setImageResource(visible ? R.drawable.ic_eye_off : R.drawable.ic_eye);
      eye.setContentDescription(visible ? "Скрыть пароль" : "Показать пароль");
    });
    return frame;
  }

  static LinearLayout root(Activity activity, String title, Runnable back) {
    activity.getWindow().setStatusBarColor(BG);
    activity.getWindow().setNavigationBarColor(BG);
    LinearLayout root = column(activity);
    root.setBackgroundColor(BG);
    // Padding is recomputed on every inset dispatch, so content stays clear of the status and
    // navigation bars on top of the fixed 22 dp sides.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      Insets system = insets.getInsets(WindowInsets.Type.systemBars());
      view.setPadding(dp(activity, 22), system.top + dp(activity, 10),
          dp(activity, 22), system.bottom + dp(activity, 14));
      return insets;
    });
    LinearLayout top = row(activity);
    TextView backButton = button(activity, "‹", back, false);
    backButton.setTextSize(30);
    backButton.setPadding(0, 0, 0, 0);
    backButton.setMinHeight(dp(activity, 46));
    top.addView(backButton, new LinearLayout.LayoutParams(dp(activity, 46), dp(activity, 46)));
    TextView heading = text(activity, title, 24, TEXT);
    heading.setTypeface(null, android.graphics.Typeface.BOLD);
    // Zero width with weight 1 lets the title take all the space left beside the 46 dp back
    // button.
    LinearLayout.LayoutParams headingParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    headingParams.leftMargin = dp(activity, 14);
    top.addView(heading, headingParams);
    root.addView(top);
    // The root is installed as the content view here. Callers add their views to the returned
    // layout.
    activity.setContentView(root);
    return root;
  }
}
