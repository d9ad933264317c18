package com.evsavio.example;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.evsavio.android.EvsaVio;

/**
 * The host's part: initializes the SDK and shows its pending notification when told.
 */
public class ExampleHostActivity extends Activity {
    public static final String APP_ID = "example-app";

    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent notification = EvsaVio.getPendingNotificationIntent();
            if (notification != null) {
                startActivity(notification);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EvsaVio.initialize(this, APP_ID);
        IntentFilter filter = new IntentFilter(EvsaVio.ACTION_NOTIFY_PENDING_NOTIFICATION_INTENT);
        // With a data scheme set, the filter matches only broadcasts whose data is a package: URI,
        // so one sent without data is not received.
        filter.addDataScheme("package");
        registerReceiver(notificationReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        // This pairs with the registration in onCreate. Without it, the receiver outlives the
        // activity.
        unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }
}
