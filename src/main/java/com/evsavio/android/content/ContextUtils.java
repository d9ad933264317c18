package com.evsavio.android.content;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.evsavio.android.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Static helpers over an Android Context for packages, services, broadcasts, resources and device
 * identifiers.
 */
public class ContextUtils {
  
  /**
   * Set only after the first getLegacyDeviceId attempt finishes, successful or not, so the ID is
   * computed at most once per process.
   */
  private static final AtomicBoolean legacyIdInitialized = new AtomicBoolean();
  private static String cachedLegacyDeviceId;
  
  /**
   * Linear scan over every installed application; returns true on the first exact package name
   * match.
   */
  public static boolean appIsInstalled(Context context, String name) {
    PackageManager packageManager = context.getPackageManager();
    List<ApplicationInfo> packages = packageManager.getInstalledApplications(0);
    for (ApplicationInfo appInfo : packages) {
      if (appInfo.packageName.equals(name)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Collects every installed package name into a set sized so that it does not rehash while
   * filling.
   */
  public static Set<String> getInstalledPackages(Context context) {
    List<ApplicationInfo> applications = context.getPackageManager()
            .getInstalledApplications(0);
    // Capacity is size / loadFactor rounded up; e.g. 30 packages give ceil(30 / 0.75) = 40
    // buckets, which holds 30 entries without growing.
    float loadFactor = 0.75f;
    Set<String> packageNames = new HashSet<String>(
            (int) Math.ceil(applications.size() / loadFactor), loadFactor);
    for (ApplicationInfo application : applications) {
      packageNames.add(application.packageName);
    }
    return packageNames;
  }
  
  /**
   * Unwraps ContextWrapper layers until it reaches a non-wrapper or a wrapper whose base context
   * is null, and returns that context.
   */
  public static Context getRootContext(Context context) {
    Context rootContext = context;
    while (true) {
      if (rootContext instanceof ContextWrapper) {
        Context childContext = ((ContextWrapper) rootContext).getBaseContext();
        if (childContext != null) {
          rootContext = childContext;
          continue;
        }
      }
      break;
    }
    return rootContext;
  }
  
  /**
   * Returns null when the package has no launch intent or when that intent resolves to no
   * activity.
   */
  public static String getMainActivityClassName(Context context, String packageName) {
    PackageManager pm = context.getPackageManager();
    Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
    if (launchIntent == null) {
      return null;
    }
    ComponentName launchActivity = launchIntent.resolveActivity(pm);
    if (launchActivity == null) {
      return null;
    }
    return launchActivity.getClassName();
  }
  
  /**
   * Any failure, including a missing package, is logged and reported as a non-debug build.
   */
  public static boolean isDebugBuild(Context context) {
    try {
      String packageName = context.getPackageName();
      PackageManager packageManager = context.getPackageManager();
      PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
      return (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
    catch (Throwable e) {
      Log.w("ContextUtils", "Error retrieving debug flag for application", e);
      return false;
    }
  }
  
  /**
   * Binds to the given Service class in the caller's own process, creating it if needed.
   */
  public static void bindToService(Class<? extends Service> service, Context callerContext,
          ServiceConnection connection) {
    final Intent intent = new Intent(callerContext, service);
    bindToService(intent, callerContext, connection);
  }
  
  /**
   * Both a false result and a SecurityException become a RuntimeException naming the intent's
   * action and component, so callers never see a silent failed bind.
   */
  public static void bindToService(Intent intent, Context callerContext,
          ServiceConnection connection) {
    try {
      final boolean bound = callerContext.bindService(intent, connection,
              Context.BIND_AUTO_CREATE);
      if (!bound) {
        throw new RuntimeException("Unable to bind to service with action ["
            + intent.getAction() + "] component [" + intent.getComponent() + "]");
      }
    }
    catch (SecurityException e) {
      throw new RuntimeException("Unable to bind to service with action ["
              + intent.getAction() + "] component [" + intent.getComponent() + "]", e);
    }
  }
  
  /**
   * Mutates the given intent: its package is set to this app before the query. Results are
   * filtered again by package afterwards.
   */
  public static List<ResolveInfo> queryLocalBroadcastReceivers(Context context, Intent intent,
          int flags) {
    final String localApp = context.getPackageName();
    intent.setPackage(localApp);
    final PackageManager pm = context.getPackageManager();
    List<ResolveInfo> resolves = pm.queryBroadcastReceivers(intent, flags);
    resolves = retainReceiversInPackage(resolves, localApp);
    return resolves;
  }
  
  /**
   * Returns the original list when every entry matches, so callers must not assume they get a
   * fresh copy. Throws IllegalArgumentException if an entry has neither activityInfo nor
   * serviceInfo.
   */
  static List<ResolveInfo> retainReceiversInPackage(List<ResolveInfo> receivers,
          String packageName) {
    /*
     * Keeps only the components that belong to the given package. The original
     * List is returned as is when every component matches.
     */
    List<ResolveInfo> matches = receivers;
    int i = 0; // Index into original receivers List (source)
    for (ResolveInfo resolveInfo : receivers) {
      PackageItemInfo component = resolveInfo.activityInfo;
      if (component == null) {
        component = resolveInfo.serviceInfo;
      }
      if (component == null) {
        throw new IllegalArgumentException("ResolveInfo at index [" + i + "]"
                + " missing both activityInfo and serviceInfo fields");
      }
      if (component.packageName.equals(packageName)) {
        // Once a copy exists, matches are appended to it; before that, the original list already
        // holds them.
        if (matches != receivers) {
          matches.add(resolveInfo);
        }
      }
      else if (matches == receivers) {
        // Lazily copy the List.
        matches = new ArrayList<ResolveInfo>(receivers.subList(0, i));
      }
      i++; // Advance index position in original List
    }
    return matches;
  }
  
  /**
   * Sends one explicit copy of the intent to each local receiver, addressed by class name. Each
   * ResolveInfo must carry activityInfo.
   */
  public static void sendLocalBroadcast(Context context, Intent intent) {
    List<ResolveInfo> matchingReceivers = queryLocalBroadcastReceivers(context, intent, 0);
    for (ResolveInfo resolveInfo : matchingReceivers) {
      Intent unicastIntent = new Intent(intent);
      unicastIntent.setClassName(context, resolveInfo.activityInfo.name);
      context.sendBroadcast(unicastIntent);
    }
  }
  
  /**
   * Loads properties from a properties file registered as a raw resource
   * 
   * @param context the Context to use for resolution
   * @param packageName the package name for the properties' resource
   * @param resourceName the name of the properties file (excluded
   * package/type)
   * @return a new Properties instance that was loaded from the given resource
   * @throws IOException if an error occurs while reading the resource from the
   * disk
   * @throws FileNotFoundException if the resource cannot be found in the given
   * package
   * @throws NullPointerException if packageName is null
   * @throws IllegalArgumentException if resourceName is invalid
   */
  public static Properties loadPropertiesFromResource(Context context, String packageName,
          String resourceName) throws IOException {
    // Fails fast here, before resourceName is touched.
    if (packageName == null) {
      throw new NullPointerException("Resource package name cannot be null");
    }
    int nameLength = resourceName.length();
    // Only a bare name is accepted, because the package and the "raw" type are supplied separately
    // to getIdentifier.
    for (int idx = 0; idx < nameLength; idx++) {
      char c = resourceName.charAt(idx);
      if (c == ':') {
        throw new IllegalArgumentException("Resource name cannot contain a package qualifier");
      }
      if (c == '/') {
        throw new IllegalArgumentException("Resource name cannot contain a type qualifier");
      }
    }
    
    final Resources resources = context.getResources();
    int resourceId = resources.getIdentifier(resourceName, "raw", packageName);
    
    InputStream resourceIn;
    // Zero means the name did not resolve. For this app's own package, the class loader is tried
    // at res/raw/ as a fallback.
    if (resourceId == 0) {
      // Can't resolve ID for package/raw resource pair.
      final ClassLoader loader;
      if (packageName.equals(context.getPackageName())) {
        loader = context.getClassLoader();
        resourceIn = loader.getResourceAsStream("res/raw/" + resourceName);
      }
      else {
        // No other loaders we know of to use.
        resourceIn = null;
      }
      if (resourceIn == null) {
        throw new FileNotFoundException("Resource [" + resourceName + "] in package ["
                + packageName + "] does not exist");
      }
    }
    else {
      resourceIn = resources.openRawResource(resourceId);
    }
    final Properties properties = new Properties();
    try {
      properties.load(resourceIn);
    } finally {
      resourceIn.close();
    }
    return properties;
  }
  
  /**
   * Returns null, after logging, if this app's package info cannot be read.
   */
  public static final PackageInfo getPackageInfo(Context context, int flags) {
    final String packageName = context.getPackageName();
    try {
      final PackageManager pm = context.getPackageManager();
      return pm.getPackageInfo(packageName, flags);
    }
    catch (Throwable e) {
      Log.e("ContextUtils", "Error retrieving information about package ["
              + packageName + "]", e);
      return null;
    }
  }
  
  public static final String getApplicationVersionName(Context context) {
    PackageInfo info = getPackageInfo(context, 0);
    return info == null ? null : info.versionName;
  }
  
  /**
   * Boxed so that a failed lookup can be returned as null.
   */
  public static final Integer getApplicationVersionCode(Context context) {
    PackageInfo info = getPackageInfo(context, 0);
    return info == null ? null : info.versionCode;
  }
  
  public static final AccountManager getAccountManager(Context context) {
    return (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
  }
  
  public static final AlarmManager getAlarmManager(Context context) {
    return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
  }
  
  public static final ConnectivityManager getConnectivityManager(Context context) {
    return (ConnectivityManager) context
            .getSystemService(Context.CONNECTIVITY_SERVICE);
  }
  
  public static final InputMethodManager getInputMethodManager(Context context) {
    return (InputMethodManager) context
            .getSystemService(Context.INPUT_METHOD_SERVICE);
  }
  
  public static final TelephonyManager getTelephonyManager(Context context) {
    return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
  }
  
  public static final WifiManager getWifiManager(Context context) {
    return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
  }
  
  /**
   * Returns the Android ID from the secure settings, or null if no
   * ContentResolver is available.
   * 
   * @see Settings.Secure
   */
  public static final String getAndroidId(Context context) {
    final ContentResolver resolver;
    return (resolver = context.getContentResolver()) == null ? null
            : Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
  }
  
  public static final String getTelephonyDeviceId(Context context) {
    final TelephonyManager tm = getTelephonyManager(context);
    return tm == null ? null : tm.getDeviceId();
  }
  
  /**
   * Returns a SHA-1 hash of the Android ID. When the Android ID is missing or
   * has the known invalid value, the telephony device ID is appended to it
   * before hashing. The result is computed once and cached.
   * 
   * @param context the Service or Activity to use to resolve the IDs
   * @return the ID for this device, or null if it could not be resolved
   * @see #getAndroidId(Context) Android ID
   * @see TelephonyManager#getDeviceId() IMEI
   */
  public static String getLegacyDeviceId(Context context) {
    // Double-checked locking: the fast path skips the lock once the flag is set. The lock's
    // re-check stops two threads from both computing the ID.
    if (!legacyIdInitialized.get()) {
      synchronized (legacyIdInitialized) {
        if (!legacyIdInitialized.get()) {
          try {
            cachedLegacyDeviceId = getDeviceIdHash(context);
          }
          finally {
            // Marked done even when an exception escapes, so a failing lookup is not retried and
            // later calls return null.
            legacyIdInitialized.set(true);
          }
        }
      }
    }
    return cachedLegacyDeviceId;
  }
  
  /**
   * Returns the device string that {@link #getLegacyDeviceId(Context)} hashes: the Android ID,
   * with the telephony device ID appended when it has the known invalid value, or in its place
   * when it is missing.
   */
  public static String getDeviceId(Context context) {
    final String invalidAndroidId = "9774d56d682e549c";
    String deviceString = getAndroidId(context);
    // When the Android ID equals the known invalid value, the telephony device ID is appended
    // before hashing; when it is null, the telephony device ID stands alone.
    if (deviceString == null || deviceString.equals(invalidAndroidId)) {
      // Fall back on the telephony device ID
      try {
        final TelephonyManager telephonyManager;
        if ((telephonyManager = getTelephonyManager(context)) != null) {
          final String telephonyId = telephonyManager.getDeviceId();
          deviceString = (deviceString == null) ? telephonyId : deviceString + telephonyId;
        }
      }
      catch (Exception e) {
        Log.e("ContextUtils",
                "Error retrieving device ID from telephony manager", e);
      }
    }
    return deviceString;
  }
  
  /**
   * Returns the SHA-1 hash of {@link #getDeviceId(Context)}, or null without a device string.
   */
  public static String getDeviceIdHash(Context context) {
    final String deviceString = getDeviceId(context);
    return deviceString == null ? null : Util.sha1(deviceString);
  }
  
  /**
   * Returns the MAC address used by this device for WiFi connections.
   * 
   * @param context the Context to use for WiFi management
   * @return the MAC address for this device or null if it could not be resolved
   */
  public static String getMacAddress(Context context) {
    // Any failure, such as a null manager or connection info, yields null.
    try {
      return getWifiManager(context).getConnectionInfo().getMacAddress();
    }
    catch (Throwable t) {
      return null;
    }
  }
  
  /**
   * Prefers the first Google account whose name contains '@'. Otherwise it takes the first account
   * of any type with an '@'. Returns null if none match.
   */
  public static String getPrimaryEmail(Context context) {
    final AccountManager accountManager = getAccountManager(context);
    if (accountManager == null) {
      return null;
    }
    
    String primaryEmail = null;
    final Account[] accounts = accountManager.getAccounts();
    for (final Account account : accounts) {
      if (account.type.equalsIgnoreCase("com.google")
              && account.name.indexOf('@') != -1) {
        primaryEmail = account.name;
        break;
      }
    }
    if (primaryEmail == null) {
      for (final Account account : accounts) {
        if (account.name.indexOf('@') != -1) {
          primaryEmail = account.name;
          break;
        }
      }
    }
    return primaryEmail;
  }
  
  /**
   * Returns a List containing any emails found on this device.
   * 
   * @param context the Context to use to resolve accounts
   * @return a List of emails, or null if the AccountManager could not be
   * resolved, or an empty List if no emails were found
   */
  public static List<String> getEmails(Context context) {
    AccountManager accountManager = getAccountManager(context);
    if (accountManager == null) {
      return null;
    }
    
    List<String> emails = new LinkedList<String>();
    for (Account account : accountManager.getAccounts()) {
      if (account.name.indexOf('@') != -1) {
        emails.add(account.name);
      }
    }
    
    return emails;
  }
  
}
