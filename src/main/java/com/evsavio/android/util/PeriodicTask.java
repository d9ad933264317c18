package com.evsavio.android.util;

import android.os.SystemClock;

/**
 * Runs a task on the calling thread at most once per period.
 */
public class PeriodicTask {
    public interface Clock {
        long now();
    }

    public static class SystemBootClock implements Clock {
        @Override
        public long now() {
            return SystemClock.elapsedRealtime();
        }
    }

    private final String name;
    private final Runnable task;
    private final Clock clock;
    private final long period;
    private long lastRun;

    public PeriodicTask(String name, Runnable task, Clock clock, long period) {
        this(name, task, clock, period, clock.now());
    }

    /**
     * @param lastRun the time of the last run, or {@link Long#MIN_VALUE} for never.
     */
    public PeriodicTask(String name, Runnable task, Clock clock, long period, long lastRun) {
        this.name = name;
        this.task = task;
        this.clock = clock;
        this.period = period;
        this.lastRun = lastRun;
    }

    /**
     * Runs the task on the calling thread when the period has passed since the last run.
     *
     * @return whether the task ran.
     */
    public boolean runIfDue(boolean updateLastRun) {
        synchronized (this) {
            long now = clock.now();
            if (!timeHasElapsed(now, lastRun, period)) {
                return false;
            }
            if (updateLastRun) {
                lastRun = now;
            }
        }
        task.run();
        return true;
    }

    /**
     * @return whether <b>period</b> has passed between <b>last</b> and <b>now</b>. A <b>last</b> of
     * {@link Long#MIN_VALUE} means never, which always counts as elapsed.
     */
    public static boolean timeHasElapsed(long now, long last, long period) {
        if (last == Long.MIN_VALUE) {
            return true;
        }
        if (now < last) {
            return false;
        }
        long elapsed = now - last;
        // A negative difference overflowed: more than Long.MAX_VALUE has passed.
        return elapsed < 0 || elapsed >= period;
    }

    @Override
    public String toString() {
        return "PeriodicTask[" + name + "]";
    }
}
