/*
 * Receives IOExceptions from the HTTP step, including HttpResponseException for non-200 statuses.
 */
package com.evsavio.android.api;

public interface ExceptionHandler {
    void handleException(Exception exception);
}
