package com.evsavio.android.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evsavio.android.content.ContextUtils;

/**
 * Utility methods for dealing with the network connectivity of the device.
 */
public class NetUtils {
  
  /**
   * Utility to check if we are connected to a network.
   */
  public static boolean isConnectedToNetwork(Context context) {
    ConnectivityManager connectivityManager = ContextUtils.getConnectivityManager(context);
    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    
    // No active network, for example in airplane mode, counts as not connected rather than as an
    // error.
    if (activeNetworkInfo == null) return false;
    
    return activeNetworkInfo.isConnected();
  }
}
