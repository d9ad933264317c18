/*
 * Shows a screen telling the user a reward was granted, built from the launching intent's amount
 * and optional name plus the host application's icon and label. onCreate restores the shared
 * PCSingleton state if needed and then calls populateViews, which onNewIntent also calls again
 * after swapping in the new intent. Every view, string, drawable and dimension is looked up
 * through a ResourceIdentifierResolver by pairing a resource name with its R constant.
 * onSaveInstanceState writes the singleton state under "PCSingletonState", the same key onCreate
 * reads back. The close and shop buttons both finish the activity, and the shop button opens the
 * shop first.
 */
package com.evsavio.android.rewards;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsavio.android.PCSingleton;
import com.evsavio.android.EvsaVio;
import com.evsavio.android.R;
import com.evsavio.android.content.ResourceIdentifierResolver;
import com.evsavio.android.content.ResourceIdentifierResolverFactory;

/**
 * An activity that informs the user that a reward has been granted in the
 * application. It provides options to open the shop or to close it.
 */
public class RewardGrantedActivity extends Activity {
	
	/**
	 * Intent extra holding the reward amount as an int; values below 1 are rejected.
	 */
	public static final String EXTRA_REWARD_AMOUNT = "rewardAmount";
	
	public static final String EXTRA_REWARD_NAME = "rewardName";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The saved bundle is not passed to the superclass, so the framework does not restore the
		// previous view hierarchy state; the views are filled again from the intent.
		super.onCreate(null);
		// When the process is re-created and EvsaVio is not yet initialized, the singleton is
		// rebuilt from the bundle that onSaveInstanceState stored.
		if (!EvsaVio.isInitialized() && (savedInstanceState != null)) {
    		PCSingleton.initialize(this, savedInstanceState.getBundle("PCSingletonState"));
		}
		
		populateViews();
	}
	
	private void populateViews() {
		Intent intent = getIntent();
		// A missing extra yields the default -1, which falls into the invalid branch below, as
		// does 0.
		int amount = intent.getIntExtra(EXTRA_REWARD_AMOUNT, -1);
		if (amount < 1) {
			Log.e("RewardGrantedActivity", "Invalid reward amount [" + amount + "]");
			finish();
		}
		
		ResourceIdentifierResolver resolver = ResourceIdentifierResolverFactory.getResolver(this);

		// setContentView runs on every call, so a new intent rebuilds the whole view tree before
		// it is filled.
		setContentView(resolver.resolveLayout(
			"pc_rewards_reward_granted",
			R.layout.pc_rewards_reward_granted));
		
		TextView evsaVioText = (TextView) findViewById(resolver.resolveId(
			"pc_rewards_reward_granted_pocket_change_text",
			R.id.pc_rewards_reward_granted_pocket_change_text));
		evsaVioText.setText(resolver.resolveString(
			"pc_rewards_pocket_change_allcaps",
			R.string.pc_rewards_pocket_change_allcaps));
		
		TextView rewardField = (TextView) findViewById(resolver.resolveId(
			"pc_rewards_reward_granted_reward_amount",
			R.id.pc_rewards_reward_granted_reward_amount));
		rewardField.setText(Integer.toString(amount));
		
		String name = intent.getStringExtra(EXTRA_REWARD_NAME);
		TextView rewardName = (TextView) findViewById(resolver.resolveId(
			"pc_rewards_reward_granted_reward_name",
			R.id.pc_rewards_reward_granted_reward_name));
		// INVISIBLE hides the name but keeps its space in the layout.
		if (name == null) {
			rewardName.setVisibility(View.INVISIBLE);
		}
		else {
			rewardName.setText(name);
		}
		
		PackageManager packageManager = getPackageManager();
		String packageName = getPackageName();
		try {
			ApplicationInfo application = packageManager.getApplicationInfo(packageName, 0);
			ImageView icon = (ImageView) findViewById(resolver.resolveId(
				"pc_rewards_reward_granted_app_icon",
				R.id.pc_rewards_reward_granted_app_icon));
			icon.setImageDrawable(packageManager.getApplicationIcon(application));
			
			TextView appName = (TextView) findViewById(resolver.resolveId(
				"pc_rewards_reward_granted_app_name",
				R.id.pc_rewards_reward_granted_app_name));
			CharSequence label = packageManager.getApplicationLabel(application);
			// With no label, the app name view is removed rather than hidden, so it takes no
			// space.
			if (label == null) {
				ViewGroup contentRoot = (ViewGroup) findViewById(android.R.id.content);
				contentRoot.removeView(appName);
			}
			else {
				// The label is passed as the format argument of the resolved string resource.
				appName.setText(getString(resolver.resolveString(
					"pc_rewards_reward_granted_app_name",
					R.string.pc_rewards_reward_granted_app_name), label));
			}
		}
		catch (PackageManager.NameNotFoundException e) {
			// When the package lookup fails, the inset, icon and name views are hidden and the
			// rest of the screen is still set up.
			Log.e("RewardGrantedActivity",
				"Unable to retrieve information for the current application package ["
					+ packageName + "]", e);
			findViewById(resolver.resolveId(
				"pc_rewards_reward_granted_app_icon_inset",
				R.id.pc_rewards_reward_granted_app_icon_inset)).setVisibility(View.INVISIBLE);
			findViewById(resolver.resolveId(
				"pc_rewards_reward_granted_app_icon",
				R.id.pc_rewards_reward_granted_app_icon)).setVisibility(View.INVISIBLE);
			findViewById(resolver.resolveId(
				"pc_rewards_reward_granted_app_name",
				R.id.pc_rewards_reward_granted_app_name)).setVisibility(View.INVISIBLE);
		}
		
		Button closeButton = (Button) findViewById(resolver.resolveId(
			"pc_rewards_reward_granted_close_button",
			R.id.pc_rewards_reward_granted_close_button));
		closeButton.setText(resolver.resolveString(
			"pc_rewards_reward_granted_close",
			R.string.pc_rewards_reward_granted_close));
		
		Button shopButton = (Button) findViewById(resolver.resolveId(
			"pc_rewards_reward_granted_shop_button",
			R.id.pc_rewards_reward_granted_shop_button));
		shopButton.setText(resolver.resolveString(
			"pc_rewards_reward_granted_shop",
			R.string.pc_rewards_reward_granted_shop));
		
		// Scale the shopping cart compound drawable to the configured dimensions
		Resources resources = getResources();
		// The cart drawable must be a BitmapDrawable for this cast. It is scaled to the pixel
		// sizes given by the two dimension resources, and filter false means no bilinear
		// smoothing.
		Bitmap scaledCart = Bitmap.createScaledBitmap(
			((BitmapDrawable) resources.getDrawable(resolver.resolveDrawable(
				"pc_rewards_reward_granted_shop_button_shopping_cart",
				R.drawable.pc_rewards_reward_granted_shop_button_shopping_cart))).getBitmap(),
			resources.getDimensionPixelSize(resolver.resolveDimen(
				"pc_rewards_reward_granted_shop_button_shopping_cart_width",
				R.dimen.pc_rewards_reward_granted_shop_button_shopping_cart_width)),
			resources.getDimensionPixelSize(resolver.resolveDimen(
				"pc_rewards_reward_granted_shop_button_shopping_cart_height",
				R.dimen.pc_rewards_reward_granted_shop_button_shopping_cart_height)),
			/* filter */ false);
		// Intrinsic bounds make the drawable size equal to the scaled bitmap, and the first
		// argument places it to the left of the button text.
		shopButton.setCompoundDrawablesWithIntrinsicBounds(
			new BitmapDrawable(resources, scaledCart), null, null, null);
	}
	
	/**
	 * Runs when an existing instance receives a new intent. setIntent must come first, or
	 * populateViews would read the old extras.
	 */
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		populateViews();
	}
	
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBundle("PCSingletonState",
			PCSingleton.getInstance().saveState());
	}
	
	/**
	 * Takes a View so it can serve as a button click handler. It only closes the activity.
	 */
	public void close(View v) {
		finish();
	}
	
	public void openShop(View v) {
		EvsaVio.openShop();
		finish();
	}
}
