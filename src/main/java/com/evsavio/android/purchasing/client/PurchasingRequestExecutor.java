/*
 * Runs typed calls against the remote purchasing service by reflection. Each Request subclass
 * names an IPurchasingService method and its arguments, and execute hands the bound service to
 * that request through a RemoteServiceInvoker. A SyncRequest returns the method's return value
 * cast to its type. An AsyncRequest expects a Bundle holding an OK code and a request id. It
 * registers a waiter under that id with PurchasingResponseProcessor and blocks until the receiver
 * path delivers the matching response. The executor remembers the latest running request so that
 * shutdown can cancel it, and it refuses new work after shutdown.
 */
package com.evsavio.android.purchasing.client;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.evsavio.android.app.RemoteServiceInvoker;
import com.evsavio.android.purchasing.IPurchasingService;
import com.evsavio.android.purchasing.PurchasingServiceConstants;
import com.evsavio.android.util.MethodCacheByName;

import java.lang.reflect.Method;
import java.util.Arrays;

public class PurchasingRequestExecutor {
    private static class ServiceInvoker extends RemoteServiceInvoker<IPurchasingService> {
        /**
         * This is an explicit component intent built from the package and class names in
         * PurchasingServiceConstants, and all invokers share it.
         */
        private static final Intent serviceIntent = new Intent();

        static {
            serviceIntent.setComponent(new ComponentName(
                    PurchasingServiceConstants.SERVICE_PACKAGE_NAME,
                    PurchasingServiceConstants.SERVICE_CLASS_NAME));
        }

        private ServiceInvoker(Context context) {
            super(context, serviceIntent);
        }
    }

    public static abstract class Request<T> {
        /**
         * The cache is shared by all requests, and the lookup happens in the constructor, so a
         * wrong method name or parameter list fails with an IllegalArgumentException when the
         * request is built, not when it is sent.
         */
        private static final MethodCacheByName methodCache = new MethodCacheByName(IPurchasingService.class);

        protected final Method method;
        protected final Object[] arguments;

        public Request(String methodName, Class<?>[] argumentClasses, Object[] arguments) {
            this.method = methodCache.getMethod(methodName, argumentClasses);

            if (method == null) {
                throw new IllegalArgumentException("Method [" + methodName + "] with parameters " + Arrays.toString(argumentClasses) + " does not exist");
            }

            this.arguments = arguments;
        }

        public abstract T execute(IPurchasingService service);

        /**
         * Any reflective failure becomes an unchecked RuntimeException, including a
         * RemoteException from the Proxy, which arrives wrapped in an InvocationTargetException.
         */
        protected Object invokeService(IPurchasingService service) {
            try {
                return method.invoke(service, arguments);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        public void cancel() {
            // Do nothing by default
        }
    }

    public static abstract class SyncRequest<T> extends Request<T> {
        public SyncRequest(String methodName, Class<?>[] argumentClasses, Object[] arguments) {
            super(methodName, argumentClasses, arguments);
        }

        @Override
        @SuppressWarnings("unchecked")
        public T execute(IPurchasingService service) {
            // The cast is unchecked, so a wrong type parameter surfaces only where the caller uses
            // the result; for example, getVersion's int comes back boxed as an Integer.
            return (T) invokeService(service);
        }
    }

    public static abstract class AsyncRequest<T> extends Request<T> {
        /**
         * This stays null until the service has accepted the request, and cancel relies on that.
         */
        private Long requestId;

        public AsyncRequest(String methodName, Class<?>[] argumentClasses, Object[] arguments) {
            super(methodName, argumentClasses, arguments);
        }

        /**
         * A one-shot handoff: the processor's caller sets the response while the executing thread
         * waits in await, and a null responseCode means the response has not arrived yet.
         */
        private static class ResponseWaiter implements PurchasingResponseProcessor.ResponseListener {
            private Integer responseCode;
            private Bundle response;

            @Override
            public void onResponse(int responseCode, Bundle response) {
                this.set(responseCode, response);
            }

            public synchronized void set(int responseCode, Bundle response) {
                this.responseCode = responseCode;
                this.response = response;
                notifyAll();
            }

            public synchronized void await() throws InterruptedException {
                // The loop re-checks the condition after every wakeup, so a spurious wakeup cannot
                // end the wait early.
                while (responseCode == null) {
                    wait();
                }
            }

            public int getResponseCode() {
                return responseCode;
            }

            public Bundle getResponse() {
                return response;
            }
        }

        @Override
        public T execute(IPurchasingService service) {
            Bundle result = (Bundle) invokeService(service);

            // A response Bundle without this key reads as 0, which equals RESULT_OK.
            int responseCode = result.getInt(PurchasingServiceConstants.RESPONSE_CODE_KEY);
            if (responseCode != PurchasingServiceConstants.RESULT_OK) {
                throw new RuntimeException("Request of type ["+this.getClass().getName()+"] with arguments "+Arrays.toString(arguments)+" returned non-OK response ["+responseCode+"]");
            }

            this.requestId = result.getLong(PurchasingServiceConstants.REQUEST_ID_KEY);
            ResponseWaiter responseWaiter = new ResponseWaiter();
            // The processor removes this listener when the response with the same id arrives.
            PurchasingResponseProcessor.getInstance().setResponseListener(requestId, responseWaiter);
            try {
                // This waits with no timeout until a response with this id is processed or the
                // thread is interrupted; an interruption becomes a RuntimeException.
                responseWaiter.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            int asyncResponseCode = responseWaiter.getResponseCode();
            if (asyncResponseCode != PurchasingServiceConstants.RESULT_OK) {
                throw new RuntimeException("Request of type ["+this.getClass().getName()+"] with arguments "+Arrays.toString(arguments)+" returned non-OK asynchronous response ["+asyncResponseCode+"]");
            }

            // The subclass reads its value from the inner response Bundle that the processor
            // passed on.
            return extractResultFromBundle(responseWaiter.getResponse());
        }

        @Override
        public void cancel() {
            // If the service never accepted the request, no listener was registered, so there is
            // nothing to remove.
            if (requestId != null) {
                PurchasingResponseProcessor.getInstance().removeResponseListener(requestId);
            }
        }

        public abstract T extractResultFromBundle(Bundle response);
    }

    /**
     * This field is read and written only while holding this executor's lock.
     */
    private Request<?> currentRequest;

    private boolean shutDown;
    private final ServiceInvoker invoker;

    public PurchasingRequestExecutor(Context context) {
        invoker = new ServiceInvoker(context);
    }

    /**
     * The check and the assignment share a lock with shutdown, so a request is either refused or
     * visible to shutdown for cancelling; finally clears it whether the call returns or throws.
     */
    public <T> T execute(final Request<T> request) throws RemoteException {
        synchronized (this) {
            if (shutDown) {
                throw new IllegalStateException("Executor has been shut down");
            }

            currentRequest = request;
        }

        try {
            return invoker.invoke(new RemoteServiceInvoker.ServiceCaller<IPurchasingService, T>() {
                @Override
                public T withService(IPurchasingService service) throws RemoteException {
                    return request.execute(service);
                }
            });
        } finally {
            synchronized (this) {
                currentRequest = null;
            }
        }
    }

    /**
     * The flag is set and the current request cancelled under the lock, and the invoker is shut
     * down after the lock is released.
     */
    public void shutdown() {
        synchronized (this) {
            shutDown = true;

            if (currentRequest != null) {
                currentRequest.cancel();
            }
        }

        invoker.shutdown();
    }

    /**
     * Null argument types and values stand for no parameters; Method.invoke accepts a null
     * argument array for a method without parameters.
     */
    public static class GetVersionRequest extends SyncRequest<Integer> {
        public GetVersionRequest() {
            super("getVersion", null, null);
        }
    }

    /**
     * The answer arrives asynchronously under the key "VALUE" of the inner response, and
     * getBoolean yields false if that key is absent.
     */
    public static class PurchasingSupportedRequest extends AsyncRequest<Boolean> {
        public PurchasingSupportedRequest(String appId) {
            super("purchasingSupported", new Class<?>[]{String.class}, new Object[]{appId});
        }

        @Override
        public Boolean extractResultFromBundle(Bundle response) {
            return response.getBoolean("VALUE");
        }
    }

    /**
     * The PendingIntent is the direct return value of the call, and it is null when the Proxy
     * reads a presence flag of 0.
     */
    public static class PurchaseItemRequest extends SyncRequest<PendingIntent> {
        public PurchaseItemRequest(String appId, String itemId) {
            super("purchaseItem", new Class<?>[]{String.class, String.class}, new Object[]{appId, itemId});
        }
    }
}
