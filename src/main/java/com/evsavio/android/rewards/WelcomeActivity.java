/*
 * Shows a brief welcome screen that closes itself after a delay taken from the launching intent.
 * Like the reward screen, it restores the shared PCSingleton state when re-created and saves it in
 * onSaveInstanceState. onResume schedules a one-time Timer that calls finish, and onDestroy
 * cancels it. The shop handler opens the shop and closes the screen.
 */
package com.evsavio.android.rewards;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evsavio.android.PCSingleton;
import com.evsavio.android.EvsaVio;
import com.evsavio.android.R;
import com.evsavio.android.content.ResourceIdentifierResolver;
import com.evsavio.android.content.ResourceIdentifierResolverFactory;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A simple activity that briefly welcomes the user to EvsaVio and closes
 * itself after a delay.
 */
public class WelcomeActivity extends Activity {
	
	/**
	 * Intent extra holding the delay in milliseconds before the screen closes, defaulting to 3000.
	 * Values below 0 disable automatic closing.
	 */
	public static final String EXTRA_DISMISS_DELAY = "dismissDelay";
	
	private Timer dismissTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(null);
		
		if (!EvsaVio.isInitialized() && (savedInstanceState != null)) {
    		PCSingleton.initialize(this, savedInstanceState.getBundle("PCSingletonState"));
		}
		
		ResourceIdentifierResolver resolver = ResourceIdentifierResolverFactory.getResolver(this);
		setContentView(resolver.resolveLayout(
			"pc_rewards_welcome",
			R.layout.pc_rewards_welcome));
		
		TextView welcomeText = (TextView) findViewById(resolver.resolveId(
			"pc_rewards_welcome_welcome_text",
			R.id.pc_rewards_welcome_welcome_text));
		// The welcome text view is optional in the layout, while the EvsaVio text view must
		// exist.
		if (welcomeText != null) {
			welcomeText.setText(resolver.resolveString(
				"pc_rewards_welcome_welcome_to",
				R.string.pc_rewards_welcome_welcome_to));
		}
		
		TextView evsaVioText = (TextView) findViewById(resolver.resolveId(
			"pc_rewards_welcome_pocket_change_text",
			R.id.pc_rewards_welcome_pocket_change_text));
		evsaVioText.setText(resolver.resolveString(
			"pc_rewards_pocket_change_allcaps",
			R.string.pc_rewards_pocket_change_allcaps));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The null check stops a new timer being scheduled on every resume once one exists.
		if (dismissTimer == null) {
			long dismissDelay = getIntent().getLongExtra(EXTRA_DISMISS_DELAY, 3000);
			// A delay of 0 schedules an immediate close, while -1 or lower schedules nothing.
			if (dismissDelay > -1) {
				dismissTimer = new Timer();
				dismissTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						finish();
					}
				}, dismissDelay);
			}
		}
	}
	
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBundle("PCSingletonState",
			PCSingleton.getInstance().saveState());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops the pending task from calling finish after the activity is destroyed.
		if (dismissTimer != null) {
			dismissTimer.cancel();
		}
	}
	
	public void openShop(View v) {
		EvsaVio.openShop();
		finish();
	}
}
