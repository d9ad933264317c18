package com.evsavio.android.util;

import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadUtils {
    /**
     * One serial background thread, so tasks run in the order they were submitted.
     */
    private static final ExecutorService backgroundExecutor =
            createFixedThreadPool(1, "ThreadUtils Background Thread", true);

    public interface ThreadInstrumenter {
        void instrumentThread(Thread thread);
    }

    public interface UncaughtExceptionHandlerFactory {
        Thread.UncaughtExceptionHandler newUncaughtExceptionHandler();
    }

    public static class NamedThreadFactory implements ThreadFactory {
        private final AtomicInteger count = new AtomicInteger();
        private final String name;
        private final boolean daemon;

        public NamedThreadFactory(String name, boolean daemon) {
            this.name = name;
            this.daemon = daemon;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, name + " #" + count.incrementAndGet());
            t.setDaemon(daemon);
            return t;
        }
    }

    public static boolean isMainThread() {
        return isMainThread(Thread.currentThread());
    }

    public static boolean isMainThread(Thread thread) {
        Looper mainLooper = Looper.getMainLooper();
        return mainLooper != null && mainLooper.getThread() == thread;
    }

    public static void assertExecutingOnMainThread() {
        if (!isMainThread()) {
            throw new IllegalStateException("Must be executed on the main thread");
        }
    }

    public static void assertExecutingOnBackgroundThread() {
        assertExecutingOnBackgroundThread("Must be executed on a background thread");
    }

    public static void assertExecutingOnBackgroundThread(String message) {
        if (isMainThread()) {
            throw new IllegalStateException(message);
        }
    }

    public static void runOnBackgroundThread(Runnable task) {
        backgroundExecutor.execute(task);
    }

    public static ExecutorService createFixedThreadPool(int threads, String name) {
        return createFixedThreadPool(threads, name, false);
    }

    public static ExecutorService createFixedThreadPool(int threads, String name, boolean daemon) {
        return Executors.newFixedThreadPool(threads, new NamedThreadFactory(name, daemon));
    }

    public static ExecutorService createFixedThreadPool(int threads, String name, boolean daemon,
                                                        final UncaughtExceptionHandlerFactory handlerFactory) {
        return Executors.newFixedThreadPool(threads, new NamedThreadFactory(name, daemon) {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = super.newThread(r);
                t.setUncaughtExceptionHandler(handlerFactory.newUncaughtExceptionHandler());
                return t;
            }
        });
    }

    public static void instrumentMainThread(ThreadInstrumenter instrumenter) {
        instrumenter.instrumentThread(Looper.getMainLooper().getThread());
    }

    public static void instrumentAllThreads(ThreadInstrumenter instrumenter) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            instrumenter.instrumentThread(thread);
        }
    }
}
