/*
 * Defines the base for opt-in prompts and their JSON form, {"type": name, "properties": {...}},
 * with a static two-way map tying each type name to its subclass. fromJson looks up the subclass
 * by name and calls its public single-JSONObject constructor reflectively, and toJson(OptIn) does
 * the reverse. getIntent asks the subclass for an Intent and adds that JSON form as an extra,
 * which fromIntent reads back to rebuild the prompt from a displayed Intent.
 */
package com.evsavio.android.optin;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evsavio.android.util.CollectionUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class OptIn {

  public static final String TYPE_NATIVE = "native";
  public static final String TYPE_WEBVIEW = "web";

  public static final String JSON_KEY_TYPE = "type";
  public static final String JSON_KEY_PROPERTIES = "properties";

  private static final Map<String, Class<? extends OptIn>> typeClassesByName;
  private static final Map<Class<? extends OptIn>, String> typeNamesByClass;

  /**
   * The set of properties objects come bundled with.
   */
  protected final JSONObject mProperties;

  static {
    Map<String, Class<? extends OptIn>> classesByName = new HashMap<String, Class<? extends OptIn>>();
    // Each new subclass must be registered here and must expose a public constructor taking a
    // JSONObject, since fromJson finds it with getConstructor.
    classesByName.put(TYPE_NATIVE, NativeOptIn.class);
    classesByName.put(TYPE_WEBVIEW, WebViewOptIn.class);

    typeClassesByName = Collections.unmodifiableMap(classesByName);
    // The reverse map lets toJson(OptIn) find the type name from the runtime class; for example
    // NativeOptIn.class gives "native".
    typeNamesByClass = Collections.unmodifiableMap(CollectionUtils.invertMap(typeClassesByName));
  }

  public OptIn(JSONObject rawProperties) throws JSONException {
    // validateProperties runs before this assignment and before any subclass field initializers,
    // so it must rely only on its argument; if it throws, no instance is created.
    validateProperties(rawProperties);
    this.mProperties = rawProperties;
  }

  public Intent getIntent(Context context) {
    try {
      Intent intent = buildIntent(context);
      // A null Intent from the subclass is returned as is, with nothing added.
      if (intent != null) {
        // add a serialized version of the payload to the intent so that it can be recreated
        // conveniently later
        intent.putExtra("optIn.serializedJson", toJson(this).toString());
      }
      return intent;
    } catch (JSONException e) {
      Log.e("OptIn", "Error generating JSON for opt-in Intent", e);
      // A JSONException while serializing is logged and yields null rather than an Intent lacking
      // the serialized extra.
      return null;
    }
  }

  public abstract Intent buildIntent(Context context);

  protected abstract void validateProperties(JSONObject rawProperties) throws JSONException;

  public JSONObject toJson() {
    return mProperties;
  }

  public static OptIn fromJson(JSONObject json) throws JSONException {
    String typeString = json.getString(JSON_KEY_TYPE);
    Class<? extends OptIn> clazz = typeClassesByName.get(typeString);
    if (clazz == null) {
      throw new JSONException("Unknown opt-in type [" + typeString + "]");
    }
    // A missing or JSON-null properties entry is passed to the constructor as null, leaving it to
    // the subclass's validation to accept or reject.
    JSONObject properties = (json.isNull(JSON_KEY_PROPERTIES)) ?
        null : json.getJSONObject(JSON_KEY_PROPERTIES);
    Constructor<? extends OptIn> constructor;
    try {
      constructor = clazz.getConstructor(JSONObject.class);
      return constructor.newInstance(properties);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    } catch (InstantiationException e) {
      throw new RuntimeException(e);
    } catch (InvocationTargetException e) {
      // Properties that fail the subclass's validation are reported as the JSONException it threw.
      if (e.getCause() instanceof JSONException) {
        throw (JSONException) e.getCause();
      }
      throw new RuntimeException(e);
    } catch (NoSuchMethodException e) {
      throw new RuntimeException(e);
    }
  }

  public static JSONObject toJson(OptIn optIn) throws JSONException {
    JSONObject jsonResult = new JSONObject();
    jsonResult.put(JSON_KEY_TYPE, typeNamesByClass.get(optIn.getClass()));
    jsonResult.put(JSON_KEY_PROPERTIES, optIn.toJson());
    return jsonResult;
  }

  /**
   * Produce an opt in object from a displayed intent
   */
  public static OptIn fromIntent(Intent optInIntent) throws JSONException {
    // The key matches the extra written in getIntent, so only Intents built there can be read back
    // this way.
    String json = optInIntent.getStringExtra("optIn.serializedJson");
    return fromJson(new JSONObject(json));
  }
}
