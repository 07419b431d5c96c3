/*
 * Defines a two-method Binder callback, a count change that carries an int and a refresh with no
 * arguments, and implements the marshalling by hand in the layout AIDL generates. A receiver
 * subclasses Stub and implements both methods. A caller converts the IBinder it holds with
 * asInterface, which returns the Stub itself within the same process and a Proxy otherwise. Proxy
 * writes the descriptor token and the arguments into a Parcel and transacts with a numeric code;
 * Stub.onTransact matches the code, checks the token and dispatches, so both sides must share the
 * descriptor and the codes.
 */
package com.lorvofen.wemeet.im.ui.im;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface MessageServiceCallback extends IInterface {

    abstract class Stub extends Binder implements MessageServiceCallback {

        /**
         * The interface token Proxy writes and Stub checks; a mismatch makes enforceInterface
         * throw SecurityException.
         */
        private static final String DESCRIPTOR = "com.lorvofen.wemeet.im.ui.im.IMessageServiceCallback";

        /**
         * Codes start at 1, the value of FIRST_CALL_TRANSACTION; any other code falls through to
         * Binder's default handling.
         */
        static final int TRANSACTION_onCountChanged = 1;

        static final int TRANSACTION_onRefresh = 2;

        public Stub() {
            // Registers this object under the descriptor, so queryLocalInterface in the same
            // process returns it directly.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static MessageServiceCallback asInterface(IBinder binder) {
            if (binder == null)
                return null;

            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            // A local match needs no marshalling: calls go straight to the Stub's methods on the
            // calling thread.
            if ((iin != null) && (iin instanceof MessageServiceCallback))
                return (MessageServiceCallback) iin;

            return new Proxy(binder);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onCountChanged:
                    data.enforceInterface(DESCRIPTOR);
                    onCountChanged(data.readInt());
                    // writeNoException tells the Proxy's readException that the method returned
                    // normally.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onRefresh:
                    data.enforceInterface(DESCRIPTOR);
                    this.onRefresh();
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements MessageServiceCallback {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            public void onCountChanged(int count) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(count);

                    // Flags 0 make the call synchronous, so the caller blocks until the other
                    // side's onTransact returns.
                    remote.transact(TRANSACTION_onCountChanged, data, reply, 0);
                    // Rethrows on this side any exception the remote side wrote into the reply.
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool in finally, also when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onRefresh() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    remote.transact(TRANSACTION_onRefresh, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    public void onCountChanged(int count) throws RemoteException;
    public void onRefresh() throws RemoteException;
}
