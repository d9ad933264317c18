/*
 * A Runnable whose run calls the subclass's runWithErrors and logs any Throwable with Log.e under
 * the given tag, so nothing escapes run.
 */
package com.evsavio.android.util;

import android.util.Log;

public abstract class ExceptionLoggingRunnable implements Runnable {
    private final String logTag;

    public ExceptionLoggingRunnable(String logTag) {
        this.logTag = logTag;
    }

    @Override
    public void run() {
        try {
            this.runWithErrors();
        } catch(Throwable t) {
            Log.e(logTag, "Error executing runnable", t);
        }
    }

    public abstract void runWithErrors() throws Throwable;
}
