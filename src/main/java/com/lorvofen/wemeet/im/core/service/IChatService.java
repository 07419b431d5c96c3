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
     * Service side: a subclass implements the calls, and onTransact turns each incoming parcel
     * back into one of them.
     */
    abstract class Stub extends Binder implements IChatService {

        /**
         * Written first into every request and checked by enforceInterface, so both sides must use
         * exactly this string, even if the interface is moved or renamed.
         */
        private static final String DESCRIPTOR = "com.lorvofen.wemeet.im.core.service.IChatService";

        /**
         * Codes are FIRST_CALL_TRANSACTION plus a fixed index, and both Stub and Proxy use these
         * same constants. Inserting a call in the middle shifts every later code, so a client and
         * a service that disagree on the numbering would run the wrong method; add new calls at
         * the end.
         */
        static final int TRANSACTION_sendMessage_0 = IBinder.FIRST_CALL_TRANSACTION + 0;
        /**
         * The three-argument recallMessage has its own code, apart from the five-argument overload
         * at index 22; overloads cannot share a code.
         */
        static final int TRANSACTION_recallMessage_1 = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_disconnect_2 = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_deleteConversation_3 = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_removeMember_4 = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_updateMember_5 = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_addMember_6 = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_sendNotice_7 = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_sendBroadcast_8 = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_addMembersWithRole_9 = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_addMemberList_10 = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_muteMember_11 = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_markPosition_12 = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_addMembers_13 = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_sendLocation_14 = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_updateLocation_15 = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_markRead_16 = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_removeMembers_17 = IBinder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_sendPosition_18 = IBinder.FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_updatePosition_19 = IBinder.FIRST_CALL_TRANSACTION + 19;
        static final int TRANSACTION_setMemberFlag_20 = IBinder.FIRST_CALL_TRANSACTION + 20;
        static final int TRANSACTION_sendMedia_21 = IBinder.FIRST_CALL_TRANSACTION + 21;
        static final int TRANSACTION_recallMessage_22 = IBinder.FIRST_CALL_TRANSACTION + 22;
        static final int TRANSACTION_leaveConversation_23 = IBinder.FIRST_CALL_TRANSACTION + 23;
        static final int TRANSACTION_resetConversation_24 = IBinder.FIRST_CALL_TRANSACTION + 24;
        static final int TRANSACTION_isConnected_25 = IBinder.FIRST_CALL_TRANSACTION + 25;
        static final int TRANSACTION_setMode_26 = IBinder.FIRST_CALL_TRANSACTION + 26;
        static final int TRANSACTION_closeConversation_27 = IBinder.FIRST_CALL_TRANSACTION + 27;

        /**
         * attachInterface lets queryLocalInterface find this object, so callers in the same
         * process get it directly.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. In the same process the Stub itself is returned and calls are
         * plain method calls with no parceling; otherwise a Proxy sends each call across the
         * binder.
         */
        public static IChatService asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && (iin instanceof IChatService))
                return (IChatService) iin;
            return new Proxy(binder);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case must read the arguments in the exact order and types that the matching Proxy
         * method writes them; a mismatch reads shifted values instead of failing.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // The system's request for the descriptor; it carries no interface token, so it is
                // answered before any check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_sendMessage_0: {
                    // enforceInterface throws SecurityException when the token is not DESCRIPTOR,
                    // so a parcel meant for another interface is refused.
                    data.enforceInterface(DESCRIPTOR);
                    this.sendMessage(data.readLong(), data.readString(), data.readInt());
                    // The status goes first in the reply, because the Proxy reads it with
                    // readException before anything else.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_recallMessage_1: {
                    data.enforceInterface(DESCRIPTOR);
                    this.recallMessage(data.readLong(), data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_disconnect_2: {
                    data.enforceInterface(DESCRIPTOR);
                    this.disconnect();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_deleteConversation_3: {
                    data.enforceInterface(DESCRIPTOR);
                    this.deleteConversation(data.readLong());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_removeMember_4: {
                    data.enforceInterface(DESCRIPTOR);
                    this.removeMember(data.readLong(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_updateMember_5: {
                    data.enforceInterface(DESCRIPTOR);
                    this.updateMember(data.readLong(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_addMember_6: {
                    data.enforceInterface(DESCRIPTOR);
                    this.addMember(data.readLong(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendNotice_7: {
                    data.enforceInterface(DESCRIPTOR);
                    // sendNotice and sendBroadcast begin with an int, not a long as most other
                    // calls do.
                    this.sendNotice(data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendBroadcast_8: {
                    data.enforceInterface(DESCRIPTOR);
                    this.sendBroadcast(data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_addMembersWithRole_9: {
                    data.enforceInterface(DESCRIPTOR);
                    // createStringArray reads what writeStringArray wrote, a null array included.
                    this.addMembersWithRole(data.readLong(), data.createStringArray(), data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_addMemberList_10: {
                    data.enforceInterface(DESCRIPTOR);
                    this.addMemberList(data.readLong(), data.createStringArray());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_muteMember_11: {
                    data.enforceInterface(DESCRIPTOR);
                    this.muteMember(data.readLong(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_markPosition_12: {
                    data.enforceInterface(DESCRIPTOR);
                    this.markPosition(data.readLong(), data.readString(), data.readDouble(), data.readDouble());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_addMembers_13: {
                    data.enforceInterface(DESCRIPTOR);
                    // createLongArray pairs with writeLongArray in the Proxy; the long array comes
                    // between the id and the text.
                    this.addMembers(data.readLong(), data.createLongArray(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendLocation_14: {
                    data.enforceInterface(DESCRIPTOR);
                    // Coordinates travel as two doubles in the order the Proxy writes them;
                    // swapping the reads on one side would silently swap them.
                    this.sendLocation(data.readLong(), data.readDouble(), data.readDouble(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_updateLocation_15: {
                    data.enforceInterface(DESCRIPTOR);
                    this.updateLocation(data.readLong(), data.readDouble(), data.readDouble(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_markRead_16: {
                    data.enforceInterface(DESCRIPTOR);
                    this.markRead(data.readLong(), data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_removeMembers_17: {
                    data.enforceInterface(DESCRIPTOR);
                    this.removeMembers(data.readLong(), data.createStringArray());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendPosition_18: {
                    data.enforceInterface(DESCRIPTOR);
                    this.sendPosition(data.readLong(), data.readString(), data.readDouble(), data.readDouble());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_updatePosition_19: {
                    data.enforceInterface(DESCRIPTOR);
                    this.updatePosition(data.readLong(), data.readString(), data.readDouble(), data.readDouble());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setMemberFlag_20: {
                    data.enforceInterface(DESCRIPTOR);
                    this.setMemberFlag(data.readLong(), data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendMedia_21: {
                    data.enforceInterface(DESCRIPTOR);
                    this.sendMedia(data.readLong(), data.readString(), data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_recallMessage_22: {
                    data.enforceInterface(DESCRIPTOR);
                    this.recallMessage(data.readLong(), data.readString(), data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_leaveConversation_23: {
                    data.enforceInterface(DESCRIPTOR);
                    this.leaveConversation(data.readLong());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_resetConversation_24: {
                    data.enforceInterface(DESCRIPTOR);
                    this.resetConversation(data.readLong());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isConnected_25: {
                    data.enforceInterface(DESCRIPTOR);
                    // The only call with a result: the boolean travels as an int, 1 for true and 0
                    // for false, after the status.
                    boolean result = this.isConnected();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setMode_26: {
                    data.enforceInterface(DESCRIPTOR);
                    this.setMode(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_closeConversation_27: {
                    data.enforceInterface(DESCRIPTOR);
                    this.closeConversation(data.readLong());
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not listed go to Binder, which answers the system's own codes and returns
            // false for the rest.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side: each method fills a parcel with the token and arguments, makes a blocking
         * transact, and rethrows any exception the service reported.
         */
        private static class Proxy implements IChatService {
            /**
             * The service's binder; every call goes through it.
             */
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            public void sendMessage(long uid, String path, int duration) throws RemoteException {
                Parcel data = Parcel.obtain();
                // Parcels come from a shared pool and must be handed back; finally recycles both
                // even when transact throws.
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(uid);
                    data.writeString(path);
                    data.writeInt(duration);
                    // Flags 0 makes a two-way call: this thread waits until the service has run
                    // the method and written its reply.
                    remote.transact(TRANSACTION_sendMessage_0, data, reply, 0);
                    // Rethrows the exception the service side wrote into the reply, or does
                    // nothing after writeNoException.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The same layout as sendMessage (long, String, int) but under its own code.
             */
            public void recallMessage(long uid, String path, int duration) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(uid);
                    data.writeString(path);
                    data.writeInt(duration);
                    remote.transact(TRANSACTION_recallMessage_1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * No arguments: the parcel holds only the interface token.
             */
            public void disconnect() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_disconnect_2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * deleteConversation, leaveConversation, resetConversation and closeConversation each
             * send a single long.
             */
            public void deleteConversation(long id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(id);
                    remote.transact(TRANSACTION_deleteConversation_3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void removeMember(long uid, String text) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(uid);
                    data.writeString(text);
                    remote.transact(TRANSACTION_removeMember_4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void updateMember(long uid, String text) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(uid);
                    data.writeString(text);
                    remote.transact(TRANSACTION_updateMember_5, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void addMember(long uid, String text) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(uid);
                    data.writeString(text);
                    remote.transact(TRANSACTION_addMember_6, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * An int, then two strings; sendBroadcast uses the same layout under its own code.
             */
            public void sendNotice(int fromType, String fromId, String to) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(fromType);
                    data.writeString(fromId);
                    data.writeString(to);
                    remote.transact(TRANSACTION_sendNotice_7, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void sendBroadcast(int fromType, String fromId, String to) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(fromType);
                    data.writeString(fromId);
                    data.writeString(to);
                    remote.transact(TRANSACTION_sendBroadcast_8, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The array is written between the id and the int, matching the read order in
             * onTransact.
             */
            public void addMembersWithRole(long uid, String[] paths, int canBurn) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(uid);
                    data.writeStringArray(paths);
                    data.writeInt(canBurn);
                    remote.transact(TRANSACTION_addMembersWithRole_9, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void addMemberList(long uid, String[] paths) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(uid);
                    data.writeStringArray(paths);
                    remote.transact(TRANSACTION_addMemberList_10, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void muteMember(long groupId, String text) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(groupId);
                    data.writeString(text);
                    remote.transact(TRANSACTION_muteMember_11, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * A long, a String and two doubles; sendPosition and updatePosition use the same
             * layout under their own codes.
             */
            public void markPosition(long groupId, String emoticonId, double lat, double lon) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(groupId);
                    data.writeString(emoticonId);
                    data.writeDouble(lat);
                    data.writeDouble(lon);
                    remote.transact(TRANSACTION_markPosition_12, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Here the array is long[] and comes before the text; addMemberList and removeMembers
             * send a String[] instead.
             */
            public void addMembers(long groupId, long[] atUids, String text) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(groupId);
                    data.writeLongArray(atUids);
                    data.writeString(text);
                    remote.transact(TRANSACTION_addMembers_13, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * sendLocation and updateLocation share the layout long, double, double, String,
             * String.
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

            public void updateLocation(long groupId, double lat, double lon, String address, String url) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(groupId);
                    data.writeDouble(lat);
                    data.writeDouble(lon);
                    data.writeString(address);
                    data.writeString(url);
                    remote.transact(TRANSACTION_updateLocation_15, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void markRead(long groupId, String path, int duration) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(groupId);
                    data.writeString(path);
                    data.writeInt(duration);
                    remote.transact(TRANSACTION_markRead_16, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void removeMembers(long groupId, String[] paths) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(groupId);
                    data.writeStringArray(paths);
                    remote.transact(TRANSACTION_removeMembers_17, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void sendPosition(long uid, String emoticonId, double lat, double lon) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(uid);
                    data.writeString(emoticonId);
                    data.writeDouble(lat);
                    data.writeDouble(lon);
                    remote.transact(TRANSACTION_sendPosition_18, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void updatePosition(long uid, String emoticonId, double lat, double lon) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(uid);
                    data.writeString(emoticonId);
                    data.writeDouble(lat);
                    data.writeDouble(lon);
                    remote.transact(TRANSACTION_updatePosition_19, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void setMemberFlag(long uid, String path, int duration) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(uid);
                    data.writeString(path);
                    data.writeInt(duration);
                    remote.transact(TRANSACTION_setMemberFlag_20, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void sendMedia(long uid, String path, int duration, String preview, String text) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(uid);
                    data.writeString(path);
                    data.writeInt(duration);
                    data.writeString(preview);
                    data.writeString(text);
                    remote.transact(TRANSACTION_sendMedia_21, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The five-argument overload under code 22, with the same layout as sendMedia.
             */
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
                    remote.transact(TRANSACTION_recallMessage_22, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void leaveConversation(long id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(id);
                    remote.transact(TRANSACTION_leaveConversation_23, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void resetConversation(long id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(id);
                    remote.transact(TRANSACTION_resetConversation_24, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean isConnected() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                // Assigned only inside try; any exception leaves the method before the return.
                boolean result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_isConnected_25, data, reply, 0);
                    reply.readException();
                    // Read after readException, in the same order onTransact writes the status and
                    // the result.
                    result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            /**
             * One int and no id.
             */
            public void setMode(int state) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(state);
                    remote.transact(TRANSACTION_setMode_26, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void closeConversation(long id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(id);
                    remote.transact(TRANSACTION_closeConversation_27, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }
    }

    /**
     * These declarations are the contract for both Stub and Proxy; a changed signature means
     * changing the matching onTransact case and Proxy method together.
     */
    void sendMessage(long uid, String path, int duration) throws RemoteException;

    void recallMessage(long uid, String path, int duration) throws RemoteException;

    void disconnect() throws RemoteException;

    void deleteConversation(long id) throws RemoteException;

    void removeMember(long uid, String text) throws RemoteException;

    void updateMember(long uid, String text) throws RemoteException;

    void addMember(long uid, String text) throws RemoteException;

    void sendNotice(int fromType, String fromId, String to) throws RemoteException;

    void sendBroadcast(int fromType, String fromId, String to) throws RemoteException;

    void addMembersWithRole(long uid, String[] paths, int canBurn) throws RemoteException;

    void addMemberList(long uid, String[] paths) throws RemoteException;

    void muteMember(long groupId, String text) throws RemoteException;

    void markPosition(long groupId, String emoticonId, double lat, double lon) throws RemoteException;

    void addMembers(long groupId, long[] atUids, String text) throws RemoteException;

    void sendLocation(long uid, double lat, double lon, String address, String url) throws RemoteException;

    void updateLocation(long groupId, double lat, double lon, String address, String url) throws RemoteException;

    void markRead(long groupId, String path, int duration) throws RemoteException;

    void removeMembers(long groupId, String[] paths) throws RemoteException;

    void sendPosition(long uid, String emoticonId, double lat, double lon) throws RemoteException;

    void updatePosition(long uid, String emoticonId, double lat, double lon) throws RemoteException;

    void setMemberFlag(long uid, String path, int duration) throws RemoteException;

    void sendMedia(long uid, String path, int duration, String preview, String text) throws RemoteException;

    /**
     * Overloads the three-argument recallMessage; the two travel under different codes.
     */
    void recallMessage(long uid, String path, int duration, String preview, String text) throws RemoteException;

    void leaveConversation(long id) throws RemoteException;

    void resetConversation(long id) throws RemoteException;

    /**
     * The only call that returns a value.
     */
    boolean isConnected() throws RemoteException;

    void setMode(int state) throws RemoteException;

    void closeConversation(long id) throws RemoteException;

}
