/*
 * Wraps an Activity so a caller can hide the soft keyboard, tell a named package that a purchase
 * finished, open an app or its store listing, and finish the activity.
 */
package com.evsavio.android.rewards;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.evsavio.android.content.ContextUtils;

public class RewardsWebViewInterface {

	private final Activity activity;
	
	public RewardsWebViewInterface(Activity activity) {
		this.activity = activity;
	}
	
	public void dismissKeyboard() {
		InputMethodManager imm = ContextUtils.getInputMethodManager(activity);
		View contentView = activity.findViewById(android.R.id.content);
		imm.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
	}
	
	public void purchaseComplete(String packageName) {
		Intent intent = new Intent("com.evsavio.android.rewards.UPDATE_PRODUCT_TRANSACTIONS");
		intent.setPackage(packageName);
		// setPackage limits delivery to that one package, and the data carries it again as a
		// package URI.
		intent.setData(Uri.fromParts("package", packageName, null));
		activity.sendBroadcast(intent);
	}
	
	public void launchApplication(String packageName) {
		try {
			Intent launchIntent;
			if (ContextUtils.appIsInstalled(activity, packageName)) {
				launchIntent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
			} else {
				launchIntent = new Intent(Intent.ACTION_VIEW);
				String uri = "market://details?id=" + packageName;
				launchIntent.setData(Uri.parse(uri));
			}
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(launchIntent);
		} catch (Throwable t) {
			Log.e("RewardsWebViewInterface", "Error launching application", t);
		}
	}
	
	public void close() {
		activity.finish();
	}
}
