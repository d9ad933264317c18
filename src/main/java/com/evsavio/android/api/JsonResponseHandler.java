/*
 * Receives the parsed body of a 200 reply, or null if the body was empty or invalid.
 */
package com.evsavio.android.api;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonResponseHandler {
    void handleResponse(JSONObject responseJson) throws JSONException;
}
