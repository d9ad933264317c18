/*
 * Reacts to package broadcasts by recording app installs and telling the SDK singleton that
 * package state changed. Any failure during handling is logged in onReceive rather than thrown to
 * the host app. When several installed packages contain this same receiver class, only the one
 * whose package name sorts first does the work, so the others return early.
 */
package com.evsavio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

/**
 * Receives intents broadcast by the {@link android.content.pm.PackageManager}.
 */
public class PackageDataReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
        try {
            handleIntent(context, intent);
        }
        catch (Throwable e) {
            try {
                // The inner catch keeps even a failing log call from escaping onReceive.
                Log.e("PackageDataReceiver", "Error handling intent with action [" + intent.getAction() + "]", e);
            } catch (Throwable e2) { }
        }
    }

    private void handleIntent(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }

        // Package replacements are ignored
        if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false) &&
            (action.equals(Intent.ACTION_PACKAGE_ADDED) || action.equals(Intent.ACTION_PACKAGE_REMOVED)) ) {
            // Only add or remove broadcasts flagged EXTRA_REPLACING return here; other actions
            // carrying that extra still proceed.
            return;
        }

        PCSingleton pc = PCSingleton.getInstance();
        if (pc == null) {
            // Without an initialized singleton there is nowhere to record events, so the broadcast
            // is dropped.
            return;
        }

        // If there are multiple receivers that handle this intent,
        // the one from the first package (alphabetically) should handle the intent
        Intent broadcast = new Intent(intent);
        // Clearing the component makes the query return every receiver that matches the action and
        // data, not only an explicit target.
        broadcast.setComponent(null); // resolve all intent handlers
        List<ResolveInfo> resolves =
            context.getPackageManager().queryBroadcastReceivers(broadcast, 0);

        List<ResolveInfo> matches = new ArrayList<ResolveInfo>(resolves.size());
        for (ResolveInfo i : resolves) {
            ActivityInfo activityInfo = i.activityInfo;
            // Matches on class name alone, so copies of this receiver bundled in other packages
            // are counted too.
            if (activityInfo.name.equals(getClass().getName())) {
                matches.add(i);
            }
        }

        // Example: "com.a" and "com.b" both ship this receiver; after sorting "com.a" is first, so
        // the copy in "com.b" returns here and only "com.a" continues. With a single match no
        // sorting happens.
        if (matches.size() > 1) {
            Collections.sort(matches, new Comparator<ResolveInfo>() {
                    public int compare(ResolveInfo i1, ResolveInfo i2) {
                        return compareByPackage(i1, i2);
                    }
                    private int compareByPackage(ResolveInfo i1, ResolveInfo i2) {
                        return i1.activityInfo.packageName.compareTo(i2.activityInfo.packageName);
                    }
                });
            String packageName = context.getPackageName();
            if (!matches.get(0).activityInfo.packageName.equals(packageName)) {
                return;
            }
        }

        if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
            try {
                // The data URI has the form "package:<name>", so the scheme-specific part is the
                // package name.
                String packageName = intent.getData().getSchemeSpecificPart();
                PackageInfo pInfo =
                    context.getPackageManager().getPackageInfo(packageName, 0);

                JSONObject event = new JSONObject();
                event.put("packageName", packageName);
                event.put("versionCode", pInfo.versionCode);

                pc.recordEvent("APP_INSTALLED", event, false);
            }
            catch (Throwable e) {
                // In case we get a package manager exception or some other
                // NPE, don't let the app die.
                Log.w("PackageDataReceiver", "Error recording application install", e);
            }
        }

        // Runs for every action that got this far, including removals and installs whose recording
        // failed.
        pc.refreshPackageState();
        pc.notifyPackageChanged();
    }
}
