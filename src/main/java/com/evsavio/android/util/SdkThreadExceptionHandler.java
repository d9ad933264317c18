package com.evsavio.android.util;

import com.evsavio.android.PCSingleton;

/**
 * An exception handler that records uncaught exceptions through {@link PCSingleton},
 * noting whether they occurred on the main thread.
 * 
 * @see #addToMainThread()
 * @see #addToAllThreads()
 */
public class SdkThreadExceptionHandler extends LoggingThreadExceptionHandler {
    /**
     * One shared instrumenter that wraps whatever handler a thread already has, so an existing
     * handler is kept alongside this one rather than dropped.
     */
    private static final ThreadUtils.ThreadInstrumenter instrumenter = new ThreadUtils.ThreadInstrumenter() {
        public void instrumentThread(Thread thread) {
            final Thread.UncaughtExceptionHandler current = thread.getUncaughtExceptionHandler();
            final Thread.UncaughtExceptionHandler instrumented = SdkThreadExceptionHandler.wrap(current);
            thread.setUncaughtExceptionHandler(instrumented);
        }
    };
    
    @Override
    protected void logException(Thread thread, Throwable ex) {
        // The main-thread flag comes from the thread that failed, not from the thread running this
        // handler.
        PCSingleton.staticRecordException(ex, ThreadUtils.isMainThread(thread), false);
    }
    
    /**
     * Replaces/wraps the UncaughtExceptionHandler on the main thread.
     * 
     * @see ThreadUtils#instrumentMainThread(ThreadUtils.ThreadInstrumenter)
     */
    public static void addToMainThread() {
        ThreadUtils.instrumentMainThread(instrumenter);
    }
    
    /**
     * Replaces/wraps the UncaughtExceptionHandler on all threads.
     * 
     * @see ThreadUtils#instrumentAllThreads(ThreadUtils.ThreadInstrumenter)
     */
    public static void addToAllThreads() {
        ThreadUtils.instrumentAllThreads(instrumenter);
    }
    
    /**
     * Wraps <b>handler</b> with a SdkThreadExceptionHandler.
     * 
     * @param handler The existing handler, or <tt>null</tt>.
     * @return A new SdkThreadExceptionHandler if <b>handler</b> is <tt>null</tt>,
     *         otherwise a wrapper combining both handlers.
     */
    public static Thread.UncaughtExceptionHandler wrap(final Thread.UncaughtExceptionHandler handler) {
        final SdkThreadExceptionHandler instance = new SdkThreadExceptionHandler();
        // With no existing handler this instance is installed alone; otherwise both handlers are
        // combined.
        return handler == null ? instance : UncaughtExceptionHandlerWrapper.wrap(handler, instance);
    }
}
