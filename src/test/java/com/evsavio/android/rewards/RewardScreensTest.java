package com.evsavio.android.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsavio.android.EvsaVio;
import com.evsavio.android.Host;
import com.evsavio.android.PCSingleton;
import com.evsavio.android.R;
import com.evsavio.android.optin.WebViewOptInActivity;
import com.evsavio.standin.BackendStandIn;

import java.net.URLEncoder;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The SDK's screens, each started with its intent as the host or the SDK starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardScreensTest {
    private BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        backend = BackendStandIn.start();
        Host.reset();
    }

    private static void callPage(RewardsActivity activity, String method, String argumentsJson)
            throws Exception {
        WebView webView = activity.getWebView();
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "native://" + method + "?" + URLEncoder.encode(argumentsJson, "UTF-8"));
    }

    /**
     * The shadow web view loads no real page, so onPageFinished is called directly.
     */
    private static void finishLoading(RewardsActivity activity) {
        WebView webView = activity.getWebView();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
    }

    private static PCSingleton optedIn() throws Exception {
        Host.launch();
        return Host.answerOptIn(true);
    }

    @Test
    public void theShopLoadsTheStoreAndDoesWhatItsPageAsks() throws Exception {
        final PCSingleton pc = optedIn();
        String storeUrl = EvsaVio.getShopIntent().getStringExtra("url");
        EvsaVio.openShop();
        ShopActivity shop = Host.startNextActivity();
        assertEquals(storeUrl, shadowOf(shop.getWebView()).getLastLoadedUrl());
        // The progress dialog shows until the page finishes; then it closes and the web view
        // becomes visible.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        finishLoading(shop);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, shop.getWebView().getVisibility());

        // The baseline is read only once transactions are initialized, so the one extra sync comes
        // from purchaseComplete.
        assertTrue(Host.await(() -> Host.productTransactionsInitialized()));
        final int syncs = backend.countRequests("GET /v2/vouchers");
        callPage(shop, "purchaseComplete", "[\"" + Host.app().getPackageName() + "\"]");
        assertTrue(Host.await(() -> backend.countRequests("GET /v2/vouchers") == syncs + 1));

        // openUrl starts a browser VIEW intent; launchApplication opens the market details page.
        callPage(shop, "openUrl", "[\"http://example.com/help\"]");
        Intent browser = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.com/help", browser.getDataString());
        callPage(shop, "launchApplication", "[\"com.example.game\"]");
        assertEquals("market://details?id=com.example.game",
                shadowOf(Host.app()).getNextStartedActivity().getDataString());

        // The page answers through a cookie on the backend's origin whose value is URL-encoded
        // JSON.
        CookieManager.getInstance().setCookie(backend.getBaseUrl(),
                "optIn=" + URLEncoder.encode("{\"optedIn\":false,\"context\":\"shop\"}", "UTF-8"));
        callPage(shop, "setOptInStateFromCookie", "[\"" + backend.getBaseUrl() + "/store\",\"optIn\"]");
        // optedIn false in the cookie marks the user as opted out.
        assertTrue(pc.getOptInState().getHasOptedOut());

        callPage(shop, "close", "[]");
        assertTrue(shop.isFinishing());
    }

    @Test
    public void aPageErrorShowsTheRetryDialogAndRetryReloads() throws Exception {
        optedIn();
        EvsaVio.openShop();
        ShopActivity shop = Host.startNextActivity();
        WebView webView = shop.getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // After a load error the page stays hidden even if onPageFinished follows.
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", webView.getUrl());
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Host.app().getString(R.string.pc_rewards_error_dialog_content_error_message),
                shadowOf(retry).getMessage().toString());
        client.onPageFinished(webView, webView.getUrl());
        assertEquals("no page is shown after an error", View.INVISIBLE, webView.getVisibility());
        // Positive retries with a reload; negative closes the shop.
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", webView.getUrl());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shop.isFinishing());
    }

    @Test
    public void theShopReloadsOnResumeOnlyOnceItsPeriodHasPassed() throws Exception {
        optedIn();
        EvsaVio.openShop();
        Intent intent = shadowOf(Host.app()).getNextStartedActivity();
        ActivityController<ShopActivity> controller = Robolectric.buildActivity(ShopActivity.class, intent).setup();
        ShopActivity shop = controller.get();
        finishLoading(shop);
        // Resuming within the period only runs JavaScript in the page and does not reload.
        controller.pause().resume();
        assertEquals(0, shadowOf(shop.getWebView()).getReloadInvocations());
        assertTrue(shadowOf(shop.getWebView()).getLastLoadedUrl().startsWith("javascript:"));
        // Moving looper time on by 15 minutes passes the reload period, so the next resume reloads
        // once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        controller.pause().resume();
        assertEquals(1, shadowOf(shop.getWebView()).getReloadInvocations());
    }

    @Test
    public void theNotificationScreenReportsDisplayCancelAndClose() throws Exception {
        final PCSingleton pc = optedIn();
        assertTrue(Host.await(() -> Host.pendingNotificationUrl() != null));
        // The notification starts after a delay; 61 seconds of looper time lets it start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        NotificationActivity notification = Host.startNextActivity();
        assertEquals(backend.getBaseUrl() + "/notification",
                shadowOf(notification.getWebView()).getLastLoadedUrl());
        assertNull("displayed, so no longer pending", Host.pendingNotificationUrl());

        // Cancelling finishes the screen, rate-limits notifications and clears the pending intent;
        // display and cancel are each logged once.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notification.isFinishing());
        assertTrue(Host.notificationRateLimited());
        assertNull(pc.getPendingNotificationIntent());
        assertTrue(Host.awaitSent(() -> backend.countRequests("POST /log/log", "NOTIFICATION_DISPLAYED") == 1
                && backend.countRequests("POST /log/log", "NOTIFICATION_CANCELLED") == 1));
    }

    @Test
    public void theWebOptInPromptTakesThePagesAnswer() throws Exception {
        // The backend asks for the web prompt, so launching starts WebViewOptInActivity.
        backend.setOptInDialogType("web");
        Host.launch();
        assertTrue(Host.await(() -> shadowOf(Host.app()).peekNextStartedActivity() != null));
        WebViewOptInActivity prompt = Host.startNextActivity();
        assertEquals(backend.getBaseUrl() + "/optin", shadowOf(prompt.getWebView()).getLastLoadedUrl());
        finishLoading(prompt);

        CookieManager.getInstance().setCookie(backend.getBaseUrl(),
                "optIn=" + URLEncoder.encode("{\"optedIn\":true,\"context\":\"web\"}", "UTF-8"));
        // The cookie gives the answer and close counts one dismissal; the opt-in is then posted
        // with source=dialog.
        callPage(prompt, "setOptInStateFromCookie", "[\"" + backend.getBaseUrl() + "/optin\",\"optIn\"]");
        callPage(prompt, "close", "[]");
        final PCSingleton pc = PCSingleton.getInstance();
        assertEquals(1, pc.getOptInState().getDismissalCount());
        assertTrue(Host.await(() -> Host.deviceUserKey() != null));
        assertEquals(1, backend.countRequests("POST /v2/sdk_opt_in", "source=dialog"));
    }

    @Test
    public void aRewardPageReportsItsDisplayOnce() throws Exception {
        optedIn();
        String url = backend.getBaseUrl() + "/notification";
        DisplayRewardActivity reward = Robolectric.buildActivity(DisplayRewardActivity.class,
                new Intent(Host.app(), DisplayRewardActivity.class).putExtra("url", url)).setup().get();
        assertEquals(url, shadowOf(reward.getWebView()).getLastLoadedUrl());
        // Finishing twice must still log REWARD_DISPLAYED only once.
        finishLoading(reward);
        finishLoading(reward);
        assertTrue(Host.awaitSent(() -> backend.countRequests("POST /log/log", "REWARD_DISPLAYED") > 0));
        // Sleeping, sending the queue and waiting out one more await give a second display log
        // time to arrive before counting.
        Thread.sleep(500);
        Host.processRequestQueue();
        Host.await(() -> false);
        assertEquals(1, backend.countRequests("POST /log/log", "REWARD_DISPLAYED"));
    }

    @Test
    public void theWelcomeScreenShowsItsTextsDismissesItselfAndOpensTheShop() throws Exception {
        optedIn();
        // A short dismiss delay closes the screen by itself; a negative one keeps it open.
        final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class,
                new Intent(Host.app(), WelcomeActivity.class)
                        .putExtra(WelcomeActivity.EXTRA_DISMISS_DELAY, 50L)).setup().get();
        assertEquals("Welcome to", text(welcome.findViewById(R.id.pc_rewards_welcome_welcome_text)));
        assertEquals("EvsaVio", text(welcome.findViewById(R.id.pc_rewards_welcome_pocket_change_text)));
        assertTrue(Host.await(welcome::isFinishing));

        WelcomeActivity kept = Robolectric.buildActivity(WelcomeActivity.class,
                new Intent(Host.app(), WelcomeActivity.class)
                        .putExtra(WelcomeActivity.EXTRA_DISMISS_DELAY, -1L)).setup().get();
        // Three and a half seconds of real time, and with a negative delay the screen must still
        // be open.
        Thread.sleep(3500);
        assertFalse("a negative delay keeps it open", kept.isFinishing());
        kept.openShop(null);
        assertTrue(kept.isFinishing());
        assertEquals(ShopActivity.class.getName(),
                shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theRewardGrantedScreenShowsTheRewardAndTheApp() throws Exception {
        optedIn();
        Intent intent = new Intent(Host.app(), RewardGrantedActivity.class)
                .putExtra(RewardGrantedActivity.EXTRA_REWARD_AMOUNT, 3)
                .putExtra(RewardGrantedActivity.EXTRA_REWARD_NAME, "gems");
        ActivityController<RewardGrantedActivity> controller =
                Robolectric.buildActivity(RewardGrantedActivity.class, intent).setup();
        RewardGrantedActivity granted = controller.get();
        assertEquals("3", text(granted.findViewById(R.id.pc_rewards_reward_granted_reward_amount)));
        assertEquals("gems", text(granted.findViewById(R.id.pc_rewards_reward_granted_reward_name)));
        // The app line uses the host app's label from the package manager.
        CharSequence label = Host.app().getPackageManager().getApplicationLabel(Host.app().getApplicationInfo());
        assertEquals("Earned in " + label, text(granted.findViewById(R.id.pc_rewards_reward_granted_app_name)));
        assertNotNull(((ImageView) granted.findViewById(R.id.pc_rewards_reward_granted_app_icon)).getDrawable());
        Button shop = (Button) granted.findViewById(R.id.pc_rewards_reward_granted_shop_button);
        assertEquals("Shop", shop.getText().toString());
        assertNotNull("the cart icon", shop.getCompoundDrawables()[0]);

        // A new intent with only an amount updates the amount and hides the name.
        controller.newIntent(new Intent(Host.app(), RewardGrantedActivity.class)
                .putExtra(RewardGrantedActivity.EXTRA_REWARD_AMOUNT, 7));
        assertEquals("7", text(granted.findViewById(R.id.pc_rewards_reward_granted_reward_amount)));
        assertEquals(View.INVISIBLE,
                granted.findViewById(R.id.pc_rewards_reward_granted_reward_name).getVisibility());

        shop.performClick();
        assertTrue(granted.isFinishing());
        assertEquals(ShopActivity.class.getName(),
                shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
        // A fresh instance for the close button, since the first one has already finished.
        RewardGrantedActivity closed = Robolectric.buildActivity(RewardGrantedActivity.class, intent).setup().get();
        closed.findViewById(R.id.pc_rewards_reward_granted_close_button).performClick();
        assertTrue(closed.isFinishing());
    }

    @Test
    public void theExternalShopOpensTheStoreAndAnswersOnlyItsOwnNonce() throws Exception {
        optedIn();
        ActivityController<ExternalShopActivity> controller =
                Robolectric.buildActivity(ExternalShopActivity.class).setup();
        ExternalShopActivity shop = controller.get();
        Intent store = awaitStartedActivity();
        assertTrue(store.getDataString().startsWith(backend.getBaseUrl() + "/store?"));
        // The store URL carries this activity's nonce and package; later intents must bring the
        // same nonce back.
        assertTrue(store.getDataString().contains("nonce=" + shop.nonce));
        assertTrue(store.getDataString().contains("package=" + Host.app().getPackageName()));

        // An intent with the wrong nonce only reopens the store and launches nothing.
        controller.newIntent(new Intent(ExternalShopActivity.ACTION_LAUNCH_APPLICATION,
                Uri.parse("package:com.example.game")).putExtra(ExternalShopActivity.EXTRA_NONCE, shop.nonce + 1));
        assertTrue("a wrong nonce only reloads the shop", awaitStartedActivity().getDataString().contains("/store?"));
        controller.newIntent(new Intent(ExternalShopActivity.ACTION_LAUNCH_APPLICATION,
                Uri.parse("package:com.example.game")).putExtra(ExternalShopActivity.EXTRA_NONCE, shop.nonce));
        assertEquals("market://details?id=com.example.game", awaitStartedActivity().getDataString());

        // Closing without the nonce does not finish and reopens the store, which the next wait
        // takes off the queue.
        controller.newIntent(new Intent(ExternalShopActivity.ACTION_CLOSE_SHOP));
        assertFalse(shop.isFinishing());
        awaitStartedActivity();
        controller.newIntent(new Intent(ExternalShopActivity.ACTION_CLOSE_SHOP)
                .putExtra(ExternalShopActivity.EXTRA_NONCE, shop.nonce));
        assertTrue(shop.isFinishing());
    }

    @Test
    public void theExternalShopShowsItsErrorDialogWithoutAUrl() throws Exception {
        // Launched without answering the opt-in, the shop has no URL to open and shows its error
        // dialog.
        Host.launch();
        ExternalShopActivity shop = Robolectric.buildActivity(ExternalShopActivity.class).setup().get();
        assertTrue(Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Host.app().getString(R.string.pc_rewards_shop_error_dialog_message),
                shadowOf(error).getMessage().toString());
        // Positive retries, showing progress and then the error again; negative finishes the shop.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("retry shows the progress again", ShadowDialog.getLatestDialog() != error);
        assertTrue(Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != error));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shop.isFinishing());
    }

    /**
     * Takes the started activity off the queue, so each call sees the next one.
     */
    private static Intent awaitStartedActivity() throws Exception {
        assertTrue(Host.await(() -> shadowOf(Host.app()).peekNextStartedActivity() != null));
        return shadowOf(Host.app()).getNextStartedActivity();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
