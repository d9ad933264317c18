package com.evsavio.example;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.evsavio.android.APIRequestExecutor;
import com.evsavio.android.BankActivity;
import com.evsavio.android.EvsaVio;
import com.evsavio.android.Host;
import com.evsavio.android.PCSettings;
import com.evsavio.android.PCSingleton;
import com.evsavio.android.R;
import com.evsavio.android.TokenCounter;
import com.evsavio.android.installer.AbstractAppInstallActivity;
import com.evsavio.android.installer.AcceptPermissionsActivity;
import com.evsavio.android.installer.AndroidMarketSession;
import com.evsavio.android.installer.AppInstallActivity;
import com.evsavio.android.installer.BackgroundAppInstallActivity;
import com.evsavio.android.purchasing.client.PurchasingActivity;
import com.evsavio.android.purchasing.client.PurchasingRequestExecutor;
import com.evsavio.android.purchasing.providers.google.MarketBillingRequestExecutor;
import com.evsavio.android.rewards.DisplayRewardActivity;
import com.evsavio.android.rewards.ExternalShopActivity;
import com.evsavio.android.rewards.RewardGrantedActivity;
import com.evsavio.android.rewards.WelcomeActivity;
import com.evsavio.standin.BackendStandIn;
import com.evsavio.standin.MarketBillingStandIn;
import com.evsavio.standin.StorefrontStandIn;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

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
        // Run and webOptIn each reset the host before building the host activity, right after
        // starting their own back end.
        Host.reset();
        Robolectric.buildActivity(ExampleHostActivity.class).setup();

        // The SDK fetches its opt-in prompt and announces it; the host's receiver starts it.
        Host.await(() -> shadowOf(Host.app()).peekNextStartedActivity() != null);
        Activity prompt = Host.startNextActivity();
        System.out.println("Prompt shown: " + prompt.getClass().getSimpleName());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A non-null shop intent is the sign that the opt-in answer has been taken.
        Host.await(() -> EvsaVio.getShopIntent() != null);
        // get(0) takes the first device user key this back end recorded since it was started at
        // the top of the run.
        final String key = backend.getDeviceUserKeys().get(0);
        System.out.println("Device user key: " + key);

        // The host is launched again: a new session. Then the queued events go out on their alarm.
        Robolectric.buildActivity(ExampleHostActivity.class).setup();
        // The session post comes from the second launch. The log post goes through awaitSent, not
        // await.
        Host.await(() -> backend.countRequests("POST /log/sessions") > 0);
        Host.awaitSent(() -> backend.countRequests("POST /log/log") > 0);

        EvsaVio.grantReward("coins", 5);
        Host.await(() -> backend.getBalance(key).containsKey("coins"));
        System.out.println("Balance at the back end: " + backend.getBalance(key));

        // The purchase is added and the update is broadcast only after the product transactions
        // are initialized.
        Host.await(Host::productTransactionsInitialized);
        String transactionId = backend.addPurchase(key, "sword");
        // The data is a package: URI naming this app's own package.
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

        // A granted reward makes the stand-in offer a notification. Once the prompt's rate limit
        // has passed on the host's clock, the host's receiver starts it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // peek leaves the intent queued, so startNextActivity below still gets the same
        // notification.
        Intent notification = shadowOf(Host.app()).peekNextStartedActivity();
        System.out.println("Notification started: " + notification.getComponent().getShortClassName()
                + " " + notification.getStringExtra("url"));

        // The SDK's screens, started as the SDK or the host starts them.
        Activity notificationScreen = Host.startNextActivity();
        System.out.println("Notification screen shows: "
                + shadowOf(Host.webView(notificationScreen)).getLastLoadedUrl());
        EvsaVio.openShop();
        Activity shop = Host.startNextActivity();
        System.out.println("Shop screen shows: " + shadowOf(Host.webView(shop)).getLastLoadedUrl());
        // Built directly with the same amount and name as the reward granted above.
        Activity granted = Robolectric.buildActivity(RewardGrantedActivity.class,
                new Intent(Host.app(), RewardGrantedActivity.class)
                        .putExtra(RewardGrantedActivity.EXTRA_REWARD_AMOUNT, 5)
                        .putExtra(RewardGrantedActivity.EXTRA_REWARD_NAME, "coins")).setup().get();
        System.out.println("Reward granted screen: " + ((TextView) granted.findViewById(
                R.id.pc_rewards_reward_granted_reward_amount)).getText() + " coins");
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        System.out.println("Welcome screen: " + ((TextView) welcome.findViewById(
                R.id.pc_rewards_welcome_pocket_change_text)).getText());
        Activity display = Robolectric.buildActivity(DisplayRewardActivity.class,
                new Intent(Host.app(), DisplayRewardActivity.class)
                        .putExtra(DisplayRewardActivity.EXTRA_URL, backend.getBaseUrl() + "/notification"))
                .setup().get();
        System.out.println("Reward display screen shows: " + shadowOf(Host.webView(display)).getLastLoadedUrl());
        Robolectric.buildActivity(ExternalShopActivity.class).setup();
        Host.await(() -> shadowOf(Host.app()).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent from the queue, so later checks only see newer
        // starts.
        System.out.println("External shop opens: " + shadowOf(Host.app()).getNextStartedActivity().getDataString());
        // The welcome screen finishes on its own after a while, so this waits rather than checking
        // once.
        Host.await(welcome::isFinishing);
        System.out.println("Welcome screen dismissed itself: " + welcome.isFinishing());

        // The bank, with the storefront and billing stand-ins that the host installs and binds,
        // and the token counter that the host puts on its activity.
        StorefrontStandIn.install(Host.app());
        MarketBillingStandIn.install(Host.app());
        Activity bank = Robolectric.buildActivity(BankActivity.class).setup().get();
        WebView bankPage = (WebView) bank.findViewById(R.id.pcBank);
        Host.await(() -> shadowOf(bankPage).getLastLoadedUrl() != null);
        System.out.println("Bank page: " + shadowOf(bankPage).getLastLoadedUrl());
        shadowOf(bankPage).getWebViewClient().shouldOverrideUrlLoading(bankPage, "evsavio://purchase-item?sku=sword");
        System.out.println("The bank's purchase starts: "
                + shadowOf(bank).getNextStartedActivityForResult().intent.getComponent().getShortClassName());
        shadowOf(bankPage).getWebViewClient().shouldOverrideUrlLoading(bankPage, "evsavio://success");
        System.out.println("The bank's success finishes it: " + bank.isFinishing());
        Activity gameScreen = Robolectric.buildActivity(Activity.class).setup().get();
        TokenCounter counter = new TokenCounter(gameScreen);
        // The counter is set before it is shown and again after, so the text read below comes
        // after an update to a shown counter.
        counter.setValues(12, 0, false);
        counter.show();
        counter.setValues(11, 0, false);
        ViewGroup content = (ViewGroup) gameScreen.findViewById(android.R.id.content);
        // The counter's view is taken as the first child of the last view added to the content, so
        // this relies on the counter being the last thing added.
        View counterView = ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
        System.out.println("Token counter shows: "
                + ((TextView) counterView.findViewById(R.id.pcTokenCountText)).getText());
        counterView.performClick();
        System.out.println("Clicking it opens: "
                + shadowOf(Host.app()).getNextStartedActivity().getComponent().getShortClassName());

        // The system announces a newly installed app.
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        // The package is installed before ACTION_PACKAGE_ADDED is sent, so it exists when it is
        // announced.
        shadowOf(Host.app().getPackageManager()).installPackage(game);
        Host.sendSystemBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED,
                Uri.fromParts("package", game.packageName, null)));
        // The second argument narrows the count to requests that carry the package name.
        Host.await(() -> backend.countRequests("POST /v2/apps", game.packageName) > 0);

        // Events and exceptions are queued while the back end is down, and sent once it is back.
        backend.setDown(true);
        PCSingleton.getInstance().recordEvent("LEVEL_UP", null, false);
        PCSingleton.getInstance().recordException(new IllegalStateException("example"), true, false);
        Host.processRequestQueue();
        Host.await(() -> backend.countRequests("POST /log/log", "LEVEL_UP") > 0);
        backend.setDown(false);
        // While the back end is down, the forced queue run posts LEVEL_UP once. A count above 1
        // means it was posted again after the back end came back.
        Host.awaitSent(() -> backend.countRequests("POST /log/log", "APP_INSTALLED") > 0
                && backend.countRequests("POST /log/log", "LEVEL_UP") > 1);

        // The saved state brings the same configuration back.
        Bundle state = PCSingleton.getInstance().saveState();
        System.out.println("Saved configuration: app id "
                + ((PCSingleton.Configuration) state.getParcelable("config")).getAppId());

        // The older integration: its settings, and a request through its executor.
        System.out.println("Older settings' bank url: " + PCSettings.createInstance(Host.app()).getBankURL());
        // An AtomicReference, so the value set by the callback is seen by the await below,
        // whatever thread it runs on.
        AtomicReference<JSONObject> answer = new AtomicReference<JSONObject>();
        new APIRequestExecutor(false).submitAPIRequest(ExampleHostActivity.APP_ID,
                backend.getBaseUrl() + "/v1/sessions", null, null, answer::set, () -> { });
        Host.await(() -> answer.get() != null);
        System.out.println("Older executor's answer: " + answer.get());

        printRequests(backend);
    }

    /** A first launch that gets the stand-in's web opt-in prompt, which the page answers. */
    @Test
    public void webOptIn() throws Exception {
        final BackendStandIn backend = BackendStandIn.start();
        backend.setOptInDialogType("web");
        Host.reset();
        Robolectric.buildActivity(ExampleHostActivity.class).setup();
        Host.await(() -> shadowOf(Host.app()).peekNextStartedActivity() != null);
        Activity prompt = Host.startNextActivity();
        WebView page = Host.webView(prompt);
        System.out.println("Prompt shown: " + prompt.getClass().getSimpleName() + " on "
                + shadowOf(page).getLastLoadedUrl());
        // The cookie value is the URL-encoded JSON {"optedIn":true}.
        CookieManager.getInstance().setCookie(backend.getBaseUrl(),
                "optIn=" + URLEncoder.encode("{\"optedIn\":true}", "UTF-8"));
        // The order matters here. The cookie must be set before setOptInStateFromCookie runs, and
        // close comes last. The argument is a URL-encoded JSON array holding the cookie's URL and
        // name.
        for (String call : new String[] {"setOptInStateFromCookie?"
                + URLEncoder.encode("[\"" + backend.getBaseUrl() + "/optin\",\"optIn\"]", "UTF-8"), "close"}) {
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "native://" + call);
        }
        Host.await(() -> EvsaVio.getShopIntent() != null);
        System.out.println("Device user key after the page's answer: " + backend.getDeviceUserKeys());
        printRequests(backend);
    }

    /** Purchases through the storefront and billing stand-ins, which the host installs and binds. */
    @Test
    public void purchasing() throws Exception {
        StorefrontStandIn.install(Host.app());
        MarketBillingStandIn.install(Host.app());
        // Both requests run on one thread other than the test's. The test thread waits through
        // Host.await until each future is done, so get() then returns without blocking.
        ExecutorService background = Executors.newSingleThreadExecutor();
        Future<Boolean> supported = background.submit(() -> new PurchasingRequestExecutor(Host.app())
                .execute(new PurchasingRequestExecutor.PurchasingSupportedRequest(ExampleHostActivity.APP_ID)));
        Host.await(supported::isDone);
        System.out.println("Storefront purchasing supported: " + supported.get());
        Future<Integer> billing = background.submit(() -> {
            Bundle request = new Bundle();
            request.putString("BILLING_REQUEST", "CHECK_BILLING_SUPPORTED");
            return new MarketBillingRequestExecutor(Host.app()).execute(request).getInt("RESPONSE_CODE");
        });
        Host.await(billing::isDone);
        System.out.println("Market billing CHECK_BILLING_SUPPORTED: " + billing.get());
        // Shutting down here lets the background thread end once both requests have finished.
        background.shutdown();

        Activity purchase = Robolectric.buildActivity(PurchasingActivity.class,
                new Intent(Host.app(), PurchasingActivity.class)
                        .putExtra("itemId", ExampleHostActivity.APP_ID).putExtra("appId", "sword"))
                .setup().get();
        Host.await(() -> shadowOf(purchase).peekNextStartedActivityForResult() != null);
        Intent screenIntent = shadowOf(purchase).getNextStartedActivityForResult().intent;
        Activity screen = Robolectric.buildActivity(StorefrontStandIn.PurchaseScreen.class, screenIntent)
                .setup().get();
        // The screen was built apart from the purchase, so its result code is handed back by hand,
        // with null data.
        shadowOf(purchase).receiveResult(screenIntent, shadowOf(screen).getResultCode(), null);
        System.out.println("Purchase through the storefront stand-in (unpaid): result "
                + shadowOf(purchase).getResultCode());
    }

    /** The installer, started as the bank starts it; the host adds the account and the system
     *  announces the installed package. */
    @Test
    public void installer() throws Exception {
        // The account and its auth token are in place before any installer activity is built.
        Account account = new Account("player@example.com", AbstractAppInstallActivity.ACCOUNT_TYPE);
        shadowOf(AccountManager.get(Host.app())).addAccount(account);
        AccountManager.get(Host.app()).setAuthToken(account, AbstractAppInstallActivity.AUTH_TOKEN_TYPE, "token");

        Activity marketPage = Robolectric.buildActivity(AppInstallActivity.class,
                new Intent(Host.app(), AppInstallActivity.class).setData(Uri.parse("package:com.example.game")))
                .setup().get();
        System.out.println("Market page opened: " + shadowOf(Host.app()).getNextStartedActivity().getDataString());
        announceInstall("com.example.game");
        System.out.println("Market page install result: " + shadowOf(marketPage).getResultCode()
                + " " + shadowOf(marketPage).getResultIntent().getData());

        Activity automatic = Robolectric.buildActivity(AppInstallActivity.class,
                new Intent(Host.app(), AppInstallActivity.class).setData(Uri.parse("package:com.example.puzzle"))
                        .putExtra(AppInstallActivity.EXTRA_INSTALL_AUTOMATICALLY, true)).setup().get();
        // The automatic install adds the first install request.
        Host.await(() -> !AndroidMarketSession.getInstallRequests().isEmpty());
        System.out.println("Automatic install initiated: " + AndroidMarketSession.getInstallRequests());
        announceInstall("com.example.puzzle");
        System.out.println("Automatic install result: " + shadowOf(automatic).getResultCode());

        Activity background = Robolectric.buildActivity(BackgroundAppInstallActivity.class).setup().get();
        // The background install adds the second, which is why get(1) below is that one.
        Host.await(() -> AndroidMarketSession.getInstallRequests().size() == 2);
        announceInstall(AbstractAppInstallActivity.DEFAULT_APP_PACKAGE_NAME);
        System.out.println("Background install: " + AndroidMarketSession.getInstallRequests().get(1)
                + ", result " + shadowOf(background).getResultCode());

        Activity prompt = Robolectric.buildActivity(AcceptPermissionsActivity.class,
                new Intent(Host.app(), AcceptPermissionsActivity.class).putExtra(
                        AcceptPermissionsActivity.EXTRA_PERMISSION_NAMES,
                        new String[] {"android.permission.INTERNET", "android.permission.CAMERA"})).setup().get();
        ListView list = (ListView) prompt.findViewById(R.id.pc_installer_permission_prompt_permission_list);
        // Row 1 is built straight from the adapter, without laying out the list.
        View row = list.getAdapter().getView(1, null, list);
        System.out.println("Permissions prompt: " + ((TextView) row.findViewById(
                R.id.pc_installer_permission_list_item_label)).getText() + ": " + ((TextView) row.findViewById(
                R.id.pc_installer_permission_list_item_permissions_list)).getText());
    }

    /**
     * This installs the package, then broadcasts it, then idles the main looper. That way the
     * receivers have run before the caller reads any result.
     */
    private static void announceInstall(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(Host.app().getPackageManager()).installPackage(info);
        Host.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", packageName, null)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void printRequests(BackendStandIn backend) {
        System.out.println("Requests the stand-in got:");
        for (String line : backend.getRequestLog()) {
            // The lazy match drops the first "device={...}}, " in each line, so "a device={x={y}},
            // b" prints as "a b".
            System.out.println("  " + line.replaceAll("device=\\{.*?\\}\\}, ", ""));
        }
    }
}
