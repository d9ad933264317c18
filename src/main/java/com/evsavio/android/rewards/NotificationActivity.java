package com.evsavio.android.rewards;

/**
 * Activity base class implementing callbacks for displayed, closed, and cancelled notifications.
 */
public class NotificationActivity extends RewardsActivity {
    /**
     * Ensures the displayed callback fires at most once per instance, even across repeated onStart
     * calls.
     */
    protected boolean mNotificationDisplayedCallbackInvoked;

    public NotificationActivity() {
        // 15 minutes.
        super(false, 900000L);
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
        // A close is reported only for notifications that were reported as displayed.
        if (mNotificationDisplayedCallbackInvoked) {
            mSingleton.onNotificationClosed(getIntent());
        }
    }
}
