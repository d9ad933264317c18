package com.evsavio.android;

import org.json.JSONException;
import org.json.JSONObject;

public interface JSONResponseHandler {

  /**
   * Gets the parsed body, or null when the body is empty or not valid JSON.
   */
  void handleResponse(JSONObject json) throws JSONException;
}
