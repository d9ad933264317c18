package com.evsavio.android.rewards;

import android.text.format.DateUtils;

/**
 * Rewards activity whose WebView is reloaded periodically.
 */
public class ShopActivity extends RewardsActivity {

    public ShopActivity() {

        /*
         * Reload every 15 minutes.
         */

        super(false, 15 * DateUtils.MINUTE_IN_MILLIS);
    }
}
