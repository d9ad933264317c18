package com.evsavio.android.webkit;

import android.util.Log;
import android.webkit.WebViewClient;

import com.evsavio.android.util.MethodCacheByName;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewClientWithJSInterface extends WebViewClient {
    /**
     * This is 9, the index where the method name starts.
     */
    private static final int PREFIX_LENGTH = "native://".length();
    
    private final MethodCacheByName methodCache;
    private final Object jsInterface;
    protected final boolean debug;
    protected final String logMsgPrefix;
    
    public WebViewClientWithJSInterface(Object jsInterface) {
        this(jsInterface, false);
    }
    
    public WebViewClientWithJSInterface(Object jsInterface, boolean debug) {
        this.jsInterface = jsInterface;
        methodCache = new MethodCacheByName(jsInterface.getClass());
        this.debug = debug;

        // Use an identity hash so that it's easier to match up log messages if more than one
        // interface of the same class exists
        logMsgPrefix = "[" + jsInterface.getClass().getName() + "@" +
                System.identityHashCode(jsInterface) + "] - ";
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
        if (url.startsWith("native://")) {
            if (debug) {
                Log.d("WebViewClientWithJSInterface", logMsgPrefix + "Received call for native method URL [" + url + "]");
            }
            
            try {
                NativeCallUrl nativeCall = new NativeCallUrl(url);
            
                // Look up the requested method
                String methodName = nativeCall.getMethodName();
                // The lookup uses only the name. Argument types are checked at invoke, where a
                // mismatch throws an exception that is caught below.
                Method method = methodCache.getMethod(methodName);
            
                if (method == null) {
                    // A missing method is only logged; nothing is reported back to the page.
                    Log.e("WebViewClientWithJSInterface", logMsgPrefix + "Could not find interface method [" + methodName + "]");
                }
                else {
                    Object[] arguments = nativeCall.getArguments();
                
                    if (debug) {
                        Log.d("WebViewClientWithJSInterface",
                            logMsgPrefix + "Invoking method [" + methodName + "] with arguments " + Arrays.toString(arguments) +
                            " in response to native method URL [" + url + "]");
                    }
                
                    method.invoke(jsInterface, arguments);
                }
            }
            catch(Throwable ex) {
                // Parse errors, argument mismatches and exceptions thrown by the method all end
                // here. The URL is logged only in debug mode, because it may carry argument data.
                if (debug) {
                    Log.e("WebViewClientWithJSInterface", logMsgPrefix + "Error invoking native method URL [" + url + "]", ex);
                }
                else {
                    Log.e("WebViewClientWithJSInterface", logMsgPrefix + "Error invoking native method");
                }
            }
            
            return true;
        }
        
        return false;
    }
    
    private static class NativeCallUrl {
        private final String url;
        private String methodName;
        /**
         * MIN_VALUE means the index has not been searched yet; -1 means the URL has no '?'.
         */
        private int queryIndex = Integer.MIN_VALUE;
        private Object[] arguments;
        
        private NativeCallUrl(String url) {
            if (!url.startsWith("native://")) {
                throw new IllegalArgumentException("URL [" + url + "] missing native method prefix [" +
                "native://" + "]");
            }
            
            this.url = url;
        }
        
        public String getMethodName() {
            if (methodName == null) {
                int queryIndex = indexOfQuery();
            
                methodName = queryIndex == -1 ? url.substring(PREFIX_LENGTH) :
                    url.substring(PREFIX_LENGTH, queryIndex);
            }
            
            return methodName;
        }
        
        public Object[] getArguments() throws IllegalArgumentException {
            if (arguments == null) {
                int queryIndex = indexOfQuery();
                
                if (queryIndex == -1) {
                    // With no query the arguments array is empty, so only methods that take no
                    // parameters can be matched by invoke.
                    arguments = new Object[0];
                }
                else {
                    String argsJson;
                
                    try {
                        // URLDecoder uses form decoding, so a literal '+' in the JSON becomes a
                        // space unless it was encoded.
                        argsJson = URLDecoder.decode(url.substring(queryIndex + 1), "UTF-8");
                    }
                    catch(UnsupportedEncodingException ex) {
                        throw new RuntimeException(ex); // Can never happen
                    }

                    try {
                        JSONArray array = new JSONArray(argsJson);
                        int len = array.length();
                        arguments = new Object[len];
                        
                        for (int i = 0; i < len; i++) {
                            Object value = array.get(i);
                            // JSONObject.NULL becomes Java null, which suits reference parameters.
                            // Passing it to a primitive parameter makes invoke throw.
                            arguments[i] = value == JSONObject.NULL ? null : value;
                        }
                    }
                    catch(JSONException ex) {
                        throw new IllegalArgumentException("Malformed arguments string [" + argsJson + "]", ex);
                    }
                }
            }
            
            return arguments;
        }
        
        private final int indexOfQuery() {
            if (queryIndex < -1) {
                // The search starts after the prefix and runs only once, because the result
                // replaces the sentinel.
                queryIndex = url.indexOf('?', PREFIX_LENGTH);
            }
            
            return queryIndex;
        }
    }
}
