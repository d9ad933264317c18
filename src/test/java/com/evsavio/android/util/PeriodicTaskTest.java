package com.evsavio.android.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PeriodicTaskTest {
    @Test
    public void timeHasElapsedRules() {
        // Long.MIN_VALUE as the last run means never run, so it is due at any now and period, even
        // where now minus it would overflow.
        assertTrue("never run", PeriodicTask.timeHasElapsed(5, Long.MIN_VALUE, 1000));
        assertTrue("never run, longest period", PeriodicTask.timeHasElapsed(-5, Long.MIN_VALUE, Long.MAX_VALUE));
        // Due once now minus the last run reaches the period: 2000 - 1000 = 1000 is due, but 1999
        // - 1000 = 999 is not.
        assertTrue("elapsed", PeriodicTask.timeHasElapsed(2000, 1000, 1000));
        assertFalse("not yet elapsed", PeriodicTask.timeHasElapsed(1999, 1000, 1000));
        assertFalse("longest period", PeriodicTask.timeHasElapsed(Long.MAX_VALUE - 1, 0, Long.MAX_VALUE));
    }

    @Test
    public void runIfDueRunsOncePerPeriod() {
        final long[] now = {0};
        final int[] runs = {0};
        PeriodicTask task = new PeriodicTask("t", new Runnable() {
            public void run() {
                runs[0]++;
            }
        }, new PeriodicTask.Clock() {
            public long now() {
                return now[0];
            }
        }, 100, Long.MIN_VALUE);
        assertTrue(task.runIfDue(true));
        now[0] = 50;
        assertFalse(task.runIfDue(true));
        now[0] = 100;
        // Due again exactly one period after the first run (100 - 0 = 100), which makes two runs
        // in all.
        assertTrue(task.runIfDue(true));
        assertTrue(runs[0] == 2);
    }
}
