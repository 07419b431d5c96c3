/*
 * Defines the cross-process contract for chat actions and implements both ends of it over Android
 * Binder. Stub decodes incoming Parcels in the service process and calls the abstract methods;
 * Proxy encodes a client's calls into Parcels and sends them with transact. Every request writes
 * the interface token first, then the arguments in a fixed order, and the matching onTransact case
 * reads them back in exactly that order, so a Proxy method and its case must always change
 * together. Each call is two-way: the client thread waits until the service has run the method and
 * written its reply.
 */
package com.lorvofen.wemeet.im.core.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the core service for chat screens: sends of every kind, read receipts and the
 * chat's notification. Bound with action com.lorvofen.wemeet.service.msg and the chat id as data.
 */
public interface IChatService extends IInterface {

    /**
     * Service-side base class. A subclass supplies the interface methods, and its instance is the
     * Binder handed to clients. Binder delivers every remote call on this object to onTransact.
     */
    abstract class Stub extends Binder implements IChatService {

        /**
         * Names this interface on both sides. Proxy writes it as the first item of every request,
         * and each case checks it with enforceInterface. asInterface also uses it as the key for
         * finding a local implementation. Client and service must agree on it exactly.
         */
        private static final String DESCRIPTOR = "com.lorvofen.wemeet.im.core.service.IChatService";

        /**
         * Transaction codes shared by Proxy and Stub. FIRST_CALL_TRANSACTION is 1, so sendAudio
         * travels as code 1 and clearGroupNotification as code 28. Inserting or reordering an
         * entry shifts every later code, and then a client built with the old numbering would
         * reach the wrong method.
         */
        static final int TRANSACTION_sendAudio_0 = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_sendBurnAudio_1 = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_sendLatestReadReceipt_2 = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_sendReadReceipt_3 = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_sendBurnText_4 = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_sendBurnScreenshot_5 = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_sendText_6 = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_forwardToUsers_7 = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_forwardToGroups_8 = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_sendBurnPhotos_9 = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_sendPhotos_10 = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_sendGroupText_11 = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_sendGroupEmoticon_12 = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_sendGroupAtText_13 = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_sendLocation_14 = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_sendGroupLocation_15 = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_sendGroupAudio_16 = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_sendGroupPhotos_17 = IBinder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_sendEmoticon_18 = IBinder.FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_sendBurnEmoticon_19 = IBinder.FIRST_CALL_TRANSACTION + 19;
        static final int TRANSACTION_sendVideo_20 = IBinder.FIRST_CALL_TRANSACTION + 20;
        static final int TRANSACTION_sendPhotoWithKeys_21 = IBinder.FIRST_CALL_TRANSACTION + 21;
        static final int TRANSACTION_sendVideoWithKeys_22 = IBinder.FIRST_CALL_TRANSACTION + 22;
        static final int TRANSACTION_sendAskTel_23 = IBinder.FIRST_CALL_TRANSACTION + 23;
        static final int TRANSACTION_clearUserNotification_24 = IBinder.FIRST_CALL_TRANSACTION + 24;
        /**
         * isConnected is the only transaction whose reply carries a value besides the status
         * header.
         */
        static final int TRANSACTION_isConnected_25 = IBinder.FIRST_CALL_TRANSACTION + 25;
        static final int TRANSACTION_resendBurnMessage_26 = IBinder.FIRST_CALL_TRANSACTION + 26;
        static final int TRANSACTION_clearGroupNotification_27 = IBinder.FIRST_CALL_TRANSACTION + 27;

        /**
         * Registers this object under DESCRIPTOR. queryLocalInterface in the same process then
         * finds it, and asInterface can skip Parcel traffic entirely.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Turns a binder received from a bind into an IChatService. A null binder gives null. A
         * binder living in this process yields its own Stub object, called directly with no
         * marshalling. Any other binder is wrapped in a new Proxy.
         */
        public static IChatService asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            // The instanceof check means a local object registered under the same descriptor but
            // not implementing this interface is not cast. That case falls through to a Proxy
            // instead.
            if ((iin != null) && (iin instanceof IChatService))
                return (IChatService) iin;
            return new Proxy(binder);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Runs in the service process for each incoming call. Each case checks the token, then
         * reads arguments in the order its Proxy method wrote them. It calls the implementation
         * and writes a success header into reply; returning true tells Binder the code was
         * handled.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query with DESCRIPTOR. Unlike the other
                // cases, it reads no token from data.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_sendAudio_0: {
                    // enforceInterface throws SecurityException when the first item in data is not
                    // DESCRIPTOR. This rejects a Parcel meant for another interface before any
                    // argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right. The reads therefore consume a long,
                    // a String and an int, in the same order Proxy.sendAudio wrote uid, path and
                    // duration.
                    this.sendAudio(data.readLong(), data.readString(), data.readInt());
                    // Writes the success status at the head of reply. Proxy's readException reads
                    // it back and returns normally.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendBurnAudio_1: {
                    data.enforceInterface(DESCRIPTOR);
                    // Same wire layout as sendAudio. Only the transaction code tells the two calls
                    // apart.
                    this.sendBurnAudio(data.readLong(), data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendLatestReadReceipt_2: {
                    data.enforceInterface(DESCRIPTOR);
                    // The call carries no arguments, so only the token is checked.
                    this.sendLatestReadReceipt();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendReadReceipt_3: {
                    data.enforceInterface(DESCRIPTOR);
                    this.sendReadReceipt(data.readLong());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendBurnText_4: {
                    data.enforceInterface(DESCRIPTOR);
                    // sendBurnText, sendBurnScreenshot and sendText all read a long followed by a
                    // String. Swapping their codes would silently deliver one kind of message as
                    // another.
                    this.sendBurnText(data.readLong(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendBurnScreenshot_5: {
                    data.enforceInterface(DESCRIPTOR);
                    this.sendBurnScreenshot(data.readLong(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendText_6: {
                    data.enforceInterface(DESCRIPTOR);
                    this.sendText(data.readLong(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_forwardToUsers_7: {
                    data.enforceInterface(DESCRIPTOR);
                    // forwardToUsers starts with an int, not a long. Reading it as a long would
                    // also consume bytes of the following String and misalign everything after it.
                    this.forwardToUsers(data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_forwardToGroups_8: {
                    data.enforceInterface(DESCRIPTOR);
                    this.forwardToGroups(data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendBurnPhotos_9: {
                    data.enforceInterface(DESCRIPTOR);
                    // createStringArray rebuilds the array from its written length and elements,
                    // and a null array comes back as null. The int canBurn is read only after the
                    // whole array.
                    this.sendBurnPhotos(data.readLong(), data.createStringArray(), data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendPhotos_10: {
                    data.enforceInterface(DESCRIPTOR);
                    // The same long and String-array layout is used by sendGroupPhotos, with a
                    // group id in place of the user id.
                    this.sendPhotos(data.readLong(), data.createStringArray());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendGroupText_11: {
                    data.enforceInterface(DESCRIPTOR);
                    this.sendGroupText(data.readLong(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendGroupEmoticon_12: {
                    data.enforceInterface(DESCRIPTOR);
                    // Two doubles follow the emoticon id, width first and then height. The same
                    // layout is used by sendEmoticon and sendBurnEmoticon.
                    this.sendGroupEmoticon(data.readLong(), data.readString(), data.readDouble(), data.readDouble());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendGroupAtText_13: {
                    data.enforceInterface(DESCRIPTOR);
                    // createLongArray returns a fresh array built from the written length and
                    // values. The text is read only after the whole array.
                    this.sendGroupAtText(data.readLong(), data.createLongArray(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendLocation_14: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads lat and lon as doubles, then address and url as strings.
                    // sendGroupLocation reads the same layout with a group id first.
                    this.sendLocation(data.readLong(), data.readDouble(), data.readDouble(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendGroupLocation_15: {
                    data.enforceInterface(DESCRIPTOR);
                    this.sendGroupLocation(data.readLong(), data.readDouble(), data.readDouble(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendGroupAudio_16: {
                    data.enforceInterface(DESCRIPTOR);
                    // Group audio matches the one-to-one audio layout: an id, a path and an int
                    // duration.
                    this.sendGroupAudio(data.readLong(), data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendGroupPhotos_17: {
                    data.enforceInterface(DESCRIPTOR);
                    this.sendGroupPhotos(data.readLong(), data.createStringArray());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendEmoticon_18: {
                    data.enforceInterface(DESCRIPTOR);
                    this.sendEmoticon(data.readLong(), data.readString(), data.readDouble(), data.readDouble());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendBurnEmoticon_19: {
                    data.enforceInterface(DESCRIPTOR);
                    this.sendBurnEmoticon(data.readLong(), data.readString(), data.readDouble(), data.readDouble());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendVideo_20: {
                    data.enforceInterface(DESCRIPTOR);
                    // sendVideo uses the same long, String, int layout as sendAudio.
                    this.sendVideo(data.readLong(), data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendPhotoWithKeys_21: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads five values in the order long, String, int, String, String. This
                    // matches the writes in Proxy.sendPhotoWithKeys: uid, path, duration, preview,
                    // text.
                    this.sendPhotoWithKeys(data.readLong(), data.readString(), data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendVideoWithKeys_22: {
                    data.enforceInterface(DESCRIPTOR);
                    this.sendVideoWithKeys(data.readLong(), data.readString(), data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendAskTel_23: {
                    data.enforceInterface(DESCRIPTOR);
                    // sendAskTel, clearUserNotification and clearGroupNotification each read a
                    // single long after the token.
                    this.sendAskTel(data.readLong());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_clearUserNotification_24: {
                    data.enforceInterface(DESCRIPTOR);
                    this.clearUserNotification(data.readLong());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isConnected_25: {
                    data.enforceInterface(DESCRIPTOR);
                    // The implementation runs before any reply is written. The status header
                    // therefore goes out only after isConnected has returned.
                    boolean result = this.isConnected();
                    reply.writeNoException();
                    // The boolean travels as an int, 1 for true and 0 for false. Proxy reads it
                    // with readInt after the status header.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_resendBurnMessage_26: {
                    data.enforceInterface(DESCRIPTOR);
                    // resendBurnMessage takes a single int, written by the proxy as state.
                    this.resendBurnMessage(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_clearGroupNotification_27: {
                    data.enforceInterface(DESCRIPTOR);
                    this.clearGroupNotification(data.readLong());
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes that match no case, including the framework's own, go to Binder's default
            // handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IChatService {
            /**
             * The binder received from the service. Every call is sent through it.
             */
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            /**
             * Returns the remote binder rather than this object. Passing it on lets another
             * asInterface call wrap it again.
             */
            public IBinder asBinder() {
                return remote;
            }

            /**
             * The write order here, uid then path then duration, must match the reads in the
             * sendAudio case of onTransact.
             */
            public void sendAudio(long uid, String path, int duration) throws RemoteException {
                // Both Parcels come from a shared pool. They are returned in finally, so they are
                // recycled even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must be the first write, because the stub checks it before reading
                    // any argument.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(uid);
                    data.writeString(path);
                    data.writeInt(duration);
                    // Flag 0 makes the call two-way, so this thread blocks until the service's
                    // onTransact returns. A service that is no longer reachable surfaces here as a
                    // RemoteException.
                    remote.transact(TRANSACTION_sendAudio_0, data, reply, 0);
                    // Reads the status header the stub wrote. After writeNoException it returns
                    // normally; otherwise it throws the reported exception in this process.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Identical to sendAudio except for the transaction code.
             */
            public void sendBurnAudio(long uid, String path, int duration) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(uid);
                    data.writeString(path);
                    data.writeInt(duration);
                    remote.transact(TRANSACTION_sendBurnAudio_1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Only the token is written; the service side gets no argument for this call.
             */
            public void sendLatestReadReceipt() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_sendLatestReadReceipt_2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The id is sent as a 64-bit long, so the full value reaches the service unchanged.
             */
            public void sendReadReceipt(long id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(id);
                    remote.transact(TRANSACTION_sendReadReceipt_3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * sendBurnText writes the same long and String as sendText. Its code alone selects the
             * service method.
             */
            public void sendBurnText(long uid, String text) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(uid);
                    data.writeString(text);
                    remote.transact(TRANSACTION_sendBurnText_4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The screenshot call also carries just a long and a String, here named text.
             */
            public void sendBurnScreenshot(long uid, String text) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(uid);
                    data.writeString(text);
                    remote.transact(TRANSACTION_sendBurnScreenshot_5, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * One-to-one text: uid first, then text. The order is read back by the sendText case.
             */
            public void sendText(long uid, String text) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(uid);
                    data.writeString(text);
                    remote.transact(TRANSACTION_sendText_6, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * msgId is a 32-bit int and receivers is one String. The stub reads exactly an int and
             * two strings, in that order.
             */
            public void forwardToUsers(int msgId, String fromType, String receivers) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(msgId);
                    data.writeString(fromType);
                    data.writeString(receivers);
                    remote.transact(TRANSACTION_forwardToUsers_7, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Same layout as forwardToUsers. The code decides whether the receivers are treated as
             * users or groups.
             */
            public void forwardToGroups(int msgId, String fromType, String receivers) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(msgId);
                    data.writeString(fromType);
                    data.writeString(receivers);
                    remote.transact(TRANSACTION_forwardToGroups_8, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * writeStringArray writes the length and then each path. A null array is written as a
             * length of -1. canBurn follows the array.
             */
            public void sendBurnPhotos(long uid, String[] paths, int canBurn) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(uid);
                    data.writeStringArray(paths);
                    data.writeInt(canBurn);
                    remote.transact(TRANSACTION_sendBurnPhotos_9, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Same as sendBurnPhotos without the trailing int.
             */
            public void sendPhotos(long uid, String[] paths) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(uid);
                    data.writeStringArray(paths);
                    remote.transact(TRANSACTION_sendPhotos_10, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * groupId takes the first slot, where the one-to-one calls put uid. The layout
             * otherwise matches sendText.
             */
            public void sendGroupText(long groupId, String text) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(groupId);
                    data.writeString(text);
                    remote.transact(TRANSACTION_sendGroupText_11, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Width and height are written as doubles after the emoticon id. The stub reads them
             * back in the same order.
             */
            public void sendGroupEmoticon(long groupId, String emoticonId, double width, double height) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(groupId);
                    data.writeString(emoticonId);
                    data.writeDouble(width);
                    data.writeDouble(height);
                    remote.transact(TRANSACTION_sendGroupEmoticon_12, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * atUids is written as a length plus values, and a null array writes -1 and arrives as
             * null. The text comes last.
             */
            public void sendGroupAtText(long groupId, long[] atUids, String text) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(groupId);
                    data.writeLongArray(atUids);
                    data.writeString(text);
                    remote.transact(TRANSACTION_sendGroupAtText_13, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Coordinates go as doubles, then the two strings address and url.
             */
            public void sendLocation(long uid, double lat, double lon, String address, String url) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(uid);
                    data.writeDouble(lat);
                    data.writeDouble(lon);
                    data.writeString(address);
                    data.writeString(url);
                    remote.transact(TRANSACTION_sendLocation_14, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Same layout as sendLocation, with a group id in the first slot.
             */
            public void sendGroupLocation(long groupId, double lat, double lon, String address, String url) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(groupId);
                    data.writeDouble(lat);
                    data.writeDouble(lon);
                    data.writeString(address);
                    data.writeString(url);
                    remote.transact(TRANSACTION_sendGroupLocation_15, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Same layout as sendAudio, with a group id in the first slot.
             */
            public void sendGroupAudio(long groupId, String path, int duration) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(groupId);
                    data.writeString(path);
                    data.writeInt(duration);
                    remote.transact(TRANSACTION_sendGroupAudio_16, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The group id comes first, then the paths as a string array.
             */
            public void sendGroupPhotos(long groupId, String[] paths) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(groupId);
                    data.writeStringArray(paths);
                    remote.transact(TRANSACTION_sendGroupPhotos_17, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * One-to-one emoticon. Apart from the code, the layout matches sendGroupEmoticon.
             */
            public void sendEmoticon(long uid, String emoticonId, double width, double height) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(uid);
                    data.writeString(emoticonId);
                    data.writeDouble(width);
                    data.writeDouble(height);
                    remote.transact(TRANSACTION_sendEmoticon_18, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Same layout as sendEmoticon, told apart only by its code.
             */
            public void sendBurnEmoticon(long uid, String emoticonId, double width, double height) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(uid);
                    data.writeString(emoticonId);
                    data.writeDouble(width);
                    data.writeDouble(height);
                    remote.transact(TRANSACTION_sendBurnEmoticon_19, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * path and an int duration follow the uid, as in sendAudio.
             */
            public void sendVideo(long uid, String path, int duration) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(uid);
                    data.writeString(path);
                    data.writeInt(duration);
                    remote.transact(TRANSACTION_sendVideo_20, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Five values in the order long, String, int, String, String. Any change must be
             * mirrored in the sendPhotoWithKeys case.
             */
            public void sendPhotoWithKeys(long uid, String path, int duration, String preview, String text) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(uid);
                    data.writeString(path);
                    data.writeInt(duration);
                    data.writeString(preview);
                    data.writeString(text);
                    remote.transact(TRANSACTION_sendPhotoWithKeys_21, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Same layout as sendPhotoWithKeys under its own code.
             */
            public void sendVideoWithKeys(long uid, String path, int duration, String preview, String text) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(uid);
                    data.writeString(path);
                    data.writeInt(duration);
                    data.writeString(preview);
                    data.writeString(text);
                    remote.transact(TRANSACTION_sendVideoWithKeys_22, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * A single long after the token.
             */
            public void sendAskTel(long id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(id);
                    remote.transact(TRANSACTION_sendAskTel_23, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends the id whose notification the service should clear.
             */
            public void clearUserNotification(long id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(id);
                    remote.transact(TRANSACTION_clearUserNotification_24, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The only proxy method that reads a payload. The status header comes first, then the
             * int the stub wrote.
             */
            public boolean isConnected() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                // result is assigned only inside try. If transact or readException throws, the
                // method leaves through finally without returning a value.
                boolean result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_isConnected_25, data, reply, 0);
                    reply.readException();
                    // Any nonzero int counts as true. The stub writes 1 for true and 0 for false.
                    result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            /**
             * state is sent as a single int.
             */
            public void resendBurnMessage(int state) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(state);
                    remote.transact(TRANSACTION_resendBurnMessage_26, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Mirrors clearUserNotification with its own code, so the service can clear group and
             * user notifications separately.
             */
            public void clearGroupNotification(long id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(id);
                    remote.transact(TRANSACTION_clearGroupNotification_27, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }
    }

    /**
     * Implemented by the Stub subclass in the service and reached by clients through Proxy. The
     * parameter order of each method here is its order on the wire.
     */
    void sendAudio(long uid, String path, int duration) throws RemoteException;

    void sendBurnAudio(long uid, String path, int duration) throws RemoteException;

    void sendLatestReadReceipt() throws RemoteException;

    void sendReadReceipt(long id) throws RemoteException;

    void sendBurnText(long uid, String text) throws RemoteException;

    void sendBurnScreenshot(long uid, String text) throws RemoteException;

    void sendText(long uid, String text) throws RemoteException;

    /**
     * msgId is an int here while the send methods take long ids. The stub reads it with readInt.
     */
    void forwardToUsers(int msgId, String fromType, String receivers) throws RemoteException;

    void forwardToGroups(int msgId, String fromType, String receivers) throws RemoteException;

    /**
     * canBurn is written after the paths array and read back after it.
     */
    void sendBurnPhotos(long uid, String[] paths, int canBurn) throws RemoteException;

    void sendPhotos(long uid, String[] paths) throws RemoteException;

    void sendGroupText(long groupId, String text) throws RemoteException;

    void sendGroupEmoticon(long groupId, String emoticonId, double width, double height) throws RemoteException;

    /**
     * atUids may be null, since the array round-trips through writeLongArray and createLongArray.
     */
    void sendGroupAtText(long groupId, long[] atUids, String text) throws RemoteException;

    void sendLocation(long uid, double lat, double lon, String address, String url) throws RemoteException;

    void sendGroupLocation(long groupId, double lat, double lon, String address, String url) throws RemoteException;

    void sendGroupAudio(long groupId, String path, int duration) throws RemoteException;

    void sendGroupPhotos(long groupId, String[] paths) throws RemoteException;

    void sendEmoticon(long uid, String emoticonId, double width, double height) throws RemoteException;

    void sendBurnEmoticon(long uid, String emoticonId, double width, double height) throws RemoteException;

    void sendVideo(long uid, String path, int duration) throws RemoteException;

    void sendPhotoWithKeys(long uid, String path, int duration, String preview, String text) throws RemoteException;

    void sendVideoWithKeys(long uid, String path, int duration, String preview, String text) throws RemoteException;

    void sendAskTel(long id) throws RemoteException;

    void clearUserNotification(long id) throws RemoteException;

    /**
     * Returns the value the service computed, carried back as an int and turned into a boolean by
     * the proxy.
     */
    boolean isConnected() throws RemoteException;

    void resendBurnMessage(int state) throws RemoteException;

    /**
     * Takes a long id, read by the stub with readLong.
     */
    void clearGroupNotification(long id) throws RemoteException;

}
