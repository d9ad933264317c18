package com.evsavio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsavio.android.content.ContextUtils;
import com.evsavio.android.installer.AppInstallActivity;
import com.evsavio.android.installer.BackgroundAppInstallActivity;
import com.evsavio.android.purchasing.client.PurchasingActivity;
import com.evsavio.standin.BackendStandIn;
import com.evsavio.standin.MarketBillingStandIn;
import com.evsavio.standin.StorefrontStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The bank page and its callbacks, with the back-end, storefront and billing stand-ins, and the
 * token counter that opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class BankTest {
    /**
     * Started fresh for each test, so its request counts begin at zero and tests compare only
     * increases.
     */
    private BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        // The backend must be running before the host launches, because the SDK's first requests
        // go to it during launch.
        backend = BackendStandIn.start();
        // Reset comes before launch, so the host builds a new SDK instance instead of one tied to
        // the application of an earlier test.
        Host.reset();
        StorefrontStandIn.install(Host.app());
        MarketBillingStandIn.install(Host.app());
        Host.launch();
        Host.answerOptIn(true);
        // Every test starts once the first voucher sync is done and none is in flight. A sync
        // asked for while one is in flight is dropped, so without this wait the sync counts below
        // might never rise.
        assertTrue(Host.await(Host::productTransactionsInitialized));
    }

    /** Opens the bank and waits for its page and for the sync that it starts. */
    private BankActivity openBank(Intent intent) throws Exception {
        // The count is taken before the activity is built, so only the sync that opening the bank
        // starts can raise it.
        int syncs = backend.countRequests("GET /v2/vouchers");
        final BankActivity bank = Robolectric.buildActivity(BankActivity.class, intent).setup().get();
        // The page URL is waited for first, since the sync check below also needs the queue to be
        // idle.
        assertTrue(Host.await(() -> shadowOf(webView(bank)).getLastLoadedUrl() != null));
        assertSynced(syncs);
        return bank;
    }

    private static WebView webView(BankActivity bank) {
        return (WebView) bank.findViewById(R.id.pcBank);
    }

    private static WebViewClient client(BankActivity bank) {
        return shadowOf(webView(bank)).getWebViewClient();
    }

    private static boolean callBack(BankActivity bank, String url) {
        return client(bank).shouldOverrideUrlLoading(webView(bank), url);
    }

    /**
     * Both conditions are required: the count has risen past the earlier value, and no sync is
     * still queued. The next step then starts from an idle queue.
     */
    private void assertSynced(final int syncsBefore) throws Exception {
        assertTrue(Host.await(() -> backend.countRequests("GET /v2/vouchers") > syncsBefore
                && Host.productTransactionsInitialized()));
    }

    @Test
    public void theBankSyncsThenLoadsItsUrlWithTheDeviceAndPurchasingFacts() throws Exception {
        // This device has no Android ID, so its telephony ID stands for it.
        shadowOf((TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId("352099001761481");
        Bundle custom = new Bundle();
        custom.putString("campaign", "spring");
        BankActivity bank = openBank(new Intent(Host.app(), BankActivity.class)
                .putExtra(BankActivity.EXTRA_CUSTOM_URL_PARAMS, custom));
        Uri url = Uri.parse(shadowOf(webView(bank)).getLastLoadedUrl());
        // Only the scheme, authority and path are compared here. Parameter order in the query does
        // not matter, since each parameter is checked by name below.
        assertEquals(backend.getBaseUrl() + "/bank", url.getScheme() + "://" + url.getAuthority() + url.getPath());
        assertEquals("example-app", url.getQueryParameter("app_id"));
        assertEquals("352099001761481", url.getQueryParameter("raw_device_id"));
        assertEquals(ContextUtils.getDeviceIdHash(Host.app()), url.getQueryParameter("device_id"));
        assertEquals("4.2.1", url.getQueryParameter("sdk_version"));
        assertEquals("0", url.getQueryParameter("tokens_ordered"));
        // Entries in the custom bundle become query parameters of their own.
        assertEquals("spring", url.getQueryParameter("campaign"));
        assertEquals("0", url.getQueryParameter("has_inapp_billing"));
        assertEquals("1", url.getQueryParameter("has_purchasing_app"));
        assertEquals("1", url.getQueryParameter("has_purchasing"));

        // The latest dialog after opening is the loading dialog. It must stay up until
        // onPageFinished, and it is checked only after the main looper idles.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        client(bank).onPageFinished(webView(bank), url.toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(loading.isShowing());
    }

    @Test
    public void theInsufficientTokensDialogComesFirstAndAPageErrorFinishes() throws Exception {
        // With this extra, the insufficient-tokens alert is the latest dialog. The loading dialog
        // shows only after the alert's neutral button is clicked.
        BankActivity bank = openBank(new Intent(Host.app(), BankActivity.class)
                .putExtra(BankActivity.EXTRA_SHOW_INSUFFICIENT_TOKENS_DIALOG, true));
        AlertDialog insufficient = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Host.app().getString(R.string.pc_bank_insufficient_tokens_dialog_message),
                shadowOf(insufficient).getMessage().toString());
        insufficient.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("loading shows after it", ShadowDialog.getLatestDialog().isShowing());

        // A connect error, even for a URL other than the page's, brings up the network error
        // alert. Closing that alert finishes the bank.
        client(bank).onReceivedError(webView(bank), WebViewClient.ERROR_CONNECT, "refused", "http://x");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Host.app().getString(R.string.pc_bank_network_error_dialog_message),
                shadowOf(error).getMessage().toString());
        error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bank.isFinishing());
    }

    @Test
    public void successFailureAndCancelFinishTheBank() throws Exception {
        // Each callback gets a newly opened bank, because the previous bank is already finishing.
        for (String callback : new String[] {"evsavio://success", "evsavio://failure", "evsavio://cancel"}) {
            BankActivity bank = openBank(new Intent(Host.app(), BankActivity.class));
            int syncs = backend.countRequests("GET /v2/vouchers");
            // Each of these returns true, so the web view does not try to load the scheme itself.
            // Only success is checked for a sync.
            assertTrue(callBack(bank, callback));
            assertTrue(callback, bank.isFinishing());
            if (callback.endsWith("success")) {
                assertSynced(syncs);
            }
        }
    }

    @Test
    public void theBrowserAndPurchaseCallbacksStartTheirScreensAndSyncOnReturn() throws Exception {
        BankActivity bank = openBank(new Intent(Host.app(), BankActivity.class));
        ShadowActivity shadow = shadowOf(bank);
        callBack(bank, "evsavio://launch-browser?url=" + Uri.encode("http://example.com/offer"));
        ShadowActivity.IntentForResult browser = shadow.getNextStartedActivityForResult();
        assertEquals("http://example.com/offer", browser.intent.getDataString());

        callBack(bank, "evsavio://purchase-item?sku=sword");
        ShadowActivity.IntentForResult purchase = shadow.getNextStartedActivityForResult();
        assertEquals(PurchasingActivity.class.getName(), purchase.intent.getComponent().getClassName());
        // The sku reaches the purchasing screen under the extra key "appId".
        assertEquals("sword", purchase.intent.getStringExtra("appId"));
        int syncs = backend.countRequests("GET /v2/vouchers");
        // Results come back in the reverse order of the starts. A successful purchase reloads the
        // page once and syncs. A canceled browser return finishes the bank, and it still syncs.
        shadow.receiveResult(purchase.intent, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(webView(bank)).getReloadInvocations());
        assertSynced(syncs);

        syncs = backend.countRequests("GET /v2/vouchers");
        shadow.receiveResult(browser.intent, Activity.RESULT_CANCELED, null);
        assertTrue(bank.isFinishing());
        assertSynced(syncs);
    }

    @Test
    public void theInstallCallbackStartsTheInstallerAndRedeemsTheOffer() throws Exception {
        BankActivity bank = openBank(new Intent(Host.app(), BankActivity.class));
        ShadowActivity shadow = shadowOf(bank);
        String redeem = backend.getBaseUrl() + "/redeem";
        // The installer gets the package as a "package:" URI. The auto flag is not passed on to
        // it.
        callBack(bank, "evsavio://install-app?package=com.example.game&auto=1&redemption_url=" + Uri.encode(redeem));
        Intent install = shadow.getNextStartedActivityForResult().intent;
        assertEquals(AppInstallActivity.class.getName(), install.getComponent().getClassName());
        assertEquals("package:com.example.game", install.getDataString());
        assertFalse("auto applies to the storefront only",
                install.hasExtra(AppInstallActivity.EXTRA_INSTALL_AUTOMATICALLY));

        // With bg=1 and no package, the background installer is chosen, and it gets the redemption
        // URL as an extra.
        callBack(bank, "evsavio://install-app?bg=1&redemption_url=" + Uri.encode(redeem));
        Intent background = shadow.getNextStartedActivityForResult().intent;
        assertEquals(BackgroundAppInstallActivity.class.getName(), background.getComponent().getClassName());
        assertEquals(redeem, background.getStringExtra(BackgroundAppInstallActivity.EXTRA_REDEMPTION_URL));

        // The game is registered as installed before the result arrives. The result echoes the
        // payload bundle of the request intent. With both in place, exactly one PUT to the
        // redemption URL follows, then a sync and a single reload.
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        shadowOf(Host.app().getPackageManager()).installPackage(game);
        int syncs = backend.countRequests("GET /v2/vouchers");
        shadow.receiveResult(install, Activity.RESULT_OK, new Intent()
                .setData(Uri.parse("package:com.example.game"))
                .putExtra(AppInstallActivity.EXTRA_RESULT_PAYLOAD,
                        install.getBundleExtra(AppInstallActivity.EXTRA_RESULT_PAYLOAD)));
        assertTrue(Host.await(() -> backend.countRequests("PUT /redeem") == 1));
        assertSynced(syncs);
        final WebView webView = webView(bank);
        assertTrue(Host.await(() -> shadowOf(webView).getReloadInvocations() == 1));
    }

    @Test
    public void signInPagesGetTheLoginEmail() throws Exception {
        // The name of this com.google account is the email written into each sign-in page.
        Account account = new Account("player@example.com", "com.google");
        shadowOf(AccountManager.get(Host.app())).addAccount(account);
        BankActivity bank = openBank(new Intent(Host.app(), BankActivity.class));
        // Each row holds a page URL and the script fragment expected in the URL loaded after that
        // page finishes. Each site is given its own field lookup.
        String[][] pages = {
                {"https://accounts.google.com/ServiceLogin", "getElementsByName('Email')[0].value='player@example.com'"},
                {"http://m.facebook.com/login.php", "getElementsByName('email')[0].value='player@example.com'"},
                {"https://api.twitter.com/oauth", "getElementById('username_or_email').value='player@example.com'"}};
        for (String[] page : pages) {
            client(bank).onPageFinished(webView(bank), page[0]);
            shadowOf(Looper.getMainLooper()).idle();
            // The loaded URL is the failure message, so a mismatch shows what was injected.
            assertTrue(shadowOf(webView(bank)).getLastLoadedUrl(),
                    shadowOf(webView(bank)).getLastLoadedUrl().contains(page[1]));
        }
    }

    @Test
    public void theTokenCounterShowsTheCountsAnimatesChangesAndOpensTheBank() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TokenCounter counter = new TokenCounter(host);
        // Calling show() before setValues and calling remove() before show() both throw
        // IllegalStateException. The AssertionError is not caught, because it is not that type.
        try {
            counter.show();
            throw new AssertionError("show() before setValues");
        } catch (IllegalStateException expected) {
        }
        try {
            counter.remove();
            throw new AssertionError("remove() before show()");
        } catch (IllegalStateException expected) {
        }

        counter.setValues(5, 0, false);
        counter.show();
        ViewGroup content = (ViewGroup) host.findViewById(android.R.id.content);
        // The counter adds its container as the last child of the content view.
        RelativeLayout container = (RelativeLayout) content.getChildAt(content.getChildCount() - 1);
        // The count is padded to two digits: 5 shows as "05".
        assertEquals("05", text(container, R.id.pcTokenCountText));
        TokenCounter.ContainerImageView image = TokenCounter.ContainerImageView.fromView(container);
        assertNotNull(image);

        // A lower count animates the text, and a higher count gives the image an animation
        // background. Zero turns the text red and also animates.
        counter.setValues(3, 0, false);
        assertNotNull("decrement animation", container.findViewById(R.id.pcTokenCountText).getAnimation());
        counter.setValues(7, 0, false);
        assertTrue("added animation", image.getBackground() instanceof AnimationDrawable);
        counter.setValues(0, 0, false);
        assertEquals(Color.RED, ((TextView) container.findViewById(R.id.pcTokenCountText)).getCurrentTextColor());
        assertTrue("out of tokens animation", image.getBackground() instanceof AnimationDrawable);

        // The gifted count is shown without padding: 4 shows as "4".
        counter.setValues(2, 4, false);
        assertEquals("4", text(container, R.id.pcGiftedTokenCountText));
        // The margins go on the container's first child, left first and then top.
        counter.setMargins(10, 20);
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) container.getChildAt(0).getLayoutParams();
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);

        // Clicking the counter opens the bank. The intent must carry FLAG_ACTIVITY_NEW_TASK.
        container.getChildAt(0).performClick();
        Intent bank = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(BankActivity.class.getName(), bank.getComponent().getClassName());
        assertTrue((bank.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // remove() empties the container and show() adds the one view back. An unlocked value
        // removes it again.
        counter.remove();
        assertEquals(0, container.getChildCount());
        counter.show();
        assertEquals(1, container.getChildCount());
        counter.setValues(0, 0, true);
        assertEquals("unlocked removes the view", 0, container.getChildCount());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
