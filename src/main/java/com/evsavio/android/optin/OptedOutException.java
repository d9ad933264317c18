/*
 * Unchecked exception with a fixed message signalling that the user opted out.
 */
package com.evsavio.android.optin;

public class OptedOutException extends RuntimeException {
    public OptedOutException() {
        super("The user has opted out of this functionality");
    }
}
