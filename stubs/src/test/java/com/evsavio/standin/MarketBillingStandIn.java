/*
 * Stand-in for the market app's in-app billing service (intent
 * com.android.vending.billing.MarketBillingService.BIND), a billing service that can't be had
 * here. A plain IMarketBillingService binder: CHECK_BILLING_SUPPORTED answers billing unavailable
 * unless a test's own call set another code; other requests answer an error code.
 */
package com.evsavio.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IMarketBillingService;

public class MarketBillingStandIn extends IMarketBillingService.Stub {
    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ERROR = 6;

    private volatile int billingSupportedAnswer = RESULT_BILLING_UNAVAILABLE;

    /** The host's part: binds the billing intent to this binder. */
    public static MarketBillingStandIn install(Application app) {
        MarketBillingStandIn standIn = new MarketBillingStandIn();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.MarketBillingService.BIND"),
                new ComponentName("com.android.vending", "MarketBillingService"), standIn);
        return standIn;
    }

    /** A test's own call: the RESPONSE_CODE that CHECK_BILLING_SUPPORTED answers. */
    public void setBillingSupportedAnswer(int responseCode) {
        billingSupportedAnswer = responseCode;
    }

    @Override
    public Bundle sendBillingRequest(Bundle request) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", "CHECK_BILLING_SUPPORTED".equals(request.getString("BILLING_REQUEST"))
                ? billingSupportedAnswer : RESULT_ERROR);
        return answer;
    }
}
