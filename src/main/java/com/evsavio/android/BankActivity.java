/*
 * Shows a full-screen web view with a bank page built by the server, and turns the page's
 * custom-scheme links into native actions. On create it shows a loading dialog, or first an
 * insufficient-tokens notice, and setUpWebView starts a thread that syncs the singleton, checks
 * billing and purchasing support, builds the URL through buildBankUrl and buildUrl, and loads it.
 * BankWebViewClient catches the custom URLs and starts the installer, purchasing or browser with
 * request codes 0, 1 and 2. onActivityResult handles those results by syncing and reloading, or by
 * telling the page script the offer was canceled. Background threads reach the UI only through
 * runIfNotDestroyed, which checks the destroyed flag.
 */
package com.evsavio.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.evsavio.android.content.ContextUtils;
import com.evsavio.android.content.ResourceIdentifierResolver;
import com.evsavio.android.content.ResourceIdentifierResolverFactory;
import com.evsavio.android.http.StatusCodeResponseHandler;
import com.evsavio.android.installer.AppInstallActivity;
import com.evsavio.android.installer.BackgroundAppInstallActivity;
import com.evsavio.android.purchasing.client.PurchasingActivity;
import com.evsavio.android.purchasing.client.PurchasingRequestExecutor;
import com.evsavio.android.purchasing.providers.google.MarketBillingRequestExecutor;
import com.evsavio.android.util.AsyncTask;
import com.evsavio.android.util.PeriodicTask;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Activity hosting the bank web view.
 */
public class BankActivity extends Activity {
  /**
   * Pass this extra with a Boolean to indicate that the insufficient tokens
   * dialog should be shown.
   */
  public static final String EXTRA_SHOW_INSUFFICIENT_TOKENS_DIALOG = "com.evsavio.android.ShowInsufficientTokensDialog";

  /**
   * Pass this extra with a Bundle containing custom parameters to add to the
   * bank URL
   */
  public static final String EXTRA_CUSTOM_URL_PARAMS =
      "com.evsavio.android.BankActivity$CustomUrlParams";

  /**
   * Set in setUpWebView, then removed from the layout and destroyed in onDestroy; background work
   * reaches it through runIfNotDestroyed so nothing touches it after teardown.
   */
  private WebView webView;

  /**
   * Shown while a page loads and dismissed in onPageFinished; loadingVisible records whether it
   * ought to be up even while the insufficient-tokens dialog hides it.
   */
  private ProgressDialog loadingDialog;

  /**
   * Created only on a first launch whose intent asks for it, otherwise null, so every use checks
   * for null first.
   */
  private Dialog insufficientTokensDialog;

  /**
   * Every layout, string and id in this activity is looked up through this by name, with the
   * generated R constant passed alongside.
   */
  private ResourceIdentifierResolver resourceResolver;

  /**
   * Set on the UI thread in onDestroy; runIfNotDestroyed and the URL loader check it so queued
   * work is dropped once the activity is gone.
   */
  private boolean destroyed;

  /**
   * Written in loadBankPage and read in onPageFinished, only for the debug timing log; volatile so
   * the read sees the write made on another thread.
   */
  private volatile long pageLoadStartTime;

  /**
   * Created in onCreate, used from the URL-building thread to ask whether purchasing is supported,
   * shut down in onDestroy.
   */
  private PurchasingRequestExecutor purchasingExecutor;

  /**
   * Created in onCreate, used from the URL-building thread for the billing-supported check, shut
   * down in onDestroy.
   */
  private MarketBillingRequestExecutor marketBillingExecutor;

  /**
   * Starts true because onCreate shows or defers the loading dialog; onPageStarted sets it,
   * onPageFinished clears it, and the insufficient-tokens OK button reads it so the loading dialog
   * appears only if a page is still loading.
   */
  private boolean loadingVisible;

  /**
   * Built with a period of 5 * 60 * 1000 ms, five minutes, on a boot-time clock; onResume asks it
   * to reload the page when due.
   */
  private PeriodicTask webReloadTask;

  @SuppressWarnings("deprecation")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Re-initialises the singleton from the bundle saved in onSaveInstanceState before the
    // executors or any configuration lookup use it.
    if (savedInstanceState != null) {
      PCSingleton.initialize(this,
          savedInstanceState.getBundle("PCSingletonState"));
    }

    marketBillingExecutor = new MarketBillingRequestExecutor(this);
    purchasingExecutor = new PurchasingRequestExecutor(this);

    resourceResolver = ResourceIdentifierResolverFactory.getResolver(this);

    // Android requires window features to be requested before setContentView, so this order must
    // stay.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(resourceResolver.resolveLayout("pc_bank", R.layout.pc_bank));

    loadingVisible = true;
    loadingDialog = new ProgressDialog(this);
    loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    loadingDialog.setMessage(getString(resourceResolver.resolveString(
        "pc_bank_loading_dialog_message", R.string.pc_bank_loading_dialog_message)));
    // Only on a first launch: after a recreation savedInstanceState is non-null, so the notice is
    // not repeated and the loading dialog shows straight away.
    if (savedInstanceState == null &&
        getIntent().getBooleanExtra(EXTRA_SHOW_INSUFFICIENT_TOKENS_DIALOG, false)) {
      insufficientTokensDialog =
          new AlertDialog.Builder(this).setMessage(
              getString(resourceResolver.resolveString(
                  "pc_bank_insufficient_tokens_dialog_message",
                  R.string.pc_bank_insufficient_tokens_dialog_message)))
              .setCancelable(true)
              .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                // The loading dialog was held back while the notice was up; it is shown on OK only
                // if the page has not finished loading meanwhile.
                public void onClick(DialogInterface dialog, int whichButton) {
                  if (loadingVisible) {
                    loadingDialog.show();
                  }
                }
              }).create();
      insufficientTokensDialog.show();
    } else {
      loadingDialog.show();
    }

    // Starts the background sync and URL build; the page loads when that thread finishes.
    setUpWebView();

    webReloadTask =
        new PeriodicTask("WebView Reload Task", new Runnable() {
          public void run() {
            reloadWebView();
          }
        }, new PeriodicTask.SystemBootClock(), 5 * 60 * 1000);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Stored under the same key onCreate reads back, so balance and configuration survive a
    // recreation.
    outState.putBundle("PCSingletonState", getSingleton()
        .saveState());
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Each time the activity comes to the front the reload task gets a chance to run.
    webReloadTask.runIfDue(true);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Set before the teardown below so any runnable already queued by runIfNotDestroyed does
    // nothing.
    destroyed = true;
    if ((insufficientTokensDialog != null) && insufficientTokensDialog.isShowing()) {
      insufficientTokensDialog.dismiss();
    }
    if (loadingDialog.isShowing()) {
      loadingDialog.dismiss();
    }
    ((ViewGroup) findViewById(android.R.id.content)).removeView(webView);
    webView.destroy();

    marketBillingExecutor.shutdown();
    purchasingExecutor.shutdown();
  }

  /**
   * The destroyed check runs on the UI thread when the runnable executes, not when it is posted,
   * so work posted by a background thread just before onDestroy is skipped.
   */
  void runIfNotDestroyed(final Runnable runnable) {
    runOnUiThread(new Runnable() {
      public void run() {
        if (destroyed) {
          return;
        }
        runnable.run();
      }
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
    if (getConfiguration().isDebugEnabled()) {
      Log.d("PCBank", "Got result [" + resultCode + "] for activity request " +
          "[" + requestCode + "]");
    }

    // Paths that return skip the enableWebView call at the end; every break reaches it, so an
    // unfinished offer flow is reported to the page.
    switch (requestCode) {

    // App installer.
      case 0:
        if (resultCode == RESULT_OK) {
          Uri appUri = data.getData();
          // A package URI such as "package:a.b" has the package name as its scheme-specific part,
          // here "a.b"; any other scheme cannot be redeemed.
          if (!appUri.getScheme().equals("package")) {
            Log.e("PCBank", "Unexpected scheme for app install result data " +
                "[" + appUri.getScheme() + "]");
            break;
          }
          final String packageName = appUri.getSchemeSpecificPart();

          try {
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);

            // With no launch intent the offer is still redeemed as long as the package is
            // installed; it is skipped only if the app is gone.
            if (launchIntent == null) {
              if (!ContextUtils.appIsInstalled(this, packageName)) {
                Log.i("PCBank", "Not redeeming offer for package " +
                    "[" + packageName + "] because it's no longer installed");
                break;
              }
            } else {
              launchIntent.putExtra("com.evsavio.android.IsOfferLaunch", true);
              startActivity(launchIntent);
            }

            // The payload is the bundle BankWebViewClient attached to foreground install requests,
            // carrying the redemption URL.
            Bundle resultPayload =
                data.getBundleExtra("com.evsavio.android.installer.ResultPayload");
            final String redemptionUrl =
                (resultPayload == null) ? null : resultPayload.getString("redemptionUrl");

            if (redemptionUrl == null) {
              Log.w("PCBank", "Offer to install package [" + packageName + "] " +
                  "missing redemption URL");
              break;
            }

            // The network call runs off the UI thread: PUT the redemption URL with 30 s connect
            // and 60 s read timeouts, sync, then reload the page; any failure instead calls
            // enableWebView.
            new Thread() {
              @Override
              public void run() {
                try {
                  BasicHttpParams params = new BasicHttpParams();
                  HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
                  HttpConnectionParams.setSoTimeout(params, 60 * 1000);

                  DefaultHttpClient client = new DefaultHttpClient(params);
                  try {
                    client.execute(new HttpPut(redemptionUrl), new StatusCodeResponseHandler());
                  } finally {
                    // In finally so connections are released even when the PUT throws.
                    client.getConnectionManager().shutdown();
                  }

                  getSingleton().forceSync();

                  runIfNotDestroyed(new Runnable() {
                    public void run() {
                      reloadWebView();
                    }
                  });
                } catch (Throwable t) {
                  Log.e("PCBank", "Error redeeming offer using URL " +
                      "[" + redemptionUrl + "]", t);

                  runIfNotDestroyed(new Runnable() {
                    public void run() {
                      enableWebView();
                    }
                  });
                }
              }
            }.start();

            // Returns so the final enableWebView does not run while the redemption thread is still
            // working; that thread calls it itself on failure.
            return;
          } catch (Throwable t) {
            Log.e("PCBank", "Error launching installed application with " +
                "package [" + packageName + "]", t);

            // Fall through to call enableWebView()
          }
        }
        break;

      // Purchasing in-app.
      case 1:
        // Either result code is treated as a finished purchase: sync the balance and reload so the
        // page shows it.
        if ((resultCode == RESULT_OK || resultCode == 1)) {
          getSingleton().forceSync();
          reloadWebView();
          return;
        }
        break;

      // Browser.
      case 2:
        // Whatever the browser returns, the balance is synced and the bank closes.
        getSingleton().forceSync();
        finish();
        return;
    }

    enableWebView();
  }

  /**
   * Passes JavaScript alerts through to the default handling.
   */
  private static class CustomWebChromeClient extends WebChromeClient {
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
      return super.onJsAlert(view, url, message, result);
    }
  }

  /**
   * shouldOverrideUrlLoading returns true when it consumes a custom URL; false lets the web view
   * load the URL, which includes a launch-browser URL with no url parameter.
   */
  private class BankWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      if (getConfiguration().isDebugEnabled()) {
        Log.d("PCBank", "Loading url: " + url);
      }

      // Success: sync the balance and close the bank.
      if (url.startsWith("evsavio://success")) {
        getSingleton().forceSync();
        finish();
        return true;
      } else if (url.startsWith("evsavio://launch-browser")) {
        Bundle bundle = Util.parseUrl(url);
        if (bundle.containsKey("url")) {
          Uri uri = Uri.parse(bundle.getString("url"));
          Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
          try {
            // Request code 2 routes the browser's return to onActivityResult, which syncs and
            // finishes; if no activity can open the URI the bank closes here.
            startActivityForResult(browserIntent, 2);
          } catch (Throwable t) {
            Log.e("PCBank", "Error opening uri [" + uri + "]", t);
            finish();
          }
          return true;
        }
      } else if (url.startsWith("evsavio://install-app")) {
        Intent installIntent = new Intent();

        Bundle bundle = Util.parseUrl(url);
        String packageName = bundle.getString("package");
        // Without a package parameter the intent carries no data URI.
        if (packageName != null) {
          try {
            installIntent.setData(Uri.fromParts("package", packageName, null));
          } catch (Throwable t) {
            Log.e("PCBank", "Error constructing URI for package [" + packageName + "]", t);
            // Returns true so the custom URL is never loaded as a page.
            return true;
          }
        }

        boolean isBackgroundRequest;
        // Background installs are allowed only with no package or the purchasing app's package:
        // bg=1 picks the background installer, otherwise auto=1 asks the foreground installer to
        // install automatically.
        if ((packageName == null) ||
            packageName.equals("com.evsavio.android.storefront")) {
          String bg = bundle.getString("bg");
          if ((bg != null) && bg.equals("1")) {
            isBackgroundRequest = true;
          } else {
            isBackgroundRequest = false;

            String auto = bundle.getString("auto");
            if ((auto != null) && auto.equals("1")) {
              installIntent.putExtra("com.evsavio.android.installer.InstallAutomically", true);
            }
          }
        } else {
          isBackgroundRequest = false;
        }

        installIntent.setClass(BankActivity.this,
          isBackgroundRequest ? BackgroundAppInstallActivity.class :
              AppInstallActivity.class
          );

        // Both installers get the redemption URL, but only the foreground one gets the payload
        // that onActivityResult reads back under request code 0.
        String redemptionUrl = bundle.getString("redemption_url");
        if (redemptionUrl != null) {
          installIntent.putExtra("com.evsavio.android.installer.RedemptionUrl", redemptionUrl);

          if (!isBackgroundRequest) {
            Bundle resultPayload = new Bundle();
            resultPayload.putString("redemptionUrl", redemptionUrl);
            installIntent.putExtra("com.evsavio.android.installer.ResultPayload", resultPayload);
          }
        }

        startActivityForResult(installIntent, 0);

        return true;
      } else if (url.startsWith("evsavio://purchase-item")) {
        // The sku parameter is sent under appId and the configured app id under itemId;
        // PurchasingActivity reads these keys as named.
        String appId = Util.parseUrl(url).getString("sku");
        if (appId == null) {
          Log.e("PCBank", "Purchasing URL [" + url + "] missing SKU");
          return true;
        }

        Intent purchaseIntent = new Intent(BankActivity.this, PurchasingActivity.class);
        purchaseIntent.putExtra("itemId", getConfiguration().getAppId());
        purchaseIntent.putExtra("appId", appId);

        // Request code 1 makes onActivityResult sync and reload on success, or call enableWebView
        // otherwise.
        startActivityForResult(purchaseIntent, 1);

        return true;
      } else if (url.startsWith("evsavio://failure") ||
          url.startsWith("evsavio://cancel")) {
        finish();
        return true;
      }

      return false;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      if (getConfiguration().isDebugEnabled()) {
        Log.d("PCBank", "Webview failed" +
            " url: " + failingUrl + " ERROR CODE: " + errorCode + " DESC: " + description);
      }

      super.onReceivedError(view, errorCode, description, failingUrl);

      runIfNotDestroyed(new Runnable() {
        public void run() {
          RelativeLayout background = new RelativeLayout(BankActivity.this);
          background.setBackgroundColor(Color.WHITE);
          // addContentView adds the layer above the web view instead of replacing the layout, so
          // the failed page is hidden.
          addContentView(background, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
              RelativeLayout.LayoutParams.FILL_PARENT));

          new AlertDialog.Builder(BankActivity.this).setMessage(
              getString(resourceResolver.resolveString("pc_bank_network_error_dialog_message",
                  R.string.pc_bank_network_error_dialog_message))).setCancelable(true)
              .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                  finish();
                }
              }).show();
        }
      });
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      if (getConfiguration().isDebugEnabled()) {
        Log.d("PCBank", "Webview URL: " + url);
      }

      super.onPageStarted(view, url, favicon);

      runIfNotDestroyed(new Runnable() {
        public void run() {
          if (loadingVisible) {
            return;
          }
          loadingVisible = true;

          if ((insufficientTokensDialog == null) || !insufficientTokensDialog.isShowing()) {
            loadingDialog.show();
          }
        }
      });
    }

    @Override
    public void onPageFinished(WebView view, final String url) {
      super.onPageFinished(view, url);

      if (getConfiguration().isDebugEnabled()) {
        Log.d("PCBank", "Page finished in: " + Long.toString(System
          .currentTimeMillis() - pageLoadStartTime) + " ms");
      }

      final String loginEmail = getSingleton().getLoginEmail();
      // An empty email counts as none, so no script is run for it.
      final boolean hasLoginEmail = (loginEmail != null) && !loginEmail.equals("");
      // Escape for use inside a single-quoted JavaScript string.
      final String jsLoginEmail = hasLoginEmail
          ? loginEmail.replace("\\", "\\\\").replace("'", "\\'") : null;

      runIfNotDestroyed(new Runnable() {
        public void run() {
          loadingVisible = false;

          if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
          }

          webView.setVisibility(View.VISIBLE);

          // Each login page matched by URL prefix names its email field differently; the Google
          // page is also given a white background.
          if (url.startsWith("https://accounts.google.com")) {
            webView.loadUrl("javascript:document.body.style.backgroundColor='white';");
            if (hasLoginEmail) {
              webView.loadUrl("javascript:document.getElementsByName('Email')[0].value='" + jsLoginEmail + "';");
            }
          } else if (url.startsWith("http://m.facebook.com/login.php")) {
            if (hasLoginEmail) {
              webView.loadUrl("javascript:document.getElementsByName('email')[0].value='" + jsLoginEmail + "';");
            }
          } else if (url.startsWith("https://api.twitter.com")) {
            if (hasLoginEmail) {
              webView.loadUrl("javascript:document.getElementById('username_or_email').value='" + jsLoginEmail + "';");
            }
          }
        }
      });
    }
  }

  /**
   * A null flag is left out of the URL; for example (true, false, null) adds has_inapp_billing=1
   * and has_purchasing_app=0 and no has_purchasing.
   */
  private String buildBankUrl(Boolean hasInAppBillingSupport, Boolean hasPurchasingApp, Boolean
      hasPurchasingSupport) {
    Map<String, String> params = new HashMap<String, String>();
    if (hasInAppBillingSupport != null) {
      params.put("has_inapp_billing", hasInAppBillingSupport ? "1" : "0");
    }
    if (hasPurchasingApp != null) {
      params.put("has_purchasing_app", hasPurchasingApp ? "1" : "0");
    }
    if (hasPurchasingSupport != null) {
      params.put("has_purchasing", hasPurchasingSupport ? "1" : "0");
    }

    // Custom extras are added after the flags, so a custom key with the same name replaces a flag;
    // a null value later becomes "key=" with no value.
    Bundle customParams = getIntent().getBundleExtra(EXTRA_CUSTOM_URL_PARAMS);
    if (customParams != null) {
      Set<String> keys = customParams.keySet();
      for (String key : keys) {
        Object value = customParams.get(key);
        params.put(key, (value == null) ? null : value.toString());
      }
    }

    return buildUrl(getConfiguration(), this, params);
  }

  /**
   * Works on a copy of params; the fixed keys overwrite caller values of the same name, while
   * tokens_ordered is set to "0" only when absent. The first entry gets '?', the rest '&', in
   * HashMap order, which is not fixed.
   */
  static String buildUrl(PCSingleton.Configuration configuration, Context context, Map<String, String> params) {
    Map<String, String> actualParams;
    if (params == null) {
      actualParams = new HashMap<String, String>();
    } else {
      actualParams = new HashMap<String, String>(params);
    }

    actualParams.put("sdk_version", "4.2.1");
    actualParams.put("app_id", configuration.getAppId());
    actualParams.put("raw_device_id", ContextUtils.getDeviceId(context));
    actualParams.put("device_id", ContextUtils.getDeviceIdHash(context));
    if (!actualParams.containsKey("tokens_ordered")) {
      actualParams.put("tokens_ordered", "0");
    }

    StringBuilder url = new StringBuilder(configuration.getBaseUrl());
    boolean first = true;
    for (Map.Entry<String, String> entry : actualParams.entrySet()) {
      if (first) {
        url.append('?');
        first = false;
      } else {
        url.append('&');
      }

      // Keys and values are percent-encoded, for example "a b" becomes "a%20b"; a null value
      // yields just "key=".
      url.append(Uri.encode(entry.getKey())).append('=');
      String value = entry.getValue();
      if (value != null) {
        url.append(Uri.encode(value));
      }
    }
    return url.toString();
  }

  private void setUpWebView() {
    // Transparent background and no scroll bars so only the page content shows; the client wiring
    // must happen before any load.
    webView = (WebView) findViewById(resourceResolver.resolveId("pcBank", R.id.pcBank));
    webView.setBackgroundColor(Color.TRANSPARENT);
    webView.setVerticalScrollBarEnabled(false);
    webView.setHorizontalScrollBarEnabled(false);
    webView.setWebViewClient(new BankWebViewClient());
    webView.setWebChromeClient(new CustomWebChromeClient());

    WebSettings webSettings = webView.getSettings();
    webSettings.setSavePassword(false);
    webSettings.setLoadsImagesAutomatically(true);
    // JavaScript is needed for the javascript: URLs used in onPageFinished and enableWebView.
    webSettings.setJavaScriptEnabled(true);
    webSettings.setSupportZoom(false);

    /*
     * Query the server for syncing
     */
    new AsyncTask<String>(new AsyncTask.Delegate<String>(true) {
      public String computeUrl() {
        // Ensure that we are up to date.
        try {
          // A sync failure is only logged; the URL is still built and loaded.
          PCSingleton singleton = getSingleton();
          singleton.forceSync();
          singleton.refreshState();
        } catch (Throwable t) {
          Log.e("PCBank", "Error syncing with server", t);
        }

        Boolean hasInAppBillingSupport;
        try {
          Bundle request = new Bundle();
          request.putString("BILLING_REQUEST", "CHECK_BILLING_SUPPORTED");

          // RESPONSE_CODE 0 counts as billing supported; any exception leaves the flag null so the
          // parameter is omitted.
          Bundle response = marketBillingExecutor.execute(request);
          hasInAppBillingSupport = (response.getInt("RESPONSE_CODE") == 0);
        } catch (Throwable t) {
          Log.e("PCBank", "Error checking for market billing support", t);
          hasInAppBillingSupport = null;
        }

        Boolean hasPurchasingApp = null;
        Boolean hasPurchasingSupport = null;
        try {
          // Purchasing support is asked only when the purchasing app is installed; an exception
          // keeps whatever values were already set.
          hasPurchasingApp = ContextUtils.appIsInstalled(BankActivity.this, "com.evsavio.android.storefront");

          if (hasPurchasingApp) {
            hasPurchasingSupport = purchasingExecutor.execute(
                new PurchasingRequestExecutor.PurchasingSupportedRequest(getConfiguration().getAppId()));
          }
        } catch (Throwable t) {
          Log.e("PCBank", "Error querying purchasing app info", t);
        }

        return buildBankUrl(hasInAppBillingSupport, hasPurchasingApp, hasPurchasingSupport);
      }

      public void loadBankPage(final String url) {
        // Nothing is loaded once the activity is destroyed, since the web view may already be
        // gone.
        if ((url == null) || destroyed) {
          return;
        }

        if (getConfiguration().isDebugEnabled()) {
          pageLoadStartTime = System.currentTimeMillis();
        }

        webView.loadUrl(url);
      }

      @Override
      public String invoke() throws Throwable {
        return computeUrl();
      }

      // Errors after destruction are ignored; otherwise the page simply never loads and the
      // loading dialog stays up.
      public void onError(Throwable error) {
        if (destroyed) {
          return;
        }

        Log.e("PCBank", "Error constructing bank URL", error);
      }

      public void onSuccess(String result) {
        loadBankPage(result);
      }
    }).execute(new Executor() {
      // Each call starts a fresh thread for the given runnable.
      public void execute(final Runnable runnable) {
        new Thread(runnable).start();
      }
    });
  }

  /**
   * Reloads the current page; used after a purchase, a redemption and by the periodic task.
   */
  protected void reloadWebView() {
    webView.reload();
  }

  protected void enableWebView() {
    // Calls the page's own PC.Nav.offerCanceled script; onActivityResult uses it whenever an
    // install, purchase or redemption does not complete.
    webView.loadUrl("javascript: PC.Nav.offerCanceled()");
  }

  /**
   * Every balance and configuration access in this activity goes through the process-wide
   * singleton.
   */
  private final PCSingleton getSingleton() {
    return PCSingleton.getInstance();
  }

  private final PCSingleton.Configuration getConfiguration() {
    return getSingleton().getConfiguration();
  }
}
