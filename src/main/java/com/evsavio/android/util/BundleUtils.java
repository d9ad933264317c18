package com.evsavio.android.util;

import android.os.Bundle;

public class BundleUtils {
    /**
     * Puts a value of one of the types that {@link Configuration} stores.
     */
    public static void putObject(Bundle bundle, String key, Object value) {
        if (value instanceof Boolean) {
            bundle.putBoolean(key, (Boolean) value);
        } else if (value instanceof String) {
            bundle.putString(key, (String) value);
        } else {
            throw new IllegalArgumentException("Unsupported type for key [" + key + "]: " + value);
        }
    }
}
