package com.evsavio.android.rewards;

import android.text.format.DateUtils;

/**
 * An Activity which automatically loads a reward from an EXTRA_URL.
 */
public class DisplayRewardActivity extends RewardsActivity {

  public static final String EXTRA_URL = "url";

  private boolean rewardReported;

  public DisplayRewardActivity() {
    super(false, 15 * DateUtils.MINUTE_IN_MILLIS);
  }

  @Override
  protected void loadInitialUrl() {
    getWebView().loadUrl(getRewardUrl());
  }

  /** Return a reference to the URL which will be shown in this Activity's instance of the
   *  RewardsWebView. */
  private final String getRewardUrl() {
    // Null if the launching Intent carries no EXTRA_URL.
    return getIntent().getStringExtra(EXTRA_URL);
  }

  @Override
  protected void onWebViewLoadedNewPage() {
    super.onWebViewLoadedNewPage();
    // Reports the display only once per Activity instance, on the first page load; later loads,
    // including the reset message sent on resume, don't report again.
    if (!rewardReported) {
      mSingleton.onRewardDisplayed(getRewardUrl());
      rewardReported = true;
    }
  }

  @Override
  protected void onWebViewResumed() {
    super.onWebViewResumed();
    // Reset the reward view's page when the web view is resumed.
    resetPage();
  }

  /** Send a message to the reward page asking it to reset itself to its starting state. */
  private void resetPage() {
    getWebView().loadUrl("javascript: PC.trigger('reset')");
  }

}
