package com.lorvofen.wemeet.im.core.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import com.lorvofen.wemeet.im.ui.im.MessageServiceCallback;

/**
 * Binder interface of the core service for the roster side: connection state and its listeners,
 * forwarding and media sends. Bound with action com.lorvofen.wemeet.service.msg and no data.
 */
public interface MessageService extends IInterface {

    abstract class Stub extends Binder implements MessageService {

        private static final String DESCRIPTOR = "com.lorvofen.wemeet.im.core.service.MessageService";

        static final int TRANSACTION_getToken_0 = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_sendCustomMessage_1 = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_leaveSession_2 = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_hasMessage_3 = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_setSessionMode_4 = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_connect_5 = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_disconnect_6 = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_registerListener_7 = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_unregisterListener_8 = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_getStatus_9 = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_notifyEvent_10 = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_updateNotice_11 = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_deleteMessages_12 = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_sendTextMessage_13 = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_sendMediaMessage_14 = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_recallMessage_15 = IBinder.FIRST_CALL_TRANSACTION + 15;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static MessageService asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && (iin instanceof MessageService))
                return (MessageService) iin;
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
                case TRANSACTION_getToken_0: {
                    data.enforceInterface(DESCRIPTOR);
                    String result = this.getToken();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_sendCustomMessage_1: {
                    data.enforceInterface(DESCRIPTOR);
                    this.sendCustomMessage(data.readLong(), data.readString(), data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_leaveSession_2: {
                    data.enforceInterface(DESCRIPTOR);
                    this.leaveSession(data.readLong());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_hasMessage_3: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.hasMessage(data.readLong(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setSessionMode_4: {
                    data.enforceInterface(DESCRIPTOR);
                    this.setSessionMode(data.readLong(), data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_connect_5: {
                    data.enforceInterface(DESCRIPTOR);
                    this.connect();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_disconnect_6: {
                    data.enforceInterface(DESCRIPTOR);
                    this.disconnect();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerListener_7: {
                    data.enforceInterface(DESCRIPTOR);
                    this.registerListener(MessageServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterListener_8: {
                    data.enforceInterface(DESCRIPTOR);
                    this.unregisterListener(MessageServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getStatus_9: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = this.getStatus();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_notifyEvent_10: {
                    data.enforceInterface(DESCRIPTOR);
                    this.notifyEvent(data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_updateNotice_11: {
                    data.enforceInterface(DESCRIPTOR);
                    this.updateNotice(data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_deleteMessages_12: {
                    data.enforceInterface(DESCRIPTOR);
                    this.deleteMessages(data.readLong(), data.createStringArray(), data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendTextMessage_13: {
                    data.enforceInterface(DESCRIPTOR);
                    this.sendTextMessage(data.readLong(), data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendMediaMessage_14: {
                    data.enforceInterface(DESCRIPTOR);
                    this.sendMediaMessage(data.readLong(), data.readString(), data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_recallMessage_15: {
                    data.enforceInterface(DESCRIPTOR);
                    this.recallMessage(data.readLong(), data.readString(), data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements MessageService {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            public String getToken() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getToken_0, data, reply, 0);
                    reply.readException();
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public void sendCustomMessage(long id, String token, String token1, String token2, String token3) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(id);
                    data.writeString(token);
                    data.writeString(token1);
                    data.writeString(token2);
                    data.writeString(token3);
                    remote.transact(TRANSACTION_sendCustomMessage_1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void leaveSession(long id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(id);
                    remote.transact(TRANSACTION_leaveSession_2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean hasMessage(long id, String token) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(id);
                    data.writeString(token);
                    remote.transact(TRANSACTION_hasMessage_3, data, reply, 0);
                    reply.readException();
                    result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public void setSessionMode(long id, int mode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(id);
                    data.writeInt(mode);
                    remote.transact(TRANSACTION_setSessionMode_4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void connect() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_connect_5, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void disconnect() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_disconnect_6, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void registerListener(MessageServiceCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(TRANSACTION_registerListener_7, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void unregisterListener(MessageServiceCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(TRANSACTION_unregisterListener_8, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int getStatus() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getStatus_9, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public void notifyEvent(int fromType, String fromId, String to) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(fromType);
                    data.writeString(fromId);
                    data.writeString(to);
                    remote.transact(TRANSACTION_notifyEvent_10, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void updateNotice(int fromType, String fromId, String to) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(fromType);
                    data.writeString(fromId);
                    data.writeString(to);
                    remote.transact(TRANSACTION_updateNotice_11, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void deleteMessages(long uid, String[] paths, int canBurn) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(uid);
                    data.writeStringArray(paths);
                    data.writeInt(canBurn);
                    remote.transact(TRANSACTION_deleteMessages_12, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void sendTextMessage(long uid, String path, int duration) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(uid);
                    data.writeString(path);
                    data.writeInt(duration);
                    remote.transact(TRANSACTION_sendTextMessage_13, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void sendMediaMessage(long uid, String path, int duration, String preview, String text) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(uid);
                    data.writeString(path);
                    data.writeInt(duration);
                    data.writeString(preview);
                    data.writeString(text);
                    remote.transact(TRANSACTION_sendMediaMessage_14, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void recallMessage(long uid, String path, int duration, String preview, String text) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(uid);
                    data.writeString(path);
                    data.writeInt(duration);
                    data.writeString(preview);
                    data.writeString(text);
                    remote.transact(TRANSACTION_recallMessage_15, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }
    }

    String getToken() throws RemoteException;

    void sendCustomMessage(long id, String token, String token1, String token2, String token3) throws RemoteException;

    void leaveSession(long id) throws RemoteException;

    boolean hasMessage(long id, String token) throws RemoteException;

    void setSessionMode(long id, int mode) throws RemoteException;

    void connect() throws RemoteException;

    void disconnect() throws RemoteException;

    void registerListener(MessageServiceCallback callback) throws RemoteException;

    void unregisterListener(MessageServiceCallback callback) throws RemoteException;

    int getStatus() throws RemoteException;

    void notifyEvent(int fromType, String fromId, String to) throws RemoteException;

    void updateNotice(int fromType, String fromId, String to) throws RemoteException;

    void deleteMessages(long uid, String[] paths, int canBurn) throws RemoteException;

    void sendTextMessage(long uid, String path, int duration) throws RemoteException;

    void sendMediaMessage(long uid, String path, int duration, String preview, String text) throws RemoteException;

    void recallMessage(long uid, String path, int duration, String preview, String text) throws RemoteException;

}
