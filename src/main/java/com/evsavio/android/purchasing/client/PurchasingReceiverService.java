/*
 * Handles queued intents one at a time on the IntentService worker thread. It hands each intent's
 * extras to the shared PurchasingResponseProcessor, which wakes whichever request is waiting for
 * that request id.
 */
package com.evsavio.android.purchasing.client;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class PurchasingReceiverService extends IntentService {
    public PurchasingReceiverService() {
        super("PurchasingReceiverService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String action = intent.getAction();
            // An intent without an action is rejected before its extras are touched.
            if (action == null) {
                throw new NullPointerException("action cannot be null");
            }

            Bundle extras = intent.getExtras();

            // The inner catch logs failures with the action and extras for context; the outer
            // catch covers the missing action, so no exception leaves onHandleIntent.
            try {
                PurchasingResponseProcessor.getInstance().processResponse(extras);
            } catch (Throwable thr) {
                Log.e("PurchasingReceiverService", "Error handling intent with action ["+action+"] data ["+extras+"]", thr);
            }
        } catch (Throwable thr) {
            Log.e("PurchasingReceiverService", "Error handling intent", thr);
        }
    }
}
