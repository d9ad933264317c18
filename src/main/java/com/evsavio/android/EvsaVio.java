package com.evsavio.android;

import android.content.Context;
import android.content.Intent;

import java.util.Collection;

/**
 * Public interface for the EvsaVio SDK.
 */
public class EvsaVio {
    @Deprecated
    public static final String INTENT_EXTRA_LAUNCHED_FROM_OFFER =
        "com.evsavio.android.IsOfferLaunch";

    @Deprecated
    public static final String ACTION_NOTIFY_PENDING_DISPLAY_REWARD_INTENT =
        "com.evsavio.android.rewards.NOTIFY_PENDING_DISPLAY_REWARD_INTENT";

    /**
     * Broadcast action signalling that a notification intent is pending. To retrieve
     * the pending intent, call {@link EvsaVio#getPendingNotificationIntent()}.
     */
    public static final String ACTION_NOTIFY_PENDING_NOTIFICATION_INTENT =
        "com.evsavio.android.rewards.NOTIFY_PENDING_NOTIFICATION_INTENT";
    public static final String ACTION_UPDATE_PRODUCT_TRANSACTIONS =
        "com.evsavio.android.rewards.UPDATE_PRODUCT_TRANSACTIONS";
    /**
     * The broadcast intent used to signal product transaction(s) to the SDK.
     */
    public static final String ACTION_NOTIFY_PRODUCT_TRANSACTION =
        "com.evsavio.android.rewards.NOTIFY_PRODUCT_TRANSACTION";
    /**
     * The key of the JSON payload extra. ProductTransactionsReceiver reads the same "signed_data"
     * literal, so keep both in step.
     */
    public static final String PRODUCT_TRANSACTION_NOTIFICATION_EXTRA_SIGNED_DATA =
        "signed_data";
    /**
     * ProductTransactionsReceiver reads the same "signature" literal.
     */
    public static final String PRODUCT_TRANSACTION_NOTIFICATION_EXTRA_SIGNATURE =
        "signature";

    /**
     * Initializes the SDK.
     *
     * @param context an {@link android.app.Activity} or {@link android.app.Application}.
     * @param appId your PC appId.
     */
    public static void initialize(Context context, String appId) {
        // Test mode is off unless the three-argument overload is used.
        initialize(context, appId, false);
    }

    /**
     * Initializes the SDK.
     *
     * @param context an {@link android.app.Activity} or {@link android.app.Application}.
     * @param appId your PC appId.
     * @param testMode whether the SDK runs in test mode.
     */
    public static void initialize(Context context, String appId, boolean testMode) {
        PCSingleton.initialize(context, appId, testMode);
    }

    /**
     * Checks if the EvsaVio SDK is initialized.
     *
     * @return <code>true</code> if the SDK is initialized.
     */
    public static boolean isInitialized() {
        // getInstance() returns null until initialize() has run. The other methods here call it
        // without a null check, so they throw NullPointerException before initialization.
        return PCSingleton.getInstance() != null;
    }

    /**
     * @return the pending notification intent.
     */
    public static Intent getPendingNotificationIntent() {
        return PCSingleton.getInstance().getPendingNotificationIntent();
    }
    
    /**
     * @return the intent for launching the EvsaVio shop.
     */
    public static Intent getShopIntent() {
        // Passes the same "app" argument as openShop().
        return PCSingleton.getInstance().getShopIntent("app");
    }

    /**
     * Opens the EvsaVio shop from within your app.
     */
    public static void openShop() {
        PCSingleton.getInstance().openShop("app");
    }
    
    /**
     * Grants a custom reward to the user.
     *
     * @param rewardId the internal id of the reward to grant to the user.
     */
    public static void grantReward(String rewardId) {
        // The quantity defaults to 1.
        grantReward(rewardId, 1);
    }

    /**
     * Grants x custom rewards to the user with rewardId.
     *
     * @param rewardId the internal id of the reward to grant to the user.
     * @param quantity how many of rewardId to grant to the user.
     */
    public static void grantReward(String rewardId, int quantity) {
        PCSingleton.getInstance().grantReward(rewardId, quantity);
    }

    /**
     * Checks if the user purchased the item associated with the specified SKU.
     *
     * @param sku the configured SKU of the product that you would
     * like to check the purchase status of.
     */
    public static boolean hasPurchasedProduct(String sku) {
        PCSingleton pc = PCSingleton.getInstance();
        return pc.hasPurchasedProduct(sku);
    }

    /**
     * Returns the quantity purchased of the product with the specified SKU.
     *
     * @param sku the configured SKU of the product that you would
     * like to get the quantity of.
     */
    public static int getQuantityPurchasedForProduct(String sku) {
        PCSingleton pc = PCSingleton.getInstance();
        return pc.getQuantityPurchasedForProduct(sku);
    }

    /**
     * Acknowledges the product transactions with the given ids.
     *
     * @param transactionIds the transactionIds of successful transactions.
     */
    public static void acknowledgeProductTransactions(Collection<String> transactionIds) {
        // When called from ProductTransactionsReceiver, the ids come from a set, so duplicates are
        // already removed.
        PCSingleton.getInstance().acknowledgeProductTransactions(transactionIds);
    }
}
