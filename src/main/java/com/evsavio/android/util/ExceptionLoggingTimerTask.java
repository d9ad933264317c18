/*
 * A TimerTask that runs the subclass's runWithErrors and logs any Throwable under the given tag,
 * so no exception leaves run and ends the Timer's thread.
 */
package com.evsavio.android.util;

import android.util.Log;

import java.util.TimerTask;

public abstract class ExceptionLoggingTimerTask extends TimerTask {
    private final String logTag;

    public ExceptionLoggingTimerTask(String logTag) {
        this.logTag = logTag;
    }

    @Override
    public void run() {
        try {
            this.runWithErrors();
        } catch(Throwable error) {
            Log.e(this.logTag, "Error executing task", error);
        }
    }

    public abstract void runWithErrors() throws Throwable;
}
