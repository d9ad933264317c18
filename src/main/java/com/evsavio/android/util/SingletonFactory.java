package com.evsavio.android.util;

import java.lang.reflect.Constructor;

/**
 * Builds one instance of a configurable implementation class and hands out that same instance.
 */
public class SingletonFactory<T> {
    private final Class<?>[] constructorArgTypes;
    private String implClassName;
    private T instance;

    protected SingletonFactory(Class<?>[] constructorArgTypes) {
        this.constructorArgTypes = constructorArgTypes;
    }

    public synchronized void setImplClass(String className) {
        this.implClassName = className;
        this.instance = null;
    }

    @SuppressWarnings("unchecked")
    public synchronized T getInstance(Object... args) {
        if (instance == null) {
            try {
                Constructor<?> constructor = Class.forName(implClassName).getConstructor(constructorArgTypes);
                instance = (T) constructor.newInstance(args);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot instantiate [" + implClassName + "]", e);
            }
        }
        return instance;
    }
}
