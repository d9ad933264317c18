/*
 * Screen hosting a web-view opt-in prompt that remembers the latest response so it can be reported
 * to the singleton when the screen finishes. The response and the elapsed-realtime moment of
 * saving survive recreation through the instance-state bundle. A restored screen closes itself
 * once the time limit has passed, and finish still reports any restored response.
 */
package com.evsavio.android.optin;

import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.evsavio.android.rewards.NotificationActivity;
import com.evsavio.android.util.PeriodicTask;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewOptInActivity extends NotificationActivity {
    private OptInResponse lastResponse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            String lastResponseState = savedInstanceState.getString("optInResponse");
            if (lastResponseState != null) {
                try {
                    // Only JSON parse failures are caught here. They are logged and leave
                    // lastResponse null, so nothing is reported on finish.
                    lastResponse = new OptInResponse(new JSONObject(lastResponseState));
                } catch (JSONException e) {
                    Log.e("WebViewOptInActivity", "Unable to deserialize opt-in state", e);
                }
            }

            // Finish if more than 2 minutes have passed since the state was saved.
            long timestamp = savedInstanceState.getLong("timestamp");
            // getLong returns 0 when no timestamp was saved.
            if (PeriodicTask.timeHasElapsed(SystemClock.elapsedRealtime(), timestamp, 120000L)) {
                finish();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putLong("timestamp", SystemClock.elapsedRealtime());

        if (lastResponse != null) {
            savedInstanceState.putString("optInResponse", lastResponse.toJson().toString());
        }
    }

    @Override
    protected void setOptInResponse(OptInResponse response) {
        // Records the source and the current display and dismissal counts before the base class
        // handles the response.
        response.setSource(OptInResponse.SOURCE_DIALOG, mSingleton.getOptInState());
        super.setOptInResponse(response);

        // Record this so that we can report it when the dialog gets dismissed.
        lastResponse = response;
    }

    @Override
    public void finish() {
        super.finish();

        // Runs after the base finish, so the base class's closed callback fires before the
        // dismissal report.
        if (lastResponse != null) mSingleton.onOptInDialogDismissed(lastResponse);
    }
}
