/*
 * Forwards purchasing-supported broadcasts to PurchasingReceiverService. It retargets the same
 * intent, extras included, at that service's class and starts it. Any other action, or a null one,
 * is logged and dropped.
 */
package com.evsavio.android.purchasing.client;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evsavio.android.purchasing.PurchasingServiceConstants;

public class PurchasingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action == null || !action.equals(PurchasingServiceConstants.ACTION_PURCHASING_SUPPORTED)) {
            Log.e("PurchasingReceiver", "Unexpected action ["+action+"]");
        } else {
            Class clazz = PurchasingReceiverService.class;
            intent.setClass(context, clazz);

            // startService returns null when no such service can be found, and that case is only
            // logged.
            ComponentName componentName = context.startService(intent);
            if (componentName == null) {
                Log.e("PurchasingReceiver", "Service with class ["+clazz.getName()+"] does not exist");
            }
        }
    }
}
