/*
 * Consumes a raw response; any IOException thrown here is passed to the ExceptionHandler.
 */
package com.evsavio.android.api;

import java.io.IOException;

import org.apache.http.HttpResponse;

public interface HttpResponseHandler {
    void handleResponse(HttpResponse response) throws IOException;
}
