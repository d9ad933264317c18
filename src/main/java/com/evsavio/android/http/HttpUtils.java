/*
 * Converts a Map or a JSONObject into a list of NameValuePair request parameters, using each
 * value's string form.
 */
package com.evsavio.android.http;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {
    public static <K, V> List<NameValuePair> parameterListFromMap(Map<K, V> parameterMap) {
        List<NameValuePair> parameters = new ArrayList<NameValuePair>(parameterMap.size());
        for (Map.Entry<K, V> entry : parameterMap.entrySet()) {
            // Keys and values are turned into text with toString, so a null key or value throws
            // NullPointerException.
            parameters.add(new BasicNameValuePair(entry.getKey().toString(),
                    entry.getValue().toString()));
        }
        return parameters;
    }

    public static List<NameValuePair> parameterListFromJsonObject(JSONObject parameterObject) {
        if (parameterObject == null) {
            throw new NullPointerException("Argument object cannot be null");
        }
        List<NameValuePair> parameters = new ArrayList<NameValuePair>(parameterObject.length());
        try {
            Iterator<String> keysIt = parameterObject.keys();
            while (keysIt.hasNext()) {
                String key = keysIt.next();
                // A JSON null value becomes the text "null".
                parameters.add(new BasicNameValuePair(key, parameterObject.get(key).toString()));
            }

        } catch (JSONException e) {
            // get fails only for a key that vanished during iteration, which is reported as
            // ConcurrentModificationException.
            throw new ConcurrentModificationException("An entry was removed from the argument "
                    + "object: " + e.getMessage());
        }
        return parameters;
    }
}
