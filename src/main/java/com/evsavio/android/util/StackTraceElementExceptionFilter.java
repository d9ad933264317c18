package com.evsavio.android.util;

/**
 * Matches a throwable when any frame of it, or of its causes, matches.
 */
public abstract class StackTraceElementExceptionFilter implements ExceptionFilter {
    public abstract boolean traceElementMatches(StackTraceElement traceElement);

    @Override
    public boolean matches(Throwable exception) {
        for (Throwable t = exception; t != null; t = t.getCause()) {
            for (StackTraceElement element : t.getStackTrace()) {
                if (traceElementMatches(element)) {
                    return true;
                }
            }
        }
        return false;
    }
}
