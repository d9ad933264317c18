/*
 * Static helpers: URL query parsing, finding an Activity on the call stack, matching a JSON filter
 * against the device's API level, clamping a timeout, SHA-1 hex digests and reading system
 * properties with a reflective fallback. The methods don't depend on each other except that sha1
 * formats its digest with toHex.
 */
package com.evsavio.android;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.evsavio.android.net.UriUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {
    public static final String FILTER_KEY_ANDROID_VERSIONS = "androidVersions";

    /**
     * Returns the URL's query as a Bundle, or an empty Bundle when the URL can't be parsed.
     */
    public static Bundle parseUrl(String url) {
        try {
            return UriUtils.parseQuery(url);
        } catch (URISyntaxException e) {
            Log.e("Util", "Unable to parse url [" + url + "]", e);
            return new Bundle();
        }
    }

    /**
     * Gets the name of the first activity class found on the current thread's stack.
     */
    public static String getCallingActivityClassName() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        return getCallingActivityClassName(stackTrace);
    }

    /**
     * Frames are checked from innermost outward and the first Activity subclass wins; null means
     * none was found. A class that can't be loaded becomes an unchecked RuntimeException.
     */
    public static String getCallingActivityClassName(StackTraceElement[] stackTrace) {
        try {
            for (StackTraceElement el : stackTrace) {
                String className = el.getClassName();
                Class<?> clazz = Class.forName(className);
                if (Activity.class.isAssignableFrom(clazz)) {
                    return className;
                }
            }

            return null;
        }
        catch (ClassNotFoundException cfe) {
            throw new RuntimeException(cfe);
        }
    }

    /**
     * Only the "androidVersions" key is checked: if it is absent the device matches; if present,
     * SDK_INT must equal one listed value, e.g. [19, 21] matches API 21 but not 22, and an empty
     * array matches nothing.
     */
    public static boolean deviceMatchesFilter(JSONObject filter) throws JSONException {
        if (filter.has(FILTER_KEY_ANDROID_VERSIONS)) {
            JSONArray versionsArray = filter.getJSONArray(FILTER_KEY_ANDROID_VERSIONS);
            int numVersions = versionsArray.length();
            boolean deviceMatchesFilter = false;

            int androidVersion = Build.VERSION.SDK_INT;
            for (int i = 0; i < numVersions; i++) {
                if (versionsArray.getInt(i) == androidVersion) {
                    deviceMatchesFilter = true;
                    break;
                }
            }

            if (!deviceMatchesFilter) {
                return false;
            }
        }

        return true;
    }

    /**
     * Example: timestamp 1500, now 1000 and max 1000 give 500; a timestamp already past, or more
     * than maxTimeout ahead, gives 0.
     */
    public static long computeRemainingTimeout(long timeoutTimestamp, long now, long maxTimeout) {
        long timeout = timeoutTimestamp - now;
        if (timeout < 0 || timeout > maxTimeout) {
            timeout = 0;
        }

        return timeout;
    }

    /**
     * Returns null if SHA-1 or UTF-8 is unavailable; otherwise 40 lowercase hex characters.
     */
    public static String sha1(String value) {
        if (value == null) {
            throw new NullPointerException("Input string cannot be null");
        }

        byte[] sha1;
        try{
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] bytes = value.getBytes("UTF-8");
            sha1 = md.digest(bytes);
        }
        catch (NoSuchAlgorithmException e){
            return null;
        }
        catch (UnsupportedEncodingException e){
            return null;
        }

        return toHex(sha1);
    }

    /**
     * @return the bytes as a string of lowercase hex digits, two per byte.
     */
    public static String toHex(byte[] data) {
        if (data == null) {
            throw new NullPointerException("Input data cannot be null");
        }

        int length = data.length;
        if (length == 0) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // Masking with 0xFF stops negative bytes sign-extending, and OR-ing 0x100 forces three
            // hex digits, so substring(1) keeps two with any leading zero, e.g. byte 0x0A gives
            // "10a", then "0a".
            String hex = Integer.toHexString(0x100 | (0x000000FF & data[i]));
            builder.append(hex.substring(1));
        }

        return builder.toString();
    }

    /**
     * Gets a system property that is not officially in the public API.
     */
    public static String getSystemProperty(String property) {
        // A Java system property wins; only a null triggers the reflective
        // android.os.SystemProperties lookup, and if reflection fails the null is returned.
        String value = System.getProperty(property);
        if (value == null) {
            try {
                Class<?> systemProperties = Class.forName("android.os.SystemProperties");
                Method get =
                    systemProperties.getMethod("get", String.class);
                return (String) get.invoke(systemProperties, property);
            } catch (Throwable t) { }
        }
        return value;
    }
}
