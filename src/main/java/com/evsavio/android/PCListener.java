package com.evsavio.android;

/**
 * Interface for handling currency updates as well as connection errors.
 */
public interface PCListener {
  /**
   * Called when the user's currency has been updated.
   */
  public void onCurrencyUpdate();

  /**
   * Called when a connection error occurred.
   */
  public void onConnectionFailure();
}
