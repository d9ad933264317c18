/*
 * Runs each task straight away on the calling thread, wrapped in a FutureTask, so submitAPIRequest
 * builds, sends and handles the request and runs the completion callback before it returns.
 */
package com.evsavio.android.api;

import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.apache.http.client.HttpClient;

public class SyncApiRequestExecutor extends ApiRequestExecutor {

    public SyncApiRequestExecutor(boolean debug) {
        this(null, debug);
    }

    public SyncApiRequestExecutor(final HttpClient httpClient, boolean debug) {
        super(httpClient, debug);
    }

    @Override
    protected Future<?> submitTask(Runnable task) {
        FutureTask<Object> futureTask = new FutureTask<Object>(task, null);
        // FutureTask.run stores any exception in the returned Future instead of throwing it.
        futureTask.run();
        return futureTask;
    }
}
