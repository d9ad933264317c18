/*
 * Base screen that reports its own lifecycle to the shared singleton, passing the launching intent
 * each time. It reports displayed on the first start, cancelled when loading is cancelled, and
 * closed on finish only if displayed was reported.
 */
package com.evsavio.android.rewards;

import android.text.format.DateUtils;

/**
 * Activity base class implementing callbacks for displayed, closed, and cancelled notifications.
 */
public class NotificationActivity extends RewardsActivity {
    /**
     * Needed because onStart runs on every return to the foreground, and displayed must be
     * reported only once per instance.
     */
    protected boolean mNotificationDisplayedCallbackInvoked;

    public NotificationActivity() {
        super(false, 15 * DateUtils.MINUTE_IN_MILLIS);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!mNotificationDisplayedCallbackInvoked) {
            mNotificationDisplayedCallbackInvoked = true;
            mSingleton.onNotificationDisplayed(getIntent());
        }
    }

    @Override
    protected void onLoadingCancelled() {
        super.onLoadingCancelled();
        mSingleton.onNotificationCancelled(getIntent());
    }

    @Override
    public void finish() {
        super.finish();
        if (mNotificationDisplayedCallbackInvoked) {
            mSingleton.onNotificationClosed(getIntent());
        }
    }
}
