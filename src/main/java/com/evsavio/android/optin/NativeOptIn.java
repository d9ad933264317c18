/*
 * Describes an opt-in prompt shown as a native alert dialog. The constructor hands the properties
 * to OptIn, which runs validateProperties before storing them. buildIntent later turns those
 * properties into the extras NativeOptInActivity reads to build its dialog. The property keys
 * match the activity's extra names. The four text properties read with getString are the ones
 * registered with a true third flag, while the context and the three color arrays are read as
 * optional.
 */
package com.evsavio.android.optin;

import android.content.Context;
import android.content.Intent;

import com.evsavio.android.json.JsonObjectValidator;
import com.evsavio.android.json.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeOptIn extends OptIn {

  public static final String PROPERTY_CONTEXT = "context";
  public static final String PROPERTY_TITLE = "title";
  public static final String PROPERTY_MESSAGE_TEXT = "messageText";
  public static final String PROPERTY_MESSAGE_BACKGROUND_COLORS =
      "messageBgColors";
  public static final String PROPERTY_ALLOW_BUTTON_TEXT =
      "allowButtonText";
  public static final String PROPERTY_ALLOW_BUTTON_BACKGROUND_COLORS =
      "allowButtonBgColors";
  public static final String PROPERTY_DISALLOW_BUTTON_TEXT =
      "disallowButtonText";
  public static final String PROPERTY_DISALLOW_BUTTON_BACKGROUND_COLORS =
      "disallowButtonBgColors";

  /**
   * Validation runs inside super, so an instance exists only if its properties passed
   * validateProperties; a failure reaches the caller as the JSONException thrown there.
   */
  public NativeOptIn(JSONObject propertiesJson) throws JSONException {
    super(propertiesJson);
  }

  @Override
  public Intent buildIntent(Context context) {
    Intent intent = new Intent(context, NativeOptInActivity.class);
    try {
      // optString yields an empty string when no context is set, so this extra is always present;
      // the activity copies it into the OptInResponse when a button is clicked.
      intent.putExtra(NativeOptInActivity.EXTRA_SERVER_CONTEXT,
          mProperties.optString(PROPERTY_CONTEXT));
      intent.putExtra(NativeOptInActivity.EXTRA_TITLE,
          mProperties.getString(PROPERTY_TITLE));
      intent.putExtra(NativeOptInActivity.EXTRA_MESSAGE_TEXT,
          mProperties.getString(PROPERTY_MESSAGE_TEXT));
      JSONArray msgBgColors =
          mProperties.optJSONArray(PROPERTY_MESSAGE_BACKGROUND_COLORS);
      // Color arrays are added only when present because the activity tests hasExtra before
      // styling; there one color becomes a flat background and several a top-to-bottom gradient.
      if (msgBgColors != null) {
        intent.putExtra(NativeOptInActivity.EXTRA_MESSAGE_BACKGROUND_COLORS,
            JsonUtils.intArrayFromJson(msgBgColors));
      }
      intent.putExtra(NativeOptInActivity.EXTRA_ALLOW_BUTTON_TEXT,
          mProperties.getString(PROPERTY_ALLOW_BUTTON_TEXT));
      JSONArray allowButtonBgColors =
          mProperties.optJSONArray(PROPERTY_ALLOW_BUTTON_BACKGROUND_COLORS);
      if (allowButtonBgColors != null) {
        intent.putExtra(NativeOptInActivity.EXTRA_ALLOW_BUTTON_BACKGROUND_COLORS,
            JsonUtils.intArrayFromJson(allowButtonBgColors));
      }
      intent.putExtra(NativeOptInActivity.EXTRA_DISALLOW_BUTTON_TEXT,
          mProperties.getString(PROPERTY_DISALLOW_BUTTON_TEXT));
      JSONArray disallowButtonBgColors =
          mProperties.optJSONArray(PROPERTY_DISALLOW_BUTTON_BACKGROUND_COLORS);
      if (disallowButtonBgColors != null) {
        intent.putExtra(
            NativeOptInActivity.EXTRA_DISALLOW_BUTTON_BACKGROUND_COLORS,
            JsonUtils.intArrayFromJson(disallowButtonBgColors));
      }
      return intent;
    } catch (JSONException e) {
      // getString throws for a missing text property; rethrowing it as IllegalStateException lets
      // it pass through OptIn.getIntent, which catches only JSONException.
      throw new IllegalStateException("Unable to build intent from object state", e);
    }
  }

  @Override
  protected void validateProperties(JSONObject json) throws JSONException {
    JsonObjectValidator validator = new JsonObjectValidator();
    validator.registerKey(PROPERTY_CONTEXT, String.class,
        false, false);
    validator.registerKey(PROPERTY_TITLE, String.class,
        true, false);
    validator.registerKey(PROPERTY_MESSAGE_TEXT, String.class,
        true, false);
    validator.registerKey(PROPERTY_MESSAGE_BACKGROUND_COLORS, JSONArray.class,
        false, false);
    validator.registerKey(PROPERTY_ALLOW_BUTTON_TEXT, String.class,
        true, false);
    validator.registerKey(PROPERTY_ALLOW_BUTTON_BACKGROUND_COLORS, JSONArray.class,
        false, false);
    validator.registerKey(PROPERTY_DISALLOW_BUTTON_TEXT, String.class,
        true, false);
    validator.registerKey(PROPERTY_DISALLOW_BUTTON_BACKGROUND_COLORS, JSONArray.class,
        false, false);

    // Any validation error becomes a JSONException carrying the validator's description, which
    // OptIn.fromJson unwraps from the reflective constructor call and rethrows.
    JsonObjectValidator.ValidationResult result = validator.validate(json, false);
    if (result.isError()) {
      throw new JSONException(result.getErrorDescription());
    }
  }

}
