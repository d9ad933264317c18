package com.evsavio.android;

public interface ErrorHandler {

  /**
   * Receives the exception raised while connecting or executing a request.
   */
  void handleError(Throwable e);
}
