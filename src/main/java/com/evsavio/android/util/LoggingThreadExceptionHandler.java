package com.evsavio.android.util;

import android.util.Log;

/**
 * <p>Implementation of {@link java.lang.Thread.UncaughtExceptionHandler} which logs any exceptions that are uncaught using
 * {@link android.util.Log}.</p>
 *
 * <p>An example snippet where exceptions in a thread are logged would be:</p>
 *
 * <code>
 * Thread myThread = new Thread() {
 *     @Override
 *     public void run() {
 *         Object obj;
 *
 *         obj = null;
 *         obj.toString();
 *     }
 * };
 *
 * myThread.setUncaughtExceptionHandler(new LoggingThreadExceptionHandler());
 * myThread.start(); // The NPE would be logged
 * </code>
 *
 */
public class LoggingThreadExceptionHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Shared instrumenter that chains a new logger in front of each thread's existing handler.
     */
    private static final ThreadUtils.ThreadInstrumenter instrumenter;
    private final String tag;
    private final ExceptionFilter filter;

    /**
     * Constructor equivalent to invoking {@link #LoggingThreadExceptionHandler(String, com.evsavio.android.util.ExceptionFilter) this("APPLICATION_EXCEPTION", null)}.
     */
    public LoggingThreadExceptionHandler() {
        this("APPLICATION_EXCEPTION", null);
    }

    /**
     * Constructor which uses <code>tag</code> for {@link android.util.Log} messages and
     * <code>filter</code> to determine which exceptions to log.
     *
     * @param tag the {@link android.util.Log} tag that should be used in logged exceptions
     * @param filter an {@link com.evsavio.android.util.ExceptionFilter} selecting the exceptions to log.
     *      Pass <code>null</code> to log all exceptions.
     */
    public LoggingThreadExceptionHandler(String tag, ExceptionFilter filter) {
        if(tag == null) {
            throw new NullPointerException("tag cannot be null");
        }
        
        this.tag = tag;
        this.filter = filter;
    }

    /**
     * Invoked when an uncaught exception has been received.  Will invoke {@link #logException(Thread, Throwable)} if the error matches the logging
     * criteria.
     *
     * @param thread the thread that threw the exception
     * @param error the exception that was thrown
     */
    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        // A null filter logs everything; when the filter rejects the error nothing is logged here.
        if(filter==null || filter.matches(error)) {
            logException(thread, error);
        }
    }

    /**
     * Logs the exception using {@link android.util.Log#e(String, String, Throwable) Log.e} with the tag given to the constructor.
     *
     * @param thread the thread that threw the exception
     * @param throwable the exception that was thrown by the thread
     */
    protected void logException(Thread thread, Throwable throwable) {
        Log.e(this.getTag(), "Uncaught exception in thread ["+thread+"]", throwable);
    }

    /**
     * Getter method for the tag given to the constructor.
     *
     * @return the tag given to the constructor
     * @see #LoggingThreadExceptionHandler(String, com.evsavio.android.util.ExceptionFilter)
     */
    public String getTag() {
        return this.tag;
    }

    /**
     * Add an exception handler to the main thread.
     */
    public static void addToMainThread() {
        ThreadUtils.instrumentMainThread(instrumenter);
    }

    /**
     * Add an exception handler to all threads.
     */
    public static void addToAllThreads() {
        ThreadUtils.instrumentAllThreads(instrumenter);
    }

    /**
     * Utility method that wraps <code>wrapped</code> with a <code>LoggingThreadExceptionHandler</code> (which is ignored if <code>wrapped</code> is <code>null</code>).
     *
     * @param wrapped the exception handler to wrap (may be <code>null</code>)
     * @return <code>wrapped</code> wrapped in a <code>LoggingThreadExceptionHandler</code>, or (if <code>wrapped</code> is <code>null</code>) simply the
     * <code>LoggingThreadExceptionHandler</code>.
     */
    public static Thread.UncaughtExceptionHandler wrap(Thread.UncaughtExceptionHandler wrapped) {
        LoggingThreadExceptionHandler wrapper = new LoggingThreadExceptionHandler();
        // The wrapped handler is kept, so existing behaviour such as process termination still
        // follows logging.
        return wrapped==null ? wrapper : UncaughtExceptionHandlerWrapper.wrap(wrapped, wrapper);
    }

    static {
        instrumenter = new ThreadUtils.ThreadInstrumenter() {
            @Override
            public void instrumentThread(Thread thread) {
                // Calling this twice on a thread wraps again, so each exception is logged once per
                // instrumentation.
                thread.setUncaughtExceptionHandler(LoggingThreadExceptionHandler.wrap(thread.getUncaughtExceptionHandler()));
            }
        };
    }
}
