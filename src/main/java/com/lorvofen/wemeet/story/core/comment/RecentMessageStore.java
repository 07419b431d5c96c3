package com.lorvofen.wemeet.story.core.comment;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.lorvofen.wemeet.im.core.store.MessageDao;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.story.core.DbHandle;
import com.lorvofen.wemeet.story.core.StoryDatabase;
import com.lorvofen.wemeet.story.core.entity.message.Notify;
import com.lorvofen.wemeet.story.core.entity.message.RecentMessage;
import com.lorvofen.wemeet.story.core.entity.user.StoryUser;

import java.util.HashMap;
import java.util.Map;

public class RecentMessageStore {

    public static final Uri messageUri = Uri.parse("content://com.lorvofen.wemeet.story.core.Message");
    public static final Uri notifyUri = Uri.parse("content://com.lorvofen.wemeet.story.core.Message.notify");

    private Context context;
    private StoryDatabase dbProvider;
    private static WeMeetApplication application;

    public RecentMessageStore(StoryDatabase dbProvider) {
        this.dbProvider = dbProvider;
        context = dbProvider.getAppContext();
        application =(WeMeetApplication) context.getApplicationContext();
    }

    public boolean saveRecentMessage(long uid, RecentMessage message) {
        boolean result = true;
        boolean written = false;
        DbHandle dbHandle = dbProvider.getWritableDb();
        if (dbHandle.getDatabase().isReadOnly()) {
            return false;
        }
        try {
            dbHandle.getDatabase().beginTransaction();
            if (message.getPacketID() != null && !"".equals(message.getPacketID())) {
                Cursor chcursor = dbHandle.getDatabase()
                        .query("story_msg_recents", new String[]{"_msg_id"},
                                "fm_my_uid=" + uid + " AND fm_packet_id = ?", new String[]{message.getPacketID()}, null, null, null);
                boolean hasD = chcursor.moveToNext();
                if (chcursor != null) {
                    chcursor.close();
                }
                if (hasD) {
                    return result;
                }
            }
            boolean hasCH = false;
            if (message.getType() == 5) {
                Cursor ucursor = dbHandle.getDatabase()
                        .query("story_msg_recents", new String[]{"_msg_id"},
                                "fm_my_uid=" + uid + " AND fm_type = ?", new String[]{String.valueOf(message.getType())}, null, null, null);
                hasCH = ucursor.moveToNext();
                ucursor.close();
            }
            ContentValues values = new ContentValues();
            values.put("fm_my_uid", uid);
            values.put("fm_title", message.getTitle());
            values.put("fm_feed_id", message.getFeedId());
            values.put("fm_view_id", message.getViewsId());
            values.put("fm_comment_id", message.getCommentId());
            values.put("fm_message", message.getMessage());
            values.put("fm_delivery_status", message.getDeliveryStatus());
            values.put("fm_mode", message.getMode());
            values.put("fm_dateline", message.getTimestamp());
            values.put("fm_packet_id", message.getPacketID());
            values.put("fm_type", message.getType());
            values.put("fm_category", message.getCategory());
            if (message.getFromUser() != null) {
                values.put("fm_friend_uid", message.getFromUser().getUid());
            } else {
                values.put("fm_friend_uid", 0);
            }
            if (hasCH) {
                dbHandle.getDatabase().update("story_msg_recents", values,
                        "fm_my_uid=" + uid + " AND fm_type = ?", new String[]{String.valueOf(message.getType())});
            } else {
                dbHandle.getDatabase().insert("story_msg_recents", null, values);
            }
            written = true;
            dbHandle.getDatabase().setTransactionSuccessful();
            context.getContentResolver().notifyChange(messageUri, null);
            context.getContentResolver().notifyChange(notifyUri, null);
        } catch (SQLException e) {
            // a failure after the row was written still reports success
            if (!written) {
                result = false;
            }
            e.printStackTrace();
        } catch (Exception e) {
            if (!written) {
                result = false;
            }
            e.printStackTrace();
        } finally {
            dbHandle.getDatabase().endTransaction();
        }
        return result;
    }

    public static Notify buildNotify(long uid, Cursor cursor) {
        Notify notify = new Notify();
        notify.setNum(cursor.getInt(cursor.getColumnIndex("num")));
        int cateCol = cursor.getColumnIndex("fm_category");
        if (cateCol > -1) {
            notify.setCategory(cursor.getInt(cateCol));
        }
        notify.setFromUser(application.getStoryCore().getRecentMessageStore().getLatestSender(uid, notify.getCategory()));
        return notify;
    }


    public StoryUser getLatestSender(long uid, int type) {
        DbHandle dbHandle = dbProvider.getReadableDb();
        String sql = "SELECT b.uid, b.u_nickname, b.u_avatar, c.roster_remark_name FROM story_msg_recents as a INNER JOIN story_users as  b ON a.fm_friend_uid = b.uid  LEFT JOIN story_relationship as  c ON b.uid = c.friend_uid AND c.my_uid = "
                + uid + "  WHERE fm_my_uid = ? AND fm_category = ? AND fm_delivery_status = 1 ORDER BY fm_dateline DESC LIMIT 1";
        Cursor cursor = dbHandle.getDatabase().rawQuery(sql, new String[]{String.valueOf(uid), String.valueOf(type)});
        StoryUser friend = new StoryUser();
        if(cursor.moveToNext()) {
            friend.setUid(cursor.getLong(cursor.getColumnIndex("uid")));
            friend.setNickname(cursor.getString(cursor.getColumnIndex("u_nickname")));
            friend.setAvatar(cursor.getString(cursor.getColumnIndex("u_avatar")));
            friend.setRemarkName(cursor.getString(cursor.getColumnIndex("roster_remark_name")));
        }
        cursor.close();
        return friend;
    }

    public Cursor queryUnreadCategoryCounts(long uid) {
        DbHandle dbHandle = dbProvider.getReadableDb();
        String sql = "SELECT a.fm_category, COUNT(*) as num  FROM story_msg_recents as a   WHERE a.fm_my_uid = ? AND  a.fm_delivery_status = 1 GROUP BY  a.fm_category";
        Cursor cursor = dbHandle.getDatabase().rawQuery(sql, new String[]{String.valueOf(uid)});
        cursor.setNotificationUri(context.getContentResolver(), notifyUri);
        return cursor;
    }

    public Cursor queryUnreadCountForCategory(long uid) {
        DbHandle dbHandle = dbProvider.getReadableDb();
        String sql = "SELECT a.fm_category, COUNT(*) as num  FROM story_msg_recents as a   WHERE a.fm_my_uid = ? AND a.fm_category = ? AND a.fm_delivery_status = 1 GROUP BY a.fm_category";
        Cursor cursor = dbHandle.getDatabase().rawQuery(sql, new String[]{String.valueOf(uid), String.valueOf(2)});
        cursor.setNotificationUri(context.getContentResolver(), notifyUri);
        return cursor;
    }

    public Cursor queryMessagePage(long uid, long offset, int limit, long startId) {
        DbHandle dbHandle = dbProvider.getReadableDb();
        String sql = "SELECT a.*, b.*, c.*, e.*, f.*, h.u_nickname as reply_nickname ,h.u_avatar, i.roster_remark_name as reply_remarkname, d.u_nickname, d.u_avatar, d.u_nickname, d.telephone, d.u_username FROM story_msg_recents as a  LEFT JOIN story_users as d ON a.fm_friend_uid = d.uid LEFT JOIN story_feed as c ON a.fm_feed_id = c.feed_id AND c.fd_login_uid = " + uid + "   LEFT JOIN story_relationship as b ON a.fm_friend_uid = b.friend_uid AND b.my_uid = "
                + uid
                + " LEFT JOIN story_views as  e ON a.fm_view_id = e.view_id LEFT JOIN story_comment as  f ON a.fm_comment_id = f.comment_id LEFT JOIN story_users as h ON f.reply_to = h.uid  LEFT JOIN story_relationship as i ON h.uid = i.friend_uid AND i.my_uid = "
                + uid + "  WHERE  a.fm_my_uid=" + uid
                + " AND a.fm_type < 5  AND a.fm_dateline < " + startId + "  ORDER BY  a.fm_dateline DESC LIMIT " + limit
                + " OFFSET " + offset;
        return dbHandle.getDatabase().rawQuery(sql, null);
    }

    public Map<String, String> getHistoryOffsets(long uid, int limit) {
        DbHandle dbHandle = dbProvider.getReadableDb();
        String sql = "SELECT a.fm_dateline FROM story_msg_recents as a  WHERE  a.fm_my_uid=" + uid
                + " AND fm_type!=5  ORDER BY fm_dateline DESC  LIMIT 1 OFFSET " + limit;
        Cursor cursor = dbHandle.getDatabase().rawQuery(sql, null);
        long offset = 0L;
        Map<String, String> result = new HashMap<String, String>();
        if (cursor.moveToNext()) {
            offset = cursor.getLong(cursor.getColumnIndex("fm_dateline"));
        }
        cursor.close();
        String totalHpos = "";
        if (offset > 0L) {
            String countSql = "SELECT COUNT(*) as num FROM story_msg_recents as a  WHERE  a.fm_type !=5 AND a.fm_my_uid="
                    + uid + " AND  a.fm_dateline < " + offset + " ORDER BY  a.fm_dateline DESC";
            Cursor countCursor = dbHandle.getDatabase().rawQuery(countSql, null);
            if (countCursor.moveToNext()) {
                totalHpos = countCursor.getString(countCursor.getColumnIndex("num"));
            }
            countCursor.close();
        }
        result.put("currentOffsetId", String.valueOf(offset));
        result.put("totalHistoryNum", totalHpos);
        return result;
    }

    public Cursor queryNewerMessages(long uid, long offset, int limit, long startId) {
        DbHandle dbHandle = dbProvider.getReadableDb();
        String sql = "SELECT a.*, b.*, c.*, e.*, f.*, h.u_nickname as reply_nickname ,h.u_avatar, i.roster_remark_name as reply_remarkname,d.u_nickname, d.u_avatar, d.u_nickname, d.telephone, d.u_username FROM story_msg_recents as a  LEFT JOIN story_users as d ON a.fm_friend_uid = d.uid LEFT JOIN story_feed as c ON a.fm_feed_id = c.feed_id AND c.fd_login_uid = "
                + uid + " LEFT JOIN story_relationship as b ON a.fm_friend_uid = b.friend_uid AND b.my_uid = " + uid
                + " LEFT JOIN story_views as  e ON a.fm_view_id = e.view_id LEFT JOIN story_comment as  f ON a.fm_comment_id = f.comment_id LEFT JOIN story_users as h ON f.reply_to = h.uid  LEFT JOIN story_relationship as i ON h.uid = i.friend_uid AND i.my_uid = "
                + uid + " WHERE  a.fm_my_uid=" + uid + " AND a.fm_type < 5 AND a.fm_dateline >= " + startId
                + "  ORDER BY  a.fm_dateline DESC";
        Cursor cursor = dbHandle.getDatabase().rawQuery(sql, null);
        cursor.setNotificationUri(context.getContentResolver(), MessageDao.messageUri);
        return cursor;
    }

    public static RecentMessage buildRecentMessage(long uid, Cursor cursor) {
        RecentMessage m = new RecentMessage();
        if (cursor != null) {
            StoryUser user = new StoryUser();
            user.setUid(cursor.getLong(cursor.getColumnIndex("fm_friend_uid")));
            user.setNickname(cursor.getString(cursor.getColumnIndex("u_nickname")));
            user.setRemarkName(cursor.getString(cursor.getColumnIndex("roster_remark_name")));
            user.setAvatar(cursor.getString(cursor.getColumnIndex("u_avatar")));
            m.setFromUser(user);
            m.setMessage(cursor.getString(cursor.getColumnIndex("fm_message")));
            m.setTimestamp(cursor.getString(cursor.getColumnIndex("fm_dateline")));
            m.setDeliveryStatus(cursor.getInt(cursor.getColumnIndex("fm_delivery_status")));
            int cate = cursor.getInt(cursor.getColumnIndex("fm_category"));
            if (cate != -1) {
                m.setCategory(cate);
            }
            m.setType(cursor.getInt(cursor.getColumnIndex("fm_type")));
            m.setMode(cursor.getInt(cursor.getColumnIndex("fm_mode")));
            m.setId(cursor.getLong(cursor.getColumnIndex("_msg_id")));
            m.setFeed(StoryFeedStore.readFeedFull(cursor, false, false));
            m.setViews(ViewStore.fromCursor(cursor));
            m.setComment(CommentDao.readComment(cursor));
        }
        return m;
    }

    public void markReadByCategory(long uid, int category) {
        Logger.logInfo("update feed recent msg read my_uid:" + uid + ", cate:" + category);
        DbHandle dbHandle = dbProvider.getWritableDb();
        if (dbHandle.getDatabase().isReadOnly()) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("fm_delivery_status", 2);
            dbHandle.getDatabase().update("story_msg_recents", values, "fm_my_uid=" + uid + "  AND fm_category=" + category, null);
            context.getContentResolver().notifyChange(notifyUri, null);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public synchronized void updateNotifyCount(long uid, StoryUser friend, int notifyType, boolean isReset) {
        Logger.logInfo("nav current  my_uid:" + uid + ", type:" + notifyType + ",  is reset:" + (isReset ? "ok" : "no"));
        DbHandle dbHandle = dbProvider.getWritableDb();
        if (dbHandle.getDatabase().isReadOnly()) {
            return;
        }
        try {
            int num = 0;
            if (!isReset) {
                Cursor cursor = dbHandle.getDatabase().query("story_notify", new String[]{"num"}, "my_uid = " + uid + "  AND type=" + notifyType, null, null, null, null);
                if (cursor.moveToNext()) {
                    num = cursor.getInt(cursor.getColumnIndex("num"));
                }
                cursor.close();
                //累加逻辑
                num = num + 1;
            } else {
                //归0
                num = 0;
            }

            ContentValues values = new ContentValues();
            values.put("num", num);
            values.put("type", notifyType);
            values.put("my_uid", uid);
            if (friend != null) {
                values.put("friend_uid", friend.getUid());
            }
            values.put("updatetime", System.currentTimeMillis());
            Logger.logInfo("---> update incoming num:" + num);

            Cursor cursor = dbHandle.getDatabase().query("story_notify", new String[]{"_notify_id"}, "my_uid=" + uid + " AND type = " + notifyType, null, null, null, null);
            if (cursor.moveToNext()) {
                //update
                dbHandle.getDatabase().update("story_notify", values, "my_uid=" + uid + "  AND type=" + notifyType, null);
            } else {
                //insert
                dbHandle.getDatabase().insert("story_notify", null, values);
            }

            cursor.close();

            context.getContentResolver().notifyChange(notifyUri, null);
            context.getContentResolver().notifyChange(Uri.parse(notifyUri + "/" + notifyType), null);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public boolean clearRecentMessages(long uid) {
        boolean result = true;
        DbHandle dbHandle = dbProvider.getWritableDb();
        if (dbHandle.getDatabase().isReadOnly()) {
            return false;
        }
        try {
            dbHandle.getDatabase().beginTransaction();
            dbHandle.getDatabase().delete("story_msg_recents", "fm_my_uid = ?", new String[]{String.valueOf(uid)});

            updateNotifyCount(uid, null, 1, true);

            updateNotifyCount(uid, null, 2, true);

            dbHandle.getDatabase().setTransactionSuccessful();
            context.getContentResolver().notifyChange(notifyUri, null);
            context.getContentResolver().notifyChange(messageUri, null);
        } catch (SQLException e) {
            result = false;
            e.printStackTrace();
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        } finally {
            dbHandle.getDatabase().endTransaction();
        }
        return result;
    }
}
