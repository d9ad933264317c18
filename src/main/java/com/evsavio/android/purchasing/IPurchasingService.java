/*
 * Defines a Binder IPC contract with three calls: a version number, a purchasing-support check
 * that returns a Bundle, and a purchase request that returns a PendingIntent. It also defines a
 * Stub for the serving side and a Proxy for the calling side. A caller passes the IBinder it is
 * bound to into asInterface. In the same process it gets the Stub object itself; otherwise it gets
 * a Proxy, which writes the interface token and arguments into a Parcel and transacts. On the
 * serving side, onTransact checks the token, reads the arguments in the same order, calls the
 * implementation and writes the result back. Both sides must agree on the transaction codes and on
 * the reply layout: a no-exception header first, then, for an object result, an int presence flag
 * followed by the object.
 */
package com.evsavio.android.purchasing;

import android.app.PendingIntent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPurchasingService extends IInterface {
    public int getVersion() throws RemoteException;

    public Bundle purchasingSupported(String appId) throws RemoteException;

    public PendingIntent purchaseItem(String appId, String itemId) throws RemoteException;

    public abstract static class Stub extends Binder implements IPurchasingService {
        /**
         * The Proxy writes this token into every call and onTransact checks it with
         * enforceInterface, so both ends must use the identical string.
         */
        private static final String DESCRIPTOR = "com.evsavio.android.purchasing.IPurchasingService";
        /**
         * These codes are the wire identifiers shared by the Proxy and onTransact, and a peer
         * built with other numbers would dispatch calls to the wrong method.
         */
        static final int TRANSACTION_getVersion = 1;
        static final int TRANSACTION_purchasingSupported = 2;
        static final int TRANSACTION_purchaseItem = 3;

        /**
         * Registering this object under DESCRIPTOR lets queryLocalInterface in the same process
         * return it directly, so asInterface skips the Proxy.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        // cast an IBinder object into an IPurchasingService interface,
        // generating a proxy if needed.
        public static IPurchasingService asInterface(IBinder obj) {
            // A null binder yields null, so callers must handle a service that is not bound.
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local implementation is returned as is, and its calls run directly on the caller's
            // thread without marshalling.
            if (iin != null && (iin instanceof IPurchasingService)) {
                return (IPurchasingService)iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case reads arguments in exactly the order the Proxy wrote them, so changing one
         * side alone misreads the parcel; returning true marks the code as handled.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            Bundle bundleResult;
            PendingIntent intentResult;
            switch (code) {
                case TRANSACTION_getVersion: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = getVersion();
                    // The status header is written before the result so that the Proxy's
                    // readException finds it at the front of the reply.
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_purchasingSupported: {
                    data.enforceInterface(DESCRIPTOR);
                    String appId = data.readString();
                    bundleResult = purchasingSupported(appId);
                    reply.writeNoException();
                    // A null Bundle is encoded as int 0, and a non-null one as 1 followed by its
                    // contents; flag 1 passed to writeToParcel marks it as a return value.
                    if (bundleResult != null) {
                        reply.writeInt(1);
                        bundleResult.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_purchaseItem: {
                    data.enforceInterface(DESCRIPTOR);
                    String appId = data.readString();
                    String itemId = data.readString();
                    intentResult = purchaseItem(appId, itemId);
                    reply.writeNoException();
                    if (intentResult != null) {
                        reply.writeInt(1);
                        intentResult.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                // Descriptor queries from the framework are answered here without calling the
                // implementation.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                // Any other code falls through to Binder's default handling.
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Each Proxy call takes two Parcels from the pool and recycles them in finally, even when
         * transact or readException throws.
         */
        private static class Proxy implements IPurchasingService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public int getVersion() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make this a blocking two-way call, so the calling thread waits for
                    // the reply.
                    mRemote.transact(TRANSACTION_getVersion, _data, _reply, 0);
                    // This rethrows an exception reported by the remote side before any result is
                    // read.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public Bundle purchasingSupported(String appId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Bundle _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appId);
                    mRemote.transact(TRANSACTION_purchasingSupported, _data, _reply, 0);
                    _reply.readException();
                    // This reads the presence flag written by onTransact; a flag of 0 yields null
                    // instead of unparcelling a Bundle.
                    if (0 != _reply.readInt()) {
                        _result = Bundle.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public PendingIntent purchaseItem(String appId, String itemId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                PendingIntent _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appId);
                    _data.writeString(itemId);
                    mRemote.transact(TRANSACTION_purchaseItem, _data, _reply, 0);
                    _reply.readException();
                    if (0 != _reply.readInt()) {
                        _result = PendingIntent.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}
