package com.lorvofen.wemeet.im.core.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.lorvofen.juweimi.packet.Message;
import com.lorvofen.wemeet.im.core.ImDatabaseHelper;
import com.lorvofen.wemeet.im.core.SqliteWrapper;
import com.lorvofen.wemeet.im.core.entity.account.ApplyUser;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.chat.AbstractMessage;
import com.lorvofen.wemeet.im.core.entity.chat.GroupMessage;
import com.lorvofen.wemeet.im.core.entity.chat.SyncMessage;
import com.lorvofen.wemeet.im.core.entity.chat.SystemChatGroupMessage;
import com.lorvofen.wemeet.im.core.entity.chat.SystemChatUserMessage;
import com.lorvofen.wemeet.im.core.entity.chat.SystemGroupMessage;
import com.lorvofen.wemeet.im.core.entity.chat.SystemMessage;
import com.lorvofen.wemeet.im.core.entity.chat.UserMessage;
import com.lorvofen.wemeet.im.core.entity.event.Cover;
import com.lorvofen.wemeet.im.core.entity.event.Event;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.core.entity.meet.Invite;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.preference.WeMeetApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageDao {

    public static final Uri messageUri = Uri.parse("content://com.lorvofen.wemeet.core.provider.message");
    public static final Uri systemMessageUri = Uri.parse("content://com.lorvofen.wemeet.core.provider.message.system");
    public static final Uri gameMessageUri = Uri.parse("content://com.lorvofen.wemeet.core.provider.message.game");
    public static final Uri sysmsgNotifyUri = Uri.parse("content://com.lorvofen.wemeet.core.provider.message.notify.sysmsg");
    public static final Uri groupMessageUri = Uri.parse("content://com.lorvofen.wemeet.core.provider.message.group");
    private ImDatabaseHelper imCore;
    private Context context;
    private WeMeetApplication application;

    public MessageDao(ImDatabaseHelper imCore) {
        this.imCore = imCore;
        this.context = imCore.getContext();
        this.application = (WeMeetApplication) this.context.getApplicationContext();
    }

    public static SystemChatUserMessage newSystemChatUserMessage(String message, User user, long timestamp) {
        SystemChatUserMessage m = new SystemChatUserMessage();
        m.setMessage(message);
        m.setType(1);
        m.setDirection(0);
        m.setDeliveryStatus(2);
        m.setFromUser(user);
        m.setThreadID("");
        m.setTimestamp(timestamp);
        return m;
    }

    public static SystemChatUserMessage newSystemChatUserMessageWithMode(String message, User user, int category, int mode, long timestamp) {
        SystemChatUserMessage m = new SystemChatUserMessage();
        m.setMessage(message);
        m.setType(1);
        m.setCategory(category);
        m.setMode(mode);
        m.setDirection(0);
        m.setDeliveryStatus(2);
        m.setFromUser(user);
        m.setThreadID("");
        m.setTimestamp(timestamp);
        return m;
    }

    public static SystemChatGroupMessage newSystemChatGroupMessage(long timestamp, String message, long gid, User user, String packetId) {
        SystemChatGroupMessage systemChatGroupMessage = new SystemChatGroupMessage();
        systemChatGroupMessage.setMessage(message);
        systemChatGroupMessage.setType(3);
        systemChatGroupMessage.setDirection(0);
        systemChatGroupMessage.setDeliveryStatus(2);
        systemChatGroupMessage.setFromUser(user);
        systemChatGroupMessage.setThreadID("");
        systemChatGroupMessage.setGid(gid);
        systemChatGroupMessage.setPacketID(packetId);
        systemChatGroupMessage.setTimestamp(timestamp);
        return systemChatGroupMessage;
    }

    public static SystemChatGroupMessage newSystemChatGroupEventMessage(long timestamp, String message, long gid, User user, int eventId, String packetId) {
        return newSystemChatGroupEventMessageWithDirection(timestamp, message, gid, user, eventId, packetId, 0);
    }

    public static SystemChatGroupMessage newSystemChatGroupEventMessageWithDirection(long timestamp, String message, long gid, User user, int eventId, String packetId, int direction) {
        SystemChatGroupMessage systemChatGroupMessage = new SystemChatGroupMessage();
        systemChatGroupMessage.setMessage(message);
        systemChatGroupMessage.setType(4);
        systemChatGroupMessage.setDirection(direction);
        systemChatGroupMessage.setDeliveryStatus(2);
        systemChatGroupMessage.setFromUser(user);
        systemChatGroupMessage.setThreadID("");
        systemChatGroupMessage.setGid(gid);
        systemChatGroupMessage.setEventId(eventId);
        systemChatGroupMessage.setPacketID(packetId);
        systemChatGroupMessage.setTimestamp(timestamp);
        return systemChatGroupMessage;
    }

    public static SystemMessage newSystemLinkMessage(long timestamp, String iconUrl, String title, String redirectUri, String alertMsg, User user, int category, String packetId) {
        SystemMessage systemMessage = new SystemMessage();
        StringBuilder sb = new StringBuilder();
        sb.append("{\"icon_url\":\"");
        sb.append(iconUrl);
        sb.append("\", \"redirect_uri\":\"");
        sb.append(redirectUri);
        sb.append("\", \"alert_msg\":\"");
        sb.append(alertMsg);
        sb.append("\", \"title\":\"");
        sb.append(title);
        sb.append("\"}");
        systemMessage.setMessage(sb.toString());
        systemMessage.setType(170);
        systemMessage.setDirection(0);
        systemMessage.setDeliveryStatus(2);
        systemMessage.setCategory(category);
        systemMessage.setFromUser(user);
        systemMessage.setThreadID("");
        systemMessage.setPacketID(packetId);
        systemMessage.setTimestamp(timestamp);
        return systemMessage;
    }

    public static SystemGroupMessage newSystemGroupApplyMessage(long timestamp, String message, User user, long gid, int category, long applyId, String packetId) {
        SystemGroupMessage systemGroupMessage = new SystemGroupMessage();
        systemGroupMessage.setMessage(message);
        systemGroupMessage.setType(140);
        systemGroupMessage.setDirection(0);
        systemGroupMessage.setDeliveryStatus(2);
        systemGroupMessage.setGid(gid);
        systemGroupMessage.setApplyId(applyId);
        systemGroupMessage.setCategory(category);
        systemGroupMessage.setFromUser(user);
        systemGroupMessage.setThreadID("");
        systemGroupMessage.setPacketID(packetId);
        systemGroupMessage.setTimestamp(timestamp);
        return systemGroupMessage;
    }

    public static SystemGroupMessage newSystemGroupCategoryMessage(long timestamp, String message, User user, long gid, int category) {
        SystemGroupMessage systemGroupMessage = new SystemGroupMessage();
        systemGroupMessage.setMessage(message);
        systemGroupMessage.setType(140);
        systemGroupMessage.setDirection(0);
        systemGroupMessage.setDeliveryStatus(2);
        systemGroupMessage.setCategory(category);
        systemGroupMessage.setFromUser(user);
        systemGroupMessage.setThreadID("");
        systemGroupMessage.setTimestamp(timestamp);
        systemGroupMessage.setGid(gid);
        return systemGroupMessage;
    }

    public static SystemGroupMessage newSystemGroupInviteMessage(long timestamp, String message, long gid, long inviteId, User user, int category) {
        SystemGroupMessage systemGroupMessage = new SystemGroupMessage();
        systemGroupMessage.setMessage(message);
        systemGroupMessage.setType(140);
        systemGroupMessage.setDirection(0);
        systemGroupMessage.setDeliveryStatus(2);
        systemGroupMessage.setCategory(category);
        systemGroupMessage.setInviteId(inviteId);
        systemGroupMessage.setFromUser(user);
        systemGroupMessage.setThreadID("");
        systemGroupMessage.setGid(gid);
        systemGroupMessage.setTimestamp(timestamp);
        return systemGroupMessage;
    }

    public boolean addSystemMessage(long myUid, SystemMessage message) {
        SqliteWrapper wrapper = imCore.getWritableDb();
        boolean result = false;
        if (wrapper.getDatabase().isReadOnly()) {
            return false;
        }
        try {
            wrapper.getDatabase().beginTransaction();
            Logger.logInfo("---> add official system  msg:" + message);
            if (message.getPacketID() != null && !message.getPacketID().equals("")) {
                long uid = message.getFromUser().getUid();
                Cursor cursor = wrapper.getDatabase().query("wowo_system_msgs", new String[]{"_id"}, "friend_uid = " + uid + " AND my_uid=" + myUid + " AND packet_id = ?", new String[]{message.getPacketID()}, null, null, null);
                boolean exists = cursor.moveToNext();
                if (cursor != null) {
                    cursor.close();
                }
                if (exists) {
                    return false;
                }
            }
            ContentValues contentValues = new ContentValues();
            if (message.getFromUser() != null) {
                contentValues.put("friend_uid", Long.valueOf(message.getFromUser().getUid()));
            } else {
                contentValues.put("friend_uid", Integer.valueOf(0));
            }
            contentValues.put("my_uid", Long.valueOf(myUid));
            contentValues.put("title", message.getTitle());
            contentValues.put("message", message.getMessage());
            contentValues.put("delivery_status", Integer.valueOf(message.getDeliveryStatus()));
            contentValues.put("mode", Integer.valueOf(message.getMode()));
            contentValues.put("dateline", message.getTimestamp());
            contentValues.put("dateline", message.getTimestamp());
            contentValues.put("packet_id", message.getPacketID());
            contentValues.put("type", Integer.valueOf(message.getType()));
            contentValues.put("cate", Integer.valueOf(message.getCategory()));
            wrapper.getDatabase().insert("wowo_system_msgs", null, contentValues);
            Cursor recentCursor = wrapper.getDatabase().query("wowo_recents", new String[]{"_id"}, "type=" + message.getType() + " AND my_uid=" + myUid, null, null, null, null);
            ContentValues recentValues = new ContentValues();
            if (message.getFromUser() != null) {
                recentValues.put("friend_uid", Long.valueOf(message.getFromUser().getUid()));
            } else {
                recentValues.put("friend_uid", Integer.valueOf(0));
            }
            recentValues.put("my_uid", Long.valueOf(myUid));
            recentValues.put("direction", Integer.valueOf(message.getDirection()));
            recentValues.put("title", message.getTitle());
            recentValues.put("message", message.getMessage());
            recentValues.put("delivery_status", Integer.valueOf(message.getDeliveryStatus()));
            recentValues.put("mode", Integer.valueOf(message.getMode()));
            recentValues.put("dateline", message.getTimestamp());
            recentValues.put("send_time", message.getTimestamp());
            recentValues.put("packet_id", message.getPacketID());
            recentValues.put("type", Integer.valueOf(message.getType()));
            recentValues.put("cate", Integer.valueOf(message.getCategory()));
            recentValues.put("system_type", Integer.valueOf(message.getType()));
            if (recentCursor.moveToNext()) {
                wrapper.getDatabase().update("wowo_recents", recentValues, "type=" + message.getType() + " AND my_uid=" + myUid, null);
            } else {
                wrapper.getDatabase().insert("wowo_recents", null, recentValues);
            }
            recentCursor.close();
            this.context.getContentResolver().notifyChange(sysmsgNotifyUri, null);
            result = true;
            wrapper.getDatabase().setTransactionSuccessful();
            this.context.getContentResolver().notifyChange(RosterStore.ROSTER_STATE_URI, null);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        } finally {
            wrapper.getDatabase().endTransaction();
        }
    }

    public boolean addSystemGroupMessage(long myUid, SystemGroupMessage message) {
        SqliteWrapper wrapper = imCore.getWritableDb();
        boolean result = false;
        if (wrapper.getDatabase().isReadOnly()) {
            return false;
        }
        try {
            wrapper.getDatabase().beginTransaction();
            Logger.logInfo("---> add group system  msg:" + message);
            if (message.getCategory() == 1) {
                long uid = message.getFromUser() != null ? message.getFromUser().getUid() : 0;
                Cursor cursor = wrapper.getDatabase().query("wowo_system_msgs", new String[]{"_id"}, "friend_uid = " + uid + " AND my_uid=" + myUid + " AND invite_id = " + message.getInviteId(), null, null, null, null);
                boolean exists = cursor.moveToNext();
                if (cursor != null) {
                    cursor.close();
                }
                if (exists) {
                    return false;
                }
            }
            if (message.getPacketID() != null && !message.getPacketID().equals("")) {
                long uid = message.getFromUser() != null ? message.getFromUser().getUid() : 0;
                Cursor cursor = wrapper.getDatabase().query("wowo_system_msgs", new String[]{"_id"}, "friend_uid = " + uid + " AND my_uid=" + myUid + " AND packet_id = ?", new String[]{message.getPacketID()}, null, null, null);
                boolean exists = cursor.moveToNext();
                if (cursor != null) {
                    cursor.close();
                }
                if (exists) {
                    return false;
                }
            }
            ContentValues contentValues = new ContentValues();
            if (message.getFromUser() != null) {
                contentValues.put("friend_uid", Long.valueOf(message.getFromUser().getUid()));
            } else {
                contentValues.put("friend_uid", Integer.valueOf(0));
            }
            contentValues.put("my_uid", Long.valueOf(myUid));
            contentValues.put("title", message.getTitle());
            contentValues.put("message", message.getMessage());
            contentValues.put("delivery_status", Integer.valueOf(message.getDeliveryStatus()));
            contentValues.put("mode", Integer.valueOf(message.getMode()));
            contentValues.put("dateline", message.getTimestamp());
            contentValues.put("dateline", message.getTimestamp());
            contentValues.put("packet_id", message.getPacketID());
            contentValues.put("type", Integer.valueOf(message.getType()));
            contentValues.put("cate", Integer.valueOf(message.getCategory()));
            contentValues.put("apply_id", Long.valueOf(message.getApplyId()));
            contentValues.put("invite_id", Long.valueOf(message.getInviteId()));
            contentValues.put("group_id", Long.valueOf(message.getGid()));
            wrapper.getDatabase().insert("wowo_system_msgs", null, contentValues);
            Cursor recentCursor = wrapper.getDatabase().query("wowo_recents", new String[]{"_id"}, "type=" + message.getType() + " AND my_uid=" + myUid, null, null, null, null);
            ContentValues recentValues = new ContentValues();
            if (message.getFromUser() != null) {
                recentValues.put("friend_uid", Long.valueOf(message.getFromUser().getUid()));
            } else {
                recentValues.put("friend_uid", Integer.valueOf(0));
            }
            recentValues.put("my_uid", Long.valueOf(myUid));
            recentValues.put("direction", Integer.valueOf(message.getDirection()));
            recentValues.put("title", message.getTitle());
            recentValues.put("message", message.getMessage());
            recentValues.put("delivery_status", Integer.valueOf(message.getDeliveryStatus()));
            recentValues.put("mode", Integer.valueOf(message.getMode()));
            recentValues.put("dateline", message.getTimestamp());
            recentValues.put("send_time", message.getTimestamp());
            recentValues.put("packet_id", message.getPacketID());
            recentValues.put("type", Integer.valueOf(message.getType()));
            recentValues.put("cate", Integer.valueOf(message.getCategory()));
            recentValues.put("group_id", Long.valueOf(message.getGid()));
            recentValues.put("system_type", Integer.valueOf(message.getType()));
            if (recentCursor.moveToNext()) {
                wrapper.getDatabase().update("wowo_recents", recentValues, "type=" + message.getType() + " AND my_uid=" + myUid, null);
            } else {
                wrapper.getDatabase().insert("wowo_recents", null, recentValues);
            }
            recentCursor.close();
            this.context.getContentResolver().notifyChange(systemMessageUri, null);
            result = true;
            wrapper.getDatabase().setTransactionSuccessful();
            this.context.getContentResolver().notifyChange(RosterStore.ROSTER_STATE_URI, null);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        } finally {
            wrapper.getDatabase().endTransaction();
        }
    }

    public boolean addMessage(long myUid, AbstractMessage message) {
        message.setType(1);
        return addChatMessage(myUid, message);
    }

    public synchronized boolean addGroupMessage(long myUid, GroupMessage message) {
        boolean result = false;
        SqliteWrapper sqliteWrapper = imCore.getWritableDb();
        if (sqliteWrapper.getDatabase().isReadOnly()) {
            return false;
        }
        try {
            sqliteWrapper.getDatabase().beginTransaction();
            if (message.getPacketID() != null && !message.getPacketID().equals("")) {
                Cursor cursor = sqliteWrapper.getDatabase().query("wowo_group_msgs", new String[]{"_id"}, "group_id = " + message.getGid() + " AND my_uid=" + myUid + " AND packet_id = ?", new String[]{message.getPacketID()}, null, null, null);
                boolean exists = cursor.moveToNext();
                if (cursor != null) {
                    cursor.close();
                }
                if (exists) {
                    return true;
                }
            }
            ContentValues contentValues = new ContentValues();
            contentValues.put("my_uid", Long.valueOf(myUid));
            contentValues.put("group_id", Long.valueOf(message.getGid()));
            contentValues.put("direction", Integer.valueOf(message.getDirection()));
            contentValues.put("title", message.getTitle());
            contentValues.put("event_id", Integer.valueOf(message.getEventId()));
            contentValues.put("message", message.getMessage());
            contentValues.put("delivery_status", Integer.valueOf(message.getDeliveryStatus()));
            contentValues.put("mode", Integer.valueOf(message.getMode()));
            contentValues.put("dateline", message.getTimestamp());
            contentValues.put("send_time", message.getTimestamp());
            contentValues.put("packet_id", message.getPacketID());
            contentValues.put("type", Integer.valueOf(message.getType()));
            contentValues.put("cate", Integer.valueOf(message.getCategory()));
            if (message.getFromUser() != null) {
                contentValues.put("friend_uid", Long.valueOf(message.getFromUser().getUid()));
            } else {
                contentValues.put("friend_uid", Integer.valueOf(0));
            }
            sqliteWrapper.getDatabase().insert("wowo_group_msgs", null, contentValues);
            Cursor weightCursor = sqliteWrapper.getDatabase().rawQuery("SELECT value  FROM wowo_prefs as a  WHERE a.type = 1 AND a.uuid=" + message.getGid() + " AND a.my_uid=" + myUid + " AND a.key= ?", new String[]{"group_set_top"});
            if (weightCursor.moveToNext()) {
                contentValues.put("weight", Integer.valueOf(weightCursor.getInt(weightCursor.getColumnIndex("value"))));
            } else {
                contentValues.put("weight", Integer.valueOf(0));
            }
            weightCursor.close();
            Cursor recentCursor = sqliteWrapper.getDatabase().query("wowo_recents", new String[]{"_id"}, "my_uid=" + myUid + " AND " + "group_id = " + message.getGid() + " AND type IN(2, 3,4)", null, null, null, null);
            if (message.isAtMe()) {
                contentValues.put("is_at", Integer.valueOf(1));
            }
            if (recentCursor.moveToNext()) {
                sqliteWrapper.getDatabase().update("wowo_recents", contentValues, "my_uid=" + myUid + " AND " + "group_id = " + message.getGid() + " AND type IN(2, 3,4)", null);
            } else {
                sqliteWrapper.getDatabase().insert("wowo_recents", null, contentValues);
            }
            // the rows are written; a failure after this point still reports success
            result = true;
            recentCursor.close();
            sqliteWrapper.getDatabase().setTransactionSuccessful();
            this.context.getContentResolver().notifyChange(Uri.parse(groupMessageUri.toString() + "/" + message.getGid()), null);
            this.context.getContentResolver().notifyChange(groupMessageUri, null);
            this.context.getContentResolver().notifyChange(RosterStore.ROSTER_STATE_URI, null);
            return result;
        } catch (SQLException e) {
            e.printStackTrace();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        } finally {
            sqliteWrapper.getDatabase().endTransaction();
        }

    }

    public synchronized boolean addSyncMessage(long myUid, SyncMessage message) {
        SqliteWrapper sqliteWrapper = imCore.getWritableDb();
        boolean result = false;
        if (sqliteWrapper.getDatabase().isReadOnly()) {
            return false;
        }
        try {
            Logger.logInfo("---> add text sync msg:" + message);
            sqliteWrapper.getDatabase().beginTransaction();
            Cursor cursor = sqliteWrapper.getDatabase().query("meet_sync_msgs", new String[]{"_id"}, "friend_uid = " + message.getFromUser().getUid() + " AND my_uid=" + myUid + " AND " + "sync_type = ?", new String[]{String.valueOf(message.getSyncType())}, null, null, null);
            ContentValues contentValues = new ContentValues();
            contentValues.put("friend_uid", Long.valueOf(message.getFromUser().getUid()));
            contentValues.put("my_uid", Long.valueOf(myUid));
            contentValues.put("sync_id", Long.valueOf(message.getSyncID()));
            contentValues.put("title", message.getTitle());
            contentValues.put("message", message.getMessage());
            contentValues.put("delivery_status", Integer.valueOf(message.getDeliveryStatus()));
            contentValues.put("mode", Integer.valueOf(message.getMode()));
            contentValues.put("packet_id", message.getPacketID());
            contentValues.put("send_time", message.getTimestamp());
            contentValues.put("packet_id", message.getPacketID());
            contentValues.put("type", Integer.valueOf(message.getType()));
            contentValues.put("sync_type", Integer.valueOf(message.getSyncType()));
            contentValues.put("cate", Integer.valueOf(message.getCategory()));
            if (cursor.moveToNext()) {
                sqliteWrapper.getDatabase().update("meet_sync_msgs", contentValues, "friend_uid = " + message.getFromUser().getUid() + " AND my_uid=" + myUid + " AND " + "sync_type = ?", new String[]{String.valueOf(message.getSyncType())});
            } else {
                sqliteWrapper.getDatabase().insert("meet_sync_msgs", null, contentValues);
            }
            cursor.close();
            result = true;
            sqliteWrapper.getDatabase().setTransactionSuccessful();
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        } finally {
            sqliteWrapper.getDatabase().endTransaction();
        }
    }

    public synchronized boolean insertSyncMessage(long myUid, SyncMessage message) {
        boolean result = false;
        SqliteWrapper sqliteWrapper = imCore.getWritableDb();
        if (sqliteWrapper.getDatabase().isReadOnly()) {
            return false;
        }
        try {
            sqliteWrapper.getDatabase().beginTransaction();
            if (message.getPacketID() != null && !message.getPacketID().equals("")) {
                Cursor cursor = sqliteWrapper.getDatabase().query("meet_sync_msgs", new String[]{"_id"}, "friend_uid = " + message.getFromUser().getUid() + " AND my_uid=" + myUid + " AND " + "sync_id" + " = ?", new String[]{String.valueOf(message.getSyncID())}, null, null, null);
                boolean exists = cursor.moveToNext();
                if (cursor != null) {
                    cursor.close();
                }
                if (exists) {
                    return true;
                }
            }
            ContentValues contentValues = new ContentValues();
            contentValues.put("friend_uid", Long.valueOf(message.getFromUser().getUid()));
            contentValues.put("my_uid", Long.valueOf(myUid));
            contentValues.put("sync_id", Long.valueOf(message.getSyncID()));
            contentValues.put("title", message.getTitle());
            contentValues.put("message", message.getMessage());
            contentValues.put("delivery_status", Integer.valueOf(message.getDeliveryStatus()));
            contentValues.put("mode", Integer.valueOf(message.getMode()));
            contentValues.put("packet_id", message.getPacketID());
            contentValues.put("send_time", message.getTimestamp());
            contentValues.put("packet_id", message.getPacketID());
            contentValues.put("type", Integer.valueOf(message.getType()));
            contentValues.put("sync_type", Integer.valueOf(message.getSyncType()));
            contentValues.put("cate", Integer.valueOf(message.getCategory()));
            sqliteWrapper.getDatabase().insert("meet_sync_msgs", null, contentValues);
            result = true;
            sqliteWrapper.getDatabase().setTransactionSuccessful();
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        } finally {
            sqliteWrapper.getDatabase().endTransaction();
        }
    }

    public synchronized boolean addChatMessage(long uid, AbstractMessage message) {
        SqliteWrapper writableDb = imCore.getWritableDb();
        boolean result = false;
        if (writableDb.getDatabase().isReadOnly()) {
            return false;
        }
        System.out.println("msg---addChatMessage--AAA-->>>>" + message);
        try {
            writableDb.getDatabase().beginTransaction();
            if (message.getPacketID() != null && !message.getPacketID().equals("")) {
                long fromUid = message.getFromUser().getUid();
                Cursor cursor = writableDb.getDatabase().query("wowo_msgs", new String[]{"_id"}, "friend_uid = " + fromUid + " AND my_uid=" + uid + " AND packet_id = ?", new String[]{message.getPacketID()}, null, null, null);
                boolean exists = cursor.moveToNext();
                if (cursor != null) {
                    cursor.close();
                }
                if (exists) {
                    return true;
                }
            }
            ContentValues contentValues = new ContentValues();
            contentValues.put("friend_uid", Long.valueOf(message.getFromUser().getUid()));
            contentValues.put("my_uid", Long.valueOf(uid));
            contentValues.put("direction", Integer.valueOf(message.getDirection()));
            contentValues.put("title", message.getTitle());
            contentValues.put("message", message.getMessage());
            contentValues.put("delivery_status", Integer.valueOf(message.getDeliveryStatus()));
            contentValues.put("mode", Integer.valueOf(message.getMode()));
            contentValues.put("dateline", message.getTimestamp());
            contentValues.put("send_time", message.getTimestamp());
            contentValues.put("packet_id", message.getPacketID());
            contentValues.put("type", Integer.valueOf(message.getType()));
            contentValues.put("cate", Integer.valueOf(message.getCategory()));
            writableDb.getDatabase().insert("wowo_msgs", null, contentValues);
            Cursor weightCursor = writableDb.getDatabase().rawQuery("SELECT value  FROM wowo_prefs as a  WHERE a.type = 2 AND a.uuid=" + message.getFromUser().getUid() + " AND a.my_uid=" + uid + " AND a.key= ?", new String[]{"user_set_top"});
            if (weightCursor.moveToNext()) {
                contentValues.put("weight", Integer.valueOf(weightCursor.getInt(weightCursor.getColumnIndex("value"))));
            } else {
                contentValues.put("weight", Integer.valueOf(0));
            }
            weightCursor.close();
            Cursor recentCursor = writableDb.getDatabase().query("wowo_recents", new String[]{"_id"}, "friend_uid = " + message.getFromUser().getUid() + " AND my_uid=" + uid + " AND " + "type IN( 0,1,5)", null, null, null, null);
            if (recentCursor.moveToNext()) {
                writableDb.getDatabase().update("wowo_recents", contentValues, "my_uid=" + uid + " AND friend_uid = " + message.getFromUser().getUid() + " AND " + "type IN( 0,1,5)", null);
            } else {
                writableDb.getDatabase().insert("wowo_recents", null, contentValues);
            }
            recentCursor.close();
            this.context.getContentResolver().notifyChange(messageUri, null);
            this.context.getContentResolver().notifyChange(Uri.parse(messageUri.toString() + "/" + message.getFromUser().getUid()), null);
            result = true;
            writableDb.getDatabase().setTransactionSuccessful();
            this.context.getContentResolver().notifyChange(RosterStore.ROSTER_STATE_URI, null);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        } finally {
            writableDb.getDatabase().endTransaction();
        }
    }

    public void markPendingMessagesFailed(long uid) {
        SqliteWrapper writableDb = imCore.getWritableDb();
        if (!writableDb.getDatabase().isReadOnly()) {
            try {
                writableDb.getDatabase().beginTransaction();
                ContentValues contentValues = new ContentValues();
                contentValues.put("delivery_status", Integer.valueOf(3));
                writableDb.getDatabase().update("wowo_msgs", contentValues, "delivery_status = ? AND my_uid= ?", new String[]{String.valueOf(0), String.valueOf(uid)});
                ContentValues groupValues = new ContentValues();
                groupValues.put("delivery_status", Integer.valueOf(3));
                writableDb.getDatabase().update("wowo_group_msgs", groupValues, "delivery_status = ?  AND my_uid= ?", new String[]{String.valueOf(0), String.valueOf(uid)});
                writableDb.getDatabase().setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                writableDb.getDatabase().endTransaction();
            }
        }
    }


    public void updateMessageCategory(long messageId, long uid, int category) {
        SqliteWrapper writableDb = imCore.getWritableDb();
        if (!writableDb.getDatabase().isReadOnly()) {
            try {
                ContentValues contentValues = new ContentValues();
                contentValues.put("cate", Integer.valueOf(category));
                writableDb.getDatabase().update("wowo_msgs", contentValues, "_id = ? ", new String[]{String.valueOf(messageId)});
                this.context.getContentResolver().notifyChange(Uri.parse(messageUri + "/" + uid), null);
                this.context.getContentResolver().notifyChange(RosterStore.ROSTER_STATE_URI, null);
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public void updateMessageCategoryAndRoster(long messageId, long uid, long myUid, int category) {
        SqliteWrapper writableDb = imCore.getWritableDb();
        if (!writableDb.getDatabase().isReadOnly()) {
            try {
                writableDb.getDatabase().beginTransaction();
                ContentValues contentValues = new ContentValues();
                contentValues.put("cate", Integer.valueOf(category));
                writableDb.getDatabase().update("wowo_msgs", contentValues, "_id = ? ", new String[]{String.valueOf(messageId)});
                ContentValues rosterValues = new ContentValues();
                rosterValues.put("permission", Integer.valueOf(1));
                writableDb.getDatabase().update("wowo_rosters", rosterValues, "friend_uid = ?  AND my_uid= ?", new String[]{String.valueOf(uid), String.valueOf(myUid)});
                writableDb.getDatabase().setTransactionSuccessful();
                this.context.getContentResolver().notifyChange(Uri.parse(messageUri + "/" + uid), null);
                this.context.getContentResolver().notifyChange(RosterStore.ROSTER_URI, null);
                this.context.getContentResolver().notifyChange(RosterStore.ROSTER_STATE_URI, null);
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                writableDb.getDatabase().endTransaction();
            }
        }
    }


    public int countChatMessages(long myUid, long friendUid) {
        Cursor cursor = imCore.getReadableDb().getDatabase().rawQuery("SELECT COUNT(*) as num FROM wowo_msgs as a  WHERE a.type < 150 AND a.friend_uid=" + friendUid + " AND a.my_uid=" + myUid, null);
        int count = cursor.moveToNext() ? cursor.getInt(cursor.getColumnIndex("num")) : 0;
        cursor.close();
        return count;
    }


    public synchronized boolean updateGroupMessageStatus(int messageId, int status) {
        SqliteWrapper sqliteWrapper = imCore.getWritableDb();
        boolean result = false;

        if (sqliteWrapper.getDatabase().isReadOnly()) {
            return false;
        }
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("delivery_status", Integer.valueOf(status));
            contentValues.put("send_time", Long.valueOf(System.currentTimeMillis()));
            sqliteWrapper.getDatabase().beginTransaction();
            sqliteWrapper.getDatabase().update("wowo_group_msgs", contentValues, "_id = ? AND delivery_status != 2", new String[]{String.valueOf(messageId)});
            result = true;
            this.context.getContentResolver().notifyChange(groupMessageUri, null);
            this.context.getContentResolver().notifyChange(RosterStore.ROSTER_STATE_URI, null);
            sqliteWrapper.getDatabase().setTransactionSuccessful();
            return result;
        } catch (SQLException e) {
            e.printStackTrace();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        } finally {
            sqliteWrapper.getDatabase().endTransaction();
        }

    }


    public synchronized boolean updateGroupMessageStatusById(long messageId, int status) {
        SqliteWrapper sqliteWrapper = imCore.getWritableDb();

        boolean result = false;

        if (sqliteWrapper.getDatabase().isReadOnly()) {
            return false;
        }
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("delivery_status", Integer.valueOf(status));
            sqliteWrapper.getDatabase().beginTransaction();
            sqliteWrapper.getDatabase().update("wowo_group_msgs", contentValues, "_id = ? ", new String[]{String.valueOf(messageId)});
            result = true;
            this.context.getContentResolver().notifyChange(groupMessageUri, null);
            this.context.getContentResolver().notifyChange(RosterStore.ROSTER_STATE_URI, null);
            sqliteWrapper.getDatabase().setTransactionSuccessful();
            return result;
        } catch (SQLException e) {
            e.printStackTrace();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        } finally {
            sqliteWrapper.getDatabase().endTransaction();
        }
    }


    public synchronized boolean updateMessageStatusById(long messageId, int status) {
        SqliteWrapper sqliteWrapper = imCore.getWritableDb();

        boolean result = false;

        if (sqliteWrapper.getDatabase().isReadOnly()) {
            return result;
        }
        try {
            sqliteWrapper.getDatabase().beginTransaction();
            ContentValues contentValues = new ContentValues();
            contentValues.put("delivery_status", Integer.valueOf(status));
            contentValues.put("send_time", Long.valueOf(System.currentTimeMillis()));
            sqliteWrapper.getDatabase().update("wowo_msgs", contentValues, "_id = ? ", new String[]{String.valueOf(messageId)});
            result = true;
            this.context.getContentResolver().notifyChange(messageUri, null);
            this.context.getContentResolver().notifyChange(RosterStore.ROSTER_STATE_URI, null);
            sqliteWrapper.getDatabase().setTransactionSuccessful();
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        } finally {
            sqliteWrapper.getDatabase().endTransaction();
        }
    }


    public synchronized boolean cleanupChatMessages(long uid, long friendUid) {
        SqliteWrapper sqliteWrapper = imCore.getWritableDb();
        boolean result = false;
        if (sqliteWrapper.getDatabase().isReadOnly()) {
            return false;
        }
        try {
            sqliteWrapper.getDatabase().beginTransaction();
            StringBuilder sb = new StringBuilder();
            sb.append("cate = 9 AND delivery_status = ? AND friend_uid = ? ");
            sb.append(" AND my_uid = ?");
            sqliteWrapper.getDatabase().delete("wowo_msgs", sb.toString(), new String[]{String.valueOf(4), String.valueOf(friendUid), String.valueOf(uid)});
            sqliteWrapper.getDatabase().delete("wowo_msgs", "cate = 9 AND mode IN(?, ?, ?) AND delivery_status = ? AND friend_uid = ? " + " AND my_uid = ? AND direction = ?", new String[]{String.valueOf(Message.Mode.text.ordinal()), String.valueOf(Message.Mode.screenshot.ordinal()), String.valueOf(Message.Mode.emoticon.ordinal()), String.valueOf(2), String.valueOf(friendUid), String.valueOf(uid), String.valueOf(0)});

            Cursor cursor = sqliteWrapper.getDatabase().rawQuery("SELECT * FROM wowo_msgs as a WHERE a.friend_uid = ?  AND a.my_uid = ? ORDER BY dateline DESC LIMIT 1", new String[]{String.valueOf(friendUid), String.valueOf(uid)});
            ContentValues contentValues = new ContentValues();
            if (cursor.moveToNext()) {
                UserMessage userMessage = toUserMessage(cursor);
                contentValues.put("friend_uid", Long.valueOf(userMessage.getFromUser().getUid()));
                contentValues.put("my_uid", Long.valueOf(uid));
                contentValues.put("direction", Integer.valueOf(userMessage.getDirection()));
                contentValues.put("title", userMessage.getTitle());
                contentValues.put("message", userMessage.getMessage());
                contentValues.put("delivery_status", Integer.valueOf(userMessage.getDeliveryStatus()));
                contentValues.put("mode", Integer.valueOf(userMessage.getMode()));
                contentValues.put("dateline", userMessage.getTimestamp());
                contentValues.put("send_time", userMessage.getTimestamp());
                contentValues.put("packet_id", userMessage.getPacketID());
                contentValues.put("type", Integer.valueOf(userMessage.getType()));
                contentValues.put("cate", Integer.valueOf(userMessage.getCategory()));
            } else {
                contentValues.put("mode", Integer.valueOf(Message.Mode.text.ordinal()));
                contentValues.put("cate", Integer.valueOf(0));
                contentValues.put("message", "");
            }
            if (cursor != null) {
                cursor.close();
            }
            Cursor weightCursor = sqliteWrapper.getDatabase().rawQuery("SELECT value  FROM wowo_prefs as a  WHERE a.type = 2 AND a.uuid=" + friendUid + " AND a.my_uid=" + uid + " AND a.key= ?", new String[]{"user_set_top"});
            if (weightCursor.moveToNext()) {
                contentValues.put("weight", Integer.valueOf(weightCursor.getInt(weightCursor.getColumnIndex("value"))));
            } else {
                contentValues.put("weight", Integer.valueOf(0));
            }
            weightCursor.close();
            sqliteWrapper.getDatabase().update("wowo_recents", contentValues, "my_uid=" + uid + " AND friend_uid = " + friendUid + " AND " + "type IN( 0,1,5)", null);
            result = true;
            this.context.getContentResolver().notifyChange(messageUri, null);
            this.context.getContentResolver().notifyChange(RosterStore.ROSTER_STATE_URI, null);
            this.context.getContentResolver().notifyChange(Uri.parse(messageUri + "/" + friendUid), null);
            sqliteWrapper.getDatabase().setTransactionSuccessful();
            return result;
        } catch (SQLException e) {
            e.printStackTrace();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        } finally {
            sqliteWrapper.getDatabase().endTransaction();
        }
    }

    public synchronized boolean updateMessageStatusIfNotSent(long messageId, int status) {
        SqliteWrapper sqliteWrapper = imCore.getWritableDb();
        boolean result = false;
        if (sqliteWrapper.getDatabase().isReadOnly()) {
            return false;
        }
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("delivery_status", Integer.valueOf(status));
            sqliteWrapper.getDatabase().beginTransaction();
            sqliteWrapper.getDatabase().update("wowo_msgs", contentValues, "_id = ? AND delivery_status != 2", new String[]{String.valueOf(messageId)});
            result = true;
            this.context.getContentResolver().notifyChange(messageUri, null);
            this.context.getContentResolver().notifyChange(RosterStore.ROSTER_STATE_URI, null);
            sqliteWrapper.getDatabase().setTransactionSuccessful();
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        } finally {
            sqliteWrapper.getDatabase().endTransaction();
        }

    }

    public synchronized boolean updateMessageAckByPacketId(String packetId, long timestamp, int status) {
        SqliteWrapper sqliteWrapper = imCore.getWritableDb();
        boolean result = false;
        if (sqliteWrapper.getDatabase().isReadOnly()) {
            return false;
        }
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("delivery_status", Integer.valueOf(status));
            contentValues.put("dateline", Long.valueOf(timestamp));
            contentValues.put("send_time", Long.valueOf(timestamp));
            Logger.logInfo("--> recv chat message ack packtetID:" + packetId + ", timestamp:" + timestamp);
            sqliteWrapper.getDatabase().beginTransaction();
            sqliteWrapper.getDatabase().update("wowo_msgs", contentValues, "packet_id = ?", new String[]{packetId});
            sqliteWrapper.getDatabase().update("wowo_recents", contentValues, "packet_id = ? ", new String[]{packetId});
            result = true;
            this.context.getContentResolver().notifyChange(messageUri, null);
            this.context.getContentResolver().notifyChange(RosterStore.ROSTER_STATE_URI, null);
            sqliteWrapper.getDatabase().setTransactionSuccessful();
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        } finally {
            sqliteWrapper.getDatabase().endTransaction();
        }

    }

    public synchronized boolean updateMessageStatusBeforeStamp(String stamp, int status) {
        SqliteWrapper sqliteWrapper = imCore.getWritableDb();
        boolean result = false;
        if (sqliteWrapper.getDatabase().isReadOnly()) {
            return false;
        }
        try {
            Logger.logInfo("---> update msg last stamp:" + stamp + "-->" + status);
            ContentValues contentValues = new ContentValues();
            contentValues.put("delivery_status", Integer.valueOf(status));
            sqliteWrapper.getDatabase().beginTransaction();
            sqliteWrapper.getDatabase().update("wowo_msgs", contentValues, "dateline <= ? AND direction = ? AND mode IN (?, ?, ?) AND my_uid = ? ", new String[]{stamp, String.valueOf(1), String.valueOf(Message.Mode.text.ordinal()), String.valueOf(Message.Mode.emoticon.ordinal()), String.valueOf(Message.Mode.screenshot.ordinal()), application.getLoginUser().getUidStr()});
            sqliteWrapper.getDatabase().update("wowo_recents", contentValues, "dateline <= ? AND direction = ?  AND mode IN (?, ?, ?) AND my_uid = ? ", new String[]{stamp, String.valueOf(1), String.valueOf(Message.Mode.text.ordinal()), String.valueOf(Message.Mode.emoticon.ordinal()), String.valueOf(Message.Mode.screenshot.ordinal()), application.getLoginUser().getUidStr()});
            result = true;
            this.context.getContentResolver().notifyChange(messageUri, null);
            this.context.getContentResolver().notifyChange(RosterStore.ROSTER_STATE_URI, null);
            sqliteWrapper.getDatabase().setTransactionSuccessful();
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        } finally {
            sqliteWrapper.getDatabase().endTransaction();
        }

    }


    public synchronized boolean updateMessageStatusByPacketId(String packetId, int status) {
        SqliteWrapper sqliteWrapper = imCore.getWritableDb();
        boolean result = false;
        if (sqliteWrapper.getDatabase().isReadOnly()) {
            return result;
        }
        try {
            Logger.logInfo("---> update msg:" + packetId + "-->" + status);
            ContentValues contentValues = new ContentValues();
            contentValues.put("delivery_status", Integer.valueOf(status));
            sqliteWrapper.getDatabase().beginTransaction();
            sqliteWrapper.getDatabase().update("wowo_msgs", contentValues, "packet_id = ? AND my_uid = ? ", new String[]{packetId, application.getLoginUser().getUidStr()});
            sqliteWrapper.getDatabase().update("wowo_recents", contentValues, "packet_id = ? AND my_uid = ? ", new String[]{packetId, application.getLoginUser().getUidStr()});
            result = true;
            this.context.getContentResolver().notifyChange(messageUri, null);
            this.context.getContentResolver().notifyChange(RosterStore.ROSTER_STATE_URI, null);
            sqliteWrapper.getDatabase().setTransactionSuccessful();
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        } finally {
            sqliteWrapper.getDatabase().endTransaction();
        }
    }


    public boolean updateMessageContentById(String payload, long messageId) {
        SqliteWrapper sqliteWrapper = imCore.getWritableDb();
        boolean result = false;

        if (sqliteWrapper.getDatabase().isReadOnly()) {
            return false;
        }
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("message", payload);
            sqliteWrapper.getDatabase().beginTransaction();
            Cursor cursor = sqliteWrapper.getDatabase().rawQuery("SELECT friend_uid FROM wowo_msgs as a WHERE a._id = ?  LIMIT 1", new String[]{String.valueOf(messageId)});
            if (cursor.moveToNext()) {
                sqliteWrapper.getDatabase().update("wowo_msgs", contentValues, "_id = ? AND delivery_status != 2", new String[]{String.valueOf(messageId)});
                this.context.getContentResolver().notifyChange(Uri.parse(messageUri + "/" + cursor.getLong(cursor.getColumnIndex("friend_uid"))), null);
            }
            if (cursor != null) {
                cursor.close();
            }
            result = true;
            sqliteWrapper.getDatabase().setTransactionSuccessful();
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        } finally {
            sqliteWrapper.getDatabase().endTransaction();
        }
    }


    public void updateMessageContentByPacketId(String payload, String packetId) {
        SqliteWrapper sqliteWrapper = imCore.getWritableDb();
        if (!sqliteWrapper.getDatabase().isReadOnly()) {
            try {
                ContentValues contentValues = new ContentValues();
                contentValues.put("message", payload);
                sqliteWrapper.getDatabase().beginTransaction();
                Cursor cursor = sqliteWrapper.getDatabase().rawQuery("SELECT friend_uid FROM wowo_msgs as a WHERE a.packet_id = ?  AND a.delivery_status = 0 LIMIT 1", new String[]{packetId});
                if (cursor.moveToNext()) {
                    sqliteWrapper.getDatabase().update("wowo_msgs", contentValues, "packet_id = ? AND delivery_status != 2", new String[]{packetId});
                    this.context.getContentResolver().notifyChange(Uri.parse(messageUri + "/" + cursor.getLong(cursor.getColumnIndex("friend_uid"))), null);
                }
                if (cursor != null) {
                    cursor.close();
                }
                sqliteWrapper.getDatabase().setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                sqliteWrapper.getDatabase().endTransaction();
            }
        }
    }


    public boolean updateGroupMessageContentById(String payload, long messageId) {
        SqliteWrapper sqliteWrapper = imCore.getWritableDb();
        boolean result = false;

        if (sqliteWrapper.getDatabase().isReadOnly()) {
            return false;
        }
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("message", payload);
            sqliteWrapper.getDatabase().beginTransaction();
            Cursor cursor = sqliteWrapper.getDatabase().rawQuery("SELECT group_id FROM wowo_group_msgs as a WHERE a._id = ?  LIMIT 1", new String[]{String.valueOf(messageId)});
            if (cursor.moveToNext()) {
                sqliteWrapper.getDatabase().update("wowo_group_msgs", contentValues, "_id = ? AND delivery_status != 2", new String[]{String.valueOf(messageId)});
                this.context.getContentResolver().notifyChange(Uri.parse(groupMessageUri + "/" + cursor.getLong(cursor.getColumnIndex("group_id"))), null);
            }
            cursor.close();
            result = true;
            sqliteWrapper.getDatabase().setTransactionSuccessful();
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        } finally {
            sqliteWrapper.getDatabase().endTransaction();
        }

    }

    public void updateGroupMessageContentByPacketId(String payload, String packetId) {
        SqliteWrapper sqliteWrapper = imCore.getWritableDb();
        if (!sqliteWrapper.getDatabase().isReadOnly()) {
            try {
                ContentValues contentValues = new ContentValues();
                contentValues.put("message", payload);
                sqliteWrapper.getDatabase().beginTransaction();
                Cursor cursor = sqliteWrapper.getDatabase().rawQuery("SELECT group_id FROM wowo_group_msgs as a WHERE a.packet_id = ?  AND a.delivery_status = 0 LIMIT 1", new String[]{packetId});
                if (cursor.moveToNext()) {
                    sqliteWrapper.getDatabase().update("wowo_group_msgs", contentValues, "packet_id = ? AND delivery_status != 2", new String[]{packetId});
                    this.context.getContentResolver().notifyChange(Uri.parse(groupMessageUri + "/" + cursor.getLong(cursor.getColumnIndex("group_id"))), null);
                }
                cursor.close();
                sqliteWrapper.getDatabase().setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                sqliteWrapper.getDatabase().endTransaction();
            }
        }
    }

    public String getGroupMessageContentByPacketId(String packetId) {
        Cursor cursor = imCore.getReadableDb().getDatabase().rawQuery("SELECT " + " a.message" + " FROM " + "wowo_group_msgs" + " as a WHERE a." + "packet_id" + " = ?  LIMIT 1", new String[]{packetId});
        String content = cursor.moveToNext() ? cursor.getString(cursor.getColumnIndex("message")) : "";
        cursor.close();
        return content;
    }

    public String getMessageContentByPacketId(String packetId) {
        Cursor cursor = imCore.getReadableDb().getDatabase().rawQuery("SELECT " + " a.message" + " FROM " + "wowo_msgs" + " as a WHERE a." + "packet_id" + " = ? LIMIT 1", new String[]{packetId});
        String content = cursor.moveToNext() ? cursor.getString(cursor.getColumnIndex("message")) : "";
        cursor.close();
        return content;
    }

    public synchronized boolean updateGroupMessageStatusByPacketId(String packetId, int status) {
        SqliteWrapper sqliteWrapper = imCore.getWritableDb();
        boolean result = false;

        if (sqliteWrapper.getDatabase().isReadOnly()) {
            return result;
        }
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("delivery_status", Integer.valueOf(status));
            sqliteWrapper.getDatabase().beginTransaction();
            sqliteWrapper.getDatabase().update("wowo_group_msgs", contentValues, "packet_id = ? ", new String[]{packetId});
            sqliteWrapper.getDatabase().update("wowo_recents", contentValues, "packet_id = ? ", new String[]{packetId});
            result = true;
            this.context.getContentResolver().notifyChange(groupMessageUri, null);
            this.context.getContentResolver().notifyChange(RosterStore.ROSTER_STATE_URI, null);
            sqliteWrapper.getDatabase().setTransactionSuccessful();
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        } finally {
            sqliteWrapper.getDatabase().endTransaction();
        }
    }

    public synchronized boolean updateGroupMessageAckByPacketId(String packetId, long timestamp, int status) {
        SqliteWrapper sqliteWrapper = imCore.getWritableDb();
        boolean result = false;

        if (sqliteWrapper.getDatabase().isReadOnly()) {
            return false;
        }
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("delivery_status", Integer.valueOf(status));
            contentValues.put("dateline", Long.valueOf(timestamp));
            contentValues.put("send_time", Long.valueOf(timestamp));
            Logger.logInfo("--> recv group message ack packtetID:" + packetId + ", timestamp:" + timestamp);
            sqliteWrapper.getDatabase().beginTransaction();
            sqliteWrapper.getDatabase().update("wowo_group_msgs", contentValues, "packet_id = ? ", new String[]{packetId});
            sqliteWrapper.getDatabase().update("wowo_recents", contentValues, "packet_id = ? ", new String[]{packetId});
            result = true;
            this.context.getContentResolver().notifyChange(groupMessageUri, null);
            this.context.getContentResolver().notifyChange(RosterStore.ROSTER_STATE_URI, null);
            sqliteWrapper.getDatabase().setTransactionSuccessful();
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        } finally {
            sqliteWrapper.getDatabase().endTransaction();
        }
    }


    public synchronized boolean updateSyncMessageAckByPacketId(String packetId, long timestamp, int status) {
        SqliteWrapper sqliteWrapper = imCore.getWritableDb();
        boolean result = false;
        if (!sqliteWrapper.getDatabase().isReadOnly()) {
            try {
                ContentValues contentValues = new ContentValues();
                contentValues.put("delivery_status", Integer.valueOf(status));
                contentValues.put("send_time", Long.valueOf(timestamp));
                Logger.logInfo("--> recv sync message ack packtetID:" + packetId + ", timestamp:" + timestamp);
                sqliteWrapper.getDatabase().update("meet_sync_msgs", contentValues, "packet_id = ? ", new String[]{packetId});
                result = true;
            } catch (SQLException e) {
                e.printStackTrace();
                result = false;
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }
        }
        return result;
    }

    public void clearChatMessages(long myUid, long friendUid) {
        SqliteWrapper sqliteWrapper = imCore.getWritableDb();
        if (!sqliteWrapper.getDatabase().isReadOnly()) {
            try {
                StringBuilder sb = new StringBuilder();
                sb.append("type IN (0, 1,5) AND friend_uid = ? AND ");
                sb.append("my_uid");
                sb.append(" = ?");
                String messageWhere = sb.toString();
                sqliteWrapper.getDatabase().beginTransaction();
                sqliteWrapper.getDatabase().delete("wowo_msgs", messageWhere, new String[]{String.valueOf(friendUid), String.valueOf(myUid)});
                StringBuilder recentSb = new StringBuilder();
                recentSb.append("type IN (0, 1,5) AND friend_uid = ? AND ");
                recentSb.append("my_uid");
                recentSb.append(" = ?");
                String recentWhere = recentSb.toString();
                String[] args = {String.valueOf(friendUid), String.valueOf(myUid)};
                sqliteWrapper.getDatabase().delete("wowo_recents", recentWhere, args);
                updateRecentUnreadCount(myUid, friendUid, true);
                sqliteWrapper.getDatabase().setTransactionSuccessful();
                this.context.getContentResolver().notifyChange(messageUri, null);
                this.context.getContentResolver().notifyChange(RosterStore.ROSTER_STATE_URI, null);
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                sqliteWrapper.getDatabase().endTransaction();
            }
        }
    }

    public void clearSystemMessages(long myUid, int type) {
        SqliteWrapper sqliteWrapper = imCore.getWritableDb();
        if (!sqliteWrapper.getDatabase().isReadOnly()) {
            try {
                sqliteWrapper.getDatabase().beginTransaction();
                sqliteWrapper.getDatabase().delete("wowo_system_msgs", "type = " + type + " AND my_uid = ?", new String[]{String.valueOf(myUid)});
                sqliteWrapper.getDatabase().delete("wowo_recents", "type = " + type + " AND my_uid = ?", new String[]{String.valueOf(myUid)});
                if (type == 140) {
                    sqliteWrapper.getDatabase().delete("wowo_invite", "my_uid = ?", new String[]{String.valueOf(myUid)});
                }
                sqliteWrapper.getDatabase().delete("wowo_apply", "my_uid=" + myUid + " AND apply_type= ?", new String[]{String.valueOf(3)});
                updateRecentUnreadCountByType(type, myUid, true);
                sqliteWrapper.getDatabase().setTransactionSuccessful();
                this.context.getContentResolver().notifyChange(systemMessageUri, null);
                this.context.getContentResolver().notifyChange(RosterStore.ROSTER_STATE_URI, null);
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                sqliteWrapper.getDatabase().endTransaction();
            }
        }
    }

    public boolean deleteMessageById(long messageId) {
        SqliteWrapper sqliteWrapper = imCore.getWritableDb();

        if (!sqliteWrapper.getDatabase().isReadOnly()) {
            try {
                sqliteWrapper.getDatabase().beginTransaction();
                sqliteWrapper.getDatabase().delete("wowo_msgs", "_id  = ?", new String[]{String.valueOf(messageId)});
                sqliteWrapper.getDatabase().setTransactionSuccessful();
                return true;
            } catch (SQLException e) {
                e.printStackTrace();
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                sqliteWrapper.getDatabase().endTransaction();
            }
        } else {
            return false;
        }
    }

    public boolean deleteSystemMessageById(long messageId) {
        SqliteWrapper sqliteWrapper = imCore.getWritableDb();

        if (!sqliteWrapper.getDatabase().isReadOnly()) {
            try {
                sqliteWrapper.getDatabase().beginTransaction();
                sqliteWrapper.getDatabase().delete("wowo_system_msgs", "_id  = ?", new String[]{String.valueOf(messageId)});
                sqliteWrapper.getDatabase().setTransactionSuccessful();
                return true;
            } catch (SQLException e) {
                e.printStackTrace();
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                sqliteWrapper.getDatabase().endTransaction();
            }
        } else {
            return false;
        }
    }

    public boolean deleteGroupMessageById(long messageId) {
        SqliteWrapper sqliteWrapper = imCore.getWritableDb();

        if (!sqliteWrapper.getDatabase().isReadOnly()) {
            try {
                sqliteWrapper.getDatabase().beginTransaction();
                sqliteWrapper.getDatabase().delete("wowo_group_msgs", "_id  = ?", new String[]{String.valueOf(messageId)});
                sqliteWrapper.getDatabase().setTransactionSuccessful();
                return true;
            } catch (SQLException e) {
                e.printStackTrace();
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                sqliteWrapper.getDatabase().endTransaction();
            }
        } else {
            return false;
        }
    }

    public void clearGroupMessages(long myUid, long groupId) {
        SqliteWrapper sqliteWrapper = imCore.getWritableDb();
        if (!sqliteWrapper.getDatabase().isReadOnly()) {
            try {
                sqliteWrapper.getDatabase().beginTransaction();
                StringBuilder sb = new StringBuilder();
                sb.append("type IN (2, 3,4) AND group_id = ? AND ");
                sb.append("my_uid");
                sb.append(" = ?");
                String messageWhere = sb.toString();
                sqliteWrapper.getDatabase().delete("wowo_group_msgs", messageWhere, new String[]{String.valueOf(groupId), String.valueOf(myUid)});
                String where = "group_id = ? AND my_uid = ? AND  type IN (2, 3,4) ";
                String[] args = {String.valueOf(groupId), String.valueOf(myUid)};
                sqliteWrapper.getDatabase().delete("wowo_recents", where, args);
                updateGroupRecentUnreadCount(myUid, groupId, true);
                sqliteWrapper.getDatabase().setTransactionSuccessful();
                this.context.getContentResolver().notifyChange(Uri.parse(groupMessageUri + "/" + groupId), null);
                this.context.getContentResolver().notifyChange(groupMessageUri, null);
                this.context.getContentResolver().notifyChange(RosterStore.ROSTER_STATE_URI, null);
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                sqliteWrapper.getDatabase().endTransaction();
            }
        }
    }


    public List<AbstractMessage> getChatMessagesAsc(long myUid, long groupId) {
        return queryChatMessagesList(myUid, groupId, 0, "dateline ASC ");
    }

    public List<AbstractMessage> getChatMessagesDesc(long uid, long groupId, int limit) {
        return queryChatMessagesList(uid, groupId, limit, "dateline DESC ");
    }

    public List<AbstractMessage> queryChatMessagesList(long uid, long groupId, int limit, String order) {
        List<AbstractMessage> messages = new ArrayList<>();
        SqliteWrapper readableDb = imCore.getReadableDb();
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        sb.append("a._id, a.message,a.friend_uid,a.direction,a.mode,a.delivery_status,a.cate,a.dateline,a.send_time,b.u_nickname,a.type, b.u_avatar, c.roster_remark_name");
        sb.append(" FROM ");
        sb.append("wowo_group_msgs");
        sb.append(" as a LEFT JOIN ");
        sb.append("wowo_users");
        sb.append(" as b ON a.");
        sb.append("friend_uid");
        sb.append(" = b.");
        sb.append("uid");
        sb.append(" LEFT JOIN ");
        sb.append("wowo_rosters");
        sb.append(" as c ON b.");
        sb.append("uid");
        sb.append(" = c.");
        sb.append("friend_uid");
        sb.append(" AND c.");
        sb.append("my_uid");
        sb.append(" = ");
        sb.append(uid);
        sb.append(" WHERE a.");
        sb.append("type");
        sb.append(" < ");
        sb.append(150);
        sb.append(" AND a.");
        sb.append("group_id");
        sb.append("=");
        sb.append(groupId);
        sb.append(" AND a.");
        sb.append("my_uid");
        sb.append("=");
        sb.append(uid);
        sb.append(" AND a.");
        sb.append("mode");
        sb.append("=");
        sb.append(Message.Mode.photo.ordinal());
        sb.append(" ORDER BY ");
        sb.append(order);
        sb.append(" ");
        sb.append(limit > 0 ? "LIMIT " + limit : "");
        Cursor cursor = readableDb.getDatabase().rawQuery(sb.toString(), null);
        while (cursor.moveToNext()) {
            messages.add(toGroupMessage(cursor));
        }
        cursor.close();
        return messages;
    }


    public Cursor queryGroupEventMessages(long uid, long gid, long offset, int limit, long timestamp) {
        SqliteWrapper readableDb = imCore.getReadableDb();
        String MessageGroupTable = "wowo_group_msgs";
        String RosterTable = "wowo_rosters";
        String UserTable = "wowo_users";
        String EventTable = "wowo_event";
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT a._id, a.message,a.friend_uid,a.direction,a.mode,a.cate,a.event_id,a.delivery_status,a.dateline,a.send_time,b.u_nickname,a.type, b.u_avatar, c.roster_remark_name, d.status, d.title, d.content,");
        sb.append("f.cover_id, ");
        sb.append("d.event_dateline, d.geo_lat, d.category, d.geo_lon, d.person_num, d.max_person_num, d.reason, d.start_time, d.finish_time, d.geo_address, e.u_avatar as creator_avatar, e.u_username as creator_uname, e.u_nickname as creator_nick, e.uid as creator_uid FROM " + MessageGroupTable + " as a" + " LEFT JOIN " + UserTable + " as b ON a.friend_uid = b.uid LEFT JOIN " + RosterTable + " as  c ON b.uid = c.friend_uid AND c.my_uid = " + uid + " LEFT JOIN " + EventTable + " as d ON d.event_id= a.event_id" + " LEFT JOIN " + UserTable + " as e");
        sb.append(" ON d.uid = e.uid");
        sb.append(" LEFT JOIN ");
        sb.append("wowo_event_coverrel");
        sb.append(" as f ON a.event_id = f.event_id");
        sb.append(" WHERE a.type IN( 2,4,3 ) AND a.group_id=" + gid + " AND a.my_uid=" + uid + " AND a.dateline < " + timestamp + "  ORDER BY  a.dateline DESC  LIMIT " + limit + " OFFSET " + offset);
        return readableDb.getDatabase().rawQuery(sb.toString(), null);
    }

    public List<AbstractMessage> getChatPhotoMessages(long myUid, long friendUid) {
        List<AbstractMessage> list = new ArrayList<>();
        Cursor cursor = imCore.getReadableDb().getDatabase().rawQuery("SELECT a._id, a.message,a.friend_uid,a.direction,a.cate,a.mode,a.cate,a.delivery_status,a.dateline,a.send_time,c.u_nickname,a.type, b.roster_remark_name, c.u_avatar FROM wowo_msgs as a LEFT JOIN wowo_rosters as b ON a.friend_uid = b.friend_uid AND a.my_uid = b.my_uid LEFT JOIN wowo_users as c ON a.friend_uid = c.uid WHERE a.type < 150 AND a.friend_uid=" + friendUid + " AND a.my_uid=" + myUid + " AND a.mode = " + Message.Mode.photo.ordinal(), null);
        while (cursor.moveToNext()) {
            list.add(toUserMessage(cursor));
        }
        cursor.close();
        return list;
    }

    public Cursor queryChatMessagesPage(long uid, long friendUid, long offset, int limit, long timestamp) {
        SqliteWrapper readableDb = imCore.getReadableDb();
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT a._id, a.message,a.friend_uid,a.direction,a.mode,a.cate,a.delivery_status,a.dateline,a.send_time,c.u_nickname,a.type, b.roster_remark_name, c.u_avatar FROM ");
        sb.append("wowo_msgs");
        sb.append(" as a");
        sb.append(" LEFT JOIN ");
        sb.append("wowo_rosters");
        sb.append(" as b ON a.");
        sb.append("friend_uid");
        sb.append(" = b.");
        sb.append("friend_uid");
        sb.append(" AND a.");
        sb.append("my_uid");
        sb.append(" = b.");
        sb.append("my_uid");
        sb.append(" LEFT JOIN ");
        sb.append("wowo_users");
        sb.append(" as c ON a.");
        sb.append("friend_uid");
        sb.append(" = c.");
        sb.append("uid");
        sb.append(" WHERE a.type");
        sb.append(" < ");
        sb.append(150);
        sb.append(" AND a.");
        sb.append("friend_uid");
        sb.append("=");
        sb.append(friendUid);
        sb.append(" AND a.");
        sb.append("my_uid");
        sb.append("=");
        sb.append(uid);
        sb.append(" AND a.dateline < ");
        sb.append(timestamp);
        sb.append("  ORDER BY  a.dateline DESC  LIMIT " + limit + " OFFSET " + offset);
        return readableDb.getDatabase().rawQuery(sb.toString(), null);
    }

    public Cursor querySystemGroupMessages(long myUid, long offset, int limit, long timestamp) {
        SqliteWrapper readableDb = imCore.getReadableDb();
        String SystemMsgTable = "wowo_system_msgs";
        String UserTable = "wowo_users";
        String RosterTable = "wowo_rosters";
        String InviteCodeTable = "wowo_invite_code";
        String InviteTable = "wowo_invite";
        String GroupTable = "wowo_group";
        String ApplyTable = "wowo_apply";
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SELECT a._id, a.message,a.mode,a.cate,a.invite_id,a.delivery_status,a.dateline,c.u_nickname,c.uid, a.type, b.roster_remark_name, d.invite_status, d.invite_type, d.message, d.bindtime, e.invitecode, e.expiretime, e.code_status, f.g_name, f.g_avatar, f.g_type, f.group_id, g.apply_status, g.apply_message, g.apply_type, g.nickname as apply_nickname, g.friend_uid as apply_uid, h.u_avatar as apply_avatar, g._id FROM " +
                SystemMsgTable + " as a LEFT JOIN " + RosterTable + " as b ON a.friend_uid = b.friend_uid AND a.my_uid = b.my_uid" +
                " LEFT JOIN " + UserTable + " as c ON a.friend_uid = c.uid LEFT JOIN " +
                InviteTable + " as d ON a.invite_id" + " = d." +
                "_id" + " LEFT JOIN " + InviteCodeTable + " as e ON d." +
                "invitecode" + " = e." +
                "invitecode" + " LEFT JOIN " + GroupTable + " as f ON a." +
                "group_id" + " = f." +
                "group_id" + " LEFT JOIN " + ApplyTable + " as g ON a." +
                "apply_id" + " = g." +
                "_id" + " LEFT JOIN " + "wowo_users" + " as h ON g." +
                "friend_uid" + " = h." +
                "uid" + " " + " WHERE a." +
                "type" + " = 140 " +
                " AND a." + "my_uid" + "=" +
                myUid + " AND " + "a.dateline >= " + timestamp + "  ORDER BY  a.dateline DESC");
        Cursor cursor = readableDb.getDatabase().rawQuery(sqlBuilder.toString(), null);
        cursor.setNotificationUri(this.context.getContentResolver(), systemMessageUri);
        return cursor;
    }

    public Cursor querySystemNotifyMessages(int type, long myUid, long offset, int limit, long timestamp) {
        SqliteWrapper readableDb = imCore.getReadableDb();
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT a._id, a.message,a.friend_uid,a.mode,a.delivery_status,a.dateline,c.u_nickname,a.type, b.roster_remark_name FROM ");
        sb.append("wowo_system_msgs");
        sb.append(" as a LEFT JOIN ");
        sb.append("wowo_rosters");
        sb.append(" as b ON a.");
        sb.append("friend_uid");
        sb.append(" = b.");
        sb.append("friend_uid");
        sb.append(" AND a.");
        sb.append("my_uid");
        sb.append(" = b.");
        sb.append("my_uid");
        sb.append(" LEFT JOIN ");
        sb.append("wowo_users");
        sb.append(" as c ON a.");
        sb.append("friend_uid");
        sb.append(" = c.");
        sb.append("uid");
        sb.append(" WHERE a.type");
        sb.append(" = 150 ");
        sb.append(" AND a.");
        sb.append("my_uid");
        sb.append("=");
        sb.append(myUid);
        sb.append(" AND ");
        sb.append("a.dateline >= ");
        sb.append(timestamp);
        sb.append("  ORDER BY  a.dateline DESC");
        Cursor cursor = readableDb.getDatabase().rawQuery(sb.toString(), null);
        cursor.setNotificationUri(this.context.getContentResolver(), systemMessageUri);
        return cursor;
    }

    public Cursor querySystemLinkMessages(long myUid, long offset, int limit, long timestamp) {
        SqliteWrapper readableDb = imCore.getReadableDb();
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT a._id, a.message,a.friend_uid,a.mode,a.delivery_status,a.dateline,c.u_nickname,a.type, b.roster_remark_name FROM ");
        sb.append("wowo_system_msgs");
        sb.append(" as a LEFT JOIN ");
        sb.append("wowo_rosters");
        sb.append(" as b ON a.");
        sb.append("friend_uid");
        sb.append(" = b.");
        sb.append("friend_uid");
        sb.append(" AND a.");
        sb.append("my_uid");
        sb.append(" = b.");
        sb.append("my_uid");
        sb.append(" LEFT JOIN ");
        sb.append("wowo_users");
        sb.append(" as c ON a.");
        sb.append("friend_uid");
        sb.append(" = c.");
        sb.append("uid");
        sb.append(" WHERE a.type");
        sb.append(" = 170 ");
        sb.append(" AND a.");
        sb.append("my_uid");
        sb.append("=");
        sb.append(myUid);
        sb.append(" AND ");
        sb.append("a.dateline >= ");
        sb.append(timestamp);
        sb.append("  ORDER BY  a.dateline DESC");
        Cursor cursor = readableDb.getDatabase().rawQuery(sb.toString(), null);
        cursor.setNotificationUri(this.context.getContentResolver(), sysmsgNotifyUri);
        return cursor;
    }

    public Cursor querySystemGroupMessagesPage(long myUid, long offset, int limit, long timestamp) {
        SqliteWrapper readableDb = imCore.getReadableDb();
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT a._id, a.message,a.mode,a.cate,a.invite_id,a.delivery_status,a.dateline,c.u_nickname,c.uid, a.type, b.roster_remark_name, d.invite_status, d.invite_type, d.message, d.bindtime, e.invitecode, e.expiretime, e.code_status, f.g_name, f.g_type, f.g_avatar, f.group_id, g.apply_status, g.apply_message, g.apply_type, g.nickname as apply_nickname, g.friend_uid as apply_uid, h.u_avatar as apply_avatar, g._id FROM ");
        sb.append("wowo_system_msgs");
        sb.append(" as a LEFT JOIN ");
        sb.append("wowo_rosters");
        sb.append(" as b ON a.");
        sb.append("friend_uid");
        sb.append(" = b.");
        sb.append("friend_uid");
        sb.append(" AND a.");
        sb.append("my_uid");
        sb.append(" = b.");
        sb.append("my_uid");
        sb.append(" LEFT JOIN ");
        sb.append("wowo_users");
        sb.append(" as c ON a.");
        sb.append("friend_uid");
        sb.append(" = c.");
        sb.append("uid");
        sb.append(" LEFT JOIN ");
        sb.append("wowo_invite");
        sb.append(" as d ON a.");
        sb.append("invite_id");
        sb.append(" = d.");
        sb.append("_id");
        sb.append(" LEFT JOIN ");
        sb.append("wowo_invite_code");
        sb.append(" as e ON d.");
        sb.append("invitecode");
        sb.append(" = e.");
        sb.append("invitecode");
        sb.append(" LEFT JOIN ");
        sb.append("wowo_group");
        sb.append(" as f ON a.");
        sb.append("group_id");
        sb.append(" = f.");
        sb.append("group_id");
        sb.append(" LEFT JOIN ");
        sb.append("wowo_apply");
        sb.append(" as g ON a.");
        sb.append("apply_id");
        sb.append(" = g.");
        sb.append("_id");
        sb.append(" LEFT JOIN ");
        sb.append("wowo_users");
        sb.append(" as h ON g.");
        sb.append("friend_uid");
        sb.append(" = h.");
        sb.append("uid");
        sb.append(" WHERE a.type");
        sb.append(" = 140  AND a.");
        sb.append("my_uid");
        sb.append("=");
        sb.append(myUid);
        sb.append(" AND a.dateline < ");
        sb.append(timestamp);
        sb.append("  ORDER BY  a.dateline DESC  LIMIT " + limit + " OFFSET " + offset);
        return readableDb.getDatabase().rawQuery(sb.toString(), null);
    }

    public Cursor querySystemNotifyMessagesPage(int type, long myUid, long offset, int limit, long timestamp) {
        SqliteWrapper readableDb = imCore.getReadableDb();
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT a._id, a.message,a.friend_uid,a.mode,a.delivery_status,a.dateline,c.u_nickname,a.type, b.roster_remark_name FROM ");
        sb.append("wowo_system_msgs");
        sb.append(" as a LEFT JOIN ");
        sb.append("wowo_rosters");
        sb.append(" as b ON a.");
        sb.append("friend_uid");
        sb.append(" = b.");
        sb.append("friend_uid");
        sb.append(" AND a.");
        sb.append("my_uid");
        sb.append(" = b.");
        sb.append("my_uid");
        sb.append(" LEFT JOIN ");
        sb.append("wowo_users");
        sb.append(" as c ON a.");
        sb.append("friend_uid");
        sb.append(" = c.");
        sb.append("uid");
        sb.append(" WHERE a.type");
        sb.append(" = 150 ");
        sb.append(" AND a.");
        sb.append("my_uid");
        sb.append("=");
        sb.append(myUid);
        sb.append(" AND ");
        sb.append("a.dateline < ");
        sb.append(timestamp);
        sb.append("  ORDER BY  a.dateline DESC  LIMIT " + limit + " OFFSET " + offset);
        return readableDb.getDatabase().rawQuery(sb.toString(), null);
    }

    public Cursor querySystemLinkMessagesPage(long myUid, long offset, int limit, long timestamp) {
        SqliteWrapper readableDb = imCore.getReadableDb();
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT a._id, a.message,a.friend_uid,a.mode,a.delivery_status,a.dateline,c.u_nickname,a.type, b.roster_remark_name FROM ");
        sb.append("wowo_system_msgs");
        sb.append(" as a LEFT JOIN ");
        sb.append("wowo_rosters");
        sb.append(" as b ON a.");
        sb.append("friend_uid");
        sb.append(" = b.");
        sb.append("friend_uid");
        sb.append(" AND a.");
        sb.append("my_uid");
        sb.append(" = b.");
        sb.append("my_uid");
        sb.append(" LEFT JOIN ");
        sb.append("wowo_users");
        sb.append(" as c ON a.");
        sb.append("friend_uid");
        sb.append(" = c.");
        sb.append("uid");
        sb.append(" WHERE a.type");
        sb.append(" = 170 ");
        sb.append(" AND a.");
        sb.append("my_uid");
        sb.append("=");
        sb.append(myUid);
        sb.append(" AND ");
        sb.append("a.dateline < ");
        sb.append(timestamp);
        sb.append("  ORDER BY  a.dateline DESC  LIMIT " + limit + " OFFSET " + offset);
        return readableDb.getDatabase().rawQuery(sb.toString(), null);
    }

    public Map<String, String> getSystemGroupOffsetInfo(long myUid, int offset) {
        SqliteWrapper readableDb = imCore.getReadableDb();
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT a.dateline FROM ");
        sb.append("wowo_system_msgs");
        sb.append(" as a  WHERE  a.");
        sb.append("my_uid");
        sb.append("=");
        sb.append(myUid);
        sb.append(" AND type=140  ORDER BY dateline DESC  LIMIT 1 OFFSET ");
        sb.append(offset);
        Cursor cursor = readableDb.getDatabase().rawQuery(sb.toString(), null);
        String num = "";
        Map<String, String> offsetInfo = new HashMap<>();
        long dateline = cursor.moveToNext() ? cursor.getLong(cursor.getColumnIndex("dateline")) : 0;
        cursor.close();
        if (dateline > 0) {
            StringBuilder countSb = new StringBuilder();
            countSb.append("SELECT COUNT(*) as num FROM ");
            countSb.append("wowo_system_msgs");
            countSb.append(" as a  WHERE  a.type=140 AND a.");
            countSb.append("my_uid");
            countSb.append("=");
            countSb.append(myUid);
            countSb.append(" AND ");
            countSb.append(" a.dateline < ");
            countSb.append(dateline);
            countSb.append(" ORDER BY  a.dateline DESC");
            Cursor countCursor = readableDb.getDatabase().rawQuery(countSb.toString(), null);
            if (countCursor.moveToNext()) {
                num = countCursor.getString(countCursor.getColumnIndex("num"));
            }
            countCursor.close();
        }
        offsetInfo.put("currentOffsetId", String.valueOf(dateline));
        offsetInfo.put("totalHistoryNum", num);
        return offsetInfo;
    }

    public Map<String, String> getSystemLinkOffsetInfo(long myUid, int offset) {
        SqliteWrapper readableDb = imCore.getReadableDb();
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT a.dateline FROM ");
        sb.append("wowo_system_msgs");
        sb.append(" as a  WHERE  a.");
        sb.append("my_uid");
        sb.append("=");
        sb.append(myUid);
        sb.append(" AND type=170  ORDER BY dateline DESC  LIMIT 1 OFFSET ");
        sb.append(offset);
        Cursor cursor = readableDb.getDatabase().rawQuery(sb.toString(), null);
        String num = "";
        Map<String, String> offsetInfo = new HashMap<>();
        long dateline = cursor.moveToNext() ? cursor.getLong(cursor.getColumnIndex("dateline")) : 0;
        cursor.close();
        if (dateline > 0) {
            StringBuilder countSb = new StringBuilder();
            countSb.append("SELECT COUNT(*) as num FROM ");
            countSb.append("wowo_system_msgs");
            countSb.append(" as a  WHERE  a.type=170 AND a.");
            countSb.append("my_uid");
            countSb.append("=");
            countSb.append(myUid);
            countSb.append(" AND ");
            countSb.append(" a.dateline < ");
            countSb.append(dateline);
            countSb.append(" ORDER BY  a.dateline DESC");
            Cursor countCursor = readableDb.getDatabase().rawQuery(countSb.toString(), null);
            if (countCursor.moveToNext()) {
                num = countCursor.getString(countCursor.getColumnIndex("num"));
            }
            countCursor.close();
        }
        offsetInfo.put("currentOffsetId", String.valueOf(dateline));
        offsetInfo.put("totalHistoryNum", num);
        return offsetInfo;
    }

    public Map<String, String> getSystemNotifyOffsetInfo(int type, long myUid, int offset) {
        SqliteWrapper readableDb = imCore.getReadableDb();
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT a.dateline FROM ");
        sb.append("wowo_system_msgs");
        sb.append(" as a  WHERE  a.");
        sb.append("my_uid");
        sb.append("=");
        sb.append(myUid);
        sb.append(" AND type=150  ORDER BY dateline DESC  LIMIT 1 OFFSET ");
        sb.append(offset);
        Cursor cursor = readableDb.getDatabase().rawQuery(sb.toString(), null);
        String num = "";
        Map<String, String> offsetInfo = new HashMap<>();
        long dateline = cursor.moveToNext() ? cursor.getLong(cursor.getColumnIndex("dateline")) : 0;
        cursor.close();
        if (dateline > 0) {
            StringBuilder countSb = new StringBuilder();
            countSb.append("SELECT COUNT(*) as num FROM ");
            countSb.append("wowo_system_msgs");
            countSb.append(" as a  WHERE  a.type=150 AND a.");
            countSb.append("my_uid");
            countSb.append("=");
            countSb.append(myUid);
            countSb.append(" AND ");
            countSb.append(" a.dateline < ");
            countSb.append(dateline);
            countSb.append(" ORDER BY  a.dateline DESC");
            Cursor countCursor = readableDb.getDatabase().rawQuery(countSb.toString(), null);
            if (countCursor.moveToNext()) {
                num = countCursor.getString(countCursor.getColumnIndex("num"));
            }
            countCursor.close();
        }
        offsetInfo.put("currentOffsetId", String.valueOf(dateline));
        offsetInfo.put("totalHistoryNum", num);
        return offsetInfo;
    }

    public Map<String, String> getGroupOffsetInfo(long myUid, long gid, int offset) {
        SqliteWrapper readableDb = imCore.getReadableDb();
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT a.dateline FROM ");
        sb.append("wowo_group_msgs");
        sb.append(" as a  WHERE  a.");
        sb.append("group_id");
        sb.append("=");
        sb.append(gid);
        sb.append(" AND a.");
        sb.append("my_uid");
        sb.append("=");
        sb.append(myUid);
        sb.append("  ORDER BY dateline DESC  LIMIT 1 OFFSET ");
        sb.append(offset);
        Cursor cursor = readableDb.getDatabase().rawQuery(sb.toString(), null);
        String num = "";
        Map<String, String> offsetInfo = new HashMap<>();
        long dateline = cursor.moveToNext() ? cursor.getLong(cursor.getColumnIndex("dateline")) : 0;
        cursor.close();
        if (dateline > 0) {
            StringBuilder countSb = new StringBuilder();
            countSb.append("SELECT COUNT(*) as num FROM ");
            countSb.append("wowo_group_msgs");
            countSb.append(" as a  WHERE a.");
            countSb.append("group_id");
            countSb.append("=");
            countSb.append(gid);
            countSb.append(" AND a.");
            countSb.append("my_uid");
            countSb.append("=");
            countSb.append(myUid);
            countSb.append(" AND ");
            countSb.append(" a.dateline < ");
            countSb.append(dateline);
            countSb.append(" ORDER BY  a.dateline DESC");
            Cursor countCursor = readableDb.getDatabase().rawQuery(countSb.toString(), null);
            if (countCursor.moveToNext()) {
                num = countCursor.getString(countCursor.getColumnIndex("num"));
            }
            countCursor.close();
        }
        offsetInfo.put("currentOffsetId", String.valueOf(dateline));
        offsetInfo.put("totalHistoryNum", num);
        return offsetInfo;
    }

    public Map<String, String> getChatOffsetInfo(long uid, long friendUid, int offset) {
        SqliteWrapper readableDb = imCore.getReadableDb();
        long dateline = 0;
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT a.dateline FROM ");
        sb.append("wowo_msgs");
        sb.append(" as a  WHERE  a.");
        sb.append("friend_uid");
        sb.append("=");
        sb.append(friendUid);
        sb.append(" AND a.");
        sb.append("my_uid");
        sb.append("=");
        sb.append(uid);
        sb.append("  ORDER BY dateline DESC  LIMIT 1 OFFSET ");
        sb.append(offset);
        Cursor cursor = readableDb.getDatabase().rawQuery(sb.toString(), null);
        String num = "";
        Map<String, String> offsetInfo = new HashMap<>();
        if (cursor.moveToNext()) {
            dateline = cursor.getLong(cursor.getColumnIndex("dateline"));
        }
        if (cursor != null) {
            cursor.close();
        }
        if (dateline > 0) {
            StringBuilder countSb = new StringBuilder();
            countSb.append("SELECT COUNT(*) as num FROM ");
            countSb.append("wowo_msgs");
            countSb.append(" as a  WHERE  a.");
            countSb.append("friend_uid");
            countSb.append("=");
            countSb.append(friendUid);
            countSb.append(" AND a.");
            countSb.append("my_uid");
            countSb.append("=");
            countSb.append(uid);
            countSb.append(" AND ");
            countSb.append(" a.dateline < ");
            countSb.append(dateline);
            countSb.append(" ORDER BY  a.dateline DESC");
            Cursor countCursor = readableDb.getDatabase().rawQuery(countSb.toString(), null);
            if (countCursor.moveToNext()) {
                num = countCursor.getString(countCursor.getColumnIndex("num"));
            }
            if (countCursor != null) {
                countCursor.close();
            }
        }
        offsetInfo.put("currentOffsetId", String.valueOf(dateline));
        offsetInfo.put("totalHistoryNum", num);
        return offsetInfo;
    }

    public Cursor queryGroupEventMessagesSince(long myUid, long gid, long offset, int limit, long timestamp) {
        SqliteWrapper readableDb = imCore.getReadableDb();
        String MessageGroupTable = "wowo_group_msgs";
        String RosterTable = "wowo_rosters";
        String UserTable = "wowo_users";
        String EventTable = "wowo_event";
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT a._id, a.message,a.friend_uid,a.mode,a.cate, a.direction,a.event_id,a.delivery_status,a.dateline,a.send_time,b.u_nickname,a.type, b.u_avatar, c.roster_remark_name, d.status, d.title, d.content, ");
        sb.append("d.event_dateline, d.geo_lat, f.cover_id, ");
        sb.append("d.geo_lon, d.person_num, d.category, d.max_person_num, d.reason, d.start_time, d.finish_time, d.geo_address,e.u_avatar as creator_avatar, e.u_username as creator_uname, e.u_nickname as creator_nick, e.uid as creator_uid FROM " + MessageGroupTable + " as a " + " LEFT JOIN " + UserTable + " as b ON a.friend_uid = b.uid LEFT JOIN " + RosterTable + " as  c ON b.uid = c.friend_uid AND c.my_uid = " + myUid + " LEFT JOIN " + EventTable + " as d ON d.event_id= a.event_id" + " LEFT JOIN " + UserTable + " as e ");
        sb.append(" ON d.uid = e.uid");
        sb.append(" LEFT JOIN ");
        sb.append("wowo_event_coverrel");
        sb.append(" as f ON a.event_id = f.event_id");
        sb.append(" WHERE a.type IN( 2,4,3 ) AND a.group_id=" + gid + " AND a.my_uid=" + myUid + " AND a.dateline >= " + timestamp + "  ORDER BY  a.dateline DESC");
        Cursor cursor = readableDb.getDatabase().rawQuery(sb.toString(), null);
        cursor.setNotificationUri(this.context.getContentResolver(), Uri.parse(groupMessageUri.toString() + "/" + gid));
        return cursor;
    }

    public Cursor queryChatMessagesSince(long uid, long friendUid, long offset, int limit, long timestamp) {
        SqliteWrapper readableDb = imCore.getReadableDb();
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT a._id, a.message,a.friend_uid,a.direction,a.mode,a.cate,a.delivery_status,a.dateline,a.send_time,c.u_nickname");
        sb.append(", a.send_time");
        sb.append(",a.type, b.roster_remark_name, c.u_avatar FROM ");
        sb.append("wowo_msgs");
        sb.append(" as a");
        sb.append(" LEFT JOIN ");
        sb.append("wowo_rosters");
        sb.append(" as b ON a.");
        sb.append("friend_uid");
        sb.append(" = b.");
        sb.append("friend_uid");
        sb.append(" AND a.");
        sb.append("my_uid");
        sb.append(" = b.");
        sb.append("my_uid");
        sb.append(" LEFT JOIN ");
        sb.append("wowo_users");
        sb.append(" as c ON a.");
        sb.append("friend_uid");
        sb.append(" = c.");
        sb.append("uid");
        sb.append(" WHERE ");
        sb.append(" a.");
        sb.append("friend_uid");
        sb.append("=");
        sb.append(friendUid);
        sb.append(" AND a.");
        sb.append("my_uid");
        sb.append("=");
        sb.append(uid);
        sb.append(" AND a.dateline >= ");
        sb.append(timestamp);
        sb.append("  ORDER BY  a.dateline DESC");
        Cursor cursor = readableDb.getDatabase().rawQuery(sb.toString(), null);
        cursor.setNotificationUri(this.context.getContentResolver(), Uri.parse(messageUri.toString() + "/" + friendUid));
        return cursor;
    }

    public static GroupMessage toGroupMessage(Cursor cursor) {
        GroupMessage m = new GroupMessage();
        if (cursor != null) {
            m.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            m.setMessage(cursor.getString(cursor.getColumnIndex("message")));
            m.setTimestamp(cursor.getString(cursor.getColumnIndex("dateline")));
            m.setSendTime(cursor.getString(cursor.getColumnIndex("send_time")));
            m.setDirection(cursor.getInt(cursor.getColumnIndex("direction")));
            m.setDeliveryStatus(cursor.getInt(cursor.getColumnIndex("delivery_status")));
            m.setType(cursor.getInt(cursor.getColumnIndex("type")));
            m.setMode(cursor.getInt(cursor.getColumnIndex("mode")));
            int category = cursor.getColumnIndex("cate");
            if (category != -1) {
                m.setCategory(cursor.getInt(category));
            }
            User user = new User();
            user.setUid(cursor.getInt(cursor.getColumnIndex("friend_uid")));
            user.setAvatar(cursor.getString(cursor.getColumnIndex("u_avatar")));
            user.setNickname(cursor.getString(cursor.getColumnIndex("u_nickname")));
            user.setRemarkName(cursor.getString(cursor.getColumnIndex("roster_remark_name")));
            m.setFromUser(user);
            int eventId = cursor.getColumnIndex("event_id");
            if (eventId > -1 && cursor.getInt(eventId) > 0) {
                Event event = EventDao.cursorToEvent(cursor, false);
                User creator = new User();
                creator.setUid(cursor.getLong(cursor.getColumnIndex("creator_uid")));
                creator.setAvatar(cursor.getString(cursor.getColumnIndex("creator_avatar")));
                creator.setNickname(cursor.getString(cursor.getColumnIndex("creator_nick")));
                creator.setUsername(cursor.getString(cursor.getColumnIndex("creator_uname")));
                event.setCreateUser(creator);
                Cover cover = new Cover();
                cover.setImage_id(cursor.getString(cursor.getColumnIndex("cover_id")));
                event.setCover(cover);
                m.setEvent(event);
            }
        }
        return m;
    }

    public static SystemMessage toSystemMessage(Cursor cursor) {
        SystemMessage m = new SystemMessage();
        if (cursor != null) {
            User user = new User();
            user.setUid(cursor.getLong(cursor.getColumnIndex("friend_uid")));
            user.setNickname(cursor.getString(cursor.getColumnIndex("u_nickname")));
            user.setRemarkName(cursor.getString(cursor.getColumnIndex("roster_remark_name")));
            m.setFromUser(user);
            m.setMessage(cursor.getString(cursor.getColumnIndex("message")));
            m.setTimestamp(cursor.getString(cursor.getColumnIndex("dateline")));
            m.setDeliveryStatus(cursor.getInt(cursor.getColumnIndex("delivery_status")));
            m.setType(cursor.getInt(cursor.getColumnIndex("type")));
        }
        return m;
    }

    public static SystemGroupMessage toSystemGroupMessage(Cursor cursor) {
        SystemGroupMessage m = new SystemGroupMessage();
        if (cursor != null) {
            m.setFromUser(RosterDao.readFriend(cursor));
            m.setMessage(cursor.getString(cursor.getColumnIndex("message")));
            m.setTimestamp(cursor.getString(cursor.getColumnIndex("dateline")));
            m.setDeliveryStatus(cursor.getInt(cursor.getColumnIndex("delivery_status")));
            m.setType(cursor.getInt(cursor.getColumnIndex("type")));
            m.setCategory(cursor.getInt(cursor.getColumnIndex("cate")));
            m.setGid(cursor.getLong(cursor.getColumnIndex("group_id")));
            m.setInviteId(cursor.getInt(cursor.getColumnIndex("invite_id")));
            Invite invite = InviteDao.inviteFromCursor(cursor);
            invite.setId(cursor.getInt(cursor.getColumnIndex("invite_id")));
            m.setInvite(invite);
            Group group = new Group();
            group.setName(cursor.getString(cursor.getColumnIndex("g_name")));
            group.setType(cursor.getInt(cursor.getColumnIndex("g_type")));
            group.setGid(cursor.getLong(cursor.getColumnIndex("group_id")));
            group.setAvatar(cursor.getString(cursor.getColumnIndex("g_avatar")));
            m.setGroup(group);
            ApplyUser applyUser = new ApplyUser();
            applyUser.setApplyId(cursor.getLong(cursor.getColumnIndex("_id")));
            applyUser.setNickname(cursor.getString(cursor.getColumnIndex("apply_nickname")));
            applyUser.setUid(cursor.getLong(cursor.getColumnIndex("apply_uid")));
            applyUser.setAvatar(cursor.getString(cursor.getColumnIndex("apply_avatar")));
            applyUser.setApplyType(cursor.getInt(cursor.getColumnIndex("apply_type")));
            applyUser.setApplyStatus(cursor.getInt(cursor.getColumnIndex("apply_status")));
            applyUser.setApplyMessage(cursor.getString(cursor.getColumnIndex("apply_message")));
            m.setApplyUser(applyUser);
        }
        return m;
    }

    public static SystemMessage toSimpleSystemMessage(Cursor cursor) {
        SystemMessage m = new SystemMessage();
        if (cursor != null) {
            m.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            m.setMessage(cursor.getString(cursor.getColumnIndex("message")));
            m.setTimestamp(cursor.getString(cursor.getColumnIndex("dateline")));
            m.setDeliveryStatus(cursor.getInt(cursor.getColumnIndex("delivery_status")));
            m.setType(cursor.getInt(cursor.getColumnIndex("type")));
        }
        return m;
    }

    public static UserMessage toUserMessage(Cursor cursor) {
        UserMessage m = new UserMessage();
        if (cursor != null) {
            User user = new User();

            user.setUid(cursor.getLong(cursor.getColumnIndex("friend_uid")));

            int index = cursor.getColumnIndex("u_nickname");
            if (index != -1) {
                user.setNickname(cursor.getString(index));
            }
            int nameIndex = cursor.getColumnIndex("roster_remark_name");
            if (-1 != nameIndex) {
                user.setRemarkName(cursor.getString(nameIndex));
            }
            int avatarIndex = cursor.getColumnIndex("u_avatar");
            if (-1 != avatarIndex) {
                user.setAvatar(cursor.getString(avatarIndex));
            }
            m.setFromUser(user);
            m.setMessage(cursor.getString(cursor.getColumnIndex("message")));
            m.setTimestamp(cursor.getString(cursor.getColumnIndex("dateline")));
            m.setSendTime(cursor.getString(cursor.getColumnIndex("send_time")));
            m.setDirection(cursor.getInt(cursor.getColumnIndex("direction")));
            m.setDeliveryStatus(cursor.getInt(cursor.getColumnIndex("delivery_status")));

            int category = cursor.getInt(cursor.getColumnIndex("cate"));
            if (category != -1) {
                m.setCategory(category);
            }
            m.setType(cursor.getInt(cursor.getColumnIndex("type")));
            m.setMode(cursor.getInt(cursor.getColumnIndex("mode")));
            m.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        }
        return m;
    }

    public static SyncMessage toSyncMessage(Cursor cursor) {
        SyncMessage m = new SyncMessage();
        if (cursor != null) {
            User user = new User();
            user.setUid(cursor.getLong(cursor.getColumnIndex("friend_uid")));
            m.setFromUser(user);
            m.setMessage(cursor.getString(cursor.getColumnIndex("message")));
            m.setDeliveryStatus(cursor.getInt(cursor.getColumnIndex("delivery_status")));
            m.setPacketID(cursor.getString(cursor.getColumnIndex("packet_id")));
            int category = cursor.getInt(cursor.getColumnIndex("cate"));
            if (category != -1) {
                m.setCategory(category);
            }
            m.setSyncID(cursor.getLong(cursor.getColumnIndex("sync_id")));
            m.setSyncType(cursor.getInt(cursor.getColumnIndex("sync_type")));
            m.setType(cursor.getInt(cursor.getColumnIndex("type")));
            m.setMode(cursor.getInt(cursor.getColumnIndex("mode")));
            m.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        }
        return m;
    }

    public List<UserMessage> getScreenshotMessages(long myUid) {
        SqliteWrapper readableDb = imCore.getReadableDb();
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT _id,friend_uid,message,direction,mode,delivery_status,dateline,send_time,packet_id, cate FROM ");
        sb.append("wowo_msgs");
        sb.append(" WHERE ");
        sb.append("my_uid");
        sb.append("=");
        sb.append(myUid);
        sb.append(" AND ");
        sb.append("delivery_status");
        sb.append(" = 0 AND ");
        sb.append("direction");
        sb.append(" = 1 AND ");
        sb.append("mode");
        sb.append(" = ? ORDER BY ");
        sb.append("dateline");
        sb.append(" ASC");
        Cursor cursor = readableDb.getDatabase().rawQuery(sb.toString(), new String[]{String.valueOf(Message.Mode.screenshot.ordinal())});
        List<UserMessage> messages = new ArrayList<>();
        if (cursor.moveToNext()) {
            messages.add(toUserMessage(cursor));
        }
        cursor.close();
        return messages;
    }

    public List<SyncMessage> getPendingSyncMessages(long myUid, int syncType) {
        SqliteWrapper readableDb = imCore.getReadableDb();
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT _id,friend_uid,sync_id,sync_type,type,message,mode,cate,delivery_status, send_time,packet_id FROM ");
        sb.append("meet_sync_msgs");
        sb.append(" WHERE ");
        sb.append("my_uid");
        sb.append("=");
        sb.append(myUid);
        sb.append(" AND ");
        sb.append("delivery_status");
        sb.append(" = 0 AND ");
        sb.append("sync_type");
        sb.append(" = ? ");
        sb.append(" AND packet_id != '' ORDER BY _id ASC");
        Cursor cursor = readableDb.getDatabase().rawQuery(sb.toString(), new String[]{String.valueOf(syncType)});
        List<SyncMessage> messages = new ArrayList<>();
        if (cursor.moveToNext()) {
            messages.add(toSyncMessage(cursor));
        }
        cursor.close();
        return messages;
    }

    public synchronized void updateRecentUnreadCount(long uid, long friendUid, boolean reset) {
        SqliteWrapper writableDb = imCore.getWritableDb();
        if (!writableDb.getDatabase().isReadOnly()) {
            try {
                writableDb.getDatabase().beginTransaction();
                Cursor cursor = writableDb.getDatabase().query("wowo_recents", new String[]{"unreadnum"}, "friend_uid = " + friendUid + " AND my_uid=" + uid + " AND " + "type IN (0,1,5)", null, null, null, null);
                int num = 0;
                if (cursor.moveToNext()) {
                    num = cursor.getInt(cursor.getColumnIndex("unreadnum"));
                }
                if (cursor != null) {
                    cursor.close();
                }
                ContentValues contentValues = new ContentValues();
                contentValues.put("unreadnum", Integer.valueOf(reset ? 0 : num + 1));
                writableDb.getDatabase().update("wowo_recents", contentValues, "my_uid=" + uid + " AND friend_uid=" + friendUid + " AND " + "type IN (0,1,5)", null);
                writableDb.getDatabase().setTransactionSuccessful();
                this.context.getContentResolver().notifyChange(RosterStore.ROSTER_STATE_URI, null);
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                writableDb.getDatabase().endTransaction();
            }
        }
    }

    public synchronized void updateRecentUnreadCountByType(int type, long uid, boolean reset) {
        SqliteWrapper writableDb = imCore.getWritableDb();
        if (!writableDb.getDatabase().isReadOnly()) {
            try {
                writableDb.getDatabase().beginTransaction();
                Cursor cursor = writableDb.getDatabase().query("wowo_recents", new String[]{"unreadnum"}, "my_uid=" + uid + " AND " + "type=" + type, null, null, null, null);
                int num = 0;
                if (cursor.moveToNext()) {
                    num = cursor.getInt(cursor.getColumnIndex("unreadnum"));
                }
                if (cursor != null) {
                    cursor.close();
                }
                ContentValues contentValues = new ContentValues();
                contentValues.put("unreadnum", Integer.valueOf(reset ? 0 : num + 1));
                writableDb.getDatabase().update("wowo_recents", contentValues, "my_uid=" + uid + " AND " + "type=" + type, null);
                writableDb.getDatabase().setTransactionSuccessful();
                this.context.getContentResolver().notifyChange(RosterStore.ROSTER_STATE_URI, null);
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                writableDb.getDatabase().endTransaction();
            }
        }
    }

    public Cursor queryUnreadCount(long uid) {
        Cursor query = imCore.getReadableDb().getDatabase().query("wowo_recents", new String[]{"SUM(unreadnum) as num"}, "my_uid=" + uid + " AND " + "type IN(2,3,4,0,1,5,150,170,140,100)", null, null, null, null);
        query.setNotificationUri(this.context.getContentResolver(), RosterStore.ROSTER_STATE_URI);
        return query;
    }

    public synchronized void updateGroupRecentUnreadCount(long uid, long gid, boolean reset) {
        Logger.logInfo("setGroupChatRecentUnreadMsgNum-->" + uid + "-->" + gid + "--> reset:" + reset);
        SqliteWrapper writableDb = imCore.getWritableDb();
        if (!writableDb.getDatabase().isReadOnly()) {
            try {
                writableDb.getDatabase().beginTransaction();
                Cursor cursor = writableDb.getDatabase().query("wowo_recents", new String[]{"unreadnum"}, "group_id = " + gid + " AND my_uid=" + uid + " AND " + "type IN(2,3,4)", null, null, null, null);
                int num = 0;
                if (cursor.moveToNext()) {
                    num = cursor.getInt(cursor.getColumnIndex("unreadnum"));
                }
                if (cursor != null) {
                    cursor.close();
                }
                ContentValues contentValues = new ContentValues();
                contentValues.put("unreadnum", Integer.valueOf(reset ? 0 : num + 1));
                writableDb.getDatabase().update("wowo_recents", contentValues, "my_uid=" + uid + " AND group_id=" + gid + " AND " + "type IN(2,3,4)", null);
                writableDb.getDatabase().setTransactionSuccessful();
                this.context.getContentResolver().notifyChange(RosterStore.ROSTER_STATE_URI, null);
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                writableDb.getDatabase().endTransaction();
            }
        }
    }

    public boolean hasPendingGroupApply(long groupId, long friendUid) {
        Cursor cursor = imCore.getReadableDb().getDatabase().rawQuery("SELECT " + "a._id" + " FROM " + "wowo_system_msgs" + " as a  LEFT JOIN " + "wowo_apply" + " as b ON a." + "apply_id" + " = b." + "_id" + "  WHERE a." + "cate" + " = ? AND b." + "apply_status" + " = ? AND  a." + "group_id" + "  = ? AND a." + "friend_uid" + "= ?", new String[]{String.valueOf(6), String.valueOf(1), String.valueOf(groupId), String.valueOf(friendUid)});
        boolean has = cursor.moveToNext();
        if (cursor != null) {
            cursor.close();
        }
        return has;
    }

    public UserMessage getUserMessageById(long messageId) {
        UserMessage m = null;
        Cursor c = imCore.getReadableDb().getDatabase().rawQuery("SELECT a._id, a.message,a.friend_uid,a.direction,a.cate,a.mode,a.packet_id,a.delivery_status,a.dateline,a.send_time,a.type FROM wowo_msgs as a  WHERE a._id  = " + messageId, null);
        if (c.moveToNext()) {
            m = new UserMessage();
            m.setId(c.getInt(c.getColumnIndex("_id")));
            m.setMessage(c.getString(c.getColumnIndex("message")));
            m.setTimestamp(c.getString(c.getColumnIndex("dateline")));
            m.setDirection(c.getInt(c.getColumnIndex("direction")));
            m.setDeliveryStatus(c.getInt(c.getColumnIndex("delivery_status")));
            m.setType(c.getInt(c.getColumnIndex("type")));
            m.setCategory(c.getInt(c.getColumnIndex("cate")));
            m.setMode(c.getInt(c.getColumnIndex("mode")));
            m.setPacketID(c.getString(c.getColumnIndex("packet_id")));
            User user = new User();
            user.setUid(c.getLong(c.getColumnIndex("friend_uid")));
            m.setFromUser(user);
        }
        if (c != null) {
            c.close();
        }
        return m;
    }

    public UserMessage getLatestMessage() {
        Cursor cursor = imCore.getReadableDb().getDatabase().rawQuery("SELECT a._id, a.message,a.friend_uid,a.direction,a.cate,a.mode,a.packet_id,a.delivery_status,a.dateline,a.send_time,a.type FROM wowo_msgs as a  WHERE a.mode  IN (" + Message.Mode.emoticon.ordinal() + ", " + Message.Mode.text.ordinal() + ", " + Message.Mode.screenshot.ordinal() + ") AND a.direction = 0" + " AND a.my_uid = ?  ORDER BY a.dateline DESC LIMIT 1", new String[]{this.application.getLoginUser().getUidStr()});
        UserMessage m = null;
        if (cursor.moveToNext()) {
            m = new UserMessage();
            m.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            m.setMessage(cursor.getString(cursor.getColumnIndex("message")));
            m.setTimestamp(cursor.getString(cursor.getColumnIndex("dateline")));
            m.setDirection(cursor.getInt(cursor.getColumnIndex("direction")));
            m.setDeliveryStatus(cursor.getInt(cursor.getColumnIndex("delivery_status")));
            m.setType(cursor.getInt(cursor.getColumnIndex("type")));
            m.setCategory(cursor.getInt(cursor.getColumnIndex("cate")));
            m.setMode(cursor.getInt(cursor.getColumnIndex("mode")));
            m.setPacketID(cursor.getString(cursor.getColumnIndex("packet_id")));
            User user = new User();
            user.setUid(cursor.getLong(cursor.getColumnIndex("friend_uid")));
            m.setFromUser(user);
        }
        if (cursor != null) {
            cursor.close();
        }
        return m;
    }

    public GroupMessage getGroupMessageById(int messageId) {
        Cursor cursor;
        GroupMessage m = null;
        cursor = imCore.getReadableDb().getDatabase().rawQuery("SELECT a._id, a.message,a.friend_uid,a.direction,a.mode,a.cate,a.group_id,a.packet_id,a.delivery_status,a.dateline,a.send_time,a.type FROM wowo_group_msgs as a  WHERE a._id  = " + messageId, null);

        if (cursor.moveToNext()) {
            m = new GroupMessage();
            m.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            m.setMessage(cursor.getString(cursor.getColumnIndex("message")));
            m.setTimestamp(cursor.getString(cursor.getColumnIndex("dateline")));
            m.setDirection(cursor.getInt(cursor.getColumnIndex("direction")));
            m.setCategory(cursor.getInt(cursor.getColumnIndex("cate")));
            m.setDeliveryStatus(cursor.getInt(cursor.getColumnIndex("delivery_status")));
            m.setType(cursor.getInt(cursor.getColumnIndex("type")));
            m.setGid(cursor.getLong(cursor.getColumnIndex("group_id")));
            m.setMode(cursor.getInt(cursor.getColumnIndex("mode")));
            m.setPacketID(cursor.getString(cursor.getColumnIndex("packet_id")));
            User user = new User();
            user.setUid(cursor.getLong(cursor.getColumnIndex("friend_uid")));
            m.setFromUser(user);
        }
        if (cursor != null) {
            cursor.close();
        }

        return m;
    }
}
