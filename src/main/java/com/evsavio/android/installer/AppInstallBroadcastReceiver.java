package com.evsavio.android.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

/**
 * Broadcast receiver which notifies a subscriber when the package with the
 * given name has been installed. Register it with {@link #INTENT_FILTER}.
 */
public class AppInstallBroadcastReceiver extends BroadcastReceiver {
  /**
   * Called on the thread that delivers the broadcast, the main thread by default.
   */
  public interface AppInstallSubscriber {
    public void notifyAppInstalled();
  }

  /**
   * ACTION_PACKAGE_ADDED broadcasts carry a "package:" URI; without the data scheme the filter
   * matches none of them.
   */
  public static final IntentFilter INTENT_FILTER = new IntentFilter(
      Intent.ACTION_PACKAGE_ADDED);
  static {
    INTENT_FILTER.addDataScheme("package");
  }

  private final AppInstallSubscriber subscriber;
  private final String packageName;

  public AppInstallBroadcastReceiver(final AppInstallSubscriber subscriber, final String packageName) {
    this.subscriber = subscriber;
    this.packageName = packageName;
  }

  public void onReceive(Context context, Intent intent) {
    final Uri data = intent.getData();
    // The scheme specific part of "package:com.example" is "com.example", compared exactly against
    // the watched name; other packages are ignored.
    if (data.getSchemeSpecificPart().equals(packageName)) {
      subscriber.notifyAppInstalled();
    }
  }
}
