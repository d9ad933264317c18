package com.evsavio.android.http;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;

/**
 * Answers the response's status code.
 */
public class StatusCodeResponseHandler implements ResponseHandler<Integer> {
    @Override
    public Integer handleResponse(HttpResponse response) {
        return response.getStatusLine().getStatusCode();
    }
}
