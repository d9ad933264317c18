/*
 * Stores purchased product transactions in a private SQLite database and answers queries over it.
 * Each method wraps its SQL in a StatementBlock run by SQLiteConnectionHelper, which was built
 * from the nested DatabaseHelper that creates the table on first open. Rows get an autoincrement
 * local id, and the unique remote id turns a repeated insert of the same transaction into a no-op.
 */
package com.evsavio.android;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;

import com.evsavio.android.sqlite.SQLiteConnectionHelper;

import java.util.HashMap;
import java.util.Map;

public class ProductTransactionManagerImpl implements ProductTransactionManager {

    /**
     * Table and column names shared by the schema and the queries; Columns inherits _ID from
     * BaseColumns.
     */
    public static class TransactionTable {
        public static final String NAME = "product_transaction";

        public static class Columns implements BaseColumns {
            public static final String REMOTE_ID = "remote_id";
            public static final String SKU = "sku";
            public static final String QUANTITY = "quantity";
        }
    }

    private final Context context;
    private final SQLiteConnectionHelper connectionHelper;

    ProductTransactionManagerImpl(Context context) {
        this.context = context;
        connectionHelper = new SQLiteConnectionHelper(new DatabaseHelper(context));
    }

    /**
     * Returns the new row's local id, or -1 when no row was inserted. Empty ids or SKUs and
     * quantities below 1 throw IllegalArgumentException before the database is touched.
     */
    public long createTransaction(final String remoteId, final String sku, final int quantity)
            throws SQLException {
        if (remoteId == null || remoteId.equals("")) {
            throw new IllegalArgumentException("remoteId must be a non-empty string");
        }
        if (sku == null || sku.equals("")) {
            throw new IllegalArgumentException("sku must be a non-empty string");
        }
        if (quantity < 1) {
            throw new IllegalArgumentException("Invalid quantity [ " + quantity + "] (must be positive)");
        }

        Long transactionId = connectionHelper.execute(new SQLiteConnectionHelper.StatementBlock<Long>() {
            public Long withDatabase(SQLiteDatabase db) {
                // "insert or ignore" means a remote_id that is already stored leaves the table
                // unchanged instead of raising a constraint error.
                String stmt =
                    "insert or ignore into " + TransactionTable.NAME +
                    "(" +
                        TransactionTable.Columns.REMOTE_ID + "," +
                        TransactionTable.Columns.SKU + "," +
                        TransactionTable.Columns.QUANTITY +
                    ") " +
                    "values (?, ?, ?)";
                SQLiteStatement sql = db.compileStatement(stmt);
                try {
                    sql.bindString(1, remoteId);
                    sql.bindString(2, sku);
                    sql.bindLong(3, quantity);

                    // Autoincrement ids start at 1, so a 0 is mapped to the same -1 that signals
                    // an ignored insert.
                    long id = sql.executeInsert();
                    if (id == 0) {
                        id = -1;
                    }
                    return id;
                } finally {
                    // Closing in finally releases the compiled statement even when binding or
                    // inserting throws.
                    sql.close();
                }
            }
        });

        return transactionId.longValue();
    }

    /**
     * Reads the highest local _ID by sorting descending and limiting to one row; an empty table
     * gives -1.
     */
    public long getMaxTransactionId() {
        return connectionHelper.execute(new SQLiteConnectionHelper.StatementBlock<Long>() {
            public Long withDatabase(SQLiteDatabase db) {
                Cursor cursor =
                    db.query(
                        TransactionTable.NAME, new String[] { BaseColumns._ID },
                        null, null,
                        null, null, BaseColumns._ID + " desc", "1");
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getLong(0);
                    }
                    else {
                        return -1L;
                    }
                } finally {
                    cursor.close();
                }
            }
        });
    }

    public Map<String, Integer> getQuantityPurchasedBySku() {
        return connectionHelper.execute(new SQLiteConnectionHelper.StatementBlock<Map<String, Integer>>() {
            public Map<String, Integer> withDatabase(SQLiteDatabase db) {
                // Groups by SKU and sums quantities, e.g. rows (gem,2), (gem,3), (coin,1) give
                // {gem=5, coin=1}.
                Cursor cursor =
                    db.query(
                        TransactionTable.NAME, new String[] {
                            TransactionTable.Columns.SKU,
                            "SUM(" + TransactionTable.Columns.QUANTITY + ")" },
                        null, null,
                        TransactionTable.Columns.SKU, null, null);
                try {
                    // The map is created lazily, so an empty table returns null rather than an
                    // empty map; callers must check for null.
                    Map<String, Integer> quantityBySku = null;
                    while (cursor.moveToNext()) {
                        if (quantityBySku == null) {
                            quantityBySku = new HashMap<String, Integer>();
                        }

                        String sku = cursor.getString(0);
                        int quantity = cursor.getInt(1);
                        quantityBySku.put(sku, quantity);
                    }

                    return quantityBySku;
                }
                finally {
                    cursor.close();
                }
            }
        });
    }

    /**
     * Removes the whole database file; returns false when Context.deleteDatabase reports that
     * nothing was deleted.
     */
    public boolean deleteDatabase() {
        return context.deleteDatabase(DatabaseHelper.NAME);
    }

    /**
     * SQLiteOpenHelper calls onCreate only when the database file doesn't exist yet, so the schema
     * below is version 1.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        private static final String NAME = "com.evsavio.android.ProductTransactionManager.db";
        private static final int VERSION = 1;

        private DatabaseHelper(Context context) {
            super(context, NAME, null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String sql =
                "create table " + TransactionTable.NAME + " (" +
                    TransactionTable.Columns._ID + " integer primary key autoincrement, " +
                    TransactionTable.Columns.REMOTE_ID + " text not null unique, " +
                    TransactionTable.Columns.SKU + " text not null, " +
                    TransactionTable.Columns.QUANTITY + " integer not null" +
                ")";
            db.execSQL(sql);

            sql =
                "create index " + TransactionTable.NAME + "__IDX__" + TransactionTable.Columns.REMOTE_ID +
                " on " + TransactionTable.NAME + "(" + TransactionTable.Columns.REMOTE_ID + ")";
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Raising VERSION above 1 makes opening an existing database throw here.
            throw new UnsupportedOperationException(
                    "Cannot upgrade from version [" + oldVersion + "] to version [" + newVersion + "]");
        }
    }
}
