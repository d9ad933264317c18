package com.evsavio.android.json;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Standard convenience JSONObject methods
 */
public class JsonUtils
{
  /**
   * Copy {@code json}.
   * This is a "shallow" copy; it does not recursively copy each and every JSON object
   * @param json The JSONObject to copy
   * @return A copy of json
   * @throws IllegalArgumentException Thrown if json contains an invalid value for some key
   */
  public static JSONObject copy(JSONObject json)
  {
    // Declared outside the try so the failing key can be named in the error.
    String key = null;
    try {
      JSONObject other = new JSONObject();

      for (Iterator<String> i = json.keys(); i.hasNext(); ) {
        key = i.next();
        // Values are shared, not cloned, so nested objects and arrays stay linked to the source.
        other.put(key, json.get(key));
      }

      return other;
    }
    catch(JSONException e) {
      IllegalArgumentException err =
        new IllegalArgumentException("Invalid value for key [" + key + "]");
      err.initCause(e);
      throw err;
    }
  }


  /* ========================================
   * NATIVE -> JSON
   * ======================================== */

  /**
   * Convert {@code value} to something digestible by {@code JSONObject.put()}. {@code value} can
   * be any of the following:
   *   - any valid argument to {@code JSONObject.put()}
   *   - {@code Map<? extends Object, ? extends Object>}
   *   - {@code T[]}
   * @param value The native Java object
   * @return A JSON-safe object
   * @throws IllegalArgumentException If {@code value} does not fall into one of the categories
   * listed
   */
  public static Object toJson(Object value)
  {
    // Java null and JSONObject.NULL both become JSONObject.NULL so put never drops the key.
    if (value == null || value == JSONObject.NULL) {
      return JSONObject.NULL;
    }
    else if (value instanceof Boolean ||
             value instanceof Integer ||
             value instanceof Long ||
             value instanceof String ||
             value instanceof JSONObject ||
             value instanceof JSONArray) {
      return value;
    }
    else if (value instanceof Double) {
      Double d = (Double)value;
      if (d.isNaN()) {
        throw new IllegalArgumentException("Invalid double value: NaN");
      }
      if (d.isInfinite()) {
        throw new IllegalArgumentException("Invalid double value: INF");
      }
      return value;
    }
    else if (value instanceof Map) {
      return mapToJson((Map<?, ?>)value);
    }
    else if (value.getClass().isArray()) {
      // Only reference arrays pass; a primitive array such as int[] makes this cast throw
      // ClassCastException.
      return arrayToJson((Object[])value);
    }
    throw new IllegalArgumentException("Invalid class for JSON value: " + value.getClass().getName());
  }

  private static JSONObject mapToJson(Map<?, ?> map)
  {
    JSONObject json = new JSONObject();

    String key = null;
    try {
      for (Map.Entry<?, ?> entry : map.entrySet()) {
        // Keys are stringified, so keys 1 and "1" collide and the later entry wins; a null key
        // throws NullPointerException.
        key = entry.getKey().toString();
        json.put(key, toJson(entry.getValue()));
      }
    }
    catch(JSONException e) {
      RuntimeException err =
        new RuntimeException("Invalid entry for key [" + key + "]");
      err.initCause(e);
      throw err;
    }

    return json;
  }

  private static <T>JSONArray arrayToJson(T[] a)
  {
    JSONArray jsonArray = new JSONArray();
    for (Object element : a) {
      jsonArray.put(toJson(element));
    }
    return jsonArray;
  }


  /* ========================================
   * JSON -> NATIVE
   * ======================================== */

  /**
   * Convert value to its Java equivalent
   * @param value The value to deserialize
   * @return A Java object
   * @throws IllegalArgumentException If value cannot be deserialized
   * @see #toJson(Object) for the inverse of this method
   */
  public static Object fromJson(Object value)
  {
    // Callers must pass JSONObject.NULL, not Java null, for JSON null.
    if (value == null) {
      throw new NullPointerException("Argument cannot be null");
    }

    if (value == JSONObject.NULL) {
      return null;
    }
    else if (value instanceof Boolean ||
      value instanceof Integer ||
      value instanceof Long ||
      value instanceof String) {
      return value;
    }
    else if (value instanceof Double) {
      Double d = (Double)value;
      if (d.isNaN()) {
        throw new IllegalArgumentException("Invalid double value: NaN");
      }
      if (d.isInfinite()) {
        throw new IllegalArgumentException("Invalid double value: INF");
      }
      return value;
    }
    else if (value instanceof JSONObject) {
      return jsonObjectToMap((JSONObject)value);
    }
    else if (value instanceof JSONArray) {
      return jsonArrayToArray((JSONArray)value);
    }
    // Same type set as toJson, but Map and Java arrays are not accepted here since they are not
    // JSON values.
    throw new IllegalArgumentException("Invalid class for JSONObject: " + value.getClass().getName());
  }

  private static Map<String, Object> jsonObjectToMap(JSONObject json)
  {
    // Arrays come back as Object[] and objects as HashMap, so toJson(fromJson(x)) rebuilds an
    // equivalent value.
    Map<String, Object> map = new HashMap<String, Object>();

    String key = null;
    try {
      for (Iterator<String> i = json.keys(); i.hasNext(); ) {
        key = i.next();
        map.put(key, fromJson(json.get(key)));
      }
    }
    catch(JSONException e) {
      IllegalArgumentException err =
        new IllegalArgumentException("Invalid entry for key [" + key + "]");
      err.initCause(e);
      throw err;
    }

    return map;
  }

  private static Object[] jsonArrayToArray(JSONArray jsonArray)
  {
    final int count = jsonArray.length();
    Object[] array = new Object[count];

    int i = 0;
    try {
      for ( ; i < count; i++) {
        array[i] = fromJson(jsonArray.get(i));
      }
    }
    catch(JSONException e) {
      // i is declared outside the loop so the message names the failing index.
      RuntimeException err = new RuntimeException("Invalid value at index [" + i + "]");
      err.initCause(e);
      throw err;
    }

    return array;
  }


  /* ========================================
   * HELPER METHODS
   * ======================================== */

  public static int[] intArrayFromJson(JSONArray jsonArray)
  {
    final int count = jsonArray.length();
    int[] array = new int[count];

    int i = 0;
    try {
      for ( ; i < count; i++) {
        // getInt coerces numbers and numeric strings, truncating doubles such as 2.7 to 2.
        array[i] = jsonArray.getInt(i);
      }
    }
    catch (JSONException e) {
      IllegalArgumentException err =
        new IllegalArgumentException("Invalid value at index [" + i + "]");
      err.initCause(e);
      throw err;
    }
    return array;
  }


  /* ========================================
   * QUASI-COMPARISON
   * ======================================== */

  /**
   * Check if two objects are equivalent. If both objects are both JSONObjects or JSONArrays, this
   * is done recursively, otherwise the {@code Object.equals} method is used
   * @param a One JSON object. This can be null
   * @param b Another JSON object. This can be null
   * @return true if both objects are equal, false otherwise
   */
  public static boolean equals(Object a, Object b)
  {
    // Mapping null to JSONObject.NULL makes a missing value equal to an explicit JSON null.
    if (a == null) {
      a = JSONObject.NULL;
    }
    if (b == null) {
      b = JSONObject.NULL;
    }

    if (a instanceof JSONArray && b instanceof JSONArray) {
      return arraysEqual((JSONArray)a, (JSONArray)b);
    }
    else if (a instanceof JSONObject && b instanceof JSONObject) {
      return objectsEqual((JSONObject)a, (JSONObject)b);
    }
    else {
      // Mixed kinds compare with equals, so Integer 1 and Long 1 are unequal.
      return a.equals(b);
    }
  }

  private static boolean arraysEqual(JSONArray a, JSONArray b)
  {
    final int len = a.length();
    if (len != b.length()) {
      return false;
    }
    for (int i = 0; i < len; i++) {
      if (!equals(a.opt(i), b.opt(i))) {
        return false;
      }
    }
    return true;
  }

  private static boolean objectsEqual(JSONObject a, JSONObject b)
  {
    // Equal sizes plus every key of a found in b with an equal value means the key sets are
    // identical.
    if (a.length() != b.length()) {
      return false;
    }
    for (Iterator<String> i = a.keys(); i.hasNext(); ) {
      String key = i.next();
      if (!b.has(key)) {
        return false;
      }
      if (!equals(a.opt(key), b.opt(key))) {
        return false;
      }
    }
    return true;
  }
}
