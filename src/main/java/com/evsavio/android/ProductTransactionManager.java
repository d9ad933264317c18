/*
 * Contract for storing purchased product transactions locally, totalling them per SKU and deleting
 * the store.
 */
package com.evsavio.android;

import android.database.SQLException;

import java.util.Map;

public interface ProductTransactionManager {

    long createTransaction(String transactionId, String sku, int quantity) throws SQLException;
    public long getMaxTransactionId();
    public Map<String, Integer> getQuantityPurchasedBySku();
    boolean deleteDatabase();

}
