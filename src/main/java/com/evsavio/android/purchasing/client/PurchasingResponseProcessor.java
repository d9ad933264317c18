/*
 * Routes asynchronous service responses to waiting requests by request id through one lazily
 * created, process-wide instance. A request registers a listener under the id the service gave it.
 * The receiver service passes each incoming Bundle to processResponse, which removes the listener
 * for that id and calls it with the response code and the inner response Bundle. A response with
 * no registered listener is dropped.
 */
package com.evsavio.android.purchasing.client;

import android.os.Bundle;

import com.evsavio.android.purchasing.PurchasingServiceConstants;

import java.util.concurrent.ConcurrentHashMap;

public class PurchasingResponseProcessor {
    public interface ResponseListener {
        public void onResponse(int responseCode, Bundle response);
    }

    /**
     * The field is volatile so that double-checked locking can never hand another thread a partly
     * constructed instance.
     */
    private static volatile PurchasingResponseProcessor instance;

    public static PurchasingResponseProcessor getInstance() {
        if (instance == null) {
            synchronized (PurchasingResponseProcessor.class) {
                if (instance == null) {
                    instance = new PurchasingResponseProcessor();
                }
            }
        }
        return instance;
    }

    /**
     * A concurrent map is used because listeners are added on the requesting thread and removed on
     * the receiver service's worker thread.
     */
    private final ConcurrentHashMap<Long, ResponseListener> responseListeners = new ConcurrentHashMap<Long, ResponseListener>();

    private PurchasingResponseProcessor() {
        // Do nothing
    }

    /**
     * Registering again under the same id replaces the earlier listener.
     */
    public void setResponseListener(long requestId, ResponseListener listener) {
        responseListeners.put(requestId, listener);
    }

    public void removeResponseListener(long requestId) {
        responseListeners.remove(requestId);
    }

    public void processResponse(Bundle wrappedResponse) {
        long requestId = wrappedResponse.getLong(PurchasingServiceConstants.REQUEST_ID_KEY);

        // remove is used instead of get, so each listener fires at most once, and a duplicate
        // response for the same id finds nothing.
        ResponseListener listener = responseListeners.remove(requestId);
        if (listener != null) {
            listener.onResponse(
                    wrappedResponse.getInt(PurchasingServiceConstants.RESPONSE_CODE_KEY),
                    wrappedResponse.getBundle(PurchasingServiceConstants.RESPONSE_KEY));
        }
    }
}
