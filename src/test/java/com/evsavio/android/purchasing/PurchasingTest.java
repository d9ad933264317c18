package com.evsavio.android.purchasing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evsavio.android.Host;
import com.evsavio.android.purchasing.client.PurchasingActivity;
import com.evsavio.android.purchasing.client.PurchasingRequestExecutor;
import com.evsavio.android.purchasing.providers.google.MarketBillingRequestExecutor;
import com.evsavio.standin.MarketBillingStandIn;
import com.evsavio.standin.StorefrontStandIn;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Purchases through the storefront stand-in and billing support through the market billing
 * stand-in, both bound as the host binds them.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchasingTest {
    /**
     * One background thread runs the blocking executor calls while the main looper turns;
     * shutdownNow in tearDown interrupts it.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private StorefrontStandIn storefront;
    private MarketBillingStandIn billing;

    @Before
    public void setUp() {
        storefront = StorefrontStandIn.install(Host.app());
        billing = MarketBillingStandIn.install(Host.app());
    }

    @After
    public void tearDown() {
        background.shutdownNow();
    }

    /** Runs a blocking call off the main thread while the host turns the main looper. */
    private <T> T offMainThread(Callable<T> call) throws Exception {
        // Only isDone is polled; get then gives the value or throws ExecutionException wrapping
        // the call's failure.
        final Future<T> result = background.submit(call);
        assertTrue(Host.await(result::isDone));
        return result.get();
    }

    private int purchase() throws Exception {
        // As BankActivity starts it: the two extra keys are swapped there and in the activity.
        Intent intent = new Intent(Host.app(), PurchasingActivity.class)
                .putExtra("itemId", "example-app").putExtra("appId", "sword");
        ActivityController<PurchasingActivity> controller =
                Robolectric.buildActivity(PurchasingActivity.class, intent).setup();
        final ShadowActivity activity = shadowOf(controller.get());
        // The storefront screen is started for a result after the activity binds, which may take
        // several looper turns.
        assertTrue(Host.await(() -> activity.peekNextStartedActivityForResult() != null));
        Intent screenIntent = activity.getNextStartedActivityForResult().intent;
        // The swapped extras come out straight for the screen: itemId is sword and appId is
        // example-app.
        assertEquals("sword", screenIntent.getStringExtra("itemId"));
        assertEquals("example-app", screenIntent.getStringExtra("appId"));

        ShadowActivity screen = shadowOf(
                Robolectric.buildActivity(StorefrontStandIn.PurchaseScreen.class, screenIntent).setup().get());
        activity.receiveResult(screenIntent, screen.getResultCode(), screen.getResultIntent());
        assertTrue(controller.get().isFinishing());
        return activity.getResultCode();
    }

    @Test
    public void aPurchaseFinishesWithTheStorefrontsResult() throws Exception {
        assertEquals("unpaid by default", Activity.RESULT_CANCELED, purchase());
        StorefrontStandIn.setPaying(true);
        assertEquals(Activity.RESULT_OK, purchase());
    }

    @Test
    public void purchasingSupportWaitsForTheBroadcastAnswer() throws Exception {
        final PurchasingRequestExecutor executor = new PurchasingRequestExecutor(Host.app());
        // execute blocks until the broadcast answer arrives, so it has to run off the main thread.
        assertEquals(Boolean.TRUE, offMainThread(() -> executor.execute(
                new PurchasingRequestExecutor.PurchasingSupportedRequest("example-app"))));
        assertEquals(Integer.valueOf(StorefrontStandIn.VERSION), offMainThread(() -> executor.execute(
                new PurchasingRequestExecutor.GetVersionRequest())));
        executor.shutdown();
    }

    @Test
    public void shuttingDownReleasesACallerStillWaitingForTheService() throws Exception {
        final PurchasingRequestExecutor executor = new PurchasingRequestExecutor(Host.app());
        // The main looper is not turned, so the service connection does not arrive.
        Thread caller = new Thread(() -> {
            try {
                executor.execute(new PurchasingRequestExecutor.GetVersionRequest());
            } catch (Exception e) {
                // Ends the call, as the activity's task does.
            }
        });
        // Daemon, so a caller that is never released cannot keep the test JVM alive.
        caller.setDaemon(true);
        caller.start();
        // Waits until the caller is blocked inside execute, so shutdown meets a waiting caller and
        // not one still starting.
        while (caller.isAlive() && caller.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        // Shutdown must wake the waiting caller; the five-second join keeps a failure from hanging
        // the test.
        executor.shutdown();
        caller.join(5000);
        assertFalse(caller.isAlive());
    }

    @Test
    public void nonOkPurchasingAnswersThrow() throws Exception {
        final PurchasingRequestExecutor executor = new PurchasingRequestExecutor(Host.app());
        Callable<Boolean> supported = () -> {
            try {
                executor.execute(new PurchasingRequestExecutor.PurchasingSupportedRequest("example-app"));
                return false;
            } catch (RuntimeException e) {
                // A non-OK answer, whether immediate or asynchronous, must throw.
                return e.getMessage().contains("non-OK response")
                        || e.getMessage().contains("non-OK asynchronous response");
            }
        };
        // Each pair has one non-OK answer, first in the first position and then in the second;
        // both must throw.
        storefront.setPurchasingSupportedAnswers(PurchasingServiceConstants.RESULT_ERROR,
                PurchasingServiceConstants.RESULT_OK);
        assertTrue(offMainThread(supported));
        storefront.setPurchasingSupportedAnswers(PurchasingServiceConstants.RESULT_OK,
                PurchasingServiceConstants.RESULT_DEVELOPER_ERROR);
        assertTrue(offMainThread(supported));
        executor.shutdown();
    }

    @Test
    public void billingSupportGivesTheResponseCodeAndErrorCodesThrow() throws Exception {
        final MarketBillingRequestExecutor executor = new MarketBillingRequestExecutor(Host.app());
        Callable<Integer> check = () -> {
            Bundle request = new Bundle();
            request.putString("BILLING_REQUEST", "CHECK_BILLING_SUPPORTED");
            return executor.execute(request).getInt("RESPONSE_CODE");
        };
        // By default billing-unavailable is answered, and it comes back as a response code rather
        // than an exception.
        assertEquals(MarketBillingStandIn.RESULT_BILLING_UNAVAILABLE, (int) offMainThread(check));
        billing.setBillingSupportedAnswer(MarketBillingStandIn.RESULT_OK);
        assertEquals(MarketBillingStandIn.RESULT_OK, (int) offMainThread(check));
        // Codes 2, 5 and 6 must throw; the failure reaches here wrapped in ExecutionException.
        for (int code : new int[] {2, 5, 6}) {
            billing.setBillingSupportedAnswer(code);
            try {
                offMainThread(check);
                fail("code " + code + " should throw");
            } catch (java.util.concurrent.ExecutionException e) {
                assertTrue(e.getCause().getMessage().contains("error response code [" + code + "]"));
            }
        }
        billing.setBillingSupportedAnswer(MarketBillingStandIn.RESULT_OK);
        try {
            offMainThread(() -> {
                Bundle request = new Bundle();
                request.putString("BILLING_REQUEST", "CHECK_BILLING_SUPPORTED");
                // With 4 as the second argument, the OK answer counts as an incorrect response
                // code.
                return executor.execute(request, 4);
            });
            fail("an unexpected code should throw");
        } catch (java.util.concurrent.ExecutionException e) {
            assertTrue(e.getCause().getMessage().contains("incorrect response code"));
        }
        executor.shutdown();
    }
}
