/*
 * Opt-in prompt shown as a web page, whose properties must hold a url that is either JSON null or
 * an HTTP URI. validateProperties rejects anything else with a JSONException. buildIntent launches
 * WebViewOptInActivity with that URL as an extra, and returns null when the URL is null so no
 * screen opens.
 */
package com.evsavio.android.optin;

import android.content.Context;
import android.content.Intent;

import com.evsavio.android.json.JsonObjectValidator;
import com.evsavio.android.net.UriUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewOptIn extends OptIn {
    public static final String PROPERTY_URL = "url";

    public WebViewOptIn(JSONObject definition) throws JSONException {
        super(definition);
    }

    @Override
    public Intent buildIntent(Context context) {
        String url = getUrl();
        if (url == null) return null;

        Intent intent = new Intent(context, WebViewOptInActivity.class);
        intent.putExtra(PROPERTY_URL, url);

        return intent;
    }

    public String getUrl() {
        try {
            // isNull covers both an absent key and JSON null, so getString is only reached for a
            // present, non-null value.
            return mProperties.isNull(PROPERTY_URL) ? null : mProperties.getString(PROPERTY_URL);
        } catch (JSONException je) {
            throw new IllegalStateException("Missing url", je);
        }
    }

    @Override
    protected void validateProperties(JSONObject properties) throws JSONException {
        JsonObjectValidator validation = new JsonObjectValidator();
        validation.registerKey(PROPERTY_URL, String.class, true, true);

        JsonObjectValidator.ValidationResult result = validation.validate(properties, false);
        if (result.isError()) throw new JSONException(result.getErrorDescription());

        // Ensure the URL (if provided) is actually HTTP.
        Object url = properties.get(PROPERTY_URL);
        // properties.get would already have thrown if the key were missing. This check only
        // screens out JSON null before the HTTP test.
        if ((url != null) && (url != JSONObject.NULL)) {
            if (!UriUtils.isHttpUri((String)url)) {
                throw new JSONException("Invalid URL: " + url);
            }
        }
    }
}
