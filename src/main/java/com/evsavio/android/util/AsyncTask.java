/*
 * Runs a Delegate's invoke on an Executor the caller supplies and reports the outcome through a
 * Handler to one of onSuccess, onError or onCancelled. execute and cancel must be called on the
 * main thread. The work runs inside a FutureTask whose done hook stores the result and posts a
 * message; the handler then calls onComplete on the Looper thread it was created with. The
 * cancelled flag, error and result are shared between those threads.
 */
package com.evsavio.android.util;

import android.os.Handler;
import android.os.Message;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

public class AsyncTask<Result> {
    /**
     * Built with the no-argument Handler constructor, so messages are delivered on the Looper of
     * the thread that constructs this task.
     */
    private final Handler handler = new MessageHandler();
    private final Delegate<Result> delegate;
    private Throwable error;
    private Result result;
    private FutureTask<Result> future;
    private boolean cancelled;

    public AsyncTask(Delegate<Result> delegate) {
        this.delegate = delegate;
    }

    public AsyncTask<Result> execute(Executor executor) {
        ThreadUtils.assertExecutingOnMainThread();
        
        // A task cancelled before execute is never submitted, and none of the delegate callbacks
        // runs.
        if(!cancelled) {
            Callable<Result> c = new Callable<Result>() {
                @Override
                public Result call() throws Exception {
                    return doInBackground();
                }
            };

            this.future = new FutureTask<Result>(c) {
                @Override
                protected void done() {
                    try {
                        postResult(this.get());
                    } catch (CancellationException ce) {
                        // After cancel, get throws CancellationException, so null is posted and
                        // onComplete sees the cancelled flag.
                        postResult(null);
                    } catch (InterruptedException e) {
                        // ok to swallow InterruptedException
                    } catch (Throwable t) {
                        // An exception that doInBackground rethrows arrives here inside an
                        // ExecutionException. It is thrown again on the executor thread and no
                        // message is posted, so no callback runs.
                        throw new RuntimeException(t);
                    }
                }
            };

            executor.execute(future);
        }

        return this;
    }

    protected Result doInBackground() throws Exception {
        Result result;

        try {
            result = delegate.invoke();
        } catch(Throwable t) {
            // When the delegate handles errors, the error is kept for onComplete and null is
            // returned, so the future completes normally.
            if(delegate.handlesErrors()) {
                error = t;
                result = null;
            } else {
                if(t instanceof Exception) {
                    throw (Exception)t;
                } else {
                    throw new RuntimeException(t);
                }
            }
        }

        return result;
    }

    protected void postResult(Result result) {
        this.result = result;
        // The result is stored before message code 1 is sent, so the handler reads it from the
        // task.
        handler.obtainMessage(1, this).sendToTarget();
    }

    protected void onComplete(Result result) {
        // Cancellation takes precedence over a stored error, and an error takes precedence over
        // success.
        if(cancelled) {
            delegate.onCancelled();
        } else if(this.error != null) {
            delegate.onError(error);
        } else {
            delegate.onSuccess(result);
        }
    }

    public boolean cancel(boolean interrupt) {
        ThreadUtils.assertExecutingOnMainThread();
        cancelled = true;
        // Before execute there is no future, so cancel only sets the flag and reports true.
        return null==this.future ? true : this.future.cancel(interrupt);
    }

    public Result getResult() {
        return this.result;
    }

    public static abstract class Delegate<Result> {
        private final boolean handlesErrors;

        public Delegate(boolean handlesErrors) {
            this.handlesErrors = handlesErrors;
        }

        public boolean handlesErrors() {
            return this.handlesErrors;
        }

        public abstract Result invoke() throws Throwable;

        public void onSuccess(Result result) {}
        public void onCancelled() {}
        public void onError(Throwable error) {}
    }

    private static class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            AsyncTask task = (AsyncTask)msg.obj;

            switch(msg.what) {
                case 1:
                    task.onComplete(task.result);
                    break;
            }
        }
    }
}
