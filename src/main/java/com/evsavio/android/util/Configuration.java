/*
 * Holds named Boolean and String settings built from a set of manifest entries, each filled from a
 * Properties value or from the entry's default. The settings can be written to and restored from a
 * Parcel through a Bundle. ManifestEntry checks a key's type and default and converts a property
 * string to that type. The constructor applies this to every entry and stores the non-null results
 * in a concurrent map. Parceling copies every stored pair into a Bundle and back, and equality and
 * hash code come from that map alone.
 */
package com.evsavio.android.util;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class Configuration implements Parcelable {
    public static final Parcelable.Creator<Configuration> CREATOR = new ConfigurationCreator();
    private final ConcurrentMap<String,Object> values;

    public Configuration(Set<ManifestEntry<?>> manifest, Properties props) {
        this.values = new ConcurrentHashMap<String,Object>();

        for(ManifestEntry<?> m : manifest) {
            String key = m.key;
            
            Object value;

            // containsKey and get are Hashtable methods, so defaults chained into props are not
            // consulted.
            if(props != null && props.containsKey(key)) {
                Object o = props.get(key);

                // A value put into props directly as a non-String object, such as an Integer, is
                // rejected here.
                if(!(o instanceof String)) {
                    throw new IllegalArgumentException("Property with key ["+key+"] is not a string (has type ["+o.getClass().getName()+"])");
                }

                value = m.valueForString((String)o);
            } else {
                value = m.defaultValue;
            }

            // ConcurrentHashMap rejects null values, so a key without a value is left out and
            // later reads return null. Boolean entries always get a value, because their default
            // falls back to FALSE and parsing never yields null.
            if(value != null) {
                this.putValue(key, value);
            }
        }
    }

    protected Configuration(Parcel source) {
        this.values = new ConcurrentHashMap<String,Object>();
        readFromParcel(source);
    }

    @SuppressWarnings("SuspiciousMethodCalls")
    protected void readFromParcel(Parcel source) {
        // The Bundle unparcels its values with this class's loader.
        Bundle bundle = source.readBundle(this.getClass().getClassLoader());
        Set<String> keys = bundle.keySet();

        for(String k : keys){
            this.values.put(k, bundle.get(k));
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();
        Set<Map.Entry<String,Object>> entries = this.values.entrySet();

        for(Map.Entry<String,Object> entry : entries) {
            BundleUtils.putObject(bundle, entry.getKey(), entry.getValue());
        }

        dest.writeBundle(bundle);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean getBoolean(String key) {
        // Casts the stored object, so a String stored under the key makes this throw
        // ClassCastException.
        return (Boolean)this.getValue(key);
    }

    public String getString(String key) {
        return (String)this.getValue(key);
    }

    protected Object getValue(String key) {
        return this.values.get(key);
    }

    protected void putValue(String key, Object value) {
        this.values.put(key, value);
    }

    @Override
    public int hashCode() {
        // Consistent with equals, which compares only the stored maps.
        return this.values.hashCode();
    }

    @Override
    public boolean equals(Object arg) {
        boolean isEqual;

        if(!(arg instanceof Configuration)) {
            isEqual = false;
        } else {
            isEqual = ((Configuration)arg).values.equals(this.values);
        }

        return isEqual;
    }

    private static class ConfigurationCreator implements Parcelable.Creator<Configuration> {

        @Override
        public Configuration createFromParcel(Parcel source) {
            return new Configuration(source);
        }

        @Override
        public Configuration[] newArray(int size) {
            return new Configuration[size];
        }
    }

    /**
     * Describes one setting: its key, its type (Boolean or String) and the default used when no
     * property is given. Entries are equal when their keys are equal, so a Set of them holds at
     * most one entry per key.
     */
    public static class ManifestEntry<T> {
        private static final Set<Class<?>> supportedTypes;
        private static final Map<Class<?>, Object> defaultValues;
        public final String key;
        public final Class<T> type;
        public final Object defaultValue;

        public ManifestEntry(String key, Class<T> type, Object defaultValue){
            if(key == null){
                throw new NullPointerException("key cannot be null");
            }

            assertSupportedType(type);

            // A null default becomes the type's default: FALSE for Boolean and null for String.
            // Example: ("flag", Boolean.class, "yes") fails the isInstance check and throws.
            if(defaultValue == null){
                defaultValue = defaultValues.get(type);
            } else if(!type.isInstance(defaultValue)) {
                throw new IllegalArgumentException("Value of class ["+defaultValue.getClass().getName()+"] does not match type ["+type.getName()+"]");
            }

            this.key = key;
            this.type = type;
            this.defaultValue = defaultValue;
        }

        public T valueForString(String str) {
            return convertString(this.type, str);
        }

        @Override
        public boolean equals(Object arg) {
            if(arg == this) {
                return true;
            } else if(!(arg instanceof Configuration.ManifestEntry)) {
                return false;
            } else {
                Configuration.ManifestEntry m = (Configuration.ManifestEntry)arg;
                return this.key.equals(m.key);
            }
        }

        @Override
        public int hashCode() {
            return this.key.hashCode();
        }

        private static <T> T convertString(Class<T> toType, String str){
            assertSupportedType(toType);
            T result;

            if(Boolean.class.equals(toType)) {
                // parseBoolean accepts "true" in any letter case, or "1". So "TRUE" gives true,
                // while "yes", "0" and null give false.
                result = toType.cast(parseBoolean(str));
            } else {
                // String is the only other supported type, so the cast passes the text through
                // unchanged.
                result = toType.cast(str);
            }

            return result;
        }

        private static final void assertSupportedType(Class<?> type) {
            // This is a Java assert, so the check runs only when assertions are enabled.
            assert(supportedTypes.contains(type)) : "Type ["+(type==null ? "null" : type.getName())+"] is not supported";
        }

        private static boolean parseBoolean(String str){
            return str != null && (str.equalsIgnoreCase("true") || str.equals("1"));
        }

        static {
            // Runs when ManifestEntry is first initialised, before any constructor or static
            // method reads these collections.
            supportedTypes = new HashSet<Class<?>>(Arrays.asList(Boolean.class, String.class));
            defaultValues = new HashMap<Class<?>, Object>();
            defaultValues.put(Boolean.class, Boolean.FALSE);
        }
    }
}
