package com.evsavio.android;

import android.text.TextUtils;
import android.util.Log;

import com.evsavio.android.util.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class APIRequestExecutor {
  /**
   * One worker thread runs every task in submission order, so each HTTP call starts only after the
   * preceding one has finished.
   */
  private final ExecutorService executor = createExecutor();
  protected final boolean debug;

  public APIRequestExecutor(boolean debug) {
    this.debug = debug;
  }

  /**
   * Runs during field initialization, before the subclass constructor body, so an override cannot
   * read fields the subclass sets itself.
   */
  protected ExecutorService createExecutor() {
    return Executors.newFixedThreadPool(1);
  }

  public void submitAPIRequest(final String appId, final String url,
           final List<NameValuePair> params, final ErrorHandler connectionErrorHandler,
           final JSONResponseHandler jsonResponseHandler, final Runnable completionCallback) {
    // Building the request runs as a task and then queues the HTTP call as a second task, so the
    // call lands behind anything already queued.
    submitTask(new Runnable() {
      public void run() {
        try {
          if (debug) {
            Log.d("PCAPIRequest", "Constructing request for URL [" + url + "]");
            if (appId != null) {
              Log.d("PCAPIRequest", "App ID: " + appId);
            }
            if (params != null) {
              Log.d("PCAPIRequest", "URL Params: " + TextUtils.join(", ", params));
            }
          }
          HttpPost post = new HttpPost(url);
          post.setHeader("Accept", "application/json");
          if (appId != null) {
            // The app ID is the whole credential, Base64-encoded without a "user:password" colon.
            post.setHeader("Authorization", "Basic " + Base64Coder.encodeString(appId));
          }
          if (params != null) {
            post.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
          }

          HTTPResponseHandler responseHandler = new APIHTTPResponseHandler(url,
                                                   jsonResponseHandler, debug);
          BasicHttpParams httpParams = new BasicHttpParams();
          // The connect timeout is 30 s and the read (socket) timeout is 60 s, so one request can
          // keep the single worker busy for well over a minute.
          HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
          HttpConnectionParams.setSoTimeout(httpParams, 60000);
          final HttpClient httpClient = new DefaultHttpClient(httpParams);

          // Every request gets a new client, which is shut down once the callback, if any,
          // finishes, even when the callback throws.
          Runnable shutdownCallback = new Runnable() {
            public void run() {
              try {
                if (completionCallback != null) {
                  completionCallback.run();
                }
              } finally {
                httpClient.getConnectionManager().shutdown();
              }
            }
          };
          submitHTTPRequest(httpClient, post, connectionErrorHandler, responseHandler,
                            shutdownCallback);
        } catch (Throwable t) {
          // The request never got submitted, so the completion callback is run here instead
          try {
            Log.e("PCAPIRequest", "Error requesting URL [" + url + "]", t);
          } finally {
            if (completionCallback != null) {
              // Keeps the rule that the completion callback runs once for each call, including
              // when building the request fails.
              completionCallback.run();
            }
          }
        }
      }
    });
  }

  /**
   * Queues the request on the executor. Connection failures go to the error handler,
   * and the completion callback runs once the request has been handled.
   */
  protected void submitHTTPRequest(final HttpClient client, final HttpUriRequest request,
           final ErrorHandler connectionErrorHandler, final HTTPResponseHandler responseHandler,
           final Runnable completionCallback) {
    // The outer finally runs the completion callback whether the request connected, failed to
    // connect, or the handler threw.
    submitTask(new Runnable() {
      public void run() {
        try {
          String requestURL = request.getURI().toString();
          try {
            if (debug) {
              Log.d("PCHTTPRequest", "Making a request to: " + requestURL);
            }
            HttpResponse response;
            try {
              response = client.execute(request);
            } catch (Exception e) {
              Log.i("PCHTTPRequest", "Failed to connect to URL [" + requestURL + "]", e);
              if (connectionErrorHandler != null) {
                connectionErrorHandler.handleError(e);
              }
              return;
            }
            if (responseHandler != null) {
              responseHandler.handleResponse(response);
            }
          } catch (Throwable t) {
            Log.e("PCHTTPRequest", "Error requesting URL [" + requestURL + "]", t);
          }
        } finally {
          if (completionCallback != null) {
            completionCallback.run();
          }
        }
      }
    });
  }

  public void shutdown() {
    if (executor != null) {
      // Interrupts the running task and drops the queued ones, so completion callbacks for those
      // dropped tasks never run.
      executor.shutdownNow();
    }
  }

  protected Future<?> submitTask(Runnable task) {
    return executor.submit(task);
  }

  protected static class APIHTTPResponseHandler implements HTTPResponseHandler {
    private final String url;
    private final JSONResponseHandler jsonResponseHandler;
    private final boolean debug;

    protected APIHTTPResponseHandler(String url, JSONResponseHandler jsonResponseHandler,
                boolean debug) {
      this.url = url;
      this.jsonResponseHandler = jsonResponseHandler;
      this.debug = debug;
    }

    /**
     * The body is parsed before the status check so that the server's "message" field can be added
     * to the failure log.
     */
    public void handleResponse(HttpResponse response) throws IOException {
      try {
        JSONObject json = null;
        HttpEntity entity = response.getEntity();
        InputStream responseStream = entity == null ? null : entity.getContent();
        if (responseStream == null) {
          Log.i("PCAPIRequest", "Server returned empty response for URL [" + url + "]");
        } else {
          try {
            String responseString = IoUtils.inputStreamToString(responseStream);
            JSONTokener jsonTokener = new JSONTokener(responseString);
            json = new JSONObject(jsonTokener);
            if (debug) {
              Log.d("PCAPIRequest", "JSON response for URL [" + url + "]: " + json);
            }
          } catch (JSONException e) {
            Log.e("PCAPIRequest", "Server returned invalid JSON for URL [" + url + "]", e);
          } finally {
            responseStream.close();
          }
        }

        int statusCode = response.getStatusLine().getStatusCode();
        // Only 200 reaches the JSON handler; every other status, 2xx included, is just logged.
        if (statusCode != HttpStatus.SC_OK) {
          String message = "REQUEST FOR URL [" + url + "] FAILED WITH STATUS: " + statusCode;
          switch (statusCode) {
            case HttpStatus.SC_BAD_REQUEST:
              message += " (MISSING REQUIRED PARAM)";
              break;
            case HttpStatus.SC_UNAUTHORIZED:
              message += " (MISSING APP ID)";
              break;
          }
          if (json != null && json.has("message")) {
            message += ". SERVER MESSAGE: " + json.getString("message");
          }
          Log.i("PCAPIRequest", message);
          return;
        }
        if (jsonResponseHandler != null) {
          // The handler may receive null when the body was empty or was not valid JSON.
          jsonResponseHandler.handleResponse(json);
        }
      } catch (JSONException e) {
        Log.e("PCAPIRequest", "Unexpected error processing JSON for URL [" + url + "]", e);
      }
    }

    protected String getURL() {
      return url;
    }

    protected JSONResponseHandler getJSONResponseHandler() {
      return jsonResponseHandler;
    }

    protected boolean getDebug() {
      return debug;
    }
  }
}
