/*
 * Persists per-user settings in the wowo_prefs table and per-type badge counters in the
 * wowo_notify table through the shared database helper, and can wipe a user's message rows and
 * data directory. Preference writes share one pattern: look up an existing row by its matching
 * columns, update it if found, otherwise insert, inside a transaction that the finally block ends
 * so a failure rolls back. Two preference keys also copy their value into the weight column of
 * matching wowo_recents rows. Counter writes read the current num, add one or reset to zero,
 * upsert the row and fire NOTIFY_URI, the URI that cursors from queryNotifies are registered on.
 */
package com.lorvofen.wemeet.im.core.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.lorvofen.wemeet.im.core.DatabaseHelper;
import com.lorvofen.wemeet.im.core.ImDatabaseHelper;
import com.lorvofen.wemeet.im.core.SqliteWrapper;
import com.lorvofen.wemeet.story.core.entity.message.Notify;
import com.lorvofen.wemeet.im.util.CommonUtils;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.story.core.comment.StoryFeedStore;
import com.lorvofen.wemeet.utils.FileUtils;

import java.util.HashMap;
import java.util.Map;

public class NotifyStore {

    /**
     * Used as a change-notification key: queryNotifies registers its cursors on it and the counter
     * updates fire it, so observers of a returned cursor learn of each counter change.
     */
    public static final Uri NOTIFY_URI =
            Uri.parse("content://com.lorvofen.wemeet.core.provider.notify");

    /**
     * Taken from the helper in the constructor and used for the content resolver that broadcasts
     * changes.
     */
    private Context context;
    private DatabaseHelper helper;
    /**
     * Application object, read here only to log the current badge count in the counter updates.
     */
    private WeMeetApplication app;

    /**
     * Derives context and application from the helper, so the helper must already carry a context;
     * the cast throws ClassCastException if the application object is not a WeMeetApplication.
     */
    public NotifyStore(ImDatabaseHelper db) {
        helper = db;
        context = helper.getContext();
        app = (WeMeetApplication) context.getApplicationContext();
    }

    /**
     * Returns every key/value pair stored for one type, one uuid and one user. Rows are put into a
     * HashMap in cursor order, so if two rows share a key the later one wins; no match yields an
     * empty map rather than null.
     */
    public Map<String, String> loadPrefsByUuid(long my_uid, long uuid, int type) {

        Map<String, String> map = new HashMap<>();
        SqliteWrapper db = helper.getReadableDb();
        String sql = "SELECT *" + "  FROM wowo_prefs as a "
                + " WHERE a.type = "
                + type
                + " AND a.uuid="
                + uuid
                + " AND a.my_uid="
                + my_uid;
        Cursor cursor = db.getDatabase().rawQuery(sql, null);
        while (cursor.moveToNext()) {
            map.put(
                    cursor.getString(cursor.getColumnIndex("key")),
                    cursor.getString(cursor.getColumnIndex("value")));
        }
        cursor.close();
        return map;
    }

    /**
     * Same as loadPrefsByUuid without the uuid filter, so pairs from every uuid of that type and
     * user land in one map, and equal keys under different uuids overwrite each other with the
     * last row read kept.
     */
    public Map<String, String> loadPrefsByType(long my_uid, int type) {

        Map<String, String> map = new HashMap<>();
        SqliteWrapper db = helper.getReadableDb();
        String sql = "SELECT *" + "  FROM wowo_prefs as a "
                + " WHERE a.type = "
                + type
                + " AND a.my_uid="
                + my_uid;
        Cursor cursor = db.getDatabase().rawQuery(sql, null);
        while (cursor.moveToNext()) {
            map.put(
                    cursor.getString(cursor.getColumnIndex("key")),
                    cursor.getString(cursor.getColumnIndex("value")));
        }
        cursor.close();
        return map;
    }

    /**
     * Looks up a single key, passed as a bound argument. Only the first matching row is read, so
     * the map holds at most one entry; when several uuids store the same key, which row comes
     * first depends on the database's row order.
     */
    public Map<String, String> loadPref(long my_uid, String key, int type) {

        Map<String, String> map = new HashMap<>();
        SqliteWrapper db = helper.getReadableDb();
        String sql = "SELECT *" + "  FROM wowo_prefs as a "
                + " WHERE a.type = "
                + type
                + " AND a.my_uid="
                + my_uid
                + " AND a.key= ?";
        Cursor cursor = db.getDatabase().rawQuery(sql, new String[] {key});
        if (cursor.moveToNext()) {
            map.put(
                    cursor.getString(cursor.getColumnIndex("key")),
                    cursor.getString(cursor.getColumnIndex("value")));
        }
        cursor.close();
        return map;
    }

    /**
     * 存储用户在settings里面某项配置的数据
     *
     * @param my_uid 当前登录用户uid
     * @param uuid uuid 好友或者讨论组或者必去拉满
     * @param key 键
     * @param value 值
     */
    public boolean savePref(long my_uid, long uuid, String key, String value, int type) {

        // Writable handle; if the database is open read-only the method returns false without
        // writing anything.
        SqliteWrapper db = helper.getWritableDb();
        if (!db.getDatabase().isReadOnly()) {
            try {
                // Everything up to setTransactionSuccessful commits together; a thrown exception
                // goes to a catch that returns false, and endTransaction in the finally block then
                // rolls back the preference row and any weight change.
                db.getDatabase().beginTransaction();
                ContentValues values = new ContentValues();
                values.put("my_uid", my_uid);
                values.put("uuid", uuid);
                values.put("key", key);
                values.put("value", value);
                values.put("type", type);

                // The lookup and the update below match on type, uuid, key and my_uid, so each
                // user keeps its own row.
                String query =
                        "SELECT _ID "
                                + " FROM wowo_prefs as a "
                                + " WHERE a.type = "
                                + type
                                + " AND a.uuid="
                                + uuid
                                + " AND a.my_uid="
                                + my_uid
                                + " AND a.key = ?";
                // String.valueOf turns a null key into the text "null" for this lookup while the
                // insert would store a real null; a null key then fails at key.equals below, which
                // the generic catch turns into false with a rollback.
                Cursor cur = db.getDatabase().rawQuery(query, new String[] {String.valueOf(key)});
                if (cur.moveToNext()) {
                    // addtime is stamped only on the update path; an inserted row gets no addtime
                    // from this method.
                    values.put("addtime", CommonUtils.getNowDateTime());
                    db.getDatabase()
                            .update(
                                    "wowo_prefs",
                                    values,
                                    "type = "
                                            + type
                                            + " AND uuid="
                                            + uuid
                                            + " AND my_uid="
                                            + my_uid
                                            + " AND key = ?",
                                    new String[] {String.valueOf(key)});
                } else {
                    db.getDatabase().insert("wowo_prefs", null, values);
                }
                cur.close();

                // A top flag for a friend is mirrored into the recents list: the stored value
                // becomes the weight of the friend_uid row with one of the listed types. The query
                // only checks that such a row exists; if none does, no recents row is created.
                if (key.equals("user_set_top")) {
                    // values is replaced so the update writes only weight, not the preference
                    // columns.
                    values =
                            new ContentValues();
                    values.put("weight", value);
                    Cursor c =
                            db
                                    .getDatabase()
                                    .query(
                                            "wowo_recents",
                                            new String[] {"_id"},
                                            "friend_uid = "
                                                    + uuid
                                                    + " AND my_uid="
                                                    + my_uid
                                                    + " AND type IN(1,0,5)",
                                            null,
                                            null,
                                            null,
                                            null);
                    // The update uses the same filter as the query, so every matching recents row
                    // gets the weight, not only the first one found.
                    if (c.moveToNext()) {
                        db.getDatabase()
                                .update(
                                        "wowo_recents",
                                        values,
                                        "my_uid="
                                                + my_uid
                                                + " AND friend_uid = "
                                                + uuid
                                                + " AND type IN(1,0,5)",
                                        null);
                    }
                    c.close();
                } else if (key.equals("group_set_top")) {

                    values =
                            new ContentValues();
                    values.put("weight", value);
                    Cursor c =
                            db.getDatabase()
                                    .query(
                                            "wowo_recents",
                                            new String[] {"_id"},
                                            "group_id = "
                                                    + uuid
                                                    + " AND my_uid="
                                                    + my_uid
                                                    + " AND type IN (2,4,3)",
                                            null,
                                            null,
                                            null,
                                            null);
                    if (c.moveToNext()) {
                        db.getDatabase()
                                .update(
                                        "wowo_recents",
                                        values,
                                        "my_uid="
                                                + my_uid
                                                + " AND group_id = "
                                                + uuid
                                                + " AND type IN (2,4,3)",
                                        null);
                    }
                    c.close();
                }

                // Only marks the work for commit; the commit itself happens in endTransaction in
                // the finally block.
                db.getDatabase().setTransactionSuccessful();
                // Roster-state observers are notified here, before the finally block ends the
                // transaction; no notification is sent when an exception is caught.
                context.getContentResolver().notifyChange(RosterStore.ROSTER_STATE_URI, null);

            } catch (SQLException e) {
                e.printStackTrace();
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                db.getDatabase().endTransaction();
            }
            // Reached only when no exception was caught, so true means the transaction was marked
            // successful.
            return true;
        }
        return false;
    }

    /**
     * 存储用户全局行为配置项目 只要该用户下设置都通用
     *
     * @param my_uid 当前登录用户uid
     * @param key 键
     * @param value 值
     */
    public boolean saveGlobalPref(long my_uid, String key, String value, int type) {

        // Like savePref, but not scoped by uuid. The lookup and update match type, key and my_uid,
        // so each user keeps one row per type/key.
        SqliteWrapper db = helper.getWritableDb();
        if (!db.getDatabase().isReadOnly()) {
            try {
                // No uuid is written, and the lookup and update do not filter on uuid, so they
                // also match rows written by savePref with the same type, key and user, and the
                // update then rewrites all of them.
                db.getDatabase().beginTransaction();
                ContentValues values = new ContentValues();
                values.put("my_uid", my_uid);
                values.put("key", key);
                values.put("value", value);
                values.put("type", type);
                String query =
                        "SELECT _ID "
                                + " FROM wowo_prefs as a "
                                + " WHERE a.type = "
                                + type
                                + " AND a.my_uid="
                                + my_uid
                                + " AND a.key = ?";

                Cursor cur = db.getDatabase().rawQuery(query, new String[] {String.valueOf(key)});
                if (cur.moveToNext()) {
                    values.put("addtime", CommonUtils.getNowDateTime());
                    db.getDatabase()
                            .update("wowo_prefs", values,
                                    "type = " + type + " AND my_uid=" + my_uid + " AND key = ?",
                                    new String[] {String.valueOf(key)});
                } else {
                    db.getDatabase().insert("wowo_prefs", null, values);
                }
                cur.close();
                if (key == "out_side_mode") {
                    if (value != null && value.equals("1")) {
                    }
                }

                // On success both the story feed URI and the roster state URI are notified;
                // neither fires when an exception is caught, since the catch skips these lines.
                db.getDatabase().setTransactionSuccessful();
                context.getContentResolver().notifyChange(StoryFeedStore.allUri, null);
                context.getContentResolver().notifyChange(RosterStore.ROSTER_STATE_URI, null);
            } catch (SQLException e) {
                e.printStackTrace();
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                db.getDatabase().endTransaction();
            }
            return true;
        }
        return false;
    }

    /** 清除用户跟好友相关的记录 包括聊天记录 通知提示相关记录 */
    public void clearUserData(long my_uid) {

        SqliteWrapper db = helper.getWritableDb();
        if (!db.getDatabase().isReadOnly()) {
            try {
                // All four deletions share one transaction, each filtered by my_uid as a bound
                // argument; the group and system message tables are further limited to the listed
                // type codes, so rows of other types stay.
                db.getDatabase().beginTransaction();
                db.getDatabase().delete("wowo_msgs", "my_uid = ?", new String[] {String.valueOf(my_uid)});
                db.getDatabase().delete("wowo_recents", "my_uid = ?", new String[] {String.valueOf(my_uid)});
                db
                        .getDatabase()
                        .delete(
                                "wowo_group_msgs",
                                "type IN (2, 3,4) AND my_uid = ?",
                                new String[] {String.valueOf(my_uid)});

                db
                        .getDatabase()
                        .delete(
                                "wowo_system_msgs",
                                "type IN (150,170,140,100) AND my_uid = ?",
                                new String[] {String.valueOf(my_uid)});

                // The data directory is removed before the commit is marked; if it throws, the
                // catch swallows it and endTransaction rolls back the row deletions.
                FileUtils.removeDataDir(my_uid);
                db.getDatabase().setTransactionSuccessful();
                context.getContentResolver().notifyChange(RosterStore.ROSTER_STATE_URI, null);
            } catch (SQLException e) {
                // Failures are only printed and the method returns nothing, so callers cannot tell
                // a rolled-back clear from a completed one.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.getDatabase().endTransaction();
            }
        }
    }

    /** Create Notify entity from a Cursor which has a table of wowo_notify columns. */
    public static Notify fromCursor(Cursor cursor) {

        // A closed cursor yields an empty Notify with default fields instead of throwing.
        Notify n = new Notify();
        if (cursor.isClosed()) return n;
        int column;
        // type is read only when the column exists, since getColumnIndex returns -1 for a missing
        // column.
        column = cursor.getColumnIndex("type");
        if (column > -1) {
            n.setType(cursor.getInt(column));
        }

        // num is read without that check, so the cursor must include a num column; values come
        // from the current row, so the caller positions the cursor before calling.
        n.setNum(cursor.getInt(cursor.getColumnIndex("num")));

        return n;
    }

    /**
     * Returns every wowo_notify row of the user; the cursor is left open and the caller must close
     * it.
     */
    public Cursor queryNotifies(long my_uid) {

        SqliteWrapper db = helper.getReadableDb();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ")
                .append("*")
                .append(" FROM ")
                .append("wowo_notify")
                .append("  WHERE ")
                .append("my_uid")
                .append(" = ?");
        Cursor cur =
                db.getDatabase()
                        .rawQuery(
                                sql.toString(),
                                new String[] {String.valueOf(my_uid)});

        // Registering on NOTIFY_URI lets the content resolver signal this cursor when the counter
        // methods call notifyChange, so a loader or observer holding it can requery.
        cur.setNotificationUri(context.getContentResolver(), NOTIFY_URI);

        return cur;
    }

    /**
     * Upserts the counter row for the pair my_uid and type and stores extra with it. synchronized
     * on this instance keeps two callers sharing this NotifyStore from reading the same num and
     * writing the same increment.
     */
    public synchronized void updateNotifyWithExtra(long my_uid, int type, String extra, boolean isReset) {

        int currentNum = 0;
        Logger.logInfo(
                "main nav current "
                        + " my_uid:"
                        + my_uid
                        + ", type:"
                        + type
                        + ", current nav:"
                        + app.getBadgeCount()
                        + " is reset:"
                        + (isReset ? "ok" : "no"));

        SqliteWrapper db = helper.getWritableDb();
        if (!db.getDatabase().isReadOnly()) {
            try {

                int incomingNum;
                // Worked example: isReset writes 0 without reading; otherwise a stored num of 3
                // becomes 4, and a missing row leaves currentNum at 0 so the first call inserts
                // num 1.
                if (isReset) {
                    incomingNum = 0;
                } else {

                    Cursor cursor =
                            db.getDatabase()
                                    .query(
                                            "wowo_notify",
                                            new String[] {"num"},
                                            "my_uid = " + my_uid + " AND type=" + type,
                                            null,
                                            null,
                                            null,
                                            null);
                    if (cursor.moveToNext()) {
                        currentNum = cursor.getInt(cursor.getColumnIndex("num"));
                    }
                    cursor.close();
                    incomingNum = currentNum + 1;
                }

                // extra and updatetime are rewritten on every call, so a null extra clears the
                // previous one; updatetime is epoch milliseconds.
                ContentValues values = new ContentValues();

                values.put("num", incomingNum);
                values.put("type", type);
                values.put("my_uid", my_uid);
                values.put("extra", extra);
                values.put("updatetime", System.currentTimeMillis());

                Logger.logInfo("---> update main nav incoming num:" + incomingNum);
                // A second lookup decides between update and insert; no transaction is begun here,
                // so each statement commits on its own.
                Cursor cursor =
                        db.getDatabase()
                                .query(
                                        "wowo_notify",
                                        new String[] {"_id"},
                                        "my_uid"
                                                + "="
                                                + my_uid
                                                + " AND "
                                                + "type"
                                                + " = "
                                                + type,
                                        null,
                                        null,
                                        null,
                                        null);
                if (cursor.moveToNext()) {
                    db.getDatabase()
                            .update(
                                    "wowo_notify",
                                    values,
                                    "my_uid"
                                            + "="
                                            + my_uid
                                            + "  AND "
                                            + "type"
                                            + "="
                                            + type,
                                    null);
                } else {
                    db.getDatabase().insert("wowo_notify", null, values);
                }
                cursor.close();
                context.getContentResolver().notifyChange(NOTIFY_URI, null);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same counter upsert as updateNotifyWithExtra without writing extra, so an existing row keeps
     * its previous extra and a new row is inserted without one.
     */
    public synchronized void updateNotify(long my_uid, int type, boolean isReset) {

        int currentNum = 0;
        Logger.logInfo(
                "main nav current "
                        + " my_uid:"
                        + my_uid
                        + ", type:"
                        + type
                        + ", current nav:"
                        + app.getBadgeCount()
                        + " is reset:"
                        + (isReset ? "ok" : "no"));

        SqliteWrapper db = helper.getWritableDb();
        if (!db.getDatabase().isReadOnly()) {
            try {

                int incomingNum;
                if (isReset) {
                    incomingNum = 0;
                } else {
                    Cursor cursor =
                            db.getDatabase()
                                    .query(
                                            "wowo_notify",
                                            new String[] {"num"},
                                            "my_uid = " + my_uid + " AND type=" + type,
                                            null,
                                            null,
                                            null,
                                            null);
                    if (cursor.moveToNext()) {
                        currentNum = cursor.getInt(cursor.getColumnIndex("num"));
                    }
                    cursor.close();
                    // Same arithmetic as the extra variant: a stored 3 becomes 4, an absent row
                    // becomes 1.
                    incomingNum = currentNum + 1;
                }

                ContentValues values = new ContentValues();
                values.put("num", incomingNum);
                values.put("type", type);
                values.put("my_uid", my_uid);
                values.put("updatetime", System.currentTimeMillis());
                Logger.logInfo("---> update main nav incoming num:" + incomingNum);
                Cursor cursor =
                        db.getDatabase()
                                .query(
                                        "wowo_notify",
                                        new String[] {"_id"},
                                        "my_uid"
                                                + "="
                                                + my_uid
                                                + " AND "
                                                + "type"
                                                + " = "
                                                + type,
                                        null,
                                        null,
                                        null,
                                        null);
                if (cursor.moveToNext()) {
                    db
                            .getDatabase()
                            .update(
                                    "wowo_notify",
                                    values,
                                    "my_uid"
                                            + "="
                                            + my_uid
                                            + "  AND "
                                            + "type"
                                            + "="
                                            + type,
                                    null);
                } else {
                    db.getDatabase().insert("wowo_notify", null, values);
                }
                cursor.close();
                // Fires after each single counter change, so resetNavNotify produces one
                // notification per inner call plus its own.
                context.getContentResolver().notifyChange(NOTIFY_URI, null);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /** 在一个事务中把类型5和类型2的导航通知数字各加一 */
    public synchronized void resetNavNotify(long my_uid) {
        SqliteWrapper db = helper.getWritableDb();
        if (!db.getDatabase().isReadOnly()) {
            try {
                // A transaction is begun around the two updateNotify calls; calling the
                // synchronized updateNotify from this synchronized method does not block, because
                // Java monitors are reentrant for the thread that holds them.
                db.getDatabase().beginTransaction();
                // Type 5 is updated first, then type 2; both pass isReset false, so each counter
                // goes up by one, for example 0 and 7 become 1 and 8.
                updateNotify(my_uid, 5, false);
                updateNotify(my_uid, 2, false);
                db.getDatabase().setTransactionSuccessful();
                context.getContentResolver().notifyChange(NOTIFY_URI, null);
            } catch (SQLException e) {
                // Only SQLException is caught, but the finally block still ends the transaction
                // for any exception, rolling back when setTransactionSuccessful was not reached.
                e.printStackTrace();
            } finally {
                db.getDatabase().endTransaction();
            }
        }
    }
}
