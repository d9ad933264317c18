/*
 * Calls a remote IInterface on demand: it binds to the service when needed and blocks the caller
 * until the service connects. The bound interface is held in serviceRef, which is also the monitor
 * that getService waits on and that onServiceConnected and shutdown notify. invoke passes the
 * interface to a ServiceCaller and, on RemoteException, drops that instance and retries with a
 * fresh one. castBoundService finds the interface type from the subclass's generic type argument
 * and calls the matching Stub's asInterface through reflection, so subclasses only need to fix the
 * type parameter.
 */
package com.evsavio.android.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;

import com.evsavio.android.content.ContextUtils;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.concurrent.atomic.AtomicReference;

public abstract class RemoteServiceInvoker<Service extends IInterface>
        implements ServiceConnection {
    private final Intent serviceIntent;
    private final Context context;
    /**
     * Null while unbound or after a failure or disconnect, which makes the next getService bind
     * again.
     */
    private final AtomicReference<Service> serviceRef;
    /**
     * closed and bound are read and written only inside synchronized(this).
     */
    private boolean closed;
    private boolean bound;
    
    public RemoteServiceInvoker(Context context, Intent serviceIntent) {
        serviceRef =
                new AtomicReference<Service>();
        this.context = context;
        this.serviceIntent = serviceIntent;
    }
    
    public <Result> Result invoke(ServiceCaller<Service, Result> caller)
            throws RemoteException {
        return invoke(caller, 0);
    }
    
    public <Result> Result invoke(ServiceCaller<Service, Result> caller,
            int retryCount) throws RemoteException {
        RemoteException remoteException = null;
        // The first try runs as attempt -1, and retryCount further tries follow: retryCount 2
        // allows attempts -1, 0 and 1, so three calls in all.
        int attempt = -1;
        
        while (attempt < retryCount) {
            Service service = getService();
            
            try {
                return caller.withService(service);
            } catch (RemoteException e) {
                // The first failure is kept and rethrown after the last attempt.
                if (remoteException == null) {
                    remoteException = e;
                }
                
                Log.w("ServiceInvoker", "Error invoking service caller [" +
                        caller + "]", e);
                // compareAndSet clears only the instance that failed, so a newer connection set in
                // the meantime is kept.
                serviceRef.compareAndSet(service, null);
                attempt++;
            }
        }
        
        throw remoteException;
    }
    
    public void shutdown() {
        synchronized (this) {
            if (closed) {
                return;
            }
            
            // Unbinds only if a bind was made; calls after the first return early because closed
            // is set.
            if (bound) {
                context.unbindService(this);
            }
            
            closed = true;
        }
        
        serviceRef.set(null);
        
        // Wakes waiters, which then find the invoker shut down.
        synchronized (serviceRef) {
            serviceRef.notifyAll();
        }
    }
    
    /**
     * The fast path skips the lock when a connection exists. Otherwise each pass binds again and
     * waits; after a wakeup with no service, for example one from shutdown, the loop runs again,
     * and bindToRemoteService then throws IllegalStateException because closed is set.
     */
    protected Service getService() {
        Service service = serviceRef.get();
        
        if (service == null) {
            synchronized (serviceRef) {
                while ((service = serviceRef.get()) == null) {
                    bindToRemoteService();
                    
                    try {
                        serviceRef.wait();
                    } catch (InterruptedException e) {
                        // An interruption surfaces as an unchecked RuntimeException that wraps the
                        // InterruptedException.
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        
        return service;
    }
    
    /**
     * Called while holding serviceRef's monitor, and takes the invoker's own lock inside it;
     * shutdown releases the invoker lock before taking serviceRef's monitor.
     */
    private void bindToRemoteService() {
        synchronized(this) {
            if (closed) {
                throw new IllegalStateException("Invoker has been shut down");
            }
            
            // A connection that is still bound gets no new connected callback, so it is unbound
            // before binding again.
            if (bound) {
                context.unbindService(this);
            }
            bound = true;
            ContextUtils.bindToService(serviceIntent, context, this);
        }
    }
    
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The reference is set before the notify, so a woken waiter finds the interface.
        serviceRef.set(castBoundService(service));
        
        synchronized (serviceRef) {
            serviceRef.notifyAll();
        }
    }
    
    public void onServiceDisconnected(ComponentName name) {
        // Only clears the reference; the next getService sees null and binds again.
        serviceRef.set(null);
    }
    
    /**
     * Walks up to the class that directly extends RemoteServiceInvoker and reads its first type
     * argument, which must be a concrete class. For example, a subclass declared with
     * RemoteServiceInvoker<IFoo> loads IFoo$Stub and calls its asInterface with the binder. Any
     * reflective failure is wrapped in a RuntimeException.
     */
    protected Service castBoundService(IBinder service) {
        Class<?> clazz = getClass();
        Class<?> superClazz = clazz.getSuperclass();
        
        while (!superClazz.equals(RemoteServiceInvoker.class)) {
            clazz = superClazz;
            superClazz = clazz.getSuperclass();
        }
        
        Type genericSuperType = clazz.getGenericSuperclass();
        ParameterizedType parameterizedType =
                (ParameterizedType)genericSuperType;
        Type[] argTypes = parameterizedType.getActualTypeArguments();
        String serviceClazzName = ((Class<?>)argTypes[0]).getName();
        String stubClazzName = serviceClazzName + "$Stub";
        
        try {
            Class<?> stubClazz = Class.forName(stubClazzName);
            Method m = stubClazz.getMethod("asInterface", IBinder.class);
            
            @SuppressWarnings("unchecked")
            Service asInterfaceResult =
                    (Service)m.invoke(stubClazz, service);
            return asInterfaceResult;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * A non-null description replaces the default toString, so it is what invoke's warning log
     * shows for the caller.
     */
    public static abstract class ServiceCaller<S extends IInterface, Result> {
        private final String description;
        
        public ServiceCaller() {
            this(null);
        }
        
        public ServiceCaller(String description) {
            this.description = description;
        }
        
        @Override
        public String toString() {
            return description == null ? super.toString() : description;
        }
        
        public abstract Result withService(S service) throws RemoteException;
    }
}
