/*
 * Stand-in for the storefront purchasing app (package com.evsavio.android.storefront, service
 * com.evsavio.android.purchasing.PurchasingService), an app-store service that can't be had here.
 * A plain IPurchasingService binder that answers unpaid: its purchase screen cancels unless a
 * test's own call set it to pay.
 */
package com.evsavio.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.evsavio.android.purchasing.IPurchasingService;
import com.evsavio.android.purchasing.PurchasingServiceConstants;

import java.util.concurrent.atomic.AtomicLong;

public class StorefrontStandIn extends IPurchasingService.Stub {
    public static final int VERSION = 1;

    private static volatile boolean paying;

    private final Context context;
    private final AtomicLong nextRequestId = new AtomicLong(1);
    private volatile int supportedAnswer = PurchasingServiceConstants.RESULT_OK;
    private volatile int supportedBroadcastAnswer = PurchasingServiceConstants.RESULT_OK;

    private StorefrontStandIn(Context context) {
        this.context = context;
    }

    /** The host's part: installs the storefront package and binds its service to this binder. */
    public static StorefrontStandIn install(Application app) {
        paying = false;
        PackageInfo storefront = new PackageInfo();
        storefront.packageName = PurchasingServiceConstants.SERVICE_PACKAGE_NAME;
        shadowOf(app.getPackageManager()).installPackage(storefront);
        StorefrontStandIn standIn = new StorefrontStandIn(app);
        ComponentName service = new ComponentName(PurchasingServiceConstants.SERVICE_PACKAGE_NAME,
                PurchasingServiceConstants.SERVICE_CLASS_NAME);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(service), service, standIn);
        return standIn;
    }

    /** A test's own call: the purchase screen pays instead of cancelling. */
    public static void setPaying(boolean pay) {
        paying = pay;
    }

    /** A test's own call: the answers to purchasingSupported, given at once and by broadcast. */
    public void setPurchasingSupportedAnswers(int answer, int broadcastAnswer) {
        supportedAnswer = answer;
        supportedBroadcastAnswer = broadcastAnswer;
    }

    @Override
    public int getVersion() {
        return VERSION;
    }

    @Override
    public Bundle purchasingSupported(String appId) {
        long requestId = nextRequestId.getAndIncrement();
        Bundle answer = new Bundle();
        answer.putInt(PurchasingServiceConstants.RESPONSE_CODE_KEY, supportedAnswer);
        answer.putLong(PurchasingServiceConstants.REQUEST_ID_KEY, requestId);
        if (supportedAnswer == PurchasingServiceConstants.RESULT_OK) {
            Bundle response = new Bundle();
            response.putBoolean("VALUE", appId != null);
            Intent broadcast = new Intent(PurchasingServiceConstants.ACTION_PURCHASING_SUPPORTED);
            broadcast.putExtra(PurchasingServiceConstants.REQUEST_ID_KEY, requestId);
            broadcast.putExtra(PurchasingServiceConstants.RESPONSE_CODE_KEY, supportedBroadcastAnswer);
            broadcast.putExtra(PurchasingServiceConstants.RESPONSE_KEY, response);
            context.sendBroadcast(broadcast);
        }
        return answer;
    }

    @Override
    public PendingIntent purchaseItem(String appId, String itemId) {
        Intent screen = new Intent(context, PurchaseScreen.class)
                .putExtra("appId", appId).putExtra("itemId", itemId);
        return PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE);
    }

    /** The storefront's purchase screen: unpaid unless a test's own call set it to pay. */
    public static class PurchaseScreen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setResult(paying ? RESULT_OK : RESULT_CANCELED);
            finish();
        }
    }
}
