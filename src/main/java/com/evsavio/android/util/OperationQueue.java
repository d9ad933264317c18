package com.evsavio.android.util;

import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class OperationQueue {
    private final boolean debug;
    private final ConcurrentMap<String,Boolean> pendingOperations;

    public static interface Enqueuer {
        /**
         * Called once the {@link com.evsavio.android.util.OperationQueue} has accepted an offer, to enqueue
         * the operation with some external queue.  Should return <code>true</code> if the operation was successfully added to the
         * external queue.  If this method returns <code>false</code>, the operation was not
         * enqueued and further offers with the same id will be accepted.
         *
         * @return <code>true</code> if the operation has successfully been added to the queue, <code>false</code> if not
         */
        public boolean offer();
    }

    public OperationQueue() {
        this(false);
    }

    public OperationQueue(boolean debug) {
        this.pendingOperations = new ConcurrentHashMap<String,Boolean>();
        this.debug = debug;
    }

    public void offer(final String id, final Enqueuer enqueuer) {
        boolean addedToQueue = false;

        if(this.debug) {
            Log.d("OperationQueue", "Received offer of operation ["+id+"]");
        }

        // putIfAbsent makes acceptance atomic: of concurrent offers with one id only one calls the
        // enqueuer.
        if(this.pendingOperations.putIfAbsent(id, Boolean.TRUE) == null) {
            try {
                addedToQueue = enqueuer.offer();
            } finally {
                // If the enqueuer rejected or failed, remove the operation from the queue
                if(!addedToQueue) {
                    // Runs also when the enqueuer throws, so a failed offer never blocks later
                    // offers with the same id; the exception still propagates.
                    this.remove(id);

                    if(this.debug) {
                        Log.d("OperationQueue", "Ignoring offer of operation ["+id+"] (rejected by enqueuer)");
                    }
                }
            }
        } else if(this.debug) {
            Log.d("OperationQueue", "Ignoring offer of operation ["+id+"] (already enqueued)");
        }
    }

    public void remove(String id) {
        this.pendingOperations.remove(id);
    }

    public boolean containsOperation(String id) {
        return this.pendingOperations.containsKey(id);
    }

    /**
     * Meant to run when the operation finishes, freeing its id for new offers.
     */
    public Runnable createRemoveOperationCallback(final String id) {
        return new Runnable() {
            @Override
            public void run() {
                OperationQueue.this.remove(id);
            }
        };
    }
}
