/*
 * Builds Apache HttpClient instances that share one set of parameters: a 30-second connect
 * timeout, a 60-second socket read timeout, stale-connection checking and a UTF-8 element charset.
 * The multi-connection variant pools connections in a thread-safe manager over plain HTTP on port
 * 80 and TLS on port 443, while the single-connection variant leaves DefaultHttpClient to create
 * its own connection manager. Both attach a keep-alive strategy that honours a server's Keep-Alive
 * timeout but never keeps an idle connection longer than three minutes.
 */
package com.evsavio.android.http;

import android.text.format.DateUtils;

import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

public class HttpClientFactory {
    public static HttpClient createSingleConnectionClient() {
        HttpParams clientParams = createClientParams();
        return new KeepAliveHttpClient(clientParams);
    }

    public static HttpClient createMultiConnectionClient() {
        HttpParams clientParams = createClientParams();
        // Caps the total number of pooled connections at 10; per-route limits are not set here.
        ConnManagerParams.setMaxTotalConnections(clientParams, 10);

        ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(clientParams,
                createSchemeRegistry());
        return new KeepAliveHttpClient(connectionManager, clientParams);
    }

    public static SchemeRegistry createSchemeRegistry() {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        return schemeRegistry;
    }

    public static HttpParams createClientParams() {
        HttpParams params = new BasicHttpParams();
        // DateUtils gives milliseconds, so these are 30000 ms to connect and 60000 ms of waiting
        // for data.
        HttpConnectionParams.setConnectionTimeout(params, 30 * (int) DateUtils.SECOND_IN_MILLIS);
        HttpConnectionParams.setSoTimeout(params, 60 * (int) DateUtils.SECOND_IN_MILLIS);
        // Stale checking tests a pooled connection before reuse, at a small cost per request.
        HttpConnectionParams.setStaleCheckingEnabled(params, true);
        HttpProtocolParams.setHttpElementCharset(params, "UTF-8");
        return params;
    }

    private static class KeepAliveHttpClient extends DefaultHttpClient {
        private KeepAliveHttpClient(HttpParams params) {
            super(params);
            setKeepAliveStrategy(new KeepAliveDurationStrategy(3 *
                    DateUtils.MINUTE_IN_MILLIS));
        }

        private KeepAliveHttpClient(ClientConnectionManager connectionManager,
                                   HttpParams params) {
            super(connectionManager, params);
            setKeepAliveStrategy(new KeepAliveDurationStrategy(3 *
                    DateUtils.MINUTE_IN_MILLIS));
        }

        private static class KeepAliveDurationStrategy implements ConnectionKeepAliveStrategy {
            private final long defaultDurationMillis;

            private KeepAliveDurationStrategy(long defaultDurationMillis) {
                this.defaultDurationMillis = defaultDurationMillis;
            }

            /**
             * Example: "Keep-Alive: timeout=60" gives 60000 ms and min(180000, 60000) = 60000,
             * while timeout=600 is capped at 180000. With no header, only non-numeric values or a
             * negative number, the result falls back to the 180000 ms default.
             */
            @Override
            public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
                long keepAliveMillis = -1;
                HeaderElementIterator headerElementIterator = new BasicHeaderElementIterator(
                        response.headerIterator(HTTP.CONN_KEEP_ALIVE));
                while (headerElementIterator.hasNext()) {
                    HeaderElement headerElement = headerElementIterator.nextElement();
                    // Only the timeout parameter counts, and if it appears more than once the last
                    // value that parses wins.
                    if (!headerElement.getName().equalsIgnoreCase("timeout")) {
                        continue;
                    }

                    String timeout = headerElement.getValue();
                    if (timeout == null) {
                        continue;
                    }

                    try {
                        keepAliveMillis = Long.parseLong(timeout) *
                                DateUtils.SECOND_IN_MILLIS;
                    } catch (NumberFormatException e) {
                        // Malformed timeout: keep the previous value
                    }
                }

                return keepAliveMillis < 0 ? defaultDurationMillis : Math.min(defaultDurationMillis,
                        keepAliveMillis);
            }
        }
    }
}
