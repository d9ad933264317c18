/*
 * Read-only view of opt-in progress: recorded responses, response flags, launch, display and
 * dismissal counters, and the pending prompt.
 */
package com.evsavio.android.optin;

public interface OptInState {
    OptInResponse getResponse();
    OptInResponse peekRejectionHistory();
    boolean getHasResponded();
    boolean getHasOptedIn();
    boolean getHasOptedOut();

    int getLaunchesSinceLastDisplay();
    int getDisplayCount();
    int getDismissalCount();

    /**
     * Returns the pending opt-in prompt.
     */
    OptIn getPendingOptInPrompt();
}
