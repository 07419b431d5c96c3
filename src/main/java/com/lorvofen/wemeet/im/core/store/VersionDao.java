/*
 * Stores per-type version strings in the wowo_version table, one row per type combined with either
 * a syncid or a uid. Type 8 and type 4 rows are keyed by syncid, while type 5 and the generic
 * methods are keyed by uid. Each save method returns false when the writable database is
 * read-only. Otherwise it asks its matching query method whether a version exists, then either
 * rewrites the ver column or inserts a new row carrying type and bindtime. Save methods are
 * synchronized on the instance, so the lookup and write of one save never interleave with another
 * save on the same object.
 */
package com.lorvofen.wemeet.im.core.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.lorvofen.wemeet.im.core.DatabaseHelper;
import com.lorvofen.wemeet.im.core.ImDatabaseHelper;
import com.lorvofen.wemeet.im.core.SqliteWrapper;
import com.lorvofen.wemeet.im.util.CommonUtils;
import com.lorvofen.wemeet.im.util.Logger;

public class VersionDao {
    private DatabaseHelper core;
    private Context context;

    public VersionDao(ImDatabaseHelper core) {
        this.core = core;
        this.context = core.getContext();
    }

    /**
     * @Description 获取系统会话数据版本
     */

    public String querySyncVersion(long syncid) {
        // An empty string, not null, means no type 8 row was found; callers test for both.
        String ver = "";
        String sql = "SELECT ver FROM wowo_version as a WHERE type=8 AND syncid=" + syncid;
        Cursor cr = core.getReadableDb().getDatabase().rawQuery(sql, null);
        // Only the first matching row is read if several share the same syncid.
        if (cr.moveToNext()) {
            ver = cr.getString(cr.getColumnIndex("ver"));
        }

        cr.close();
        return ver;
    }

    /**
     * @param syncid
     * @param typedVersion
     * @Description 更新数据版本
     */
    public synchronized boolean saveSyncVersion(long syncid, String typedVersion) {
        Logger.logInfo("-->" + syncid + "--->" + typedVersion);
        SqliteWrapper wdb = core.getWritableDb();
        // Returns false before any lookup when the database cannot be written.
        if (wdb.getDatabase().isReadOnly()) {
            return false;
        }

        boolean isInserted = true;
        try {
            ContentValues cv = new ContentValues();
            cv.put("ver", typedVersion);
            // A non-empty stored version means a row exists, so only ver is rewritten. Otherwise
            // syncid, type 8 and a bindtime are added so that querySyncVersion can find the new
            // row again.
            if (querySyncVersion(syncid) != null && !querySyncVersion(syncid).equals("")) {

                wdb.getDatabase().update("wowo_version", cv,
                        "type=8 AND syncid=" + syncid, null);
            } else {
                cv.put("syncid", syncid);
                cv.put("type", 8);
                // bindtime is set only on insert, so a later update keeps the time the row was
                // first created.
                cv.put("bindtime", CommonUtils.getCompactTimestamp());
                wdb.getDatabase().insert("wowo_version", null, cv);
            }
        } catch (SQLException sqe) {
            // A SQLException is reported through the false return instead of propagating; the
            // printed stack trace is its only other trace.
            isInserted = false;
            sqe.printStackTrace();
        }
        return isInserted;
    }

    /**
     * @param syncid
     * @param typedVersion
     * @Description 更新数据版本
     */
    public synchronized boolean saveType4Version(long syncid, String typedVersion) {
        ContentValues cv = new ContentValues();
        cv.put("ver", typedVersion);
        boolean isInserted = true;
        SqliteWrapper wdb = core.getWritableDb();
        // Check if db is readOnly
        if (wdb.getDatabase().isReadOnly()) {
            return false;
        }

        try {
            // The lookup, the update and the insert are all keyed by syncid.
            if (queryType4Version(syncid) != null && !queryType4Version(syncid).equals("")) {

                wdb.getDatabase().update("wowo_version", cv,
                        "type=4 AND syncid=" + syncid, null);
            } else {
                // The insert path mirrors the type 8 case but with type 4, so queryType4Version
                // picks the row up on the next call.
                cv.put("syncid", syncid);
                cv.put("type", 4);
                cv.put("bindtime", CommonUtils.getCompactTimestamp());
                wdb.getDatabase().insert("wowo_version", null, cv);
            }
        } catch (SQLException sqe) {
            isInserted = false;
            sqe.printStackTrace();
        }
        return isInserted;
    }

    /**
     * @Description 加载type4 数据版本
     */
    public String queryType4Version(long syncid) {
        String ver = "";
        String sql = "SELECT ver FROM wowo_version as a WHERE a.type=4 AND syncid=" + syncid;
        Cursor cr = core.getReadableDb().getDatabase().rawQuery(sql, null);
        if (cr.moveToNext()) {
            ver = cr.getString(cr.getColumnIndex("ver"));
        }

        cr.close();
        return ver;
    }

    /**
     * @Description 加载type5 数据版本
     */
    public String queryType5Version(long uid) {
        // Starts as null rather than empty, so a missing type 5 row yields null; saveType5Version
        // checks for both null and empty.
        String ver = null;
        String sql = "SELECT ver,type FROM wowo_version as a WHERE a.uid = " + uid + " AND type =5";
        Cursor cr = core.getReadableDb().getDatabase().rawQuery(sql, null);
        if (cr.moveToNext()) {
            ver = cr.getString(cr.getColumnIndex("ver"));
        }

        cr.close();
        return ver;
    }
    /**
     * @Description 加载type6 数据版本
     */
    public String queryType6Version(long uid) {
        String ver = "";
        // The uid argument is matched against the syncid column, as in the type 4 and type 8
        // lookups.
        String sql = "SELECT ver FROM wowo_version as a WHERE a.type=6 AND syncid=" + uid;
        Cursor cr = core.getReadableDb().getDatabase().rawQuery(sql, null);
        if (cr.moveToNext()) {
            ver = cr.getString(cr.getColumnIndex("ver"));
        }

        cr.close();
        return ver;
    }

    /**
     * @param uid
     * @param ver
     * @Description 保存获取到的type5版本
     */
    public synchronized boolean saveType5Version(long uid, String ver) {
        SqliteWrapper db = core.getWritableDb();
        if (db.getDatabase().isReadOnly()) {
            return false;
        }

        boolean isInserted = true;
        try {
            // Only this save runs inside a transaction; endTransaction in the finally block
            // commits when setTransactionSuccessful was reached and rolls back otherwise.
            db.getDatabase().beginTransaction();
            ContentValues cv = new ContentValues();
            cv.put("ver", ver);
            // uid goes into both branches, so an update rewrites uid with the same value it was
            // matched on.
            cv.put("uid", uid);
            if (queryType5Version(uid) != null && !queryType5Version(uid).equals("")) {
                db.getDatabase().update("wowo_version", cv, "uid = " + uid +
                        " AND type=5", null);
            } else {
                cv.put("type", 5);
                cv.put("bindtime", CommonUtils.getCompactTimestamp());
                db.getDatabase().insert("wowo_version", null, cv);
            }

            db.getDatabase().setTransactionSuccessful();
        } catch (SQLException sqe) {
            isInserted = false;
            sqe.printStackTrace();
        } finally {
            db.getDatabase().endTransaction();
        }
        return isInserted;
    }

    /**
     * Generic lookup by uid and any type; returns an empty string when no row matches.
     */
    public String queryVersion(long uid, int type) {
        String ver = "";
        String sql = "SELECT ver FROM wowo_version as a WHERE a.uid = " + uid + " AND type=" + type;
        Cursor cr = core.getReadableDb().getDatabase().rawQuery(sql, null);
        if (cr.moveToNext()) {
            ver = cr.getString(cr.getColumnIndex("ver"));
        }

        cr.close();
        return ver;
    }


    /**
     * Numeric counterpart of queryVersion, used by saveTypedVersion to choose between update and
     * insert.
     */
    public long queryLongVersion(long uid, int type) {
        long ver = 0;
        String sql = "SELECT ver FROM wowo_version as a WHERE a.uid = " + uid + " AND type=" + type;
        Cursor cr = core.getReadableDb().getDatabase().rawQuery(sql, null);
        if (cr.moveToNext()) {
            // getLong reads the ver column as a number; for example, a stored ver of "1024" yields
            // 1024, and a missing row leaves 0.
            ver = cr.getLong(cr.getColumnIndex("ver"));
        }

        cr.close();
        return ver;
    }

    /**
     * @param uid
     * @param typedVersion
     * @param dataType     数据类别
     */
    public synchronized boolean saveUserVersion(long uid, String typedVersion, int dataType) {
        SqliteWrapper wdb = core.getWritableDb();

        boolean isInserted = true;
        // Check if db is readOnly
        if (wdb.getDatabase().isReadOnly()) {
            return false;
        }

        try {
            ContentValues cv = new ContentValues();
            cv.put("ver", typedVersion);
            cv.put("uid", uid);
            // The lookup, the update and the insert all use dataType.
            if (queryVersion(uid, dataType) != null && !queryVersion(uid, dataType).equals("")) {
                // The update touches only ver and uid; type and bindtime stay as first inserted.
                wdb.getDatabase().update("wowo_version", cv, "uid = " + uid +
                        " AND type=" + dataType, null);
            } else {
                cv.put("type", dataType);
                cv.put("bindtime", CommonUtils.getCompactTimestamp());
                wdb.getDatabase().insert("wowo_version", null, cv);
            }
        } catch (SQLException sqe) {
            isInserted = false;
            sqe.printStackTrace();
        }

        return isInserted;
    }

    /**
     * @param uid
     * @param typedVersion
     * @param dataType     数据类别
     */
    public synchronized boolean saveTypedVersion(long uid, String typedVersion, int dataType) {
        SqliteWrapper wdb = core.getWritableDb();

        boolean isInserted = true;
        // Check if db is readOnly
        if (wdb.getDatabase().isReadOnly()) {
            return false;
        }

        try {
            ContentValues cv = new ContentValues();
            cv.put("ver", typedVersion);
            cv.put("uid", uid);
            // Presence is decided by the numeric value: a row whose ver reads as 0, such as "0",
            // takes the insert branch just like a missing row.
            if (queryLongVersion(uid, dataType) != 0) {
                wdb.getDatabase().update("wowo_version", cv, "uid = " + uid +
                        " AND type=" + dataType, null);
            } else {
                cv.put("type", dataType);
                // dataType is stored here so that later queryLongVersion calls with the same uid
                // and type find this row.
                cv.put("bindtime", CommonUtils.getCompactTimestamp());
                wdb.getDatabase().insert("wowo_version", null, cv);
            }
        } catch (SQLException sqe) {
            isInserted = false;
            sqe.printStackTrace();
        }

        return isInserted;
    }
}
