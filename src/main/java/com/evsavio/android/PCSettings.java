package com.evsavio.android;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.evsavio.android.content.ContextUtils;

import java.io.InputStream;
import java.util.Properties;

public class PCSettings {
  private final Properties properties;
  private final String testEmail;

  private boolean debugEnabled;
  private String apiURL;

  public PCSettings(Properties properties) {
    this.properties = properties;

    boolean defaultDebugEnabled = false;
    String defaultAPIURL = "https://api.evsavio.com";
    String defaultTestEmail = "";

    // With no properties, the hard-coded defaults stand: debug off, production API URL, empty test
    // email.
    if (properties != null) {
      defaultDebugEnabled = getBooleanProperty("debug", defaultDebugEnabled);
      defaultAPIURL = getStringProperty("apiURL", defaultAPIURL);
      defaultTestEmail = getStringProperty("testEmail", defaultTestEmail);
    }

    this.testEmail = defaultTestEmail;
    this.debugEnabled = defaultDebugEnabled;
    this.apiURL = defaultAPIURL;
  }

  public static PCSettings createInstance(Context context) {
    Properties properties = null;
    String settingsResourceKey = null;
    // A custom settings resource from the "pc.settings" system property is only looked up in debug
    // builds; a blank value falls back to "settings".
    if (ContextUtils.isDebugBuild(context)) {
      settingsResourceKey = Util.getSystemProperty("pc.settings");
      if (settingsResourceKey != null && settingsResourceKey.trim().equals("")) {
        settingsResourceKey = null;
      }
    }
    String settingsResourceName = (settingsResourceKey == null) ? "settings" : settingsResourceKey;
    Resources resources = context.getResources();
    // The lookup always uses this SDK's package name, not the host app's, for the raw resource.
    int settingsId = resources.getIdentifier(settingsResourceName, "raw", "com.evsavio.android");
    if (settingsId == 0) {
      // A missing default "settings" resource is normal and stays silent; only a missing custom
      // one is logged.
      if (settingsResourceKey != null) { // The custom resource didn't exist
        Log.e("PCSettings", "Custom settings resource [" + settingsResourceName + "] does not exist");
      }
    } else {
      InputStream is;
      try {
        is = resources.openRawResource(settingsId);
        try {
          properties = new Properties();
          properties.load(is);
        } finally {
          is.close();
        }
      } catch (Throwable e) {
        Log.e("PCSettings", "Error loading settings from resource [" + settingsResourceName + "]", e);
        // A resource that fails to load is treated like a missing one, so every setting keeps its
        // default.
        properties = null;
      }
    }
    return new PCSettings(properties);
  }

  public boolean isDebugEnabled() {
    return debugEnabled;
  }

  public void setDebugEnabled(boolean debugEnabled) {
    this.debugEnabled = debugEnabled;
  }

  public String getAPIURL() {
    return apiURL;
  }

  /**
   * Only the API URL changes; debug mode and the test email stay as they are.
   */
  public void setTestMode() {
    this.apiURL = "https://sandbox.evsavio.com";
  }

  public String getBankURL() {
    return apiURL + "/bank";
  }

  public String getSessionsURL() {
    return apiURL + "/v1/sessions";
  }

  public String getSyncCurrencyURL() {
    return apiURL + "/v1/installs/sync";
  }

  public String getResetCurrencyURL() {
    return apiURL + "/v1/installs/reset";
  }

  /**
   * Returns the "testEmail" property, which is empty by default.
   */
  public String getNullEmailValue() {
    return testEmail;
  }

  private boolean getBooleanProperty(String name, boolean defaultValue) {
    String prop = properties.getProperty(name);
    return (prop == null) ? defaultValue : parseBoolean(prop);
  }

  private String getStringProperty(String name, String defaultValue) {
    String prop = properties.getProperty(name);
    return (prop == null) ? defaultValue : prop;
  }

  private static boolean parseBoolean(String b) {
    // Only "true" (any case) and "1" mean true; "yes" and any other value mean false.
    return ((b != null) && (b.equalsIgnoreCase("true") || b.equals("1")));
  }
}
