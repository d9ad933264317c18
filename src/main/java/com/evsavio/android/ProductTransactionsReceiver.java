/*
 * Turns a transaction broadcast into an acknowledgement: it parses the "signed_data" extra as
 * JSON, collects the transaction_id of each entry in its "rewards" array, and passes the set to
 * EvsaVio.acknowledgeProductTransactions once the SDK is initialized.
 */
package com.evsavio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for broadcast product transactions and acknowledges them with the SDK.
 */
public class ProductTransactionsReceiver extends BroadcastReceiver {

    private static final String TAG = "ProductTransactionsReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The literal equals EvsaVio.ACTION_NOTIFY_PRODUCT_TRANSACTION; any other action is
        // ignored.
        if (action == null || !action.equals("com.evsavio.android.rewards.NOTIFY_PRODUCT_TRANSACTION")) {
            return;
        }

        String signedData = intent.getStringExtra("signed_data");
        intent.getStringExtra("signature");

        // A HashSet drops duplicate transaction ids.
        Set<String> ids = new HashSet<String>();
        try {
            JSONObject data = new JSONObject(signedData);
            // A missing or null "rewards" acknowledges nothing; one malformed entry sends the
            // whole batch to the JSONException path, so no ids are acknowledged.
            if (data.isNull("rewards")) {
                return;
            }
            JSONArray rewards = data.getJSONArray("rewards");
            int numRewards = rewards.length();
            for (int i = 0; i < numRewards; i++) {
                JSONObject reward = rewards.getJSONObject(i);
                String transactionId = reward.getString("transaction_id");
                ids.add(transactionId);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error processing transaction notification", e);
            return;
        }

        if (EvsaVio.isInitialized()) {
            EvsaVio.acknowledgeProductTransactions(ids);
        } else {
            Log.e(TAG, "SDK not initialized, cannot acknowledge transactions");
        }
    }
}
