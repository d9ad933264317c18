package com.evsavio.android;

import java.io.IOException;

import org.apache.http.HttpResponse;

public interface HTTPResponseHandler {

  /**
   * Called with the raw response once a request has connected.
   */
  void handleResponse(HttpResponse response) throws IOException;
}
