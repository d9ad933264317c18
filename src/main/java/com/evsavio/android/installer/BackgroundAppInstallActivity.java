package com.evsavio.android.installer;

import android.accounts.Account;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.evsavio.android.util.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Installs the application with no prompts, on the account and device that
 * {@link AppInstallActivity} stored after its last automatic installation.
 */
public class BackgroundAppInstallActivity extends AbstractAppInstallActivity {
  public static final String EXTRA_REDEMPTION_URL =
      "com.evsavio.android.installer.RedemptionUrl";

  private String deviceId;
  private AndroidMarketSession marketSession;

  public BackgroundAppInstallActivity() {
    super(true);
  }

  @Override
  protected void startSignIn() {
    final SharedPreferences settings = getSharedPreferences(
        "com.evsavio.android.installer.AppInstallPreferences", MODE_PRIVATE);
    final String accountName = settings.getString("account.name", null);
    deviceId = settings.getString("deviceId", null);
    for (Account account : getAccountManager().getAccountsByType(ACCOUNT_TYPE)) {
      if (account.name.equals(accountName) && (deviceId != null)) {
        onAccountSelected(account);
        return;
      }
    }
    Log.e("BackgroundAppInstallActivity", "No stored account and device to install with");
    finish();
  }

  @Override
  protected void onAuthTokenRetrieved(final String token) {
    super.onAuthTokenRetrieved(token);
    marketSession = new AndroidMarketSession(this, token, debug);
    initializeHttpClient();
    getTaskManager().executeTask(new AsyncTask.Delegate<Void>(true) {
      @Override
      public Void invoke() throws Throwable {
        marketSession.open(AndroidMarketSession.retrieveJsControl(httpClient));
        marketSession.awaitInitialization();
        if (marketSession.isClosed()) {
          throw new IllegalStateException("Market session closed");
        }
        marketSession.initiateInstall(appPackageName, deviceId);
        return null;
      }

      @Override
      public void onError(final Throwable error) {
        Log.e("BackgroundAppInstallActivity", "Error initiating installation", error);
        finish();
      }
    });
  }

  @Override
  protected void onInstallComplete() {
    setResult(RESULT_OK, new Intent().setData(Uri.parse("package:" + appPackageName)));
    super.onInstallComplete();
  }

  @Override
  protected JSONObject getCommonEventData() {
    final JSONObject data = super.getCommonEventData();
    try {
      data.put("background", true);
      data.put("redemptionUrl", getIntent().getStringExtra(EXTRA_REDEMPTION_URL));
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
    return data;
  }

  @Override
  protected void releaseResources() {
    super.releaseResources();
    if (marketSession != null) {
      marketSession.close();
    }
  }
}
