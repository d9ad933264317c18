package com.evsavio.android.content;

import android.content.SharedPreferences;

public class ContentUtils {
    /**
     * Writes the edits. Callers are on background threads, so the write may block.
     */
    public static boolean writeSharedPreferences(SharedPreferences.Editor editor) {
        return editor.commit();
    }
}
