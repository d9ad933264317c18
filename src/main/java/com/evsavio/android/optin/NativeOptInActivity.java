package com.evsavio.android.optin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.evsavio.android.PCSingleton;
import com.evsavio.android.app.ActivityUtils;
import com.evsavio.android.util.PeriodicTask;

import org.xml.sax.XMLReader;

/**
 * An activity that functions as the opt-in input mechanism for the platform.
 * Pops up an alert dialog that asks the user if they wish to opt in.
 * 
 * Handles the whole flow of analytic events for the user opting in or out as well.
 */
public class NativeOptInActivity extends Activity implements DialogInterface.OnClickListener {
  public static final String EXTRA_SERVER_CONTEXT = "serverContext";
  public static final String EXTRA_THEME = "theme";
  public static final String EXTRA_BACKGROUND_PATH = "bgPath";
  public static final String EXTRA_TITLE = "title";
  public static final String EXTRA_MESSAGE_TEXT = "messageText";
  public static final String EXTRA_MESSAGE_BACKGROUND_COLORS = "messageBgColors";
  public static final String EXTRA_ALLOW_BUTTON_TEXT = "allowButtonText";
  public static final String EXTRA_ALLOW_BUTTON_BACKGROUND_COLORS =
      "allowButtonBgColors";
  public static final String EXTRA_DISALLOW_BUTTON_TEXT = "disallowButtonText";
  public static final String EXTRA_DISALLOW_BUTTON_BACKGROUND_COLORS =
      "disallowButtonBgColors";

  private PCSingleton singleton;

  private boolean notificationHandled;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // a recreation, after a rotation or some other app-level state change, shows the prompt
    // again unless it has gone stale.
    if (savedInstanceState != null) {
      long prevTs = savedInstanceState.getLong("timestamp");
      long curTs = SystemClock.elapsedRealtime();

      // if it's been a while since this activity has been created, assume we have gone
      // through an extended background stage. this activity should close itself out.
      final long MAX_DURATION = 2 * DateUtils.MINUTE_IN_MILLIS;
      // Two minutes since the last save counts as a long stay in the background, and the stale
      // prompt closes itself.
      if (PeriodicTask.timeHasElapsed(curTs, prevTs, MAX_DURATION)) {
        finish();
        return;
      }
    }

    singleton = PCSingleton.getInstance();

    Intent intent = getIntent();
    // A theme passed in the intent overrides this default resource id.
    int theme = intent.getIntExtra(EXTRA_THEME,
        android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    this.setTheme(theme);
    
    ActivityUtils.addNotificationBackgroundOverlay(this, EXTRA_BACKGROUND_PATH, null, null);

    final ApplicationNameTagHandler tagHandler = new ApplicationNameTagHandler(this);
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
        .setIcon(getPackageManager().getApplicationIcon(getApplicationInfo()))
        .setTitle(Html.fromHtml(intent.getStringExtra(EXTRA_TITLE), null, tagHandler))
        .setPositiveButton(
            Html.fromHtml(intent.getStringExtra(EXTRA_ALLOW_BUTTON_TEXT), null, tagHandler),
            this)
        .setNegativeButton(
            Html.fromHtml(intent.getStringExtra(EXTRA_DISALLOW_BUTTON_TEXT), null, tagHandler),
            this)
        .setCancelable(false);
    AlertDialog dialog = dialogBuilder.create();
    // create a text view for the dialog which supports our own HTML formatting
    TextView messageView = new TextView(this);
    messageView.setText(Html.fromHtml(intent.getStringExtra(EXTRA_MESSAGE_TEXT),
        null, tagHandler));
    messageView.setMovementMethod(LinkMovementMethod.getInstance());
    if (intent.hasExtra(EXTRA_MESSAGE_BACKGROUND_COLORS)) {
      applyBackgroundColors(messageView,
          intent.getIntArrayExtra(EXTRA_MESSAGE_BACKGROUND_COLORS));
    }
    dialog.setView(messageView);

    // Buttons exist only after show(), so their colors are applied afterwards.
    dialog.show();

    // style the buttons if there are custom styles to apply to them
    if (intent.hasExtra(EXTRA_ALLOW_BUTTON_BACKGROUND_COLORS)) {
      applyBackgroundColors(
          dialog.getButton(DialogInterface.BUTTON_POSITIVE),
          intent.getIntArrayExtra(EXTRA_ALLOW_BUTTON_BACKGROUND_COLORS));
    }
    if (intent.hasExtra(EXTRA_DISALLOW_BUTTON_BACKGROUND_COLORS)) {
      applyBackgroundColors(
          dialog.getButton(DialogInterface.BUTTON_NEGATIVE),
          intent.getIntArrayExtra(EXTRA_DISALLOW_BUTTON_BACKGROUND_COLORS));
    }
  }

  @Override
  protected void onStart() {
    super.onStart();

    // The flag keeps the displayed event to one per instance even though onStart runs on every
    // return to the foreground.
    if (!notificationHandled) {
      notificationHandled = true;

      // trigger notification displayed analytic
      singleton.onNotificationDisplayed(getIntent());
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Elapsed realtime keeps counting during sleep and ignores wall-clock changes, so the age
    // check in onCreate holds.
    outState.putLong("timestamp", SystemClock.elapsedRealtime());
  }

  /**
   * Called when a button is pressed in the alert dialog.
   * 
   * @param dialog the dialog that received the click
   * @param which Positive or negative
   */
  public void onClick(DialogInterface dialog, int which) {
    // create a new response object that describes the user's response
    boolean optedIn = (which == DialogInterface.BUTTON_POSITIVE);
    Intent intent = getIntent();
    OptInResponse response = new OptInResponse(
        optedIn,
        intent.getStringExtra(EXTRA_SERVER_CONTEXT));
    response.setSource(OptInResponse.SOURCE_DIALOG, singleton.getOptInState());

    singleton.setOptInResponse(response);
    singleton.onOptInDialogDismissed(response);

    // notify of this notification being closed
    singleton.onNotificationClosed(intent);

    finish();
  }
  
  /**
   * Applies background color(s) to the provided view. If one color is in the specified array
   * of colors, it is applied as a background-color. Otherwise, the colors are used to render
   * a linear gradient from top to bottom.
   */
  private static void applyBackgroundColors(View view, int[] colors) {
    // One color fills the view; two or more become a vertical gradient. An empty array reaches the
    // gradient branch.
    if (colors.length == 1) {
      view.setBackgroundColor(colors[0]);
    } else {
      @SuppressWarnings("deprecation")
      Drawable gradient = new GradientDrawable(
          GradientDrawable.Orientation.TOP_BOTTOM, colors);
      view.setBackgroundDrawable(gradient);
    }
  }

  /**
   * A custom HTML tag handler that supports a custom "applicationName" tag.
   * This tag, when encountered, is replaced with the name of the current
   * application.
   */
  private static class ApplicationNameTagHandler implements Html.TagHandler {

    private final Context context;

    private ApplicationNameTagHandler(Context context) {
      if (context == null) throw new NullPointerException("context cannot be null");
      this.context = context;
    }

    public void handleTag(boolean opening, String tag, Editable output,
        XMLReader xmlReader) {
      if (opening) {
        // Only the opening tag inserts the label, so "<applicationName></applicationName>" adds
        // the name once.
        if (tag.equals("applicationName")) {
          CharSequence applicationName = context.getPackageManager().
              getApplicationLabel(context.getApplicationInfo());
          output.append(applicationName);
        }
      }
    }
  }
}
