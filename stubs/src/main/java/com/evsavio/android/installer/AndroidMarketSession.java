/*
 * Stand-in for the client of the market's web sign-in and remote-install service, which signs a
 * user in and commands an installation on another of the user's devices. That service can't be
 * had here and is not rebuilt: this plain stand-in has only the members that the installer calls.
 * The devices, the incompatible ones and install failures come from a test's own calls; by
 * default the account has this handset alone.
 */
package com.evsavio.android.installer;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.HttpClient;

public class AndroidMarketSession {
  private static Map<String, String> deviceNameById;
  private static Set<String> incompatibleDeviceIds;
  private static boolean installFails;
  private static final List<String> installRequests =
      Collections.synchronizedList(new ArrayList<String>());

  static {
    reset();
  }

  private final String authToken;
  private boolean closed;

  public AndroidMarketSession(final Context context, final String authToken, final boolean debug) {
    this.authToken = authToken;
  }

  /** A test's own call: back to this handset alone, every device compatible, installs working. */
  public static synchronized void reset() {
    deviceNameById = new LinkedHashMap<String, String>();
    deviceNameById.put("this-handset", Build.MANUFACTURER + " " + Build.MODEL);
    incompatibleDeviceIds = new HashSet<String>();
    installFails = false;
    installRequests.clear();
  }

  /** A test's own call: the account's devices, by id. */
  public static synchronized void setDevices(final Map<String, String> namesById) {
    deviceNameById = new LinkedHashMap<String, String>(namesById);
  }

  public static synchronized void setIncompatibleDevices(final Set<String> deviceIds) {
    incompatibleDeviceIds = new HashSet<String>(deviceIds);
  }

  public static synchronized void setInstallFails(final boolean fails) {
    installFails = fails;
  }

  /** The installs initiated, as "package on device". */
  public static List<String> getInstallRequests() {
    return new ArrayList<String>(installRequests);
  }

  public static String retrieveJsControl(final HttpClient httpClient) {
    return "";
  }

  public void open(final String jsControl) {
  }

  public void awaitInitialization() {
  }

  /** A session signed in without a token is closed. */
  public boolean isClosed() {
    return closed || (authToken == null) || (authToken.length() == 0);
  }

  public void close() {
    closed = true;
  }

  public Set<String> getMatchingDeviceIds(final String manufacturer, final String model) {
    final Set<String> ids = new HashSet<String>();
    for (Map.Entry<String, String> device : getDeviceNameById().entrySet()) {
      if (device.getValue().equals(manufacturer + " " + model)) {
        ids.add(device.getKey());
      }
    }
    return ids;
  }

  public Map<String, String> getDeviceNameById() {
    synchronized (AndroidMarketSession.class) {
      return new LinkedHashMap<String, String>(deviceNameById);
    }
  }

  /** The devices on which the package may be installed. */
  public Set<String> getDevicePermissions(final String packageName) {
    final Set<String> permitted = new HashSet<String>(getDeviceNameById().keySet());
    synchronized (AndroidMarketSession.class) {
      permitted.removeAll(incompatibleDeviceIds);
    }
    return permitted;
  }

  public static boolean installPermitted(final Set<String> devicePermissions, final String deviceId) {
    return devicePermissions.contains(deviceId);
  }

  public void initiateInstall(final String packageName, final String deviceId) {
    synchronized (AndroidMarketSession.class) {
      if (installFails) {
        throw new IllegalStateException("Install of [" + packageName + "] failed");
      }
    }
    installRequests.add(packageName + " on " + deviceId);
  }
}
