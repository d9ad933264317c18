/*
 * Looks up public methods of one class by name through reflection and remembers each answer,
 * including a miss, in a concurrent map keyed by method name alone. A miss is stored as the
 * private noMatchedMethod, because the map cannot hold null, and turned back into null when read.
 * Both getMethod overloads share this map, so whichever first looks up a name decides what later
 * calls with that name receive, whatever argument types they pass.
 */
package com.evsavio.android.util;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MethodCacheByName {
    private static final Method NO_MATCHED_METHOD;

    // Looked up by name to serve as the cache's "no match" marker
    private static final void noMatchedMethod(){
        
    }

    private final Map<String,Method> methodCache;
    private final Class<?> targetClass;

    public MethodCacheByName(Class<?> targetClass) {
        this.methodCache = new ConcurrentHashMap<String,Method>();
        this.targetClass = targetClass;
    }

    public Method getMethod(String methodName) throws IllegalArgumentException {
        Method method;

        if(this.methodCache.containsKey(methodName)) {
            method = this.getMethodFromCache(methodName);
        } else {
            Method toStore = null;
            // getMethods lists public methods, inherited ones included. A second public method
            // with the same name throws and nothing is cached, so each later call scans and throws
            // again.
            for(Method m : this.targetClass.getMethods()) {
                if(m.getName().equals(methodName) && Modifier.isPublic(m.getModifiers())) {
                    if(toStore != null) {
                        throw new IllegalArgumentException("Class ["+this.targetClass.getName()+"] contains multiple public methods matching name ["+methodName+"]");
                    }
                    toStore = m;
                }
            }

            this.cacheMethod(methodName, toStore);

            method = toStore;
        }

        return method;
    }

    @SuppressWarnings("SameParameterValue")
    public Method getMethod(String methodName, Class<?>... argTypes) {
        Method method;

        if(this.methodCache.containsKey(methodName)) {
            method = this.getMethodFromCache(methodName);
        } else {
            try {
                method = this.targetClass.getMethod(methodName, argTypes);
            } catch(NoSuchMethodException nsme) {
                method = null;
            }

            this.cacheMethod(methodName, method);
        }

        return method;
    }

    protected void cacheMethod(String methodName, Method method) {
        // The marker is private, so getMethods and getMethod never return it and it cannot be
        // mistaken for a real match.
        this.methodCache.put(methodName, method==null ? NO_MATCHED_METHOD : method);
    }

    protected Method getMethodFromCache(String methodName) {
        Method method = this.methodCache.get(methodName);
        return method == NO_MATCHED_METHOD ? null : method;
    }

    static {
        Method matchedMethod;

        try {
            matchedMethod = MethodCacheByName.class.getDeclaredMethod("noMatchedMethod");
        } catch(NoSuchMethodException nsme) {
            throw new RuntimeException(nsme);
        }

        NO_MATCHED_METHOD = matchedMethod;
    }
}
