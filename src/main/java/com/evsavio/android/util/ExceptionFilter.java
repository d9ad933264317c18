package com.evsavio.android.util;

/**
 * Decides which throwables a caller such as LoggingThreadExceptionHandler acts on.
 */
public interface ExceptionFilter {
    /**
     * Determine whether or not the exception passes this filter.
     *
     * @param exception the exception to be considered
     * @return <code>true</code> if it passes, <code>false</code> otherwise
     */
    public boolean matches(Throwable exception);
}
