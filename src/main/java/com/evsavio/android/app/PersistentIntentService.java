/*
 * Runs each start command on an executor, by default a pool named after the service, and stops the
 * service once no commands remain. onStart counts the request and records its start id before
 * queuing it. Each command decrements the count when it finishes, even on error, and the command
 * that brings it to zero calls shutdownIfIdle. shutdownIfIdle stops the service with the latest
 * start id, so a newer start keeps the service alive. Subclasses implement handleCommand and may
 * set the value onStartCommand returns.
 */
package com.evsavio.android.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.evsavio.android.util.ThreadUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class PersistentIntentService extends Service {
    private final ExecutorService executor;
    private final AtomicInteger pendingRequests;
    /**
     * Returned from onStartCommand; it is 0 until setStartMode is called.
     */
    private int startMode;
    /**
     * volatile because it is written in onStart and read on the executor thread in shutdownIfIdle.
     */
    private volatile int lastStartId;
    
    public PersistentIntentService(String name) {
        pendingRequests = new AtomicInteger();
        
        if (name == null) {
            name = getClass().getSimpleName();
        }
        
        executor = ThreadUtils.createFixedThreadPool(1, name);
    }
    
    public PersistentIntentService(ExecutorService commandExecutor) {
        pendingRequests = new AtomicInteger();
        
        if (commandExecutor == null) {
            throw new NullPointerException("commandExecutor cannot be null");
        }
        
        executor = commandExecutor;
    }
    
    protected int getStartMode() {
        return startMode;
    }
    
    protected void setStartMode(int startMode) {
        ThreadUtils.assertExecutingOnMainThread();
        this.startMode = startMode;
    }
    
    protected int getPendingRequestCount() {
        return pendingRequests.get();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        return startMode;
    }
    
    @Override
    public void onStart(Intent intent, int startId) {
        // Counting before queuing means the count cannot reach zero while this command is still
        // waiting to run.
        pendingRequests.incrementAndGet();
        lastStartId = startId;
        executor.execute(new CommandRunnable(this, intent));
    }
    
    protected void onHandleCommand(Intent intent) {
        try {
            handleCommand(intent);
        } catch (Throwable e) {
            Log.e(PersistentIntentService.class.getSimpleName(),
                    "Error handling command", e);
        } finally {
            if (pendingRequests.decrementAndGet() == 0) {
                // Example: starts with ids 1 and 2 both finish, the count hits 0, and stopSelf(2)
                // runs. If start 3 arrived after lastStartId was read, stopSelf(2) does not stop
                // the service, and command 3 is handled.
                shutdownIfIdle();
            }
        }
    }
    
    protected abstract void handleCommand(Intent intent) throws Throwable;
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    /**
     * Subclasses return false to keep the service running when it is idle.
     */
    protected boolean shutdownEnabled() {
        return true;
    }
    
    protected void shutdownIfIdle() {
        final int startId = lastStartId;
        
        if (pendingRequests.get() == 0 && shutdownEnabled()) {
            stopSelf(startId);
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow drops commands that are still queued.
        executor.shutdownNow();
    }
    
    private static class CommandRunnable implements Runnable {
        private final PersistentIntentService service;
        private final Intent intent;
        
        private CommandRunnable(PersistentIntentService service, Intent intent) {
            this.service = service;
            this.intent = intent;
        }
        
        public void run() {
            service.onHandleCommand(intent);
        }
    }
}
