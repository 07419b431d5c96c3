/*
 * Stores and reads contacts in local SQLite tables: users in wowo_users, per-owner roster rows in
 * wowo_rosters, and system accounts in wowo_system_account. The remark and save-with-roster writes
 * first check that the writable handle is not read-only. They then mirror the change into the
 * story core's relationship store, re-index the matching roster row in the search core for the
 * logged-in user, and notify content observers. The find methods build one entity from the first
 * matching row, or return null when nothing matches. The static readFriend and readMember helpers
 * map whichever known columns a caller's cursor happens to contain.
 */
package com.lorvofen.wemeet.im.core.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lorvofen.wemeet.im.core.DatabaseHelper;
import com.lorvofen.wemeet.im.core.ImDatabaseHelper;
import com.lorvofen.wemeet.im.core.SqliteWrapper;
import com.lorvofen.wemeet.im.core.entity.account.Friend;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.meet.Member;
import com.lorvofen.wemeet.im.util.CommonUtils;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.search.core.entity.Doc;
import com.lorvofen.wemeet.story.core.entity.story.SystemAccount;

public class RosterDao {

    /**
     * Source of both the writable and readable SQLite handles used by every method.
     */
    private DatabaseHelper dbHelper;
    private Context context;
    /**
     * Taken from the helper's context in the constructor; gives access to the story core, the
     * search core and the logged-in user.
     */
    private WeMeetApplication application;

    public RosterDao(ImDatabaseHelper databaseHelper) {
        this.dbHelper = databaseHelper;
        this.context = databaseHelper.getContext();
        // The cast assumes the application context is the app's WeMeetApplication; any other type
        // would fail here with a ClassCastException.
        application = (WeMeetApplication) context.getApplicationContext();
    }

    /**
     * Sets the owner's remark for one friend and recomputes the roster's index letter. A non-empty
     * remark supplies the letter itself. A null or empty remark falls back to the friend's
     * nickname, so clearing a remark re-sorts the friend under their own name.
     */
    public void updateRosterRemark(long my_uid, long friend_uid, String remarkName) {
        SqliteWrapper writableDb = this.dbHelper.getWritableDb();
        // A read-only handle means nothing can be written, so the method returns without touching
        // the relationship store, the search index or observers.
        if (writableDb.getDatabase().isReadOnly()) {
            return;
        }
        try {
            ContentValues username = new ContentValues();
            username.put("roster_remark_name", remarkName);
            if (null == remarkName || remarkName.equals("")) {
                // findFriend reads the roster row joined to the user row; if that roster row does
                // not exist, no letter is put and only the remark column is updated.
                User user = findFriend(my_uid, friend_uid);
                if (null != user) {
                    String letter = CommonUtils.getLetterIndex(user.getNickname());
                    username.put("roster_letter", letter);
                }
            } else {
                String letter = CommonUtils.getLetterIndex(remarkName);
                username.put("roster_letter", letter);
            }

            // The relationship store is updated before the local row, so it receives the new
            // remark even if the SQLite update below throws.
            application.getStoryCore().getRelationshipStore().updateRemarkName(my_uid, friend_uid, remarkName);

            writableDb.getDatabase().update("wowo_rosters", username, "friend_uid=" + friend_uid + " AND my_uid=" + my_uid, null);
            // The roster _id is re-read after the update because it serves as the search document
            // id for this friend.
            Cursor cursor = writableDb.getDatabase().query("wowo_rosters", new String[]{"_id"}, "friend_uid=" + friend_uid + " AND my_uid=" + my_uid, null, null, null, null);
            if (cursor.moveToNext()) {
                long roster_id = cursor.getLong(cursor.getColumnIndex("_id"));
                // Re-indexing is skipped when there is no logged-in user, because the indexer call
                // is keyed by that user's uid.
                if (roster_id > 0 && null != application.getLoginUser()) {
                    Doc doc = new Doc();
                    doc.setDocId(roster_id);
                    doc.setType(4097);
                    doc.setChannel(4098);
                    // The document content is the remark itself, which may be null or empty when
                    // the remark was cleared.
                    doc.setContent(remarkName);
                    //update doc
                    application.getSearchCore().newIndexer().indexDoc(application.getLoginUser().getUid(), doc);
                }
            }
            cursor.close();
            // Observers of the roster URI reload after the change; this runs only when no
            // SQLException was thrown earlier.
            context.getContentResolver().notifyChange(RosterStore.ROSTER_URI, null);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a minimal user row only when no row with that uid exists yet, and never overwrites an
     * existing row. Because the method is synchronized, two calls on this DAO cannot both pass the
     * existence check and both insert. It returns true whenever no exception occurred, whether or
     * not a row was inserted. It returns false for a read-only handle or any caught exception.
     */
    public synchronized boolean insertUserIfAbsent(User user) {
        boolean flag = false;
        SqliteWrapper writableDb = this.dbHelper.getWritableDb();
        if (writableDb.getDatabase().isReadOnly()) {
            return false;
        }
        try {
            SQLiteDatabase database = writableDb.getDatabase();
            String sql = "SELECT uid FROM wowo_users  WHERE uid = " + user.getUid();
            Cursor cursor = database.rawQuery(sql, null);
            if (!cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                values.put("uid", user.getUid());
                values.put("telephone", user.getTelephone());
                values.put("u_username", user.getUsername());
                values.put("u_nickname", user.getNickname());
                values.put("u_truename", user.getTruename());
                values.put("u_avatar", user.getAvatar());
                // The add time records the moment of the first local insert.
                values.put("u_addtime", System.currentTimeMillis());
                database.insert("wowo_users", null, values);
            }
            cursor.close();
            flag = true;
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Passing owner uid 0 makes saveUserWithRoster skip its roster branch, so only the user row
     * and the relationship store are updated.
     */
    public boolean saveUser(User user) {
        return saveUserWithRoster(0, user);
    }


    /**
     * Inserts or updates the full user row, mirrors it to the relationship store and, when my_uid
     * is positive, refreshes that owner's roster row. All SQLite writes share one transaction,
     * which endTransaction in the finally block commits only if setTransactionSuccessful was
     * reached. Returns true only in that case.
     */
    public boolean saveUserWithRoster(long my_uid, User user) {
        boolean flag = false;
        SqliteWrapper writableDb = this.dbHelper.getWritableDb();
        // This check comes before beginTransaction, so the finally block never ends a transaction
        // that was not begun.
        if (writableDb.getDatabase().isReadOnly()) {
            return false;
        }
        try {
            writableDb.getDatabase().beginTransaction();
            SQLiteDatabase db = writableDb.getDatabase();
            String sql = "SELECT uid FROM wowo_users  WHERE uid = " + user.getUid();
            Cursor cursor = db.rawQuery(sql, null);
            ContentValues values = new ContentValues();
            values.put("uid", user.getUid());
            values.put("telephone", user.getTelephone());
            values.put("u_username", user.getUsername());
            values.put("u_nickname", user.getNickname());
            values.put("u_truename", user.getTruename());
            values.put("u_sign", user.getStatusMessage());
            values.put("u_sex", user.getSex());
            values.put("u_avatar", user.getAvatar());
            values.put("u_email", user.getEmail());
            values.put("u_address", user.getAddress());
            values.put("u_province", user.getProvince());
            values.put("u_city", user.getCity());
            // u_addtime is put only on insert, so an update leaves the existing row's add time
            // unchanged.
            if (!cursor.moveToNext()) {
                values.put("u_addtime", System.currentTimeMillis());
                db.insert("wowo_users", null, values);
            } else {
                db.update("wowo_users", values, "uid=" + user.getUid(), null);
            }
            cursor.close();

            application.getStoryCore().getRelationshipStore().updateUserInfo(user);

            if (my_uid > 0) {
                String nameColumn = "roster_remark_name";
                Cursor remark = writableDb.getDatabase().query("wowo_rosters",
                        new String[]{nameColumn, "_id"}, "friend_uid = " + user.getUid() + " AND my_uid=" + my_uid, null, null, null, null);
                long roster_id = 0;
                if (remark.moveToNext()) {
                    roster_id = remark.getLong(remark.getColumnIndex("_id"));
                    String remarkName = remark.getString(remark.getColumnIndex(nameColumn));
                    // The roster letter follows the user's own letter only while no remark is set,
                    // matching updateRosterRemark, where a remark drives the letter.
                    if (null == remarkName || remarkName.equals("")) {
                        ContentValues temp = new ContentValues();
                        temp.put("roster_letter", user.getLetter());
                        writableDb.getDatabase().update("wowo_rosters", temp,
                                "friend_uid = " + user.getUid() + " AND my_uid=" + my_uid, null);
                    }
                }
                remark.close();
                // This runs only when a roster row was found, so the document id is that row's _id.
                if (roster_id > 0 && null != application.getLoginUser()) {
                    Doc doc = new Doc();
                    doc.setDocId(roster_id);
                    doc.setType(4097);
                    doc.setChannel(4097);
                    // The content indexed here is the nickname, not the remark, even when a remark
                    // exists.
                    doc.setContent(user.getNickname());
                    //update doc
                    application.getSearchCore().newIndexer().indexDoc(application.getLoginUser().getUid(), doc);
                }
            }
            writableDb.getDatabase().setTransactionSuccessful();
            flag = true;
            context.getContentResolver().notifyChange(MessageDao.messageUri, null);
            context.getContentResolver().notifyChange(RosterStore.ROSTER_STATE_URI, null);
            context.getContentResolver().notifyChange(RosterStore.ROSTER_URI, null);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            // On an SQLException the transaction is rolled back here; any other exception also
            // rolls back and then propagates to the caller.
            writableDb.getDatabase().endTransaction();
        }
        return flag;
    }

    /**
     * Finds one of my_uid's roster entries whose user has the given username or telephone. The
     * account is passed as a bound argument for both placeholders. Because the WHERE clause tests
     * columns from wowo_users, rosters without a matching user row are dropped, so the left join
     * acts like an inner join. The avatar is selected but never copied into the result.
     */
    public User findUserByAccount(long my_uid, String account) {
        String sql = "SELECT a._id,a.uid,a.u_role,a.u_username,a.telephone,a.u_nickname,a.u_nickname,a.u_truename," +
                "a.u_sign,a.u_sex,a.u_avatar,a.u_email,a.u_address, b.roster_remark_name, b.roster_status, a.u_province, a.u_city " +
                "FROM wowo_rosters AS b LEFT JOIN wowo_users as a  ON b.friend_uid = uid WHERE  " +
                "(a.u_username= ? OR a.telephone = ?) " +
                "AND b.my_uid = " + my_uid;
        User user = null;
        Cursor cursor = this.dbHelper.getReadableDb().getDatabase().rawQuery(sql, new String[]{account, account});
        if (cursor.moveToNext()) {
            user = new User(cursor.getInt(cursor.getColumnIndex("_id")));
            user.setUid(cursor.getLong(cursor.getColumnIndex("uid")));
            user.setUsername(cursor.getString(cursor.getColumnIndex("u_username")));
            user.setNickname(cursor.getString(cursor.getColumnIndex("u_nickname")));
            user.setTruename(cursor.getString(cursor.getColumnIndex("u_truename")));
            user.setTelephone(cursor.getString(cursor.getColumnIndex("telephone")));
            user.setAddress(cursor.getString(cursor.getColumnIndex("u_address")));
            user.setProvince(cursor.getString(cursor.getColumnIndex("u_province")));
            user.setCity(cursor.getString(cursor.getColumnIndex("u_city")));
            user.setSex(cursor.getInt(cursor.getColumnIndex("u_sex")));
            user.setStatusMessage(cursor.getString(cursor.getColumnIndex("u_sign")));
            user.setRemarkName(cursor.getString(cursor.getColumnIndex("roster_remark_name")));
            user.setStatusType(cursor.getInt(cursor.getColumnIndex("roster_status")));
        }
        cursor.close();
        return user;
    }

    /**
     * Starts from the roster row for this owner and friend pair and joins the user row onto it. It
     * returns null when the pair has no roster row, and adds the roster status and permission to
     * the profile fields.
     */
    public Friend findFriend(long my_uid, long friend_uid) {
        String sql = "SELECT a._id,a.uid,a.u_role,a.u_username,a.telephone,a.u_nickname,a.u_truename," +
                "a.u_sign,a.u_sex,a.u_avatar,a.u_email,a.u_address, " +
                "a.u_province, a.u_city, " +
                "b.roster_remark_name, b.roster_status, b.permission,  " +
                "a.u_avatar " +
                "FROM wowo_rosters AS b LEFT JOIN wowo_users as a  ON b.friend_uid = a.uid " +
                " WHERE  b.friend_uid= " + friend_uid + " AND b.my_uid = " + my_uid;
        Friend user = null;
        Cursor cursor = this.dbHelper.getReadableDb().getDatabase().rawQuery(sql, null);
        if (cursor.moveToNext()) {
            user = new Friend(cursor.getInt(cursor.getColumnIndex("_id")));
            user.setUid(cursor.getLong(cursor.getColumnIndex("uid")));
            user.setUsername(cursor.getString(cursor.getColumnIndex("u_username")));
            user.setNickname(cursor.getString(cursor.getColumnIndex("u_nickname")));
            user.setTruename(cursor.getString(cursor.getColumnIndex("u_truename")));
            user.setTelephone(cursor.getString(cursor.getColumnIndex("telephone")));
            user.setAvatar(cursor.getString(cursor.getColumnIndex("u_avatar")));
            user.setAddress(cursor.getString(cursor.getColumnIndex("u_address")));
            user.setProvince(cursor.getString(cursor.getColumnIndex("u_province")));
            user.setCity(cursor.getString(cursor.getColumnIndex("u_city")));
            user.setSex(cursor.getInt(cursor.getColumnIndex("u_sex")));
            user.setStatusMessage(cursor.getString(cursor.getColumnIndex("u_sign")));
            user.setPermission(cursor.getInt(cursor.getColumnIndex("permission")));
            user.setStatusType(cursor.getInt(cursor.getColumnIndex("roster_status")));
            user.setRemarkName(cursor.getString(cursor.getColumnIndex("roster_remark_name")));
        }
        cursor.close();
        return user;
    }

    /**
     * Maps a cursor row positioned by the caller into a Friend, setting only fields whose column
     * exists in the cursor. For example, a cursor with just uid and u_nickname yields a Friend
     * with only those two fields set. This lets differently shaped queries share one reader. The
     * cursor is neither moved nor closed here.
     */
    public static Friend readFriend(Cursor cursor) {
        Friend user = new Friend();
        int columnIndex = cursor.getColumnIndex("uid");
        if (-1 != columnIndex) {
            user.setUid(cursor.getLong(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("_id");
        if (-1 != columnIndex) {
            // The id comes from whatever column the caller's query exposes as _id.
            user.setId(cursor.getLong(columnIndex));
        }
        if (-1 != cursor.getColumnIndex("u_nickname")) {
            user.setNickname(cursor.getString(cursor.getColumnIndex("u_nickname")));
        }
        if (-1 != (columnIndex = cursor.getColumnIndex("u_username"))) {
            user.setUsername(cursor.getString(columnIndex));
        }
        if (-1 != (columnIndex = cursor.getColumnIndex("roster_remark_name"))) {
            user.setRemarkName(cursor.getString(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("telephone");
        if (-1 != columnIndex) {
            user.setTelephone(cursor.getString(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("u_avatar");
        if (-1 != columnIndex) {
            user.setAvatar(cursor.getString(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("roster_letter");
        if (-1 != columnIndex) {
            user.setLetter(cursor.getString(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("telephone_nickname");
        if (-1 != columnIndex) {
            user.setTelephoneNickname(cursor.getString(columnIndex));
        }
        return user;
    }

    /**
     * Maps a cursor row into a Member in the same tolerant way as readFriend, adding sex,
     * signature and group role when those columns exist.
     */
    public static Member readMember(Cursor cursor) {
        Member user = new Member();
        int columnIndex = cursor.getColumnIndex("uid");
        if (columnIndex != -1) {
            user.setUid(cursor.getLong(columnIndex));
        }
        if ((columnIndex = cursor.getColumnIndex("u_nickname")) != -1) {
            user.setNickname(cursor.getString(columnIndex));
        }
        if ((columnIndex = cursor.getColumnIndex("u_sex")) != -1) {
            user.setSex(cursor.getInt(columnIndex));
        }
        if ((columnIndex = cursor.getColumnIndex("roster_remark_name")) != -1) {
            user.setRemarkName(cursor.getString(columnIndex));
        }

        if ((columnIndex = cursor.getColumnIndex("telephone")) != -1) {
            user.setTelephone(cursor.getString(columnIndex));
        }
        if ((columnIndex = cursor.getColumnIndex("u_avatar")) != -1) {
            user.setAvatar(cursor.getString(columnIndex));
        }
        if ((columnIndex = cursor.getColumnIndex("u_sign")) != -1) {
            user.setSign(cursor.getString(columnIndex));
        }
        if ((columnIndex = cursor.getColumnIndex("gr_role")) != -1) {
            // The stored integer is converted through Member.Role.valueOf, so the value in gr_role
            // must be one that this mapping accepts.
            user.setRole(Member.Role.valueOf(cursor.getInt(columnIndex)));
        }
        return user;
    }

    /**
     * Returns a user even when they are not in my_uid's roster. The owner filter sits in the
     * join's ON clause rather than in WHERE, so a missing roster row only leaves
     * roster_remark_name null. For example, for a stranger with a user row, the result has a null
     * remark instead of being null itself. It returns null only when no user row has that uid.
     */
    public User findRosterUser(long my_uid, long friend_uid) {
        SqliteWrapper readableDb = this.dbHelper.getReadableDb();
        String sql = "SELECT a._id, a.uid, a.u_role, a.u_username," +
                "telephone, a.u_nickname,u_truename, a.u_sign," +
                "u_sex, a.u_avatar,u_province, a.u_city, " +
                "a.u_email, a.u_address, " +
                "b.roster_remark_name " +
                "FROM wowo_users as a LEFT JOIN wowo_rosters as b ON a.uid = b.friend_uid " +
                "AND my_uid=" + my_uid + " WHERE  uid= " + friend_uid;
        User user = null;
        Cursor cursor = readableDb.getDatabase().rawQuery(sql, null);
        if (cursor.moveToNext()) {
            user = new User(cursor.getLong(cursor.getColumnIndex("_id")));
            user.setUid(cursor.getLong(cursor.getColumnIndex("uid")));
            user.setUsername(cursor.getString(cursor.getColumnIndex("u_username")));
            user.setNickname(cursor.getString(cursor.getColumnIndex("u_nickname")));
            user.setAvatar(cursor.getString(cursor.getColumnIndex("u_avatar")));
            user.setTruename(cursor.getString(cursor.getColumnIndex("u_truename")));
            user.setTelephone(cursor.getString(cursor.getColumnIndex("telephone")));
            user.setRemarkName(cursor.getString(cursor.getColumnIndex("roster_remark_name")));
            user.setAddress(cursor.getString(cursor.getColumnIndex("u_address")));
            user.setProvince(cursor.getString(cursor.getColumnIndex("u_province")));
            user.setCity(cursor.getString(cursor.getColumnIndex("u_city")));
            user.setSex(cursor.getInt(cursor.getColumnIndex("u_sex")));
            user.setStatusMessage(cursor.getString(cursor.getColumnIndex("u_sign")));
        }
        cursor.close();
        return user;
    }

    /**
     * Looks a user up by uid alone, with no roster join, so the result carries no remark. Despite
     * the parameter name, any uid can be passed.
     */
    public User findUser(long my_uid) {
        String sql = "SELECT a._id, a.uid, a.u_role, a.u_username," +
                "telephone, a.u_nickname,u_truename, a.u_sign," +
                "u_sex, a.u_avatar,u_province, a.u_city, " +
                "a.u_email, a.u_address FROM wowo_users as a  WHERE  uid= " + my_uid;
        User user = null;
        Cursor cursor = this.dbHelper.getReadableDb().getDatabase().rawQuery(sql, null);
        if (cursor.moveToNext()) {
            user = new User(cursor.getLong(cursor.getColumnIndex("_id")));
            user.setUid(cursor.getLong(cursor.getColumnIndex("uid")));
            user.setUsername(cursor.getString(cursor.getColumnIndex("u_username")));
            user.setNickname(cursor.getString(cursor.getColumnIndex("u_nickname")));
            user.setAvatar(cursor.getString(cursor.getColumnIndex("u_avatar")));
            user.setTruename(cursor.getString(cursor.getColumnIndex("u_truename")));
            user.setTelephone(cursor.getString(cursor.getColumnIndex("telephone")));
            user.setAddress(cursor.getString(cursor.getColumnIndex("u_address")));
            user.setProvince(cursor.getString(cursor.getColumnIndex("u_province")));
            user.setCity(cursor.getString(cursor.getColumnIndex("u_city")));
            user.setSex(cursor.getInt(cursor.getColumnIndex("u_sex")));
            user.setStatusMessage(cursor.getString(cursor.getColumnIndex("u_sign")));
        }
        cursor.close();
        return user;
    }

    /**
     * Reads one system account by sys_id, or returns null. The id is read back as a string,
     * matching the string uid that SystemAccount takes.
     */
    public SystemAccount findSystemAccount(long sys_id) {
        String sql = "SELECT a._sys_id, a.sys_id, a.sys_avatar1, a.sys_avatar2," +
                "sys_name FROM wowo_system_account as a  WHERE  sys_id= " + sys_id;
        SystemAccount sys = null;
        Cursor cursor = this.dbHelper.getReadableDb().getDatabase().rawQuery(sql, null);
        if (cursor.moveToNext()) {
            sys = new SystemAccount();
            sys.setUid(cursor.getString(cursor.getColumnIndex("sys_id")));
            sys.setNickname(cursor.getString(cursor.getColumnIndex("sys_name")));
            sys.setAvatar1(cursor.getString(cursor.getColumnIndex("sys_avatar1")));
            sys.setAvatar2(cursor.getString(cursor.getColumnIndex("sys_avatar2")));
        }
        cursor.close();
        return sys;
    }
}
