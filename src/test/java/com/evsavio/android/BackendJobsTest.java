package com.evsavio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import com.evsavio.android.http.AsyncHttpRequestService;
import com.evsavio.android.net.UriUtils;
import com.evsavio.android.optin.NativeOptInActivity;
import com.evsavio.android.optin.OptInResponse;
import com.evsavio.android.rewards.NotificationActivity;
import com.evsavio.android.rewards.ShopActivity;
import com.evsavio.android.util.Configuration;
import com.evsavio.standin.BackendStandIn;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The core jobs, each through the SDK as the example host joins it, against the back-end
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest {
    private BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        backend = BackendStandIn.start();
        Host.reset();
    }

    private void sendQueuedRequests(Callable<Boolean> sent) throws Exception {
        Host.processRequestQueue();
        assertTrue(Host.await(sent));
        Thread.sleep(300);
        assertTrue(Host.await(() -> {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getName().endsWith(".RequestProcessor")) return false;
            }
            return true;
        }));
    }

    @Test
    public void initializeSendsTheFirstInitializationEventAndASessionPerLaunch() throws Exception {
        Host.launch();
        Host.answerOptIn(true);
        assertEquals(0, backend.countRequests("POST /log/sessions"));
        Host.launch();
        assertTrue(Host.await(() -> backend.countRequests("POST /log/sessions") == 1));
        assertTrue(Host.awaitSent(
                () -> backend.countRequests("POST /log/log", "FIRST_SDK_INITIALIZATION") == 1));
    }

    @Test
    public void allowingTheOptInGetsAKeyAndStartsTheDataTasks() throws Exception {
        Host.launch();
        assertNull("no shop before a key", EvsaVio.getShopIntent());
        PCSingleton pc = Host.answerOptIn(true);
        assertEquals(backend.getDeviceUserKeys().get(0), pc.getDeviceUserKey());
        assertTrue(Host.await(() -> backend.countRequests("POST /v2/apps") == 1
                && backend.countRequests("GET /v2/vouchers", "acknowledged=all") == 1));
        Intent shop = EvsaVio.getShopIntent();
        assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
        assertTrue(shop.getStringExtra("url").startsWith(backend.getBaseUrl() + "/store?"));
    }

    @Test
    public void disallowingTheOptInSendsTheRejection() throws Exception {
        Host.launch();
        PCSingleton pc = Host.answerOptIn(false);
        assertTrue(Host.await(() -> backend.countRequests("POST /v2/sdk_opt_in", "optedIn=false") == 1));
        assertTrue(pc.getOptInState().getHasOptedOut());
        assertNull(pc.getDeviceUserKey());
        assertTrue(backend.getDeviceUserKeys().isEmpty());
    }

    @Test
    public void rewardsWaitInMemoryUntilTheOptInAndAreClearedOnOk() throws Exception {
        final PCSingleton pc = Host.launch();
        EvsaVio.grantReward("gem", 2);
        assertTrue(Host.await(() -> Integer.valueOf(2).equals(pc.getPendingRewards().get("gem"))));
        assertFalse(pc.getSharedPreferences().contains("pendingRewardsById"));
        assertEquals(0, backend.countRequests("POST /v2/rewards"));

        Host.answerOptIn(true);
        final String key = pc.getDeviceUserKey();
        assertTrue(Host.await(() -> Integer.valueOf(2).equals(backend.getBalance(key).get("gem"))
                && backend.getBalance(key).containsKey("daily") && pc.getPendingRewards().isEmpty()));
    }

    @Test
    public void purchasesFollowTheVoucherSyncAndAreAcknowledged() throws Exception {
        Host.launch();
        PCSingleton pc = Host.answerOptIn(true);
        final String key = pc.getDeviceUserKey();
        assertTrue(Host.await(Host::productTransactionsInitialized));
        assertFalse(EvsaVio.hasPurchasedProduct("sword"));

        final String transactionId = backend.addPurchase(key, "sword");
        Host.app().sendBroadcast(new Intent(EvsaVio.ACTION_UPDATE_PRODUCT_TRANSACTIONS,
                Uri.fromParts("package", Host.app().getPackageName(), null)));
        assertTrue(Host.await(() -> EvsaVio.hasPurchasedProduct("sword")));
        assertEquals(1, EvsaVio.getQuantityPurchasedForProduct("sword"));
        // ProductTransactionsReceiver got NOTIFY_PRODUCT_TRANSACTION and acknowledges it.
        assertTrue(Host.await(() -> backend.isAcknowledged(key, transactionId)));
    }

    @Test
    public void aNotificationUrlBecomesThePendingIntentAndClosingRateLimitsIt() throws Exception {
        Host.launch();
        final PCSingleton pc = Host.answerOptIn(true);
        // The daily gift is granted, so the stand-in now offers a notification.
        assertTrue(Host.await(() -> pc.getPendingNotificationUrl() != null));
        // Closing the opt-in prompt rate-limits notifications for 30 s; the host's clock moves on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Intent notification = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), notification.getComponent().getClassName());
        assertEquals(backend.getBaseUrl() + "/notification", notification.getStringExtra("url"));

        pc.onNotificationClosed(notification);
        assertNull(EvsaVio.getPendingNotificationIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertNotNull(EvsaVio.getPendingNotificationIntent());

        pc.onNotificationCancelled(notification);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(299));
        assertNull(EvsaVio.getPendingNotificationIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(EvsaVio.getPendingNotificationIntent());
    }

    @Test
    public void anInstalledPackageIsRecordedAndTheAppsListSentAgain() throws Exception {
        Host.launch();
        final PCSingleton pc = Host.answerOptIn(true);
        assertTrue(Host.await(() -> pc.lastPackageDataSend != Long.MIN_VALUE
                && !pc.operationQueue.containsOperation("SEND_PACKAGE_DATA")));

        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        shadowOf(Host.app().getPackageManager()).installPackage(game);
        Host.sendSystemBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED,
                Uri.fromParts("package", "com.example.game", null)));
        assertTrue(Host.await(() -> backend.countRequests("POST /v2/apps", "com.example.game") == 1));
        assertTrue(Host.awaitSent(() -> backend.countRequests("POST /log/log", "APP_INSTALLED") == 1));
    }

    @Test
    public void eventsAndSdkExceptionsReachTheLog() throws Exception {
        Host.launch();
        final PCSingleton pc = Host.answerOptIn(true);
        pc.recordEvent("LEVEL_UP", new JSONObject().put("level", 3), false);

        RuntimeException sdkException = new RuntimeException("in the SDK");
        sdkException.setStackTrace(new StackTraceElement[] {
                new StackTraceElement("com.evsavio.android.PCSingleton", "grantReward", null, 1)});
        RuntimeException hostException = new RuntimeException("in the host");
        hostException.setStackTrace(new StackTraceElement[] {
                new StackTraceElement("com.example.game.Level", "start", null, 1)});
        pc.recordException(sdkException, false, false);
        pc.recordException(hostException, false, false);
        pc.runOnStateThread(new Runnable() {
            public void run() {
                throw new IllegalStateException("uncaught on the state thread");
            }
        });

        assertTrue(Host.awaitSent(() -> backend.countRequests("POST /log/log", "LEVEL_UP") == 1
                && backend.countRequests("POST /log/log", "in the SDK") == 1
                && backend.countRequests("POST /log/log", "uncaught on the state thread") == 1));
        assertEquals(0, backend.countRequests("POST /log/log", "in the host"));
        assertEquals(0, backend.countRequests("POST /log/log", "APPLICATION_CRASH"));
    }

    @Test
    public void theRequestQueueKeepsRetriesDropsAndIsEmptiedOnOptOut() throws Exception {
        Host.launch();
        final PCSingleton pc = Host.answerOptIn(true);
        sendQueuedRequests(() -> backend.countRequests("POST /log/log") > 0);

        backend.setDown(true);
        pc.recordEvent("KEPT", null, false);
        sendQueuedRequests(() -> backend.countRequests("POST /log/log", "KEPT") == 1);
        backend.setDown(false);
        sendQueuedRequests(() -> backend.countRequests("POST /log/log", "KEPT") == 2);

        backend.setDown(true);
        pc.recordEvent("DROPPED", null, false);
        for (int attempt = 1; attempt <= 3; attempt++) {
            final int expected = attempt;
            sendQueuedRequests(() -> backend.countRequests("POST /log/log", "DROPPED") == expected);
        }
        pc.recordEvent("FORGOTTEN", null, false);
        sendQueuedRequests(() -> backend.countRequests("POST /log/log", "FORGOTTEN") == 1);
        pc.setOptInResponse(new OptInResponse(false, null));
        final AtomicBoolean optedOut = new AtomicBoolean();
        pc.runOnStateThread(new Runnable() {
            public void run() {
                optedOut.set(true);
            }
        });
        assertTrue(Host.await(optedOut::get));

        backend.setDown(false);
        sendQueuedRequests(() -> true);
        assertEquals(2, backend.countRequests("POST /log/log", "KEPT"));
        assertEquals(3, backend.countRequests("POST /log/log", "DROPPED"));
        assertEquals(1, backend.countRequests("POST /log/log", "FORGOTTEN"));
    }

    @Test
    public void savedStateBringsTheSameConfigurationBack() throws Exception {
        PCSingleton.Configuration before = Host.launch().getConfiguration();
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(PCSingleton.getInstance().saveState());
        parcel.setDataPosition(0);
        Bundle state = parcel.readBundle(getClass().getClassLoader());

        Host.reset();
        PCSingleton.initialize(Host.app(), state);
        PCSingleton.Configuration after = PCSingleton.getInstance().getConfiguration();
        assertEquals(before.getAppId(), after.getAppId());
        assertEquals(before.getShopURL(), after.getShopURL());
        assertEquals(before.getLoggingURL(), after.getLoggingURL());
        assertEquals(before.isDebugEnabled(), after.isDebugEnabled());
        assertEquals(before.getHostWhitelist().toString(), after.getHostWhitelist().toString());
    }

    @Test
    public void aRecreatedOptInPromptShowsAgainWithinTwoMinutes() throws Exception {
        Host.launch();
        assertTrue(Host.await(() -> shadowOf(Host.app()).peekNextStartedActivity() != null));
        ActivityController<NativeOptInActivity> prompt = Robolectric.buildActivity(NativeOptInActivity.class,
                shadowOf(Host.app()).getNextStartedActivity()).setup();
        prompt.recreate();
        assertFalse(prompt.get().isFinishing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.await(() -> PCSingleton.getInstance().getDeviceUserKey() != null));
    }

    @Test
    public void theDefaultConfigurationTrustsTheSdksOwnHostsAndLogsTheSandboxToTheSandbox() throws Exception {
        Method manifest = PCSingleton.Configuration.class.getDeclaredMethod("defaultManifest");
        manifest.setAccessible(true);
        @SuppressWarnings("unchecked")
        PCSingleton.Configuration defaults = new PCSingleton.Configuration(
                (Set<Configuration.ManifestEntry<?>>) manifest.invoke(null), null, "app");
        assertTrue(UriUtils.uriMatchesHostWhitelist("https://api.evsavio.com/store", defaults.getHostWhitelist()));
        assertTrue(UriUtils.uriMatchesHostWhitelist("https://evsavio.com/", defaults.getHostWhitelist()));
        assertFalse(UriUtils.uriMatchesHostWhitelist("https://evsavio.com.example.org/", defaults.getHostWhitelist()));

        assertEquals("https://events.evsavio.com/v2/log", defaults.getLoggingURL());
        defaults.setSandboxMode(true);
        assertEquals("https://sandbox.evsavio.com/v2/log", defaults.getLoggingURL());
        assertEquals("https://sandbox.evsavio.com/v2/sessions", defaults.getSessionsURL());
    }
}
