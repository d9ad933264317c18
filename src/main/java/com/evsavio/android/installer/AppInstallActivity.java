/*
 * Guides installation of the package named by appPackageName, either by opening the market details
 * page or, when EXTRA_INSTALL_AUTOMATICALLY is set, by starting the install remotely through a
 * market session. On the remote path, onAuthTokenRetrieved opens a session on a background task.
 * fetchPermissions then picks a device, onDeviceSelected checks that the package is permitted on
 * it, and initiateInstall asks the session to install, ending in the installing progress dialog.
 * selectedDeviceId, initiatingInstall and installInitiated survive activity recreation through the
 * saved-state bundle, while marketSession is shared between main-thread callbacks and background
 * tasks. The nested dialog fragments call back into the activity to retry, pick another account or
 * device, or finish. On completion the account and device are stored in shared preferences, and
 * RESULT_OK is returned with the package URI and the caller's payload.
 */
package com.evsavio.android.installer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.evsavio.android.R;
import com.evsavio.android.content.ResourceIdentifierResolver;
import com.evsavio.android.content.ResourceIdentifierResolverFactory;
import com.evsavio.android.util.AsyncTask;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An activity which guides a foreground user in the installation of the given
 * application, either by opening the market details page or by signing in to
 * the market, resolving a device and initiating the installation remotely.
 */
public class AppInstallActivity extends AbstractAppInstallActivity {
  /**
   * (Optional, default <code>false</code>) Set to <code>true</code> in order
   * to have the activity sign in, resolve a device and initiate installation
   * itself, else the market details page of the application is opened.
   */
	public static final String EXTRA_INSTALL_AUTOMATICALLY =
      "com.evsavio.android.installer.InstallAutomically";
  /**
   * (Optional) A bundle which is passed back in the result intent when
   * installation is complete.
   * 
   * @see Intent#getBundleExtra(String)
   */
	public static final String EXTRA_RESULT_PAYLOAD =
      "com.evsavio.android.installer.ResultPayload";
	
	/**
	 * Read from the intent in onCreate on every creation, not from saved state; stays false when
	 * the intent has no extras. postCreate uses it to choose the market page or the remote
	 * install.
	 */
	private boolean autoInstall;
	/**
	 * Set by onDeviceSelected and cleared by onAccountUnselected and returnToDeviceSelection. It
	 * is saved across recreation so fetchPermissions can reselect it without asking, and it is
	 * persisted in onInstallComplete.
	 */
	private String selectedDeviceId;
	/**
	 * Replaced on each retrieved token and closed before replacement and in releaseResources.
	 * Background tasks read it, so it must be assigned before a task starts.
	 */
	private AndroidMarketSession marketSession;
	/**
	 * Set true when initiateInstall starts and carried across recreation through the saved-state
	 * bundle.
	 */
	private boolean initiatingInstall;
  /**
   * Set by showInstalling. After recreation it makes postCreate show the installing dialog instead
   * of signing in again, and it gates persisting preferences on completion.
   */
  private boolean installInitiated;
  /**
   * Limits the closed-session case in fetchPermissions to one automatic retry with a fresh token;
   * reset when the account is unselected and not kept across recreation.
   */
  private boolean signInRetried;

	public AppInstallActivity() {
	  super(false);
	}

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		// getExtras returns null when the intent carries no extras, in which case autoInstall
		// keeps its false default.
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
		  autoInstall = extras.getBoolean(EXTRA_INSTALL_AUTOMATICALLY);
		}
		if (debug) {
	    Log.d("AppInstallActivity",
	        "onCreate with state [" + savedState + "]"
	        + " installAutomatically [" + autoInstall + "]"
	        + " appPackageName [" + appPackageName + "]");
		}
  }
	
	@Override
  protected void onRestoreInstanceState(final Bundle savedState) {
    super.onRestoreInstanceState(savedState);
    // These keys match onSaveInstanceState, which writes only non-default values, so an absent key
    // reads back as null or false, the same as the default.
    selectedDeviceId = savedState.getString("selectedDeviceId");
    initiatingInstall = savedState.getBoolean("initiatingInstall");
    installInitiated = savedState.getBoolean("installInitiated");
  }

  @Override
  protected void postCreate(Bundle savedState) {
    // The non-automatic path opens the market page on every creation, including after recreation.
    // On the automatic path, a restored installInitiated skips sign-in and device selection and
    // goes straight to the installing dialog.
    if (! autoInstall) {
      openMarketDetailsPage();
    } else if (installInitiated) {
      showInstalling();
    } else {
      super.postCreate(savedState);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    // Only non-null or true values are written; defaults are reproduced on restore by the
    // getString and getBoolean fallbacks.
    if (selectedDeviceId != null) {
      bundle.putString("selectedDeviceId", selectedDeviceId);
    }
    if (initiatingInstall) {
      bundle.putBoolean("initiatingInstall", initiatingInstall);
    }
    if (installInitiated) {
      bundle.putBoolean("installInitiated", installInitiated);
    }
  }

  @Override
  protected void releaseResources() {
    super.releaseResources();
    // The session is null when no auth token was ever retrieved.
    if (marketSession != null) {
      marketSession.close();
    }
  }
  
	private void openMarketDetailsPage() {
    final Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(Uri.parse("market://details?id=" + appPackageName));
    try {
      startActivity(intent);
      showInstalling();  // Assume that the user will finish the installation.
    } catch (ActivityNotFoundException e) {
      Log.e("AppInstallActivity",
          "Unable to launch market application", e);
      // With no activity to handle the market URI, the activity finishes without setting a result
      // here.
      finish();
    }
	}

	@Override
	protected JSONObject getCommonEventData() {
	  // Adds the install mode to the base event data; background is always false for this
	  // foreground activity.
	  final JSONObject jsonObj = super.getCommonEventData();
	  try {
  	  jsonObj.put("auto", autoInstall);
      jsonObj.put("background", false);
    } catch (JSONException e) {
      // put can throw the checked JSONException, which this override cannot declare, so it is
      // rethrown unchecked.
      throw new RuntimeException(e);
    }
	  return jsonObj;
	}
	
	@Override
  protected void onAccountUnselected() {
	  // Clearing the device id stops fetchPermissions from auto-selecting a device chosen under
	  // the previous account, and the new account gets its own single sign-in retry.
	  signInRetried = false;
	  selectedDeviceId = null;
    super.onAccountUnselected();
  }

	@Override
  protected void onAuthTokenRetrieved(final String token) {
    super.onAuthTokenRetrieved(token);

    // The session is built before the background task starts because both the task and
    // fetchPermissions read this field. A session from an earlier sign-in is closed first.
    if (marketSession != null) {
      marketSession.close();
    }
    marketSession = new AndroidMarketSession(AppInstallActivity.this, token, debug);
    // The HTTP client is created before the task because invoke reads httpClient on the background
    // thread; fetchPermissions shuts it down once the session is open.
    initializeHttpClient();
    final AsyncTask task = getTaskManager().executeTask(
        new AsyncTask.Delegate<Void>(true) {
          @Override
          public Void invoke() throws Throwable {
            // Runs off the main thread: it downloads the control script, opens the session with it
            // and blocks until the session finishes initializing.
            final String jsControl = AndroidMarketSession.retrieveJsControl(httpClient);
            marketSession.open(jsControl);
            marketSession.awaitInitialization();
            return null;
          }

          @Override
          public void onSuccess(final Void result) {
            // Success only means initialization returned; fetchPermissions still checks whether
            // the session closed during it.
            fetchPermissions();
          }

          @Override
          public void onError(final Throwable error) {
            onSessionError(error);
          }
        }
      );
    showProgressDialog(
        resourceIdResolver.resolveString(
              "pc_installer_progress_dialog_signing_in_message",
              R.string.pc_installer_progress_dialog_signing_in_message),
        task);
  }

	private void fetchPermissions() {
    // A session that closed while initializing counts as a failed sign-in, so the token is
    // invalidated to force a fresh one on the next request.
    if (marketSession.isClosed()) {
      getAccountManager().invalidateAuthToken(ACCOUNT_TYPE, authToken);

      // Trace: the first closed session sets signInRetried and re-runs account selection; if the
      // session closes again, the error dialog appears instead of a third attempt.
      if (signInRetried) {
        dialogManager.showDialog(
            ErrorSigningInDialog.newInstance());
      } else {
        // Retry the sign-in once with a fresh token.
        signInRetried = true;
        onAccountSelected(selectedAccount);
      }
      return;
    }
    
    // In this class httpClient is only read by the sign-in task, which has finished by this point.
    shutdownHttpClient();

    // Devices whose manufacturer and model match this phone are preferred; if none match, every
    // device known to the session becomes a candidate.
    Set<String> matchingDeviceIds =
        marketSession.getMatchingDeviceIds(Build.MANUFACTURER, Build.MODEL);
    if (matchingDeviceIds.isEmpty()) {
      matchingDeviceIds = marketSession.getDeviceNameById().keySet();
    }

    // Example: one candidate is selected with no dialog; zero candidates even after the fallback
    // shows NoDevicesDialog; three candidates show a selection dialog sorted by name.
    final int deviceCount = matchingDeviceIds.size();
    if (deviceCount == 1) {
      onDeviceSelected(matchingDeviceIds.iterator().next());
    } else  if (deviceCount == 0) {
      dialogManager.showDialog(
          NoDevicesDialog.newInstance());
    } else {
      final Device[] devices = new Device[deviceCount];
      int i = 0;
      Map<String, String>  deviceNameById = marketSession.getDeviceNameById();
      for (String deviceId : matchingDeviceIds) {
        // Names come from the session's id-to-name map and are paired with their ids by position
        // in the array.
        devices[i++] = new Device(deviceId, deviceNameById.get(deviceId));
      }
      final SelectDeviceDialog dialog = SelectDeviceDialog.newInstance(devices);
      dialogManager.showDialog(dialog);
      // After recreation, the restored device id may still be known to the session; the just-shown
      // selection dialog is then dismissed and that device is used without asking again.
      if (selectedDeviceId != null &&
          marketSession.getDeviceNameById().containsKey(selectedDeviceId)) {
        dialogManager.dismissDialog(true, "select_device");
        onDeviceSelected(selectedDeviceId);
      }
    }
  }

  /**
   * The sign-in error dialog offers a retry through onAccountSelected with the same account.
   */
  private void onSessionError(final Throwable error) {
    Log.e("AppInstallActivity",
        "Error initializing session", error);
    dialogManager.showDialog(
        ErrorSigningInDialog.newInstance());
  }

	private void onDeviceSelected(final String deviceId) {
    if (debug) {
      Log.d("AppInstallActivity",
          "Selected device [" + deviceId + "]");
    }
    // Assigned before the check task starts so a recreation during the check keeps the choice.
    selectedDeviceId = deviceId;
    final AsyncTask task = getTaskManager().executeTask(
        new AsyncTask.Delegate<Boolean>(false) {
          @Override
          public Boolean invoke() {
            try {
              // The permission data is fetched for the package and evaluated for this one device
              // id.
              return AndroidMarketSession.installPermitted(
                  marketSession.getDevicePermissions(appPackageName), deviceId);
            } catch (Throwable error) {
              if (debug) {
                Log.e("AppInstallActivity",
                    "Error retrieving device compatibility information for package [" + appPackageName + "]"
                    + " device [" + deviceId + "]", error);
              } else {
                Log.e("AppInstallActivity",
                    "Error retrieving device compatibility information for package [" + appPackageName + "]");
              }
              // Assume that the asset is available for download.
              return Boolean.TRUE;
            }
          }

          @Override
          public void onSuccess(final Boolean isPermitted) {
            // invoke returns a non-null Boolean on every path, so unboxing here cannot fail.
            if (isPermitted) {
              initiateInstall();
            } else {
              showIncompatibleDevice();
            }
          }
        }
      );
    showProgressDialog(
        resourceIdResolver.resolveString(
              "pc_installer_progress_dialog_checking_install_permitted_message",
              R.string.pc_installer_progress_dialog_checking_install_permitted_message),
        task);
	}

	private void returnToDeviceSelection() {
	  // Clearing the id stops fetchPermissions from skipping the selection dialog. The inclusive
	  // pop removes the back stack entry tagged select_device together with every entry above it.
	  selectedDeviceId = null;
    getSupportFragmentManager().popBackStack(
        "select_device", FragmentManager.POP_BACK_STACK_INCLUSIVE);
  }

  private void initiateInstall() {
    initiatingInstall = true;
    // The id is captured on the main thread, so the background call uses the device chosen when
    // the install started even if the field changes later.
    final String deviceId = selectedDeviceId;
    final AsyncTask task = getTaskManager().executeTask(
        new AsyncTask.Delegate<Void>(true) {
          @Override
          public Void invoke() throws Throwable {
            // Any Throwable goes to onError, whose dialog can call initiateInstall again with the
            // current selectedDeviceId.
            marketSession.initiateInstall(appPackageName, deviceId);
            return null;
          }

          @Override
          public void onSuccess(final Void result) {
            showInstalling();
          }

          @Override
          public void onError(final Throwable error) {
            onInstallError(error);
          }
        }
      );
    showProgressDialog(
        resourceIdResolver.resolveString(
              "pc_installer_progress_dialog_initiating_install_message",
              R.string.pc_installer_progress_dialog_initiating_install_message),
        task);
  }

  private void showIncompatibleDevice() {
	  dialogManager.showDialog(
	      IncompatibleDeviceDialog.newInstance());
  }

  private void showInstalling() {
    // Passing a null task leaves the progress dialog with no background work attached; it stays
    // until the install completes.
    installInitiated = true;
    showProgressDialog(
        resourceIdResolver.resolveString(
              "pc_installer_progress_dialog_installing_message",
              R.string.pc_installer_progress_dialog_installing_message),
        null);
  }

	@Override
	protected void onInstallComplete() {
    // The market-page path also sets installInitiated, but autoInstall is false there, so only a
    // remotely started install records the account and device.
    if (autoInstall && installInitiated) {
      final SharedPreferences settings = getSharedPreferences(
          "com.evsavio.android.installer.AppInstallPreferences", MODE_PRIVATE);
      final SharedPreferences.Editor editor = settings.edit();
      editor.putString("account.name", selectedAccount.name);
      editor.putString("deviceId", selectedDeviceId);
      // commit writes synchronously before the result is set and the base completion runs.
      editor.commit();
    }

	  final Intent intent = new Intent();
    // Example: package com.example.app gives the data URI package:com.example.app.
    intent.setData(Uri.parse("package:" + appPackageName));
    // The payload is copied unchanged from the launching intent and is null when the caller
    // supplied none.
    intent.putExtra(EXTRA_RESULT_PAYLOAD,
        getIntent().getBundleExtra(EXTRA_RESULT_PAYLOAD));
	  setResult(RESULT_OK, intent);
	  super.onInstallComplete();
	}

  private void onInstallError(final Throwable error) {
    Log.e("AppInstallActivity",
        "Error initiating installation", error);
    dialogManager.showDialog(InstallErrorDialog.newInstance());
  }

	/**
	 * Parcelable so the device array can be passed to SelectDialog.newInstance and read back as
	 * items.
	 */
	private static class Device implements Parcelable {
	  public final String deviceId;
	  public final String deviceName;

	  public Device(final String id, final String name) {
	    deviceId = id;
	    deviceName = name;
	  }

    public int describeContents() {
      return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(deviceId);
      dest.writeString(deviceName);
    }

    public final static Parcelable.Creator<Device> CREATOR =
        new Parcelable.Creator<Device>() {
          // Fields must be read in the same order writeToParcel writes them: id first, then name.
          public Device createFromParcel(final Parcel source) {
            final String id = source.readString();
            final String name = source.readString();
            return new Device(id, name);
          }
          public Device[] newArray(final int size) {
            return new Device[size];
          }
      };
  }

  protected static class SelectDeviceDialog extends SelectDialog<Device> {
    public static SelectDeviceDialog newInstance(final Device[] devices) {
      // Sorts the caller's array in place before it becomes the dialog's items, so displayed names
      // and clicked indexes refer to the same order.
      sortByName(devices);
      return SelectDialog.newInstance(SelectDeviceDialog.class,
          devices);
    }
    public SelectDeviceDialog() { }

    @Override
    public Dialog createDialog(final Bundle savedState) {
      final AlertDialog.Builder builder = createDialogBuilder();
      builder.setTitle(
          ResourceIdentifierResolverFactory.getResolver(getActivity())
              .resolveString(
                    "pc_installer_select_device_dialog_title",
                    R.string.pc_installer_select_device_dialog_title));
      return builder.create();
    }

    @Override
    protected String getBackStackTag() {
      // The same tag is used by fetchPermissions to dismiss this dialog, by
      // returnToDeviceSelection to pop it and by IncompatibleDeviceDialog to detect it.
      return "select_device";
    }

    @Override
    protected String[] getItemNames() {
      // Names are produced in item order, so position which in the click listener maps back to the
      // same Device.
      final int itemCount = items.length;
      final String[] deviceNames = new String[itemCount];
      for (int i = 0; i < itemCount; i++) {
        deviceNames[i] = items[i].deviceName;
      }
      return deviceNames;
    }

    private static void sortByName(final Device[] devices) {
      Arrays.sort(devices, new Comparator<Device>() {
        public int compare(final Device lhs, final Device rhs) {
          // String.compareTo is case-sensitive: "Tablet" sorts before "phone" because uppercase
          // letters have lower code points.
          return lhs.deviceName.compareTo(rhs.deviceName);
        }
      });
    }

    @Override
    protected SelectDialog.ItemClickListener createItemClickListener() {
      final AppInstallActivity activity = (AppInstallActivity) getActivity();
      return new ItemClickListener() {
        public void onClick(final int which) {
          // Re-enters the permission check for the chosen device, which then becomes
          // selectedDeviceId.
          activity.onDeviceSelected(
              items[which].deviceId);
        }
      };
    }
  }

  protected static class NoDevicesDialog extends PromptDialog {
	  protected static NoDevicesDialog newInstance() {
	    return new NoDevicesDialog();
	  }
	  public NoDevicesDialog() { }

	  @Override
	  public Dialog createDialog(final Bundle savedState) {
	    final AppInstallActivity activity = (AppInstallActivity) getActivity();
	    final ResourceIdentifierResolver resolver =
	        ResourceIdentifierResolverFactory.getResolver(activity);
	    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
        .setTitle(resolver.resolveString(
            "pc_installer_no_devices_dialog_title",
            R.string.pc_installer_no_devices_dialog_title))
        .setMessage(resolver.resolveString(
            "pc_installer_no_devices_dialog_message",
            R.string.pc_installer_no_devices_dialog_message));
	    // Without an account-selection entry on the back stack there is no other account to offer,
	    // so the only button finishes the activity.
	    if (activity.dialogManager.findBackStackEntryByTag(
          "select_account") == null) {
	      builder.setNeutralButton(resolver.resolveString(
                "pc_installer_no_devices_dialog_ok_button",
                R.string.pc_installer_no_devices_dialog_ok_button),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                activity.finish();
              }
            });
	    } else {
        builder.setPositiveButton(resolver.resolveString(
            "pc_installer_no_devices_dialog_select_another_account_button",
            R.string.pc_installer_no_devices_dialog_select_another_account_button),
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              // Unselecting the account clears the device id and the retry flag before the base
              // class handles account choice again.
              activity.onAccountUnselected();
            }
          });
        builder.setNegativeButton(resolver.resolveString(
            "pc_installer_no_devices_dialog_cancel_button",
            R.string.pc_installer_no_devices_dialog_cancel_button),
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              activity.finish();
            }
          });
	    }
      return builder.create();
	  }
	}

  protected static class IncompatibleDeviceDialog extends PromptDialog {
    public static IncompatibleDeviceDialog newInstance() {
      return new IncompatibleDeviceDialog();
    }
    public IncompatibleDeviceDialog() { }

    @Override
    public Dialog createDialog(final Bundle savedState) {
      final AppInstallActivity activity = (AppInstallActivity) getActivity();
      final ResourceIdentifierResolver resolver =
          ResourceIdentifierResolverFactory.getResolver(activity);
      final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
          .setTitle(resolver.resolveString(
              "pc_installer_incompatible_device_dialog_title",
              R.string.pc_installer_incompatible_device_dialog_title))
          .setMessage(resolver.resolveString(
              "pc_installer_incompatible_device_dialog_message",
              R.string.pc_installer_incompatible_device_dialog_message));
      // When a device selection dialog is on the back stack, the user may go back and pick another
      // device instead of quitting.
      if (activity.dialogManager.findBackStackEntryByTag(
          "select_device") == null) {
        builder.setNeutralButton(resolver.resolveString(
            "pc_installer_incompatible_device_dialog_ok_button",
            R.string.pc_installer_incompatible_device_dialog_ok_button),
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              activity.finish();
            }
          });
      } else {
        builder.setPositiveButton(resolver.resolveString(
            "pc_installer_incompatible_device_dialog_select_alternate_device_button",
            R.string.pc_installer_incompatible_device_dialog_select_alternate_device_button),
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              activity.returnToDeviceSelection();
            }
          });
        builder.setNegativeButton(resolver.resolveString(
            "pc_installer_incompatible_device_dialog_cancel_button",
            R.string.pc_installer_incompatible_device_dialog_cancel_button),
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              activity.finish();
            }
          });
      }
      return builder.create();
    }
  }

  protected static class ErrorSigningInDialog extends PromptDialog {
    public static ErrorSigningInDialog newInstance() {
      return new ErrorSigningInDialog();
    }
    public ErrorSigningInDialog() {}

    @Override
    public Dialog createDialog(Bundle savedState) {
      final AppInstallActivity activity = (AppInstallActivity) getActivity();
      final ResourceIdentifierResolver resolver =
          ResourceIdentifierResolverFactory.getResolver(activity);
      final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
          .setTitle(resolver.resolveString(
              "pc_installer_error_signing_in_dialog_title",
              R.string.pc_installer_error_signing_in_dialog_title))
          .setMessage(resolver.resolveString(
              "pc_installer_error_signing_in_dialog_message",
              R.string.pc_installer_error_signing_in_dialog_message))
          .setPositiveButton(resolver.resolveString(
              "pc_installer_error_signing_in_dialog_retry_button",
              R.string.pc_installer_error_signing_in_dialog_retry_button),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                // Retries with the same account; signInRetried is not reset here, so if the
                // session closes again fetchPermissions shows this dialog at once.
                activity.onAccountSelected(activity.selectedAccount);
              }
            })
          .setNegativeButton(resolver.resolveString(
              "pc_installer_error_signing_in_dialog_cancel_button",
              R.string.pc_installer_error_signing_in_dialog_cancel_button),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                activity.finish();
              }
            });
      return builder.create();
    }
  }

  protected static class InstallErrorDialog extends PromptDialog {
    protected static InstallErrorDialog newInstance() {
      return new InstallErrorDialog();
    }
    public InstallErrorDialog() { }

    @Override
    public Dialog createDialog(final Bundle savedState) {
      final AppInstallActivity activity = (AppInstallActivity) getActivity();
      final ResourceIdentifierResolver resolver =
          ResourceIdentifierResolverFactory.getResolver(activity);
      return new AlertDialog.Builder(getActivity())
          .setTitle(resolver.resolveString(
              "pc_installer_install_error_dialog_title",
              R.string.pc_installer_install_error_dialog_title))
          .setMessage(resolver.resolveString(
              "pc_installer_install_error_dialog_message",
              R.string.pc_installer_install_error_dialog_message))
          .setPositiveButton(resolver.resolveString(
                "pc_installer_install_error_dialog_retry_button",
                R.string.pc_installer_install_error_dialog_retry_button),
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  // The retry installs on the current selectedDeviceId, which is unchanged since
                  // the failed attempt.
                  activity.initiateInstall();
                }
              })
          .setNegativeButton(resolver.resolveString(
                "pc_installer_install_error_dialog_cancel_button",
                R.string.pc_installer_install_error_dialog_cancel_button),
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  activity.finish();
                }
              })
          .create();
        }
    }
}
