/*
 * Holds a single compile-time debug switch, set to off.
 */
package com.evsavio.android.purchasing.client;

public class Configuration {
    public static final boolean DEBUG = false;
}
