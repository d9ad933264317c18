package com.evsavio.android.util;

/**
 * Chains a new handler in front of an existing one: the new handler runs first, then the existing
 * one, which may end the process, even when the first throws.
 */
public class UncaughtExceptionHandlerWrapper implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler wrapped;
    private final Thread.UncaughtExceptionHandler wrapper;

    private UncaughtExceptionHandlerWrapper(Thread.UncaughtExceptionHandler wrapped,
                                            Thread.UncaughtExceptionHandler wrapper) {
        this.wrapped = wrapped;
        this.wrapper = wrapper;
    }

    public static Thread.UncaughtExceptionHandler wrap(Thread.UncaughtExceptionHandler wrapped,
                                                       Thread.UncaughtExceptionHandler wrapper) {
        return new UncaughtExceptionHandlerWrapper(wrapped, wrapper);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            wrapper.uncaughtException(thread, ex);
        } finally {
            wrapped.uncaughtException(thread, ex);
        }
    }
}
