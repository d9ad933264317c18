/*
 * Static helpers over collections and maps: an exact-class check of the elements, a delimited
 * join, and a key/value swap.
 */
package com.evsavio.android.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CollectionUtils {
    public static boolean contentsMatchType(Collection<?> c, Class<?> type) {
        boolean isMatch = true;
        Iterator<?> i = c.iterator();
        Object o;

        while(i.hasNext()) {
            o = i.next();

            if(null == o) {
                continue;
            }

            // Uses exact class equality, so subclasses fail the check. Nulls are skipped, and an
            // empty collection gives true.
            if(!o.getClass().equals(type)) {
                isMatch = false;
                break;
            }
        }

        return isMatch;
    }

    public static String join(Collection<?> c, String delim) {
        StringBuilder b = new StringBuilder();
        Iterator<?> i = c.iterator();
        boolean firstToken = true;
        Object o;

        while(i.hasNext()) {
            if(firstToken) {
                firstToken = false;
            } else {
                b.append(delim);
            }
            
            o = i.next();
            // Example: [a, null, b] joined with "," gives "a,null,b"; an empty collection gives
            // "".
            b.append(o==null ? "null" : o.toString());
        }

        return b.toString();
    }

    public static <K,V> Map<V,K> invertMap(Map<K,V> map) {
        Map<V,K> inverted = new HashMap<V,K>();
        Map.Entry<K,V> entry;
        Set<Map.Entry<K,V>> entries = map.entrySet();
        Iterator<Map.Entry<K,V>> i = entries.iterator();

        while(i.hasNext()) {
            entry = i.next();
            // When several keys share a value, the key visited last in the entry set's iteration
            // order wins.
            inverted.put(entry.getValue(), entry.getKey());
        }

        return inverted;
    }
}
