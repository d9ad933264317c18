/*
 * Hosts a WebView that fills the activity, showing a loading dialog while pages load, a retry
 * dialog when a load fails and an error dialog when no WebView can be built. handleOnCreate
 * restores saved state and registers with PCSingleton, then setUpWebView builds the view through
 * createWebView, adds it to the content FrameLayout and either restores its history or calls
 * loadUrl. The nested WebViewClient sends page-start, page-finish and error callbacks to
 * handlePageStarted, handlePageFinished and notifyWebViewError. These share the hasError flag and
 * the single dialog field, so only one dialog is held at a time. WebViewInterface is handed to
 * that client as its script interface and lets page script store cookie values in the singleton,
 * resize the view and start other apps. When a reload period is set, each finished http page arms
 * a PeriodicTask that onResume can run.
 */
package com.evsavio.android.rewards;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Browser;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.evsavio.android.PCSingleton;
import com.evsavio.android.EvsaVio;
import com.evsavio.android.R;
import com.evsavio.android.api.ApiRequestExecutor;
import com.evsavio.android.app.ActivityUtils;
import com.evsavio.android.app.HardwareAcceleratedActivity;
import com.evsavio.android.content.ContextUtils;
import com.evsavio.android.content.ResourceIdentifierResolver;
import com.evsavio.android.content.ResourceIdentifierResolverFactory;
import com.evsavio.android.net.UriUtils;
import com.evsavio.android.optin.OptInResponse;
import com.evsavio.android.util.CollectionUtils;
import com.evsavio.android.util.PeriodicTask;
import com.evsavio.android.util.StackTraceElementExceptionFilter;
import com.evsavio.android.view.ViewUtils;
import com.evsavio.android.webkit.JsUtils;
import com.evsavio.android.webkit.JsWebView;
import com.evsavio.android.webkit.OptimizedWebView;
import com.evsavio.android.webkit.WebViewClientWithJSInterface;
import com.evsavio.android.webkit.WebViewUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Base class for a WebView that handles loading messages, errors, and other
 * lifecycle events.
 *
 * **Note:** This class is not intended to be instantiated by application
 * developers.
 */
public abstract class RewardsActivity extends HardwareAcceleratedActivity {

    /**
     * Intent extra read by getInitialUrl; it is used only when there is no lastUrl restored from
     * saved state.
     */
    public static final String EXTRA_URL =
        "url";
    /**
     * These three extra names are passed to ActivityUtils.addNotificationBackgroundOverlay during
     * creation, which reads the overlay's path and colours from the intent.
     */
    public static final String EXTRA_BACKGROUND_PATH =
        "bgPath";
    public static final String EXTRA_BACKGROUND_COLOR =
        "bgColor";
    public static final String EXTRA_DIMMER_COLOR =
        "dimmerColor";
    /**
     * Boolean extra; when true, createWebView passes -1 to the OptimizedWebView constructor,
     * otherwise 0.
     */
    public static final String EXTRA_WEBVIEW_CALLBACK_PROXY_INFINITE_WAIT_WORKAROUND_ENABLED =
        "webViewCallbackProxyInfiniteWaitWorkaroundEnabled";

    /**
     * Keys in the instance-state bundle, written in onSaveInstanceState and read back in
     * handleOnCreate; KEY_URL is only written for URLs that UriUtils.isHttpUri accepts.
     */
    private static final String KEY_URL =
        "url";
    private static final String KEY_WEB_VIEW_STATE =
        "webViewState";
    /**
     * The singleton's own state is saved so that handleOnCreate can rebuild the singleton when the
     * process was restarted and nothing has initialized it yet.
     */
    private static final String KEY_SINGLETON_STATE =
        "PCSingletonState";

    /**
     * Period in milliseconds for PeriodicTask; zero or negative, as with the default -1, means
     * onWebViewLoadedNewPage never creates a reload task.
     */
    private final long webViewReloadPeriod;
    /**
     * When false, onSaveInstanceState clears everything the superclass wrote before adding this
     * class's own keys.
     */
    private final boolean saveViewState;
    protected PCSingleton mSingleton;
    protected ResourceIdentifierResolver mResourceIdResolver;

    /**
     * The one dialog currently held (loading, retry or error); showDialog replaces it,
     * dismissDialog clears it, and handlePageFinished takes its presence as the sign that a load
     * was waiting.
     */
    private Dialog dialog;
    /**
     * URL restored from saved state; loadUrl(null) prefers it over the intent's URL.
     */
    private String lastUrl;
    /**
     * Set by notifyWebViewError and cleared by loadUrl and reloadWebView; while set, a page start
     * does not replace the retry dialog and a page finish keeps the view hidden.
     */
    private boolean hasError;
    private OptimizedWebView webView;
    /**
     * Null until an http page finishes loading with a positive period; replaced on each such page.
     */
    private PeriodicTask reloadTask;

    /**
     * No view state is saved and the -1 period turns periodic reloads off.
     */
    public RewardsActivity() {
        this(false, -1L);
    }

    public RewardsActivity(boolean saveViewState, long webViewReloadPeriod) {
        this.saveViewState = saveViewState;
        this.webViewReloadPeriod = webViewReloadPeriod;
    }

    @Override
    protected void handleOnCreate(Bundle savedInstanceState) {

        super.handleOnCreate(savedInstanceState);

        // Get WebView configuration state

        Bundle webViewState;

        // A fresh launch has no WebView history or URL to restore.
        if (savedInstanceState == null) {
            webViewState = null;
        } else {
            webViewState = savedInstanceState.getBundle(KEY_WEB_VIEW_STATE);
            lastUrl = savedInstanceState.getString(KEY_URL);

            // After the process was killed the singleton may be uninitialized; it must be rebuilt
            // from the saved bundle before getInstance is called just below.
            if (!EvsaVio.isInitialized()) {
                PCSingleton.initialize(this,
                    savedInstanceState.getBundle(KEY_SINGLETON_STATE));
            }
        }

        // Initialize

        mSingleton = PCSingleton.getInstance();
        // Balanced by the decrement in onDestroy.
        mSingleton.incrementForegroundWebViewCount();
        mResourceIdResolver = ResourceIdentifierResolverFactory.getResolver(this);

        // Add the background overlay described by the intent extras.
        ActivityUtils.addNotificationBackgroundOverlay(this,
            EXTRA_BACKGROUND_PATH, EXTRA_BACKGROUND_COLOR, EXTRA_DIMMER_COLOR);

        // The CookieSyncManager must exist before handlePageFinished calls
        // CookieSyncManager.getInstance().sync().
        CookieSyncManager.createInstance(getApplicationContext());
        // Runs last because createWebView and the error dialogs read mSingleton and
        // mResourceIdResolver.
        setUpWebView(webViewState);
    }

    private void setUpWebView(Bundle webViewState) {

        // Counts retries made after deleting database files; since continue jumps to the loop
        // test, createWebView is called at most three times (first try plus two retries).
        int createWebViewAttempts = 0;
        // Only the first failure is kept, so the reported error is the original cause rather than
        // a retry's.
        Throwable createWebViewError = null;

        do {

            /*
             * On API level 7, a failure to open the WebView databases is
             * retried after deleting them.
             */

            try {
                webView = createWebView();

                break;
            } catch (Throwable t) {
                if (createWebViewError == null) {
                    createWebViewError = t;
                }

                // Retries only for an SQLiteException on API level 7 whose stack trace passes
                // through SQLiteDatabase.openDatabase, and only if at least one file was deleted;
                // the non-short-circuit | makes both deleteDatabase calls run even when the first
                // returns true.
                if (t instanceof SQLiteException &&
                        Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR_MR1 &&
                        new SqliteOpenDatabaseFilter().matches(t) &&
                        (deleteDatabase("webview.db") |
                            deleteDatabase("webviewCache.db"))) {

                    // File has been deleted; try again

                    createWebViewAttempts++;

                    continue;
                }

                // Any other failure ends the loop at once, leaving webView null.
                break;
            }

        } while (createWebViewAttempts < 2);

        // createWebView can be overridden, so a null result without an exception is also handled
        // here.
        if (webView == null) {

            if (createWebViewError == null) {
                createWebViewError = new IllegalStateException(
                    "WebView constructor returned null");
            }

            // The first error is reported to the singleton before the user is told.
            mSingleton.recordException(createWebViewError, false, false);

            int messageId;

            // The message follows the error type: SQLiteException gives the database message,
            // OutOfMemoryError the memory message, anything else the internal-error message; the
            // dialog's OK button finishes the activity.
            if (createWebViewError instanceof SQLiteException) {
                messageId =
                    mResourceIdResolver.resolveString(
                        "pc_rewards_error_dialog_webview_db_error_message",
                        R.string.pc_rewards_error_dialog_webview_db_error_message);
            } else if (createWebViewError instanceof OutOfMemoryError) {
                messageId =
                    mResourceIdResolver.resolveString(
                        "pc_rewards_error_dialog_insufficient_memory_error_message",
                        R.string.pc_rewards_error_dialog_insufficient_memory_error_message);
            } else {
                messageId =
                    mResourceIdResolver.resolveString(
                        "pc_rewards_error_dialog_internal_error_message",
                        R.string.pc_rewards_error_dialog_internal_error_message);
            }

            showErrorDialog(messageId);

            // Without a WebView nothing else is set up; the activity only shows the error dialog.
            return;
        }

        // Add the WebView to the content view, wrapping it in a new
        // FrameLayout if the content view is not one.

        ViewGroup contentView = getContentView();
        FrameLayout webViewContainer;

        // If the content root is not a FrameLayout, a new FrameLayout is added through addView,
        // which uses addContentView, and the WebView goes inside it.
        if (contentView instanceof FrameLayout) {
            webViewContainer = (FrameLayout) contentView;
        } else {
            webViewContainer = new FrameLayout(this);
            addView(webViewContainer);
        }

        webViewContainer.addView(webView, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
            Gravity.CENTER));

        // restoreState is only tried when state was saved; a null or empty restored history falls
        // through to a fresh load.
        WebBackForwardList webViewBackFwdList = (webViewState == null) ? null :
            webView.restoreState(webViewState);

        if ((webViewBackFwdList == null) || (webViewBackFwdList.getSize() == 0)) {
            // Passing null makes loadUrl try lastUrl first, then the intent's URL.
            loadUrl(null);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected OptimizedWebView createWebView() {

        // The constructor argument is -1 when the intent enables the workaround extra and 0
        // otherwise.
        OptimizedWebView webView = new OptimizedWebView(this,
            getWebViewCallbackProxyInfiniteWaitWorkaroundEnabled() ? -1 : 0);

        /*
         * Hide the scroll bars
         */

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        /*
         * Enable debugging, with a WebChromeClient so we can see console messages
         * etc.
         */

        boolean isDebugEnabled = mSingleton.getConfiguration().isDebugEnabled();

        // A plain WebChromeClient is set only in debug mode so console messages from the page are
        // reported.
        if (isDebugEnabled) {
            webView.setWebChromeClient(new WebChromeClient());
        }

        /*
         * Disable long clicking altogether
         */

        webView.setOnLongClickListener(
            new View.OnLongClickListener() {
                // Returning true consumes every long click so the WebView's default long-click
                // handling never runs; WebViewInterface.setLongClickEnabled can later replace this
                // listener.
                @Override
                public boolean onLongClick(View view) {
                    return true;
                }
            });

        /*
         * Bind our JS interface class & client to the WebView
         */

        webView.setWebViewClient(
            new WebViewClient(RewardsActivity.this,
                new WebViewInterface(RewardsActivity.this, webView,
                    mSingleton.getConfiguration().getHostWhitelist()),
                isDebugEnabled));

        /*
         * Set up the settings on the WebView
         */

        WebSettings webViewSettings = webView.getSettings();

        /* Disallow Android to save passwords for the site */
        webViewSettings.setSavePassword(false);

        /* Do show images, etc. */
        webViewSettings.setLoadsImagesAutomatically(true);

        /* Enable JavaScript as well ... */
        webViewSettings.setJavaScriptEnabled(true);

        /* Disable zooming */
        webViewSettings.setSupportZoom(false);

        return webView;
    }

    @Override
    protected void onResume() {

        super.onResume();

        WebView webView = getWebView();

        // The resume hook runs only when the view exists and is visible, and either no reload task
        // exists or runIfDue(true) returns false.
        if (webView != null && webView.getVisibility() == View.VISIBLE &&
                (reloadTask == null || !reloadTask.runIfDue(true))) {
            onWebViewResumed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        /* Discard the view instance state unless it should be saved. */
        if (!saveViewState) {
            // Drops the view hierarchy state the superclass just saved; the singleton, WebView and
            // URL entries below are added after the clear so they survive it.
            outState.clear();
        }

        outState.putBundle(KEY_SINGLETON_STATE, mSingleton.saveState());

        if (webView != null) {
            Bundle webViewState = new Bundle();
            WebBackForwardList webViewBackFwdList =
                webView.saveState(webViewState);

            /*
             * Only keep the WebView state if its history is short enough
             */

            if (webViewBackFwdList != null && webViewBackFwdList.getSize() < 32) {
                outState.putBundle(KEY_WEB_VIEW_STATE, webViewState);
            }
        }

        /* Save the last URL, if any */

        String url = getUrl();

        // When the view has no URL yet, for example because the first load failed, the URL
        // restored earlier is saved again.
        if (url == null) {
            url = lastUrl;
        }

        // Only URLs that UriUtils.isHttpUri accepts are saved, so script or other non-http URLs
        // are never reloaded from saved state.
        if (url != null && UriUtils.isHttpUri(url)) {
            outState.putString(KEY_URL, url);
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // The dialog is dismissed so no dialog window outlives the activity.
        dismissDialog();

        mSingleton.decrementForegroundWebViewCount();

        // The view is detached from its parent before it is destroyed, and the field is nulled so
        // getUrl and other readers see no view afterwards.
        if (webView != null) {
            ViewUtils.removeViewFromParent(webView);
            WebViewUtils.destroyWebView(webView);
            webView = null;
        }
    }

    @Override
    protected void onHardwareAccelerationStateChangeRequested(boolean enabled) {

        super.onHardwareAccelerationStateChangeRequested(enabled);
        // The requested state is also stored in the singleton, next to the superclass's own
        // handling.
        mSingleton.setWebViewHardwareAccelerationEnabled(enabled);
    }

    /**
     * Overridable; the default loads the intent's url extra, which may be null.
     */
    protected void loadInitialUrl() {
        getWebView().loadUrl(getInitialUrl());
    }

    protected String getInitialUrl() {
        return getIntent().getStringExtra(EXTRA_URL);
    }

    /**
     * Shows the loading dialog and hides the view, then clears hasError so the page callbacks
     * treat this load as clean; a null url falls back to lastUrl and then to loadInitialUrl.
     */
    protected final void loadUrl(String url) {

        showLoadingDialog();
        this.hasError = false;

        if (url == null) {
            url = this.lastUrl;
        }

        if (url == null) {
            loadInitialUrl();
        } else {
            getWebView().loadUrl(url);
        }
    }

    /**
     * No dialog is shown here; hasError is cleared before the page-start callback arrives, so
     * handlePageStarted shows the loading dialog.
     */
    protected final void reloadWebView() {
        getWebView().reload();
        this.hasError = false;
    }

    protected OptimizedWebView getWebView() {
        return this.webView;
    }

    protected String getUrl() {
        OptimizedWebView webView = getWebView();
        return (webView == null) ? null : webView.getUrl();
    }

    /**
     * Called by the client on every page start; ignored after destruction, and skipped while an
     * error is pending so the retry dialog stays up.
     */
    final void handlePageStarted() {

        if (isDestroyed()) {
            return;
        }

        if (!this.hasError) {
            showLoadingDialog();
        }
    }

    final void handlePageFinished() {

        // Cookies are synced on every finish, even after an error or destruction, so cookies set
        // by the page are stored.
        CookieSyncManager.getInstance().sync();

        /* Do not allow access to the WebView if we had an error :) */
        if (isDestroyed() || this.hasError) {
            return;
        }

        // The view is shown only when a dialog was actually open; if none was open, visibility and
        // the reload task are left unchanged.
        if (dismissDialog()) {
            getWebView().setVisibility(View.VISIBLE);
            onWebViewLoadedNewPage();
        }
    }

    /**
     * The flag is set before the destroyed check so the state is right even if the activity is
     * finishing; message is null unless debug is on.
     */
    protected final void notifyWebViewError(String message, Throwable t) {

        this.hasError = true;

        Log.e(RewardsActivity.class.getSimpleName(),
            "Received notification of WebView error: " + message, t);

        if (isDestroyed()) {
            return;
        }

        // showDialog dismisses the loading dialog and puts the retry dialog in its place.
        showRetryDialog();
    }

    /**
     * Runs when the loading dialog is cancelled with the back key; the default closes the
     * activity.
     */
    protected void onLoadingCancelled() {
        finish();
    }

    protected void onWebViewLoadedNewPage() {

        // Each new http page replaces the task, so its period starts over from this load, while a
        // non-http page removes it; ShopActivity, for example, uses 15 minutes, which is 900000
        // ms, timed by PeriodicTask.SystemBootClock.
        if (webViewReloadPeriod > 0) {
            String url = getUrl();

            if (url == null || !UriUtils.isHttpUri(url)) {
                this.reloadTask = null;
            } else {
                this.reloadTask = new PeriodicTask(
                    "WebView Reloader (" + getClass().getSimpleName() + ")",
                    new Runnable() {
                        @Override
                        public void run() {
                            reloadWebView();
                        }
                    },
                    new PeriodicTask.SystemBootClock(), webViewReloadPeriod);
            }
        }
    }

    protected void onWebViewResumed() {
        // The script calls PC.trigger('reset') only when a global PC is defined, so pages without
        // it are unaffected.
        getWebView().loadUrl("javascript:(function(){if ((typeof PC) != 'undefined') PC.trigger('reset')})()");
    }

    protected void setOptInResponse(OptInResponse optInResponse) {

        // When the caller gave no source, it is set to "webview" with the singleton's current
        // opt-in state before the response is stored.
        if (optInResponse.getSource() == null) {
            optInResponse.setSource("webview", mSingleton.getOptInState());
        }

        mSingleton.setOptInResponse(optInResponse);
    }

    protected void setDeviceUserKey(String deviceUserKey) {
        mSingleton.setDeviceUserKey(deviceUserKey);
    }

    /**
     * The view is hidden so a half-loaded page is not seen; the current dialog is reused when it
     * is already a ProgressDialog, otherwise a new one is built.
     */
    private void showLoadingDialog() {

        WebView webView = getWebView();

        if (webView != null) {
            webView.setVisibility(View.INVISIBLE);
        }

        ProgressDialog progressDialog = (this.dialog instanceof ProgressDialog) ?
            (ProgressDialog) this.dialog : null;

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(
                getString(
                    mResourceIdResolver.resolveString("pc_rewards_loading",
                        R.string.pc_rewards_loading)));
            // The back key cancels the dialog and calls onLoadingCancelled; touches outside it are
            // ignored.
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        onLoadingCancelled();
                    }
                });
        }

        showDialog(progressDialog);
    }

    /**
     * Used only when no WebView could be created; its single button finishes the activity.
     */
    private void showErrorDialog(int messageId) {
        showDialog(
            new AlertDialog.Builder(this)
                .setTitle(mResourceIdResolver.resolveString("pc_rewards_error_dialog_title",
                    R.string.pc_rewards_error_dialog_title))
                .setMessage(messageId)
                .setNeutralButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                .create());
    }

    private void showRetryDialog() {

        showDialog(
            new AlertDialog.Builder(this)
                .setTitle(mResourceIdResolver.resolveString("pc_rewards_error_dialog_title",
                    R.string.pc_rewards_error_dialog_title))
                .setMessage(
                    mResourceIdResolver.resolveString("pc_rewards_error_dialog_content_error_message",
                        R.string.pc_rewards_error_dialog_content_error_message))
                .setPositiveButton(
                    mResourceIdResolver.resolveString("pc_rewards_error_dialog_retry_button",
                        R.string.pc_rewards_error_dialog_retry_button),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // If the view has no URL, the first load never started, so loadUrl
                            // repeats the whole choice of URL; otherwise the current page is
                            // reloaded.
                            if (getUrl() == null) {
                                loadUrl(null);
                            } else {
                                reloadWebView();
                            }
                        }
                    })
                .setNegativeButton(
                    mResourceIdResolver.resolveString("pc_rewards_error_dialog_cancel_button",
                        R.string.pc_rewards_error_dialog_cancel_button),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                .create());
    }

    @SuppressWarnings("deprecation")
    private void showDialog(Dialog dialog) {

        // Replacing a different dialog dismisses the old one so at most one is held; passing the
        // current dialog again only shows it again.
        if (this.dialog != dialog) {
            if (this.dialog != null) {
                this.dialog.dismiss();
            }

            this.dialog = dialog;
        }

        Window window = dialog.getWindow();

        if (window != null) {
            // Dimming is removed so the activity behind the dialog is not darkened.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        dialog.show();
    }

    /**
     * Returns true only when a dialog was open; handlePageFinished relies on this to decide
     * whether to reveal the view.
     */
    private boolean dismissDialog() {

        if (this.dialog != null) {
            this.dialog.dismiss();
            this.dialog = null;

            return true;
        }

        return false;
    }

    /**
     * addContentView adds the child on top of the existing content, filling the window.
     */
    protected void addView(View child) {
        addContentView(child,
            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Inserts the child at the given position among the content root's children, filling it.
     */
    protected void addView(View child, int index) {
        getContentView().addView(child, index,
            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    protected final ViewGroup getContentView() {
        // android.R.id.content is the framework's root for the activity's content.
        return (ViewGroup) findViewById(android.R.id.content);
    }

    /**
     * The runnable is posted to the UI thread and dropped if the activity has been destroyed by
     * the time it runs.
     */
    protected void postIfNotDestroyed(final Runnable toRun) {
        runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    if (isDestroyed()) {
                        return;
                    }

                    toRun.run();
                }
            });
    }

    protected boolean getWebViewCallbackProxyInfiniteWaitWorkaroundEnabled() {
        return getIntent().getBooleanExtra(
            EXTRA_WEBVIEW_CALLBACK_PROXY_INFINITE_WAIT_WORKAROUND_ENABLED, false);
    }

    @Override
    public Object getSystemService(String name) {
        // Requests for WINDOW_SERVICE get this activity's window manager; every other name goes to
        // the superclass.
        return WINDOW_SERVICE.equals(name) ?
            getWindowManager() : super.getSystemService(name);
    }

    /**
     * Returns the WindowManager of this activity's window.
     */
    public WindowManager getWindowManager() {
        // Reads the manager from the activity's own Window.
        return getWindow().getWindowManager();
    }

    //--------------------------------------------------------------------------

    /**
     * Our internal {@link android.webkit.WebViewClient}, which reports page
     * loads and errors to the activity.
     */
    protected static class WebViewClient extends WebViewClientWithJSInterface {

        /**
         * Every page callback is forwarded to this activity.
         */
        private final RewardsActivity activity;

        protected WebViewClient(RewardsActivity activity,
                Object jsInterface, boolean debugEnabled) {

            super(jsInterface, debugEnabled);
            this.activity = activity;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {

            String message = null;

            // Details are built only in debug mode; otherwise the message passed on is null.
            if (this.debug) {
                message = "Error loading url [" + failingUrl + "]: code [" +
                    errorCode + "] description [" + description + "]";
            }

            this.activity.notifyWebViewError(message, null);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            this.activity.handlePageStarted();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            this.activity.handlePageFinished();
        }
    }

    //--------------------------------------------------------------------------

    /**
     * Represents the Javascript <-> Android interface.
     */
    protected static class WebViewInterface {

        private final RewardsActivity activity;
        private final OptimizedWebView webView;
        /**
         * Passed to WebViewUtils.getUntaintedJsonObjectFromCookie, which decides whether a
         * cookie's value may be read.
         */
        private final Collection<Pattern> hostWhitelist;

        public WebViewInterface(RewardsActivity activity,
                OptimizedWebView webView, Collection<Pattern> hostWhitelist) {

            this.activity = activity;
            this.webView = webView;
            this.hostWhitelist = hostWhitelist;
        }

        /**
         * Reads a JSON cookie holding a required boolean optedIn and optional context and
         * callback, stores an OptInResponse, then, if a callback is named, runs it in the page
         * with two JSON arguments; when optedIn is false both arguments are null, giving
         * "(cb)(null,null)".
         */
        public void setOptInStateFromCookie(String cookieUrl,
                String cookieName) {

            try {
                JSONObject cookieValue =
                    WebViewUtils.getUntaintedJsonObjectFromCookie(
                        this.hostWhitelist, CookieManager.getInstance(),
                        cookieUrl, cookieName);

                if (cookieValue == null) {
                    Log.w("RewardsActivity.WebViewInterface",
                        "setOptInStateFromCookie failed: Cookie with url [" +
                        cookieUrl + "] name [" + cookieName +
                        "] could not be decoded");

                    return;
                }

                // getBoolean throws when optedIn is missing or not a boolean; the catch below logs
                // this and nothing is stored.
                boolean optedIn = cookieValue.getBoolean("optedIn");
                String context = cookieValue.optString("context", null);
                OptInResponse response = new OptInResponse(optedIn, context);

                // Stored before the callback is built, because setOptInResponse may set the
                // response's source, which getSourceParams reads below.
                this.activity.setOptInResponse(response);

                String callback = cookieValue.optString("callback", null);

                if (callback != null) {
                    JSONObject requestParams = null;
                    JSONObject responseParams = null;

                    if (optedIn) {
                        List<NameValuePair> params =
                            new LinkedList<NameValuePair>();

                        // The request parameters start with the configured app id under api_key,
                        // then ApiRequestExecutor adds its standard parameters, and all are copied
                        // into one JSON object.
                        params.add(new BasicNameValuePair("api_key",
                            this.activity.mSingleton.getConfiguration().getAppId()));

                        ApiRequestExecutor.addStandardParams(this.activity,
                            params);

                        requestParams = new JSONObject();

                        for (NameValuePair param : params) {
                            requestParams.put(param.getName(), param.getValue());
                        }

                        responseParams = response.getSourceParams();
                    }

                    // Exactly two arguments: request parameters, then response source parameters,
                    // each JSON text or null.
                    List<String> arguments = new ArrayList<String>(2);

                    arguments.add((requestParams == null ? JSONObject.NULL : requestParams).toString());

                    arguments.add((responseParams == null ? JSONObject.NULL : responseParams).toString());

                    // JsUtils.restrictStatementToUrl ties the statement to the cookie's URL before
                    // it is run in the WebView.
                    String statement =
                        JsUtils.restrictStatementToUrl(cookieUrl,
                            "(" + callback + ")(" +
                                CollectionUtils.join(arguments, ",") + ")");

                    JsWebView.executeStatementWithErrorLogging(this.webView,
                        statement,
                        "Error invoking setOptInStateFromCookie callback");
                }
            } catch (Throwable t) {
                // Every failure, JSON errors included, is logged and swallowed, so nothing reaches
                // the script caller.
                Log.e("RewardsActivity.WebViewInterface",
                    "Unable to set opt in state from cookie with url [" +
                    cookieUrl + "] name [" + cookieName + "]", t);
            }
        }

        public void setDeviceUserKeyFromCookie(String cookieUrl,
                String cookieName) {

            try {
                JSONObject cookieValue =
                    WebViewUtils.getUntaintedJsonObjectFromCookie(
                        this.hostWhitelist, CookieManager.getInstance(),
                        cookieUrl, cookieName);

                if (cookieValue == null) {
                    Log.w("RewardsActivity.WebViewInterface",
                        "setDeviceUserKeyFromCookie failed: Cookie with url [" +
                        cookieUrl + "] name [" + cookieName +
                        "] could not be decoded");

                    return;
                }

                // getString throws when deviceUserKey is missing; the catch logs it and no key is
                // stored.
                String deviceUserKey =
                    cookieValue.getString("deviceUserKey");

                this.activity.setDeviceUserKey(deviceUserKey);

                String callback = cookieValue.optString("callback", null);

                // The callback is called with no arguments once the key is stored.
                if (callback != null) {
                    String statement =
                        JsUtils.restrictStatementToUrl(cookieUrl,
                            "(" + callback + ")()");

                    JsWebView.executeStatementWithErrorLogging(this.webView,
                        statement,
                        "Error invoking setDeviceUserKeyFromCookie callback");
                }
            } catch (Throwable t) {
                Log.e("RewardsActivity.WebViewInterface",
                    "Unable to set device-user key from cookie with url [" +
                    cookieUrl + "] name [" + cookieName + "]", t);
            }
        }

        public void setOrientation(int requestedOrientation) {

            // The value goes straight to setRequestedOrientation, so it must be one of the
            // platform's screen-orientation constants.
            this.activity.setRequestedOrientation(requestedOrientation);
        }

        public void setDimensions(final int width, final int height) {

            // (width | height) is zero only when both are zero, meaning nothing to change; for
            // each side, 0 keeps it, a negative value gives MATCH_PARENT and a positive one is
            // pixels, so (-1, 300) gives full width and 300 pixels of height.
            if ((width | height) == 0) {
                return;
            }

            // Deferred until the view is attached, since its parent and layout parameters are only
            // needed then.
            this.webView.postWhenAttached(
                new Runnable() {
                    @Override
                    public void run() {
                        ViewParent parent = WebViewInterface.this.webView.getParent();

                        if (!(parent instanceof ViewGroup)) {
                            Log.w("RewardsActivity.WebViewInterface",
                                "Cannot set view dimensions: Parent [" +
                                parent + "] not an instance of ViewGroup");

                            return;
                        }

                        ViewGroup.LayoutParams layoutParams = WebViewInterface.this.webView.getLayoutParams();

                        if (layoutParams == null) {
                            Log.w("RewardsActivity.WebViewInterface",
                                "Cannot set view dimensions: No existing layout parameters");

                            return;
                        }

                        if (width != 0) {
                            layoutParams.width = (width < 0) ? ViewGroup.LayoutParams.MATCH_PARENT : width;
                        }

                        if (height != 0) {
                            layoutParams.height = (height < 0) ? ViewGroup.LayoutParams.MATCH_PARENT : height;
                        }

                        ((ViewGroup) parent).updateViewLayout(
                            WebViewInterface.this.webView, layoutParams);
                    }
                });
        }

        public void setLongClickEnabled(final boolean enabled) {

            // Replaces the listener set in createWebView; returning !enabled means disabled long
            // clicks are consumed and enabled ones reach the default handling.
            this.webView.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        return !enabled;
                    }
                });
        }

        public void setHardwareAccelerationEnabled(boolean enabled,
                JSONObject userAgentFilter) {
            // Delegates to the activity, whose override also stores the state in the singleton.
            this.activity.setHardwareAccelerationEnabled(enabled, userAgentFilter);
        }

        public void setRedrawConfiguration(long minRefreshPeriod,
                Boolean doNotFilterFirstRefresh,
                JSONObject userAgentFilter) {
            this.webView.setRedrawConfiguration(minRefreshPeriod, doNotFilterFirstRefresh, userAgentFilter);
        }

        public void dismissKeyboard() {

            InputMethodManager imm = ContextUtils.getInputMethodManager(this.activity);

            // Hides the soft keyboard attached to the content view's window.
            imm.hideSoftInputFromWindow(this.activity.getContentView().getWindowToken(), 0);
        }

        public void clearHistory() {
            this.webView.clearHistory();
        }

        public void purchaseComplete(String packageName) {

            /*
             * Tell the given package to update its product transactions.
             */

            Intent broadcastIntent = new Intent(
                "com.evsavio.android.rewards.UPDATE_PRODUCT_TRANSACTIONS");

            // setPackage limits the broadcast to the named package, and the data is a package: URI
            // with that name.
            broadcastIntent.setPackage(packageName);
            broadcastIntent.setData(Uri.fromParts("package",
                packageName, null));
            this.activity.sendBroadcast(broadcastIntent);
        }

        public void launchApplication(String packageName) {

            try {
                Intent intent;

                // An installed app is started through its launch intent; if that intent is null,
                // the exception is caught and logged below.
                if (ContextUtils.appIsInstalled(this.activity, packageName)) {
                    intent =
                        this.activity.getPackageManager().getLaunchIntentForPackage(packageName);
                } else {
                    intent = new Intent(Intent.ACTION_VIEW);

                    // Option 1: use market:// URI scheme so that third party
                    // markets work when present
                    intent.setData(Uri.parse("market://details?id=" + packageName));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);

                    List<ResolveInfo> activities =
                        this.activity.getPackageManager().queryIntentActivities(
                            intent, PackageManager.MATCH_DEFAULT_ONLY);

                    if (activities.isEmpty() ||
                            activities.get(0).activityInfo.packageName.startsWith("com.amazon.venezia")) {

                        // Option 2: use the Amazon app store when it is installed

                        if (ContextUtils.appIsInstalled(this.activity, "com.amazon.venezia")) {
                            intent.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + packageName));
                        }
                    }
                }

                // NEW_TASK lets the target start outside this activity's task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.activity.startActivity(intent);
            } catch (Throwable t) {
                Log.e("RewardsActivity.WebViewInterface",
                    "Error launching application", t);
            }
        }

        public void openUrl(String url) {

            try {
                // A browsable VIEW intent, tagged with this app's package under
                // Browser.EXTRA_APPLICATION_ID; any failure to parse or start is logged and
                // ignored.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.putExtra(Browser.EXTRA_APPLICATION_ID,
                    this.activity.getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.activity.startActivity(intent);
            } catch (Throwable t) {
                Log.e("RewardsActivity.WebViewInterface",
                    "Error opening url [" + url + "]", t);
            }
        }

        /**
         * Delegates to the Activity's finish() method.
         */
        public void close() {
            // Lets page script close the activity.
            this.activity.finish();
        }
    }

    //--------------------------------------------------------------------------

    final static class SqliteOpenDatabaseFilter
            extends StackTraceElementExceptionFilter {

        /**
         * Matches a stack frame of SQLiteDatabase.openDatabase; frames with a null class or method
         * name never match. setUpWebView uses this to decide whether deleting the WebView
         * databases is worth a retry.
         */
        @Override
        public boolean traceElementMatches(StackTraceElement traceElement) {

            String className = traceElement.getClassName();

            if (className == null) {
                return false;
            }

            String methodName = traceElement.getMethodName();

            if (methodName == null) {
                return false;
            }

            return className.equals("android.database.sqlite.SQLiteDatabase")
                && methodName.equals("openDatabase");
        }
    }
}
