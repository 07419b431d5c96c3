/*
 * Keeps local friends, groups and group members in step with the server over one
 * MessageConnection. start() installs three callbacks on that connection. For each sync, the
 * connection asks a callback for the stored metadata string (a null or empty value comes back as
 * "0"), then hands over the changed items. The callback writes those items through the core
 * client's stores. Only when the write reports success does it start an index job in
 * WeMeetSyncService (for roster and group changes) and save the new metadata. The nested
 * MessageConnection also marks sent messages as acknowledged when Ack packets arrive, and
 * announces the user as unavailable on stop().
 */
package com.lorvofen.wemeet.im.core.service.notify;

import android.content.Intent;
import android.util.Log;

import com.lorvofen.juweimi.Connection;
import com.lorvofen.juweimi.ConnectionConfiguration;
import com.lorvofen.juweimi.GroupMemberSyncListener;
import com.lorvofen.juweimi.GroupSyncListener;
import com.lorvofen.juweimi.PacketListener;
import com.lorvofen.juweimi.RosterSyncListener;
import com.lorvofen.juweimi.filter.PacketTypeFilter;
import com.lorvofen.juweimi.packet.Ack;
import com.lorvofen.juweimi.packet.GroupItem;
import com.lorvofen.juweimi.packet.GroupMemberItem;
import com.lorvofen.juweimi.packet.Packet;
import com.lorvofen.juweimi.packet.Presence;
import com.lorvofen.juweimi.packet.RosterPacket;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.im.core.entity.account.Friend;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.core.entity.meet.Member;
import com.lorvofen.wemeet.im.core.service.WeMeetSyncService;
import com.lorvofen.wemeet.preference.WeMeetApplication;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps local friends, groups and group members in sync with the server.
 * Metadata types used here: 1 friend metadata, 2 contact metadata.
 */
public class SyncManager {
    /**
     * Source of the core client DAOs and the login user, read by every callback, including those
     * running on background threads.
     */
    private WeMeetApplication application;
    /**
     * The constructor casts into this field, so passing any Connection that is not a
     * MessageConnection throws ClassCastException.
     */
    private MessageConnection connection;


    /**
     * Registers no listeners; start() must be called before any sync callback can reach this
     * manager.
     */
    public SyncManager(Connection connection, WeMeetApplication application) {
        this.application = application;
        this.connection = (MessageConnection) connection;
    }

    /**
     * Only sends an unavailable presence; the sync callbacks stay registered on the connection.
     */
    public void stop() {
        this.connection.goOffline();
    }

    /**
     * Each call creates fresh callback instances; all of them share this manager's application and
     * connection fields.
     */
    public void start() {
        //register roster listener
        connection.setRosterSyncListener(new RosterCallback());
        //register group list listener
        connection.setGroupSyncListener(new GroupListCallback());
        //register group member listener
        connection.setGroupMemberSyncListener(new GroupMemberCallback());
    }

    /*-------------------------------
            message connection
     -------------------------------*/
    public static class MessageConnection extends Connection {
        //log tag
        private static final String TAG = "WeMeet.MessageManager";

        /**
         * Kept so that registerAckListener can remove the earlier listener before adding a new
         * one, which prevents each ack from being handled twice.
         */
        private PacketListener ackListener;

        private WeMeetApplication application;

        /**
         * The ack listener is registered right after super(config), so acks are handled from
         * construction onward.
         */
        public MessageConnection(ConnectionConfiguration config, WeMeetApplication application) {
            super(config);
            this.application = application;
            registerAckListener();
        }

        private void registerAckListener() {
            // Drop any previously registered ack listener
            if (ackListener != null) {
                // At construction the field is still null, so this removal only happens if
                // registerAckListener runs again.
                this.removePacketListener(ackListener);
            }
            // Only Ack packets reach this listener
            PacketTypeFilter ackFilter = new PacketTypeFilter(Ack.class);
            this.ackListener = new PacketListener() {
                @Override
                public void processPacket(Packet packet) {
                    try {
                        // The filter already limits packets to Ack; this check also stops the cast
                        // below from throwing.
                        if(packet instanceof Ack) {
                            Ack ack = (Ack)packet;
                            Logger.logInfo("---> recv ack from server:" + ack);

                            // An ack with a null or empty message id can match no stored packet
                            // id, so it changes nothing.
                            if(ack.getMessageId() != null && !ack.getMessageId().equals("")) {
                                // status 2: acknowledged by the server
                                if(ack.getType() == Ack.Type.ack_chat){
                                    // The ack type picks the table: chat goes to messages,
                                    // groupchat to group messages, notify_read to sync messages.
                                    // Any other type is logged and leaves the data unchanged, and
                                    // the server's timestamp is stored with the status.
                                    application.getCoreClient().getMessageDao().updateMessageAckByPacketId(ack.getMessageId(), ack.getTimestamp(), 2);
                                } else if(ack.getType() == Ack.Type.ack_groupchat) {
                                    application.getCoreClient().getMessageDao().updateGroupMessageAckByPacketId(ack.getMessageId(), ack.getTimestamp(), 2);
                                } else if(ack.getType() == Ack.Type.ack_notify_read) {
                                    application.getCoreClient().getMessageDao().updateSyncMessageAckByPacketId(ack.getMessageId(), ack.getTimestamp(), 2);
                                }
                            }
                        }
                    }catch (Exception e) {
                        // Catching here means a DAO failure only logs the error, so the exception
                        // does not escape processPacket.
                        Log.e(TAG, "failed to process packet:");
                        e.printStackTrace();
                    }
                }
            };
            this.addPacketListener(this.ackListener , ackFilter);
        }

        /**
         * A failure while sending is logged rather than thrown, so stop() does not throw because
         * of the send.
         */
        public void goOffline() {
            // announce the user as unavailable
            try {
                Presence presence = new Presence(Presence.Type.unavailable);
                sendPacket(presence);
            } catch (Exception e) {
                Logger.logErrorWithException(TAG, "error on shutdown()", e);
            }
        }

    }

    private class RosterCallback implements RosterSyncListener {
        @Override
        public String getFriendMetadata(String uid) {
            // Type 1 is friend metadata. The null-or-empty check guarantees the caller a non-empty
            // string, and "0" is the lowest digits-only version.
            String metadataStr = application.getCoreClient().getVersionDao().queryVersion(User.getFormatUID(uid), 1);

            if(metadataStr == null || metadataStr.equals(""))
            {
                return "0";
            }
            return metadataStr;
        }

        @Override
        public String getContactMetadata(String uid) {
            // Same lookup as getFriendMetadata, but with type 2 (contact metadata).
            String metadataStr = application.getCoreClient().getVersionDao().queryVersion(User.getFormatUID(uid), 2);

            if(metadataStr == null || metadataStr.equals(""))
            {
                return "0";
            }
            return metadataStr;
        }

        @Override
        public void checkFriendRelation(String uid, String organizeIdsStr) {
             // Both ids pass through User.getFormatUID before the roster status lookup in
             // isFriendRelation.
             isFriendRelation(User.getFormatUID(uid), User.getFormatUID(organizeIdsStr));
        }

        @Override
        public void onRosterChanged(String suid, final RosterPacket.Item[] rosterItems, final String metadata, final int metadataType) {
            final String uid = suid;
            // The database work runs on a new thread, so the listener returns at once. Two roster
            // changes that arrive close together can therefore run at the same time.
            new Thread() {
                @Override
                public void run() {
                    List<Friend> changeUsers = new ArrayList<>();

                    for (RosterPacket.Item packetItem : rosterItems) {
                        // Items of type remove are skipped, so syncRoster receives only added or
                        // updated friends from this callback.
                        if (!packetItem.getItemType().equals(RosterPacket.ItemType.remove)) {
                            changeUsers.add(User.getFriendUserByItem(packetItem));
                        }
                    }

                    Logger.logInfo("--->" + changeUsers);
                    // The index job and the metadata save both depend on this result. If the sync
                    // fails, the old version stays stored and the next getFriendMetadata reports
                    // it again.
                    if(application.getCoreClient().getRosterStore().syncRoster(User.getFormatUID(uid), changeUsers)) {
                        //sync index
                        Intent syncIntent = new Intent(application, WeMeetSyncService.class);
                        // This action string selects contact-document indexing in
                        // WeMeetSyncService.
                        syncIntent.setAction("com.lorvofen.wemeet.service.sync.sync.index.contact.document");
                        application.startService(syncIntent);
                         // our change finish insert or update contact, update metadata
                        application.getCoreClient().getVersionDao().saveTypedVersion(User.getFormatUID(uid), metadata, metadataType);
                    }
                }
            }.start();
        }
    }


    private class GroupMemberCallback implements GroupMemberSyncListener {
        @Override
        public String getMemberMetadata(String suid) {
            // Reads the same per-group sync version that onGroupsChanged compares against the
            // server's group version.
            String groupMetadata = application.getCoreClient().getVersionDao().querySyncVersion(Group.getFormatGID((suid)));
            if(groupMetadata == null || groupMetadata.equals(""))
            {
                return "0";
            }
            return groupMetadata;
        }

        @Override
        public void onMembersChanged(String sgid, final String lastModified, final List<GroupMemberItem> memberItems, final List<GroupMemberItem> removeItems,
                      final String metadata) {
            final String gid = sgid;
            new Thread() {
                @Override
                public void run() {
                    // memberItems and removeItems must be non-null; calling size() on null throws
                    // inside the thread, which silently ends the sync.
                    Logger.logInfo("-->sync group member size:" + memberItems.size() + ", remove members size:" +removeItems.size());
                    List<Member> members = new ArrayList<Member>();
                    List<Member> removeMembers = new ArrayList<Member>();

                    for(GroupMemberItem memberItem : memberItems) {
                        // Updated members and removed members both go through
                        // Member.getMemberByItem, so the two lists share one item format.
                        members.add(Member.getMemberByItem(memberItem));
                    }

                    for(GroupMemberItem memberItem : removeItems) {
                        removeMembers.add(Member.getMemberByItem(memberItem));
                    }

                    // The sync version is saved only if syncMembers succeeds and a user is logged
                    // in; otherwise the old version remains and a later group change can request
                    // the members again.
                    if(application.getCoreClient().getGroupDao().syncMembers(Group.getFormatGID(gid), members, removeMembers)) {
                        if(application.getLoginUser() != null) {
                            application.getCoreClient().getVersionDao().saveSyncVersion(Group.getFormatGID(gid), metadata);
                        }
                    }
                }
            }.start();
        }
    }

    private class GroupListCallback implements GroupSyncListener {
        @Override
        public String getGroupMetadata(long gid) {
            // Only null maps to "0" here; an empty stored string is returned as it is.
            String groupMetadata = application.getCoreClient().getVersionDao().queryType5Version(gid);
            if(groupMetadata == null) {
                return "0";
            }
            return groupMetadata;
        }

        @Override
        public void onGroupsChanged(final String suid, final List<GroupItem> groupItems, final List<Long> groupDeletedIds, final String metadata) {
            final String uid = suid;
            // Unlike the roster and member callbacks, this one does all its work on the caller's
            // thread.
            List<Group> groups = new ArrayList<Group>();
            List<Group> deleteGroups = new ArrayList<Group>();

            for(GroupItem g : groupItems) {
                //construct the group
                Group group = new Group();
                group.setName(g.getName());
                group.setGid(g.getGid());
                group.setMemberNum(g.getMemberNum());
                group.setCapacityNum(g.getCapacityNum());
                group.setAvatar(g.getAvatar());
                group.setAddTime(g.getAddTime());

                // group type: 0 family, 1 organize, 2 talk
                if(g.getType().equals(GroupItem.Type.family)) {
                    group.setType(0);
                }
                else if(g.getType().equals(GroupItem.Type.organize)) {
                    group.setType(1);
                }
                else if(g.getType().equals(GroupItem.Type.talk)) {
                    group.setType(2);
                }
                // Status invalid becomes 2 and every other status becomes 1. A type other than
                // family, organize or talk leaves the group's type unset.
                group.setStatus(g.getStatus() == GroupItem.Status.invalid? 2 : 1);
                groups.add(group);

                //if change we can test group change version in our db group.
                String localMetadata = application.getCoreClient().getVersionDao().querySyncVersion(g.getGid());
                // With no stored version, "0" makes any digits-only server version greater than 0
                // trigger a member request.
                if(localMetadata == null || localMetadata.equals("")) {
                    localMetadata = "0";
                }

                // Version strings of digits are compared numerically; other strings are
                // compared lexically.
                boolean flag = compareVersion(localMetadata, g.getVersion()) < 0;
                // Example: local "9" and remote "10" are both digits, so 9 < 10 and members are
                // requested. A lexical comparison would have ranked "9" above "10".
                if(flag) {
                   // Family groups are requested with "fam"; organize and talk groups both use
                   // "org".
                   connection.requestGroupMembers(Group.getFormatBareJID(g.getGid()), g.getType().equals(GroupItem.Type.family)? "fam" : "org");
                }
            }

            // A deleted group carries only its gid, which is enough for updateUserGroups to
            // identify it.
            for(Long gid : groupDeletedIds) {
                //construct the group
                Group group = new Group();
                group.setGid(gid);
                deleteGroups.add(group);
            }

            Logger.logInfo("--->group change:" + groups + "--> delete" + deleteGroups);
            // Updated and deleted groups are written in one call; the index job and the type-5
            // version save happen only if that call succeeds.
            if(application.getCoreClient().getGroupDao().updateUserGroups(User.getFormatUID(uid), groups, deleteGroups)) {
                //sync index
                Intent syncIntent = new Intent(application, WeMeetSyncService.class);
                // This action string selects group-document indexing in WeMeetSyncService.
                syncIntent.setAction("com.lorvofen.wemeet.service.sync.sync.index.group.document");
                application.startService(syncIntent);

                 application.getCoreClient().getVersionDao().saveType5Version(User.getFormatUID(uid), metadata);
            }
        }

    }

    /**
     * Returns negative when local is older, and the result drives member requests. BigInteger
     * handles digit strings of any length without overflow. Otherwise String.compareTo is used:
     * "12" against "a" is negative, because '1' sorts before 'a'.
     */
    private int compareVersion(String local, String remote) {
        if (local.matches("\\d+") && remote.matches("\\d+")) {
            return new BigInteger(local).compareTo(new BigInteger(remote));
        }
        return local.compareTo(remote);
    }

    private boolean isFriendRelation(long uid, long targetUid) {
        // True only when the stored roster status equals the ordinal of ItemType.both; any other
        // status, including none stored, counts as not a friend.
        return application.getCoreClient().getRosterStore().getRosterStatus(uid, targetUid) == RosterPacket.ItemType.both.ordinal();
    }
}
