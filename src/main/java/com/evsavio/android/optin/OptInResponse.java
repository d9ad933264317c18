/*
 * Holds a user's answer to an opt-in prompt as one JSON object, built either from a flag plus
 * optional server context or from serialized state that must first pass validation. The getters
 * read keys back with defaults, and setSource adds where the answer came from. toJson gives the
 * form that callers store and later rebuild through the JSONObject constructor.
 */
package com.evsavio.android.optin;

import com.evsavio.android.json.JsonObjectValidator;
import com.evsavio.android.json.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class OptInResponse {
	public static final String STATE_KEY_OPTED_IN = "optedIn";
	public static final String STATE_KEY_SERVER_CONTEXT = "serverContext";
	public static final String STATE_KEY_SOURCE = "source";
	public static final String STATE_KEY_SOURCE_PARAMS = "sourceParams";

	public static final String SOURCE_DIALOG = "dialog";
	public static final String SOURCE_WEBVIEW = "webview";

	private final JSONObject state;

	public OptInResponse(boolean optedIn, String serverContext) {
		state = new JSONObject();
		try {
			state.put(STATE_KEY_OPTED_IN, optedIn);
			if (serverContext != null) state.put(STATE_KEY_SERVER_CONTEXT, serverContext);
		} catch (JSONException je) {
			throw new IllegalArgumentException(je);
		}
	}

	public OptInResponse(JSONObject state) {
		validateState(state);
		this.state = state;
	}

	/**
	 * Registers the four keys with their expected types. Any validation failure becomes an
	 * IllegalStateException carrying the validator's description.
	 */
	public static void validateState(JSONObject state) {
		JsonObjectValidator validation = new JsonObjectValidator();
		validation.registerKey(STATE_KEY_OPTED_IN, Boolean.class, true, false);
		validation.registerKey(STATE_KEY_SERVER_CONTEXT, String.class, false, false);
		validation.registerKey(STATE_KEY_SOURCE, String.class, false, false);
		validation.registerKey(STATE_KEY_SOURCE_PARAMS, JSONObject.class, false, false);

		JsonObjectValidator.ValidationResult result = validation.validate(state, false);
		if (result.isError()) throw new IllegalStateException(result.getErrorDescription());
	}

	public boolean getOptedIn() {
		// optBoolean yields false when the key is absent.
		return state.optBoolean(STATE_KEY_OPTED_IN);
	}

	public String getServerContext() {
		// Returns null, not an empty string, when no server context was stored; the first
		// constructor skips the key for null input.
		return state.optString(STATE_KEY_SERVER_CONTEXT, null);
	}

	/**
	 * @param optInState Source parameters will be recorded for source 'dialog'.
	 * Must not be null.
	 */
	public void setSource(String source, OptInState optInState) {
		if (optInState == null) throw new NullPointerException("optInState cannot be null");

		try {
			state.put(STATE_KEY_SOURCE, source);
			// Only the dialog source records display and dismissal counts. Other sources leave any
			// earlier sourceParams in place.
			if (SOURCE_DIALOG.equals(source)) {
				JSONObject sourceParams = new JSONObject();
				sourceParams.put("displayCount", optInState.getDisplayCount());
				sourceParams.put("dismissalCount", optInState.getDismissalCount());
				state.put(STATE_KEY_SOURCE_PARAMS, sourceParams);
			}
		} catch (JSONException je) {
			throw new IllegalArgumentException(je);
		}
	}

	public String getSource() {
		return state.optString(STATE_KEY_SOURCE, null);
	}

	public JSONObject getSourceParams() {
		return state.optJSONObject(STATE_KEY_SOURCE_PARAMS);
	}

	public JSONObject toJson() {
		// This serialized form is what WebViewOptInActivity saves and later feeds back into the
		// validating constructor.
		return JsonUtils.copy(state);
	}
}
