package com.evsavio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.evsavio.android.http.AsyncHttpRequestService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EvsaVioInitializeTest {
    @Test
    public void initializeHandsTheFirstInitializationEventToTheRequestService() throws Exception {
        // Without the reset, an instance left from another test would stand in for this
        // initialization.
        Host.reset();
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        EvsaVio.initialize(activity, "test-app");
        assertTrue(EvsaVio.isInitialized());

        Application app = RuntimeEnvironment.getApplication();
        // Started services are polled for up to 10 seconds. A null means nothing was started yet,
        // so the poll waits 20 ms. Intents other than queue requests are skipped. The request body
        // is read as UTF-8.
        String body = "";
        for (long end = System.currentTimeMillis() + 10000; !body.contains("FIRST_SDK_INITIALIZATION")
                && System.currentTimeMillis() < end; ) {
            Intent service = shadowOf(app).getNextStartedService();
            if (service == null) {
                Thread.sleep(20);
            } else if (AsyncHttpRequestService.ACTION_QUEUE_REQUEST.equals(service.getAction())) {
                body = new String(service.getByteArrayExtra("requestBody"), "UTF-8");
            }
        }
        assertTrue(body, body.contains("FIRST_SDK_INITIALIZATION"));
    }

    @Test
    public void compatReadsTheOlderPreferences() {
        Context context = RuntimeEnvironment.getApplication();
        // Counts are owned minus used, with a floor of zero. Gem is 5 − 2 = 3, and coin, at 1 − 3,
        // reads 0. An unknown sku reads 0. commit() writes synchronously, so the reads below see
        // the data.
        context.getSharedPreferences("PCPrefs", 0).edit()
                .putString("tokenData", "{\"unlocked\":true}")
                .putString("itemData", "{\"item_count_by_sku\":{\"gem\":5,\"coin\":1},"
                        + "\"used_item_count_by_sku\":{\"gem\":2,\"coin\":3}}")
                .commit();
        assertTrue(EvsaVioCompat.isUnlocked(context));
        assertEquals(3, EvsaVioCompat.getItemCount(context, "gem"));
        assertEquals(0, EvsaVioCompat.getItemCount(context, "coin"));
        assertEquals(0, EvsaVioCompat.getItemCount(context, "none"));
    }
}
