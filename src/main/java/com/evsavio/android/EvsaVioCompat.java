/*
 * Reads state that older SDK versions left in the "PCPrefs" shared preferences: an unlock flag and
 * per-SKU item counts. isUnlocked prefers a JSON "tokenData" entry and falls back to a plain
 * boolean when that entry is absent. getItemCount loads the "itemData" JSON once into a static
 * ItemCounts, and later calls reuse it whatever Context they pass. ItemCounts holds total and used
 * counts per SKU and reports their difference, never below zero.
 */
package com.evsavio.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class gives access to data persisted by older versions of the SDK.
 */
public class EvsaVioCompat {

    /**
     * Returns false when the token data can't be parsed (any Throwable is caught) or lacks
     * "unlocked"; the "isUnlocked" boolean is read only when no "tokenData" key exists at all.
     */
    public static boolean isUnlocked(Context context) {
        SharedPreferences prefs = getPreferences(context);
        String tokenDataKey = "tokenData";

        if (prefs.contains(tokenDataKey)) {
            String tokenDataString = prefs.getString(tokenDataKey, null);
            try {
                JSONObject tokenData = new JSONObject(tokenDataString);
                if (tokenData.has("unlocked")) {
                    return tokenData.getBoolean("unlocked");
                } else {
                    return false;
                }
            } catch (Throwable e) {
                Log.e("EvsaVioCompat", "Error reading token data from persistent storage", e);
                return false;
            }
        } else {
            return prefs.getBoolean("isUnlocked", false);
        }
    }

    /** The in-memory representation of the item counts */
    private static ItemCounts itemCounts;

    /**
     * Gets the currently-available quantity of the item with the specified SKU.
     */
    public static int getItemCount(Context context, String sku) {
        // Double-checked lazy load: the outer check skips the lock after the first load, and the
        // inner check stops two racing threads from both reading preferences.
        if (itemCounts == null) {
            synchronized (EvsaVioCompat.class) {
                if (itemCounts == null) {
                    SharedPreferences prefs = getPreferences(context);
                    String itemDataStr = prefs.getString("itemData", null);

                    // If the stored JSON is missing, unparseable or holds a negative count, an
                    // empty ItemCounts is still cached, so every SKU then reports 0 and the
                    // preferences are not read again.
                    ItemCounts values = new ItemCounts();
                    if (itemDataStr != null) {
                        try {
                            values.load(new JSONObject(itemDataStr));
                        }
                        catch (Throwable e) {
                            Log.e("EvsaVioCompat", "Error reading item data from persistent storage", e);
                        }
                    }

                    itemCounts = values;
                }
            }
        }

        return itemCounts.getAvailableCount(sku);
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("PCPrefs", 0);
    }

    /**
     * Both maps stay null until load succeeds; getAvailableCount treats a null totals map as zero
     * available for every SKU.
     */
    static class ItemCounts {
        private Map<String, Integer> itemCountBySku;
        private Map<String, Integer> usedItemCountBySku;

        /**
         * Both maps are converted and validated before the lock is taken, so a negative count
         * throws IllegalArgumentException and leaves the current maps untouched; a missing key
         * sets that map to null.
         */
        public void load(JSONObject json) throws JSONException {
            Map<String, Integer> itemCountBySku =
                    json.has(Fields.ITEM_COUNT_BY_SKU) ?
                        PCSingleton.jsonToQuantities(json.getJSONObject(Fields.ITEM_COUNT_BY_SKU)) : null;
            Map<String, Integer> usedItemCountBySku =
                    json.has(Fields.USED_ITEM_COUNT_BY_SKU) ?
                        PCSingleton.jsonToQuantities(json.getJSONObject(Fields.USED_ITEM_COUNT_BY_SKU)) : null;

            validateCounts("Invalid inventory", itemCountBySku);
            validateCounts("Invalid used inventory", usedItemCountBySku);

            synchronized (this) {
                this.itemCountBySku = itemCountBySku;
                this.usedItemCountBySku = usedItemCountBySku;
            }
        }

        /**
         * Copies the maps under the lock and serializes outside it, using the same field names
         * load reads, so the output can be passed back to load; a JSONException is rethrown
         * unchecked.
         */
        public JSONObject toJson() {
            Map<String, Integer> itemCountBySkuCopy;
            Map<String, Integer> usedItemCountBySkuCopy;

            synchronized (this) {
                itemCountBySkuCopy =
                        itemCountBySku == null ? null : new HashMap<String, Integer>(itemCountBySku);
                usedItemCountBySkuCopy =
                        usedItemCountBySku == null ? null : new HashMap<String, Integer>(usedItemCountBySku);
            }

            JSONObject json = new JSONObject();
            try {
                if (itemCountBySkuCopy != null) {
                    json.put(Fields.ITEM_COUNT_BY_SKU, PCSingleton.quantitiesToJson(itemCountBySkuCopy));
                }
                if (usedItemCountBySkuCopy != null) {
                    json.put(Fields.USED_ITEM_COUNT_BY_SKU, PCSingleton.quantitiesToJson(usedItemCountBySkuCopy));
                }
            }
            catch (JSONException e) {
                throw new RuntimeException(e);
            }

            return json;
        }

        /**
         * Example: total 5 and used 2 gives 3; a SKU absent from the totals gives 0 even if it has
         * a used count; used 7 against total 5 gives -2, which is clamped to 0 below.
         */
        public int getAvailableCount(String sku) {
            Integer availableCount;
            Integer usedCount;

            synchronized (this) {
                availableCount = itemCountBySku == null ? null : itemCountBySku.get(sku);
                if (availableCount == null) {
                    return 0; // no such SKU in the inventory
                }

                usedCount = usedItemCountBySku == null ? null : usedItemCountBySku.get(sku);
            }

            int count = availableCount;
            if (usedCount != null) {
                count -= usedCount;
            }

            if (count < 0) {
                // NOTE: theoretically this should never happen
                count = 0;
            }

            return count;
        }

        @Override
        public String toString() {
            return toJson().toString();
        }

        /**
         * Validates that inventory counts are non-negative.
         */
        static void validateCounts(String message, Map<String, Integer> itemCountsBySku) {
            // A null map counts as valid, matching load's handling of an absent key.
            if (itemCountsBySku == null) {
                return;
            }

            for (Map.Entry<String, Integer> item : itemCountsBySku.entrySet()) {
                // A null count in the map would throw NullPointerException here on unboxing.
                int count = item.getValue();
                if (count < 0) {
                    // Produces messages such as "Invalid inventory: Count [-1] for item [gem] <
                    // 0".
                    String prefix = message == null ? "" : message + ": ";
                    throw new IllegalArgumentException(prefix + "Count [" + count + "] for item [" +
                            item.getKey() + "] < 0");
                }
            }
        }

        private static class Fields {
            static final String ITEM_COUNT_BY_SKU = "item_count_by_sku";
            static final String USED_ITEM_COUNT_BY_SKU = "used_item_count_by_sku";
        }
    }
}
