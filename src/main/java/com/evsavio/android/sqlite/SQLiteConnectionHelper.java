package com.evsavio.android.sqlite;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * <p>Simple helper class intended to simplify common operations involving {@link android.database.sqlite.SQLiteOpenHelper}s. Calling the
 * <code>execute</code> method is functionally equivalent to manually calling <code>get(Readable|Writable)Database()</code>,
 * performing some operations, and passing the database reference to {@link android.database.sqlite.SQLiteDatabase#close()}.</p>
 * <p>The connection obtained by this class is closed when the method returns, meaning that no work should be done with the database after the
 * {@link com.evsavio.android.sqlite.SQLiteConnectionHelper.StatementBlock#withDatabase(android.database.sqlite.SQLiteDatabase)} method returns.</p>
 */
public class SQLiteConnectionHelper {
    /**
     * Each execute call obtains a connection from this helper and closes it before returning, so
     * blocks must not keep the database reference.
     */
    private final SQLiteOpenHelper openHelper;

    public SQLiteConnectionHelper(SQLiteOpenHelper openHelper) {
        this.openHelper = openHelper;
    }

    /**
     * Method called by {@link #execute(StatementBlock, boolean)} to perform operations on the database.
     *
     * @param <Returns> type of the return value
     */
    public static interface StatementBlock<Returns> {
        public Returns withDatabase(SQLiteDatabase database);
    }

    /**
     * Invokes {@link #execute(StatementBlock, boolean) execute(block, false)}.
     *
     * @param block {@link com.evsavio.android.sqlite.SQLiteConnectionHelper.StatementBlock} that executes operations using a database connection
     * @param <Returns> type of the return value
     * @return whatever <code>block</code> returns
     */
    public synchronized <Returns> Returns execute(StatementBlock<Returns> block) {
        return execute(block, false);
    }

    /**
     * Synchronized method that calls <code>get(Readable|Writable)Database()</code> depending on <code>readOnly</code>, invokes <code>block</code> with the obtained connection, and then invokes
     * {@link android.database.sqlite.SQLiteDatabase#close()} on the obtained connection before returning the value returned by <code>block</code>.
     *
     * @param block {@link com.evsavio.android.sqlite.SQLiteConnectionHelper.StatementBlock} that executes operations using a database connection
     * @param readOnly whether or not to obtain a read or a write connection.
     * @param <Returns> the type of the return value
     * @return whatever <code>block</code> returns
     */
    public synchronized <Returns> Returns execute(StatementBlock<Returns> block, boolean readOnly) {
        // The connection is obtained before the try, so a failure to open propagates without
        // calling close on a null reference.
        SQLiteDatabase db = readOnly ? this.openHelper.getReadableDatabase() : this.openHelper.getWritableDatabase();
        try {
            return block.withDatabase(db);
        } finally {
            // Runs even when the block throws, so a failing block still releases the connection.
            db.close();
        }
    }
}
