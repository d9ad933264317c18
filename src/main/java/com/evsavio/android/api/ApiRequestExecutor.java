/*
 * Builds Apache HttpClient requests for a JSON API, sends them and hands the replies to
 * JsonResponseHandler callbacks, while subclasses choose the thread through submitTask.
 * submitAPIRequest submits one task that asks a RequestBuilder for the request and logs it when
 * debug is set. That task then submits a second one through submitHTTPRequest, which executes the
 * request on the shared httpClient and passes the response to an ApiHttpResponseHandler. That
 * handler parses the body as JSON and throws HttpResponseException for any status other than 200;
 * being an IOException, it reaches the ExceptionHandler. Static helpers fill in standard
 * parameters and build GET, POST, PUT or DELETE requests that carry a Basic Authorization header.
 */
package com.evsavio.android.api;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.evsavio.android.PCSingleton;
import com.evsavio.android.Util;
import com.evsavio.android.content.ContextUtils;
import com.evsavio.android.http.HttpClientFactory;
import com.evsavio.android.net.UriUtils;
import com.evsavio.android.util.Base64Coder;
import com.evsavio.android.util.CollectionUtils;
import com.evsavio.android.util.IoUtils;
import com.evsavio.android.util.TelephonyUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class ApiRequestExecutor {

    // Request constants
    public static final String PARAM_API_KEY                 = "api_key";
    public static final String PARAM_SDK_VERSION             = "sdk_version";
    public static final String PARAM_APPLICATION_VERSION_NAME= "app_version_name";
    public static final String PARAM_APPLICATION_VERSION_CODE= "app_version_code";
    public static final String PARAM_DEVICE                  = "device";
    public static final String PARAM_DEVICE_USER_KEY         = "device_user_key";

    /* Predefined sets of parameters */
    public static final Set<String> ANONYMOUS_PARAMS;
    public static final Set<String> STANDARD_PARAMS;
    public static final Set<String> ALL_PARAMS;
    static {
        // Each set extends the previous one: ANONYMOUS_PARAMS holds sdk_version and device,
        // STANDARD_PARAMS adds the two app version names, and ALL_PARAMS adds device_user_key,
        // which addParams rejects unless includeIdentifiers is true. Wrapping them in
        // unmodifiableSet keeps callers from changing these shared sets.
        ANONYMOUS_PARAMS = Collections.unmodifiableSet(new HashSet<String>(
            Arrays.asList(PARAM_SDK_VERSION, PARAM_DEVICE)));
        STANDARD_PARAMS = Collections.unmodifiableSet(new HashSet<String>(ANONYMOUS_PARAMS) {{
            addAll(Arrays.asList(PARAM_APPLICATION_VERSION_NAME, PARAM_APPLICATION_VERSION_CODE));
        }});
        ALL_PARAMS = Collections.unmodifiableSet(new HashSet<String>(STANDARD_PARAMS) {{
            addAll(Arrays.asList(PARAM_DEVICE_USER_KEY));
        }});
    }

    /**
     * Length of the "Basic " prefix of the Authorization header string
     */
    private static final int basicPrefixLength = "Basic ".length();

    public enum RequestMethod { DELETE, GET, POST, PUT }

    /**
     * Shared by every request this executor sends, possibly from several task threads, which is
     * why the default client built in the constructor uses a ThreadSafeClientConnManager.
     */
    protected final HttpClient httpClient;

    /**
     * When true, each request line, the decoded App ID, the parameters or body, and the parsed
     * JSON replies are logged; errors are logged either way.
     */
    protected final boolean debug;

    /**
     * A null httpClient gets a default client with a 30 s connect timeout, a 60 s socket timeout
     * and at most 10 pooled connections; a supplied client is used as given, and shutdown still
     * closes its connection manager.
     */
    public ApiRequestExecutor(final HttpClient httpClient,
                              boolean debug) {

        if (httpClient == null) {
            final HttpParams params = HttpClientFactory.createClientParams();

            HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
            HttpConnectionParams.setSoTimeout(params, 60 * 1000);
            ConnManagerParams.setMaxTotalConnections(params, 10);

            ThreadSafeClientConnManager connManager =
                new ThreadSafeClientConnManager(params, HttpClientFactory.createSchemeRegistry());
            this.httpClient = new DefaultHttpClient(connManager, params);
        } else this.httpClient = httpClient;

        this.debug = debug;
    }

    public void submitAPIRequest(final RequestBuilder requestBuilder,
                                 final JsonResponseHandler responseHandler,
                                 final ExceptionHandler exceptionHandler,
                                 final Runnable completionCallback) {

        // Runs on whatever thread submitTask picks and catches every Throwable, so a failure while
        // building or submitting is logged here and never escapes.
        Runnable task = new Runnable() {
            @Override
            public void run() {

                HttpUriRequest request = null;
                try {
                    // The builder is called inside the task, so under an asynchronous executor its
                    // work also happens off the caller's thread.
                    request = requestBuilder.buildRequest();
                    // Turning a null result into an exception sends it down the same failure path
                    // as a thrown one, where it is logged at error level.
                    if (request == null) throw new NullPointerException("Request builder returned null request");

                    if (debug) {
                        Log.d("PCAPIRequest", request.getMethod() + " " + request.getURI().toString());

                        // Log app id
                        Header[] authHeaders = request.getHeaders("Authorization");
                        if (authHeaders.length > 0) {
                            // Reverses the header written by constructAPIRequest: the first 6
                            // characters ("Basic ") are cut off and the rest is Base64-decoded
                            // back to the app id, which assumes the value starts with that prefix.
                            String authorization = Base64Coder.decodeString(authHeaders[0].getValue().substring(basicPrefixLength));
                            Log.v("PCAPIRequest", "\tApp ID: " + authorization);
                        }

                        // Log parameters or body
                        if (request instanceof HttpEntityEnclosingRequest) {
                            HttpEntity bodyEntity = ((HttpEntityEnclosingRequest) request).getEntity();
                            // Only repeatable entities are read for logging, since reading a
                            // one-shot stream here would consume it before the request is sent.
                            if (bodyEntity != null && bodyEntity.isRepeatable()) {
                                // Form-encoded bodies are logged as their name=value pairs joined
                                // by ", "; any other body is logged as UTF-8 text.
                                if (URLEncodedUtils.isEncoded(bodyEntity)) {
                                    String params = CollectionUtils.join(URLEncodedUtils.parse(bodyEntity), ", ");
                                    Log.v("PCAPIRequest", "\tParams: " + params);
                                } else {
                                    String body = EntityUtils.toString(bodyEntity, "UTF-8");
                                    Log.v("PCAPIRequest", "\tBody: " + body);
                                }
                            }
                        }
                    }

                    // The handler keeps the URL only for use in its log and error messages.
                    ApiHttpResponseHandler apiHttpHandler = new ApiHttpResponseHandler(
                            request.getURI().toString(), responseHandler, debug);
                    // The completion callback is run by the HTTP task once it finishes
                    submitHTTPRequest(httpClient, request, apiHttpHandler, exceptionHandler, completionCallback);

                } catch(Throwable t) {
                    try {
                        // A null request means the builder failed: a RequestGenerationException
                        // counts as an expected refusal and is logged only in debug mode, while
                        // anything else, including a null result from the builder, is logged as an
                        // error.
                        if (request == null) {
                            if (t instanceof RequestGenerationException) {
                                if (debug) Log.i("PCAPIRequest", "Error building request", t);
                            } else {
                                Log.e("PCAPIRequest", "Error building request", t);
                            }
                        } else {
                            Log.e("PCAPIRequest", "Error submitting request for URL [" + request.getURI().toString() + "]", t);
                        }
                    } finally {
                        // On this path the HTTP task never ran, so the callback is run here
                        // instead; on the success path the HTTP task runs it.
                        if (completionCallback != null) completionCallback.run();
                    }
                }
            }
        };

        submitTask(task);
    }

    /**
     * Accepts any client and any HttpResponseHandler; submitAPIRequest passes in the executor's
     * own client together with an ApiHttpResponseHandler.
     */
    protected void submitHTTPRequest(final HttpClient httpClient,
                                     final HttpUriRequest request,
                                     final HttpResponseHandler responseHandler,
                                     final ExceptionHandler exceptionHandler,
                                     final Runnable completionCallback) {

        Runnable task = new Runnable() {
            @Override
            public void run() {

                try {
                    String url = request.getURI().toString();
                    if (debug) Log.d("PCHTTPRequest", "Making a "+request.getMethod()+" request to: " + url);

                    try {
                        HttpResponse response = httpClient.execute(request);
                        // With a null responseHandler the request is still executed, but the
                        // response is not read.
                        if (responseHandler != null) {
                            responseHandler.handleResponse(response);
                        }
                    } catch(Throwable t) {
                        // Every failure, including one thrown by the response handler, is logged
                        // with the URL; an UnknownHostException also gets a "Host not found" note.
                        Log.e("PCHTTPRequest", "Error requesting URL [" + url + "]" + (
                            (t instanceof UnknownHostException) ? ": Host not found" : ""), t);
                        // Only IOExceptions reach exceptionHandler, and that includes the
                        // HttpResponseException thrown for a non-200 status; any other Throwable
                        // is only logged.
                        if (t instanceof IOException && exceptionHandler != null) {
                            exceptionHandler.handleException((IOException) t);
                        }
                    }
                } finally {
                    // Runs whether execution and handling succeeded or failed.
                    if (completionCallback != null) completionCallback.run();
                }
            }
        };

        submitTask(task);
    }

    /**
     * Decides where and when a task runs: SyncApiRequestExecutor runs it at once on the calling
     * thread, and AsyncApiRequestExecutor hands it to an ExecutorService. This class ignores the
     * returned Future.
     */
    protected abstract Future<?> submitTask(Runnable task);

    public void shutdown() {
        // Closes the connection manager even when the client was supplied by the caller.
        httpClient.getConnectionManager().shutdown();
    }

    // == HTTP Request building ===============================================

    public static <T extends Collection<NameValuePair>> T addStandardParams(Context context, T params) {
        // Adds sdk_version, device, app_version_name and app_version_code with identifiers and no
        // defaults, skipping any name already present; an empty list comes back with four pairs.
        return addParams(context, params, STANDARD_PARAMS, null, true);
    }

    /**
     * Appends one pair for each name in paramsToAdd that params does not already hold, then
     * returns the same, mutated collection. Unknown names, or device_user_key with
     * includeIdentifiers false, throw IllegalArgumentException, and any pairs added before the
     * throw stay in params.
     */
    public static <T extends Collection<NameValuePair>> T addParams(Context context, T params, Set<String> paramsToAdd,
                                                                    Map<String, String> defaultValues, boolean includeIdentifiers) {

        int sizeHint = params.size();
        // Only names present on entry are tracked, and no set is allocated when params is empty;
        // paramsToAdd is a Set, so it cannot itself repeat a name.
        Set<String> alreadyAddedNames = (sizeHint == 0) ? null : new HashSet<String>(sizeHint);
        if (sizeHint != 0) {
            for (NameValuePair pair : params) {
                alreadyAddedNames.add(pair.getName());
            }
        }

        for (String paramName : paramsToAdd) {
            if (alreadyAddedNames != null && alreadyAddedNames.contains(paramName)) continue;

            String paramValue = null;

            if (paramName.equals(PARAM_SDK_VERSION)) {
                paramValue = PCSingleton.SDK_VERSION;
            } else if (paramName.equals(PARAM_APPLICATION_VERSION_NAME)) {
                paramValue = ContextUtils.getApplicationVersionName(context);
            } else if (paramName.equals(PARAM_APPLICATION_VERSION_CODE)) {
                Integer versionCode = ContextUtils.getApplicationVersionCode(context);
                // A missing version code becomes null here and falls through to the default-value
                // step.
                paramValue = (versionCode == null) ? null : versionCode.toString();
            } else if (paramName.equals(PARAM_DEVICE)) {
                // device is a JSON object sent as one string value: type, language, country and
                // android_version are always present, while hardware, telephony and build
                // identifiers are added only when includeIdentifiers is true.
                JSONObject deviceParam = new JSONObject();
                try {
                    deviceParam.put("type", "android");
                    if (includeIdentifiers) {
                        deviceParam.put("mac_address", ContextUtils.getMacAddress(context));
                        try {
                            String serialNumber;
                            // Above SDK level FROYO, Build.SERIAL is read by reflection; older
                            // releases use the ro.serialno system property instead. Any failure is
                            // logged and leaves serial_number out without affecting the rest of
                            // the object.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                                serialNumber = (String) Build.class.getField("SERIAL").get(null);
                            } else {
                                serialNumber = Util.getSystemProperty("ro.serialno");
                            }
                            deviceParam.put("serial_number", serialNumber);
                        } catch (Throwable t) {
                            Log.e("PCAPIRequest", "Error retrieving device serial number", t);
                        }
                        TelephonyManager telephonyManager = ContextUtils.getTelephonyManager(context);
                        // The three telephony fields are added only when a TelephonyManager is
                        // available.
                        if (telephonyManager != null) {
                            deviceParam.put("phone_radio_type", TelephonyUtils.phoneTypeToString(telephonyManager.getPhoneType()));
                            deviceParam.put("network_operator_code", TelephonyUtils.operatorStringToCode(telephonyManager.getNetworkOperator()));
                            deviceParam.put("sim_operator_code", TelephonyUtils.operatorStringToCode(telephonyManager.getSimOperator()));
                        }
                        JSONObject platformSpecificIdParam = new JSONObject();
                        platformSpecificIdParam.put("telephony_device_id", ContextUtils.getTelephonyDeviceId(context));
                        platformSpecificIdParam.put("android_id", ContextUtils.getAndroidId(context));
                        platformSpecificIdParam.put("legacy_id", ContextUtils.getLegacyDeviceId(context));
                        deviceParam.put("platform_specific_id", platformSpecificIdParam);
                    }
                    Locale defaultLocale = Locale.getDefault();
                    deviceParam.put("language", defaultLocale.getLanguage());
                    deviceParam.put("country", defaultLocale.getCountry());
                    JSONObject systemInfo = new JSONObject();
                    systemInfo.put("android_version", Build.VERSION.SDK_INT);
                    if (includeIdentifiers) {
                        systemInfo.put("android_device_name", Build.DEVICE);
                        systemInfo.put("android_build_id", Build.ID);
                        systemInfo.put("android_product_id", Build.PRODUCT);
                        systemInfo.put("android_manufacturer", Build.MANUFACTURER);
                        systemInfo.put("android_model", Build.MODEL);
                    }
                    deviceParam.put("system_info", systemInfo);
                } catch (JSONException e) {
                    // A JSON error is logged, and whatever had already been put into the object is
                    // still sent.
                    Log.e("PCAPIRequest", "Error constructing device parameter object", e);
                }
                paramValue = deviceParam.toString();
            } else if (paramName.equals(PARAM_DEVICE_USER_KEY)) {
                // device_user_key never gets a computed value: it stays null here, so it comes
                // only from defaultValues or is sent as "". Without identifiers, the name is
                // refused outright.
                if (!includeIdentifiers) throw new IllegalArgumentException(
                    "De-identified requests cannot contain the parameter ["+ PARAM_DEVICE_USER_KEY +"]");
                else paramValue = null;
            } else {
                throw new IllegalArgumentException("Unrecognized parameter name ["+paramName+"]");
            }

            // Example: app_version_code with no version code and defaultValues
            // {app_version_code=1} gives app_version_code=1; with defaultValues null it gives
            // app_version_code="".
            if (paramValue == null) {
                if (defaultValues == null) paramValue = "";
                else {
                    paramValue = defaultValues.get(paramName);
                    if (paramValue == null) paramValue = "";
                }
            }

            NameValuePair nameValuePair = new BasicNameValuePair(paramName, paramValue);
            params.add(nameValuePair);
        }

        return params;
    }

    /**
     * Builds an unsent request that always carries Accept: application/json; a null method falls
     * to the last branch and, like POST, yields an HttpPost.
     */
    public static HttpUriRequest constructAPIRequest(RequestMethod method, String appId, String url, List<? extends NameValuePair> params) {

        HttpRequestBase request;

        if (method == RequestMethod.DELETE) {
            request = new HttpDelete(url);
        } else if (method == RequestMethod.GET) {
            request = new HttpGet(url);
        } else if (method == RequestMethod.POST) {
            request = new HttpPost(url);
        } else if (method == RequestMethod.PUT) {
            request = new HttpPut(url);
        } else {
            request = new HttpPost(url);
        }
        request.setHeader("Accept", "application/json");

        try {
            // appId goes out as "Basic " followed by the Base64 of its UTF-8 bytes, which the
            // debug logging in submitAPIRequest decodes again.
            if (appId != null) request.setHeader("Authorization", "Basic " + Base64Coder.encodeString(appId, "UTF-8"));

            if (params != null) {
                // POST and PUT carry params as a UTF-8 form-encoded body; GET and DELETE get them
                // appended to the URL's query, but only when buildQuery returns non-null.
                if (request instanceof HttpEntityEnclosingRequestBase) {
                    ((HttpEntityEnclosingRequestBase)request).setEntity(new UrlEncodedFormEntity(params, "utf-8"));
                } else {
                    String queryParams = UriUtils.buildQuery(params, true);
                    if (queryParams != null) request.setURI(UriUtils.appendQuery(request.getURI(), queryParams));
                }
            }
        } catch (UnsupportedEncodingException e) {
            // Java guarantees UTF-8 support, so this exception is not expected and is rethrown
            // unchecked.
            throw new RuntimeException(e);
        }

        return request;
    }

    /**
     * Builder responsible for returning the concrete request to execute. If a request
     * cannot be generated, the method may either return <code>null</code> or throw
     * {@link RequestGenerationException}.
     */
    public interface RequestBuilder {
        /**
         * Called from inside the task given to submitTask, so it runs on whatever thread that task
         * runs on.
         */
        HttpUriRequest buildRequest() throws RequestGenerationException;
    }

    /**
     * Unchecked so that buildRequest can throw it; submitAPIRequest treats it as an expected
     * failure and logs it only in debug mode.
     */
    public static class RequestGenerationException extends RuntimeException {
        public RequestGenerationException(String detailMessage) {
            this(detailMessage, null);
        }
        public RequestGenerationException(Throwable throwable) {
            this(null, throwable);
        }
        public RequestGenerationException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    }

    /**
     * Connects a raw HttpResponse to a JsonResponseHandler: it reads the body in the response's
     * charset, parses it as a JSONObject, checks the status, and only then passes the JSON on.
     */
    protected static class ApiHttpResponseHandler implements HttpResponseHandler {
        private final String url;
        private final JsonResponseHandler jsonResponseHandler;
        private final boolean debug;

        protected ApiHttpResponseHandler(String url, JsonResponseHandler jsonResponseHandler, boolean debug) {
            this.url = url;
            this.jsonResponseHandler = jsonResponseHandler;
            this.debug = debug;
        }

        @Override
        public void handleResponse(final HttpResponse response) throws IOException {
            try {
                JSONObject json = null;
                HttpEntity responseEntity = response.getEntity();
                // A missing entity or stream leaves responseString and json null and skips reading
                // entirely.
                InputStream httpResponseStream = responseEntity == null ? null : responseEntity.getContent();
                String responseString;
                if (httpResponseStream == null) responseString = null;
                else {
                    try {
                        String charset = null;
                        try {
                            charset = EntityUtils.getContentCharSet(responseEntity);
                        } catch(Throwable t) {
                            Log.w("PCAPIRequest", "Error determining character set from response for URL ["+url+"]", t);
                        }
                        // UTF-8 is used when the response names no charset or when the lookup
                        // fails.
                        if (charset == null || charset.equals("")) charset = "UTF-8";

                        responseString = IoUtils.inputStreamToString(httpResponseStream, charset);
                        // An empty body is treated the same as no body.
                        if (responseString.equals("")) responseString = null;

                        if (responseString != null) {
                            try {
                                JSONTokener responseTokener = new JSONTokener(responseString);
                                // Invalid JSON is logged but is not fatal: json stays null and the
                                // status check still runs.
                                json = new JSONObject(responseTokener);
                                if (debug) Log.d("PCAPIRequest", "JSON response for URL ["+url+"]: " + json);
                            } catch (JSONException e) {
                                Log.e("PCAPIRequest", "Server returned invalid JSON for URL [" + url + "]", e);
                            }
                        }
                    } finally {
                        // The content stream is closed even when reading fails, which lets
                        // HttpClient release the pooled connection.
                        httpResponseStream.close();
                    }
                }

                // By this point, the server has responded, but the response may be empty
                // This is ok! We still need to know how the request did.
                if (debug && responseString == null) Log.d("PCAPIRequest", "Server returned empty response for URL ["+url+"]");

                int statusCode = response.getStatusLine().getStatusCode();

                // Any status other than 200, other 2xx codes included, ends here without calling
                // jsonResponseHandler. Example: 401 with body {"message":"bad"} gives "REQUEST FOR
                // URL [u] FAILED WITH STATUS: 401 (MISSING APP ID). SERVER MESSAGE: bad".
                if (statusCode != HttpStatus.SC_OK) {
                    String detailMessage = "REQUEST FOR URL [" + url + "] FAILED WITH STATUS: " + statusCode;

                    switch(statusCode) {
                        case HttpStatus.SC_BAD_REQUEST : detailMessage += " (MISSING REQUIRED PARAM)"; break;
                        case HttpStatus.SC_UNAUTHORIZED: detailMessage += " (MISSING APP ID)"; break;
                        default: break;
                    }

                    if (json != null && json.has("message")) detailMessage += ". SERVER MESSAGE: " + json.getString("message");

                    // HttpResponseException is an IOException, so submitHTTPRequest passes it on
                    // to the ExceptionHandler.
                    throw new HttpResponseException(statusCode, detailMessage);
                }

                // json may be null here when a 200 reply had an empty body or invalid JSON.
                if (jsonResponseHandler != null) jsonResponseHandler.handleResponse(json);

            } catch(JSONException e) {
                // A JSONException from getString or from the JSON handler is logged and swallowed
                // here, so it never reaches the ExceptionHandler.
                Log.e("PCAPIRequest", "Unexpected error processing JSON for URL [" + url + "]", e);
            }
        }

        /**
         * These accessors let subclasses reuse the stored URL, handler and debug flag.
         */
        protected String               getURL()                 { return url;                  }
        protected JsonResponseHandler  getJsonResponseHandler() { return jsonResponseHandler; }
        protected boolean              getDebug()               { return debug;                }
    }
}
