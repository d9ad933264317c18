package com.evsavio.android.installer;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.evsavio.android.PCSingleton;
import com.evsavio.android.R;
import com.evsavio.android.app.DialogManager;
import com.evsavio.android.app.FragmentActivityWithTasks;
import com.evsavio.android.content.ContextUtils;
import com.evsavio.android.content.ResourceIdentifierResolver;
import com.evsavio.android.content.ResourceIdentifierResolverFactory;
import com.evsavio.android.http.HttpClientFactory;
import com.evsavio.android.util.AsyncTask;

import org.apache.http.client.HttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the installer activities: watches for the installation of the application named by
 * the intent's "package:" data, signs the user in with a Google account and finishes once the
 * application is installed.
 */
public abstract class AbstractAppInstallActivity extends FragmentActivityWithTasks
    implements AppInstallBroadcastReceiver.AppInstallSubscriber {
  /**
   * The application installed when the intent names none.
   */
  public static final String DEFAULT_APP_PACKAGE_NAME = "com.evsavio.android.storefront";
  public static final String ACCOUNT_TYPE = "com.google";
  public static final String AUTH_TOKEN_TYPE = "android";

  private final boolean background;

  protected boolean debug;
  protected String appPackageName;
  protected Account selectedAccount;
  protected String authToken;
  protected HttpClient httpClient;
  protected DialogManager dialogManager;
  protected ResourceIdentifierResolver resourceIdResolver;

  private AppInstallBroadcastReceiver installReceiver;
  private AsyncTask<?> progressTask;

  protected AbstractAppInstallActivity(final boolean background) {
    this.background = background;
  }

  @Override
  protected void onCreate(final Bundle savedState) {
    super.onCreate(savedState);
    final PCSingleton singleton = PCSingleton.getInstance();
    debug = (singleton != null) && singleton.getConfiguration().isDebugEnabled();
    final Uri data = getIntent().getData();
    appPackageName = (data == null) ? DEFAULT_APP_PACKAGE_NAME : data.getSchemeSpecificPart();
    dialogManager = new DialogManager(getSupportFragmentManager());
    resourceIdResolver = ResourceIdentifierResolverFactory.getResolver(this);
    installReceiver = new AppInstallBroadcastReceiver(this, appPackageName);
    registerReceiver(installReceiver, AppInstallBroadcastReceiver.INTENT_FILTER);
  }

  @Override
  protected void onPostCreate(final Bundle savedState) {
    super.onPostCreate(savedState);
    postCreate(savedState);
  }

  /**
   * Runs once the state has been restored: finishes at once when the application is already
   * installed, else starts the sign-in.
   */
  protected void postCreate(final Bundle savedState) {
    if (ContextUtils.appIsInstalled(this, appPackageName)) {
      onInstallComplete();
    } else {
      startSignIn();
    }
  }

  /**
   * Signs in with the account that the user picks from the device's Google accounts.
   */
  protected void startSignIn() {
    showAccounts();
  }

  @Override
  protected void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelable("selectedAccount", selectedAccount);
    outState.putString("authToken", authToken);
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedState) {
    super.onRestoreInstanceState(savedState);
    selectedAccount = savedState.getParcelable("selectedAccount");
    authToken = savedState.getString("authToken");
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    releaseResources();
  }

  /**
   * Called from onDestroy.
   */
  protected void releaseResources() {
    unregisterReceiver(installReceiver);
    shutdownHttpClient();
  }

  public void notifyAppInstalled() {
    onInstallComplete();
  }

  /**
   * Records the installation and finishes with the result that the subclass set.
   */
  protected void onInstallComplete() {
    PCSingleton.staticRecordEvent("APP_INSTALL_COMPLETE", getCommonEventData());
    finish();
  }

  protected JSONObject getCommonEventData() {
    final JSONObject data = new JSONObject();
    try {
      data.put("package", appPackageName);
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
    return data;
  }

  private void showAccounts() {
    final Account[] accounts = getAccountManager().getAccountsByType(ACCOUNT_TYPE);
    if (accounts.length == 1) {
      onAccountSelected(accounts[0]);
    } else if (accounts.length == 0) {
      dialogManager.showDialog(NoAccountsDialog.newInstance());
    } else {
      dialogManager.showDialog(SelectAccountDialog.newInstance(SelectAccountDialog.class, accounts));
    }
  }

  protected void onAccountSelected(final Account account) {
    selectedAccount = account;
    final AsyncTask<String> task = getTaskManager().executeTask(
        new AsyncTask.Delegate<String>(true) {
          @Override
          public String invoke() throws Throwable {
            return getAccountManager().blockingGetAuthToken(account, AUTH_TOKEN_TYPE, true);
          }

          @Override
          public void onSuccess(final String token) {
            onAuthTokenRetrieved(token);
          }

          @Override
          public void onError(final Throwable error) {
            Log.e("AbstractAppInstallActivity", "Error retrieving auth token", error);
            onAuthTokenRetrieved(null);
          }
        });
    showProgressDialog(
        resourceIdResolver.resolveString(
            "pc_installer_progress_dialog_signing_in_message",
            R.string.pc_installer_progress_dialog_signing_in_message),
        task);
  }

  protected void onAccountUnselected() {
    selectedAccount = null;
    authToken = null;
    showAccounts();
  }

  protected void onAuthTokenRetrieved(final String token) {
    authToken = token;
  }

  /**
   * Shows a progress dialog; cancelling it cancels the task, when there is one, and finishes. A
   * background installer shows none.
   */
  protected void showProgressDialog(final int messageId, final AsyncTask<?> task) {
    progressTask = task;
    if (!background) {
      dialogManager.showDialog(ProgressPromptDialog.newInstance(getString(messageId)));
    }
  }

  void onProgressCancelled() {
    if (progressTask != null) {
      progressTask.cancel(true);
    }
    finish();
  }

  protected void initializeHttpClient() {
    shutdownHttpClient();
    httpClient = HttpClientFactory.createSingleConnectionClient();
  }

  protected void shutdownHttpClient() {
    if (httpClient != null) {
      httpClient.getConnectionManager().shutdown();
      httpClient = null;
    }
  }

  protected AccountManager getAccountManager() {
    return ContextUtils.getAccountManager(this);
  }

  protected static class ProgressPromptDialog extends PromptDialog {
    static ProgressPromptDialog newInstance(final String message) {
      final ProgressPromptDialog dialog = new ProgressPromptDialog();
      final Bundle arguments = new Bundle();
      arguments.putString("message", message);
      dialog.setArguments(arguments);
      return dialog;
    }
    public ProgressPromptDialog() { }

    @Override
    public Dialog createDialog(final Bundle savedState) {
      final ProgressDialog dialog = new ProgressDialog(getActivity());
      dialog.setMessage(getArguments().getString("message"));
      dialog.setCanceledOnTouchOutside(false);
      return dialog;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
      super.onCancel(dialog);
      ((AbstractAppInstallActivity) getActivity()).onProgressCancelled();
    }
  }

  protected static class SelectAccountDialog extends SelectDialog<Account> {
    public SelectAccountDialog() { }

    @Override
    public Dialog createDialog(final Bundle savedState) {
      return createDialogBuilder()
          .setTitle(resolver().resolveString(
              "pc_installer_select_account_dialog_title",
              R.string.pc_installer_select_account_dialog_title))
          .create();
    }

    private ResourceIdentifierResolver resolver() {
      return ResourceIdentifierResolverFactory.getResolver(getActivity());
    }

    @Override
    protected String getBackStackTag() {
      return "select_account";
    }

    @Override
    protected String[] getItemNames() {
      final String[] names = new String[items.length];
      for (int i = 0; i < items.length; i++) {
        names[i] = items[i].name;
      }
      return names;
    }

    @Override
    protected ItemClickListener createItemClickListener() {
      final AbstractAppInstallActivity activity = (AbstractAppInstallActivity) getActivity();
      return new ItemClickListener() {
        public void onClick(final int which) {
          activity.onAccountSelected(items[which]);
        }
      };
    }
  }

  /**
   * The error prompt when the device has no Google account to sign in with.
   */
  protected static class NoAccountsDialog extends PromptDialog {
    static NoAccountsDialog newInstance() {
      return new NoAccountsDialog();
    }
    public NoAccountsDialog() { }

    @Override
    public Dialog createDialog(final Bundle savedState) {
      final ResourceIdentifierResolver resolver =
          ResourceIdentifierResolverFactory.getResolver(getActivity());
      return new AlertDialog.Builder(getActivity())
          .setTitle(resolver.resolveString(
              "pc_installer_no_accounts_dialog_title",
              R.string.pc_installer_no_accounts_dialog_title))
          .setMessage(resolver.resolveString(
              "pc_installer_no_accounts_dialog_message",
              R.string.pc_installer_no_accounts_dialog_message))
          .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
              getActivity().finish();
            }
          })
          .create();
    }
  }
}
