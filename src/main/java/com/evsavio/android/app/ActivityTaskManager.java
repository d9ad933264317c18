/*
 * Ties background tasks to an activity's lifecycle, so results are delivered only while the
 * activity is started. executeTask wraps a delegate in a DeferredTask and runs it on an executor
 * that is created on first use. When a task completes, DeferredTask checks the manager's flags:
 * the result is dropped after destroy, queued in pendingTasks while stopped, and passed on
 * otherwise. The lifecycle callbacks set these flags, and onStart or onPostResume replay queued
 * results in the order they were queued.
 */
package com.evsavio.android.app;

import com.evsavio.android.util.AsyncTask;
import com.evsavio.android.util.ThreadUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public class ActivityTaskManager {
    private final String name;
    private ExecutorService executor;
    /**
     * True from onSaveInstanceState or onStop until the next onStart or onPostResume; while it is
     * true, completed results are held back.
     */
    private boolean stopped;
    private boolean destroyed;
    /**
     * Created on the first deferral and reset to null after a replay, so null means nothing is
     * waiting.
     */
    private List<DeferredTask<?>> pendingTasks;
    
    public ActivityTaskManager() {
        this(null);
    }
    
    public ActivityTaskManager(String name) {
        this.name = name == null ? "ActivityTaskManager" : name;
    }
    
    public void onStart() {
        stopped = false;
        notifyPendingTasks();
    }
    
    public void onPostResume() {
        stopped = false;
        notifyPendingTasks();
    }
    
    public void onSaveInstanceState() {
        stopped = true;
    }
    
    public void onStop() {
        stopped = true;
    }
    
    public void onDestroy() {
        destroyed = true;
        // shutdownNow tries to stop the running task, and destroyed stays true, so any result that
        // still arrives is dropped by DeferredTask.
        if (executor != null) {
            executor.shutdownNow();
        }
    }
    
    public <Result> AsyncTask<Result> executeTask(AsyncTask.Delegate<Result> delegate) {
        AsyncTask<Result> task = new DeferredTask<Result>(this, delegate);
        return task.execute(getExecutor());
    }
    
    /**
     * Built on first use and then reused, so no executor exists until the first executeTask.
     */
    protected Executor getExecutor() {
        if (executor == null) {
            executor = ThreadUtils.createFixedThreadPool(
                    1,
                    "Task Executor (" + name + ")",
                    true);
        }
        
        return executor;
    }
    
    void addPendingTask(DeferredTask<?> task) {
        if (pendingTasks == null) {
            pendingTasks = new LinkedList<DeferredTask<?>>();
        }
        
        pendingTasks.add(task);
    }
    
    void notifyPendingTasks() {
        if (stopped) {
            throw new IllegalStateException(
                    "Cannot perform this action while the task manager is stopped");
        } else if (pendingTasks == null) {
            return;
        }
        
        for (DeferredTask<?> task : pendingTasks) {
            @SuppressWarnings("unchecked")
            DeferredTask<Object> objectTask = (DeferredTask<Object>)task;
            // Each queued task completes through its own onComplete with the result it stored;
            // stopped is false here, so the task does not queue itself again.
            objectTask.onComplete(task.getResult());
        }
        
        // Cleared after the loop so that replayed results are delivered only once.
        pendingTasks = null;
    }
    
    static class DeferredTask<Result> extends AsyncTask<Result> {
        private final ActivityTaskManager manager;
        
        DeferredTask(ActivityTaskManager manager, Delegate<Result> delegate) {
            super(delegate);
            this.manager = manager;
        }
        
        @Override
        protected void onComplete(Result result) {
            // destroyed is checked before stopped, so a task finishing after onDestroy is
            // discarded even if the manager was also stopped.
            if (manager.destroyed) {
                return;
            } else if (manager.stopped) {
                manager.addPendingTask(this);
            } else {
                super.onComplete(result);
            }
        }
    }
}
