/*
 * Runs API tasks on an ExecutorService, so submitAPIRequest returns at once and handlers are
 * called on the executor's thread. The HTTP step is submitted as a second task and waits behind
 * any tasks already queued.
 */
package com.evsavio.android.api;

import com.evsavio.android.util.ThreadUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.http.client.HttpClient;

public class AsyncApiRequestExecutor extends ApiRequestExecutor {

    private final ExecutorService executor;

    public AsyncApiRequestExecutor(boolean debug) {
        this(null, null, debug);
    }

    public AsyncApiRequestExecutor(ExecutorService executor,
                                   final HttpClient httpClient,
                                   boolean debug) {
        super(httpClient, debug);

        if (executor == null) {
            // A single background thread: requests run off the caller's thread, one at a time
            executor = ThreadUtils.createFixedThreadPool(1, "AsyncApiRequestExecutor");
        }

        this.executor = executor;
    }

    @Override
    protected Future<?> submitTask(Runnable task) {
        return executor.submit(task);
    }

    @Override
    public void shutdown() {
        super.shutdown();
        // shutdownNow interrupts running tasks and drops queued ones, so their completion
        // callbacks may never run.
        executor.shutdownNow();
    }
}
