package com.evsavio.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.evsavio.android.EvsaVio;
import com.evsavio.android.Host;
import com.evsavio.standin.BackendStandIn;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: runs the example host under Robolectric against the back-end stand-in, plays the
 * user, calls the public API and prints what came back. Not a test; see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    @Test
    public void run() throws Exception {
        final BackendStandIn backend = BackendStandIn.start();
        Host.reset();
        Robolectric.buildActivity(ExampleHostActivity.class).setup();

        // The SDK fetches its opt-in prompt and announces it; the host's receiver starts it.
        Host.await(() -> shadowOf(Host.app()).peekNextStartedActivity() != null);
        Activity prompt = Host.startNextActivity();
        System.out.println("Prompt shown: " + prompt.getClass().getSimpleName());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await(() -> EvsaVio.getShopIntent() != null);
        final String key = backend.getDeviceUserKeys().get(0);
        System.out.println("Device user key: " + key);

        // The host is launched again: a new session. Then the queued events go out on their alarm.
        Robolectric.buildActivity(ExampleHostActivity.class).setup();
        Host.await(() -> backend.countRequests("POST /log/sessions") > 0);
        Host.await(() -> {
            Host.processRequestQueue();
            return backend.countRequests("POST /log/log") > 0;
        });

        EvsaVio.grantReward("coins", 5);
        Host.await(() -> backend.getBalance(key).containsKey("coins"));
        System.out.println("Balance at the back end: " + backend.getBalance(key));

        String transactionId = backend.addPurchase(key, "sword");
        Host.app().sendBroadcast(new Intent(EvsaVio.ACTION_UPDATE_PRODUCT_TRANSACTIONS,
                Uri.fromParts("package", Host.app().getPackageName(), null)));
        Host.await(() -> EvsaVio.hasPurchasedProduct("sword"));
        System.out.println("hasPurchasedProduct(sword): " + EvsaVio.hasPurchasedProduct("sword"));
        System.out.println("getQuantityPurchasedForProduct(sword): "
                + EvsaVio.getQuantityPurchasedForProduct("sword"));

        EvsaVio.acknowledgeProductTransactions(Collections.singleton(transactionId));
        Host.await(() -> backend.isAcknowledged(key, transactionId));
        System.out.println("Acknowledged " + transactionId + ": " + backend.isAcknowledged(key, transactionId));

        System.out.println("getShopIntent(): " + EvsaVio.getShopIntent().getStringExtra("url"));
        System.out.println("Requests the stand-in got:");
        for (String line : backend.getRequestLog()) {
            System.out.println("  " + line);
        }
    }
}
