/*
 * Stores and reads IM groups and their memberships in a local SQLite database. The wowo_group
 * table holds one row per group, keyed by its server group_id. The wowo_group_rel table links user
 * ids to groups, with a role, letter, nickname and join time, and wowo_users supplies the profile
 * columns joined into member queries. Writers take the writable database, return false if it is
 * read-only, usually wrap their statements in a transaction, and before committing notify groupUri
 * or groupUri plus "/" plus the group id, which are the URIs the query methods register on the
 * cursors they return. Saves look up the row first and then update or insert, keyed on group_id or
 * on uid plus group_id, so repeating a save does not add duplicate rows.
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
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.core.entity.meet.Member;
import com.lorvofen.wemeet.im.util.CommonUtils;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.search.core.entity.Doc;

import java.util.ArrayList;
import java.util.List;

/**
 * Each instance keeps only the database helper, its Context and the application object, so every
 * method reads or writes the database afresh and carries nothing between calls.
 */
public class GroupDao {

    /**
     * Base URI for change notifications: group-list cursors register on it as is, while member
     * cursors register on it with "/" and the group id appended, and writers notify whichever form
     * matches the rows they touched.
     */
    public final static Uri groupUri = Uri.parse("content://com.lorvofen.wemeet.core.provider.group");

    /**
     * Source of the readable and writable SqliteWrapper; each method asks for one at the start of
     * its call instead of keeping a database reference.
     */
    private DatabaseHelper dbHolder;

    private Context context;

    /**
     * Used only by updateGroupName, to find the logged-in user and reach the search indexer.
     */
    private WeMeetApplication application;


    /**
     * The cast requires the helper's application context to be a WeMeetApplication; any other
     * Application class makes construction throw ClassCastException.
     */
    public GroupDao(ImDatabaseHelper imdb) {
        dbHolder = imdb;
        context = imdb.getContext();
        application = (WeMeetApplication) context.getApplicationContext();

    }

    /**
     * Marks the group row with g_status 0 and clears its dependent rows in one transaction.
     * Returns false when the database is read-only or any exception is thrown. When no row has
     * this group id nothing is written, but the URIs are still notified and true is returned.
     */
    public boolean deleteGroup(long gid) {
        boolean res = true;
        SqliteWrapper db = dbHolder.getWritableDb();
        if (!db.getDatabase().isReadOnly()) {
            try {
                db.getDatabase().beginTransaction();
                // The row is read before anything is changed because its g_type decides whether
                // child-group rows are deleted below.
                String sql = "SELECT * FROM wowo_group as a WHERE a.group_id=" + gid;
                Cursor cursor = db.getDatabase().rawQuery(sql, null);
                if (cursor.moveToNext()) {
                    // mark the group as closed and drop its children, members, messages and recents
                    ContentValues values = new ContentValues();
                    values.put("g_status", 0);
                    db.getDatabase().update("wowo_group", values, "group_id = ? ",
                            new String[]{String.valueOf(gid)});
                    // Child-group rows are removed only for g_type 0; for every other type they
                    // are left in place.
                    int type = cursor.getInt(cursor.getColumnIndex("g_type"));
                    if (type == 0) {
                        db.getDatabase().delete("wowo_children_group", "group_id = ? ",
                                new String[]{String.valueOf(gid)});
                    }
                    db.getDatabase().delete("wowo_group_rel", "group_id = ? ",
                            new String[]{String.valueOf(gid)});
                    // Only group messages of type 2 or 3 are deleted, and recents of type 150 or
                    // 140 are kept; rows of other types for this group survive.
                    db.getDatabase().delete("wowo_group_msgs", "type IN (2, 3) AND group_id = ? ",
                            new String[]{String.valueOf(gid)});
                    db.getDatabase().delete("wowo_recents", "group_id = ? AND type NOT IN(150,140)",
                            new String[]{String.valueOf(gid)});
                }
                cursor.close();
                // Four URIs are notified: the group list, this group's message URI, the whole
                // group-message URI and the roster state, so observers of each of these views are
                // told to reload.
                context.getContentResolver().notifyChange(groupUri, null);
                Uri uri = Uri.parse(MessageDao.groupMessageUri + "/" + gid);
                context.getContentResolver().notifyChange(uri, null);
                context.getContentResolver().notifyChange(MessageDao.groupMessageUri, null);
                context.getContentResolver().notifyChange(RosterStore.ROSTER_STATE_URI, null);
                // Marking success comes after the notifications, so an exception thrown by a
                // notify call lands in the generic catch, sets res to false and lets finally roll
                // the transaction back.
                db.getDatabase().setTransactionSuccessful();

            } catch (SQLException e) {
                e.printStackTrace();
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                res = false;
            } finally {
                db.getDatabase().endTransaction();
            }
        } else {
            res = false;
        }
        return res;
    }


    /**
     * A gid of 0 or a null or empty avatar returns false before the database is opened. The update
     * runs without a transaction, and it returns true even when no row has this gid, because
     * update simply matches nothing.
     */
    public boolean updateAvatar(long gid, String avatar) {
        if (gid == 0 || avatar == null || avatar.equals(""))
            return false;
        SqliteWrapper db = dbHolder.getWritableDb();
        if (!db.getDatabase().isReadOnly()) {
            try {
                ContentValues values = new ContentValues();
                // group_id is also put into the values, but it equals the where-clause value, so
                // the key column is rewritten with the same number.
                values.put("group_id", gid);
                values.put("g_avatar", avatar);
                db.getDatabase().update("wowo_group", values, "group_id=" + gid, null);
                Uri uri = Uri.parse(groupUri + "/" + gid);
                context.getContentResolver().notifyChange(uri, null);
                return true;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return false;
    }


    /**
     * Saves the new name with a letter index computed from it, then re-indexes the group for
     * search. The same query that finds the row also returns its local _id and stored g_type,
     * which the search document needs. It returns true whenever no SQLException occurs, including
     * when no row matched and nothing was written.
     */
    public boolean updateGroupName(long gid, String groupName) {
        if (gid == 0 || groupName == null || groupName.equals(""))
            return false;

        SqliteWrapper db = dbHolder.getWritableDb();
        if (!db.getDatabase().isReadOnly()) {

            try {
                String letter = CommonUtils.getLetterIndex(groupName);
                ContentValues values = new ContentValues();
                values.put("group_id", gid);
                values.put("g_name", groupName);
                values.put("g_letter", letter);

                // Both stay 0 when no row matches; localId 0 then skips the indexing block, so an
                // unknown gid is never indexed.
                long localId = 0;
                int storedType = 0;
                String querySql = "SELECT _id, g_type FROM wowo_group as a WHERE a.group_id=" + gid;
                Cursor cursor = db.getDatabase().rawQuery(querySql, null);
                if (cursor.moveToNext()) {
                    localId = cursor.getLong(cursor.getColumnIndex("_id"));
                    storedType = cursor.getInt(cursor.getColumnIndex("g_type"));
                    // The update runs only when the row exists, so a rename never inserts a group.
                    db.getDatabase().update("wowo_group", values, "group_id=" + gid, null);
                }
                cursor.close();
                Group group = new Group();
                group.setName(groupName);
                group.setGid(gid);
                group.setLetter(letter);
                group.setType(storedType);
                // Indexing needs a stored row and a logged-in user; without a logged-in user the
                // rename is saved and observers notified, but the search index keeps the old name.
                if (localId > 0) {
                    if (application.getLoginUser() != null) {
                        Doc doc = new Doc();
                        // The document is keyed by the local _id rather than the server gid, which
                        // is the same value that listGroupsAfter returns as the local id.
                        doc.setDocId(localId);
                        // The type here comes from the stored row, read together with its _id.
                        doc.setType(group.getType() == 2 ? 8196 : 8195);
                        // g_type 2 gives 8196 for both type and channel; any other stored type
                        // gives 8195.
                        doc.setChannel(group.getType() == 2 ? 8196 : 8195);
                        doc.setContent(group.getName());
                        // The index entry is written under the logged-in user's uid.
                        application.getSearchCore().newIndexer().indexDoc(application.getLoginUser().getUid(), doc);
                    }
                }
                Uri uri = Uri.parse(groupUri + "/" + gid);
                context.getContentResolver().notifyChange(uri, null);
                context.getContentResolver().notifyChange(RosterStore.ROSTER_STATE_URI, null);
                return true;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return false;
    }


    /**
     * Writes only the fields that carry a value: the name together with its letter when the name
     * is not null, and type, status and capacity when each is above -1, so -1 leaves a column
     * unchanged. Avatar and member count are never written here. A gid of 0 or below returns false
     * without opening the database, and a gid with no row is not inserted but still yields true.
     */
    public boolean updateGroup(Group group) {
        boolean res = false;
        if (group.getGid() > 0) {
            SqliteWrapper db = dbHolder.getWritableDb();
            if (!db.getDatabase().isReadOnly()) {
                try {
                    db.getDatabase().beginTransaction();
                    ContentValues values = new ContentValues();
                    values.put("group_id", group.getGid());
                    if (group.getName() != null) {
                        values.put("g_name", group.getName());
                        // The letter is copied from the Group as given, not derived from the name,
                        // so a null letter stores null next to the new name.
                        values.put("g_letter", group.getLetter());
                    }
                    if (group.getType() > -1) {
                        values.put("g_type", group.getType());
                    }
                    if (group.getStatus() > -1) {
                        values.put("g_status", group.getStatus());
                    }
                    if (group.getCapacityNum() > -1) {
                        values.put("g_total_num", group.getCapacityNum());
                    }
                    String querySql = "SELECT _id FROM wowo_group as a WHERE a.group_id=" + group.getGid();
                    Cursor cursor = db.getDatabase().rawQuery(querySql, null);
                    if (cursor.moveToNext()) {
                        db.getDatabase().update("wowo_group", values, "group_id=" + group.getGid(), null);
                    }
                    cursor.close();
                    res = true;
                    context.getContentResolver().notifyChange(groupUri, null);
                    db.getDatabase().setTransactionSuccessful();
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    db.getDatabase().endTransaction();
                }
            }
        }
        return res;
    }


    /**
     * Returns false in only one case: the group row exists, the user row exists, and no relation
     * row links them. A missing group or a missing user both leave res at true; for example an
     * unknown gid returns true without querying the user table.
     */
    public boolean isGroupAndUserExist(long userId, long gid) {
        boolean res = true;
        SqliteWrapper db = dbHolder.getReadableDb();
        String sql = "SELECT * FROM wowo_group  WHERE group_id=" + gid;
        Cursor cursor = db.getDatabase().rawQuery(sql, null);
        boolean isGroupExist = false;
        if (cursor.moveToNext()) {
            isGroupExist = true;

        }
        cursor.close();
        if (isGroupExist) {
            sql = "SELECT * FROM wowo_users  WHERE uid=" + userId;
            cursor = db.getDatabase().rawQuery(sql, null);
            boolean isUserExist = false;
            if (cursor.moveToNext()) {
                isUserExist = true;

            }
            cursor.close();
            if (isUserExist) {
                // The inner join means the relation row only counts if the matching wowo_users row
                // is present too, which the previous query has already confirmed.
                sql = "SELECT * FROM wowo_users as a INNER JOIN wowo_group_rel as b ON a.uid = b.uid WHERE b.group_id="
                        + gid + " AND b.uid= " + userId;
                cursor = db.getDatabase().rawQuery(sql, null);
                if (!cursor.moveToNext()) {
                    res = false;
                }
                cursor.close();
            }
        }
        return res;
    }



    /**
     * True as soon as any relation row links the user and the group; gr_status is not checked, and
     * the group row itself need not exist.
     */
    public boolean isMember(long userId, long gid) {
        boolean res = false;
        SqliteWrapper db = dbHolder.getReadableDb();
        String querySql = "SELECT * FROM wowo_group_rel as a WHERE a.group_id=" + gid + " AND a.uid= " + userId;
        Cursor cursor = db.getDatabase().rawQuery(querySql, null);
        if (cursor.moveToNext()) {
            res = true;
        }
        cursor.close();
        return res;
    }

    /**
     * Returns null when no row has this group id. Only the eight columns read below are copied, so
     * the local id, letter and category of the returned Group are not set here.
     */
    public Group getGroup(long gid) {
        Group group = null;
        SqliteWrapper db = dbHolder.getReadableDb();
        String querySql = "SELECT * FROM wowo_group as a  WHERE a.group_id = " + gid + " LIMIT 1";
        Cursor cursor = db.getDatabase().rawQuery(querySql, null);
        if (cursor.moveToNext()) {
            group = new Group();
            group.setGid(cursor.getLong(cursor.getColumnIndex("group_id")));
            group.setName(cursor.getString(cursor.getColumnIndex("g_name")));
            group.setType(cursor.getInt(cursor.getColumnIndex("g_type")));
            group.setStatus(cursor.getInt(cursor.getColumnIndex("g_status")));
            group.setAvatar(cursor.getString(cursor.getColumnIndex("g_avatar")));
            group.setCapacityNum(cursor.getInt(cursor.getColumnIndex("g_total_num")));
            group.setMemberNum(cursor.getInt(cursor.getColumnIndex("g_user_num")));
            group.setAddTime(cursor.getLong(cursor.getColumnIndex("g_addtime")));
        }
        cursor.close();
        return group;
    }



    /**
     * Same mapping as getGroup but looked up by the local _id; the server gid comes from the row
     * itself.
     */
    public Group getGroupByLocalId(long localId) {
        Group group = null;
        SqliteWrapper db = dbHolder.getReadableDb();
        String sql = "SELECT * FROM wowo_group as a  WHERE a._id = " + localId + " LIMIT 1";
        Cursor cursor = db.getDatabase().rawQuery(sql, null);
        if (cursor.moveToNext()) {
            group = new Group();
            group.setGid(cursor.getLong(cursor.getColumnIndex("group_id")));
            group.setName(cursor.getString(cursor.getColumnIndex("g_name")));
            group.setType(cursor.getInt(cursor.getColumnIndex("g_type")));
            group.setStatus(cursor.getInt(cursor.getColumnIndex("g_status")));
            group.setAvatar(cursor.getString(cursor.getColumnIndex("g_avatar")));
            group.setCapacityNum(cursor.getInt(cursor.getColumnIndex("g_total_num")));
            group.setMemberNum(cursor.getInt(cursor.getColumnIndex("g_user_num")));
            group.setAddTime(cursor.getLong(cursor.getColumnIndex("g_addtime")));
        }
        cursor.close();
        return group;
    }


    /**
     * Counts relation rows at call time, so the result can differ from the stored g_user_num,
     * which is refreshed only by removeMember, updateUserGroups and syncMembers.
     */
    public int countMembers(long gid) {
        int count = 0;
        SqliteWrapper db = dbHolder.getReadableDb();
        String querySql = "SELECT COUNT(*) as num FROM wowo_group_rel WHERE group_id=" + gid;
        Cursor cursor = db.getDatabase().rawQuery(querySql, null);
        if (cursor.moveToNext()) {
            count = cursor.getInt(cursor.getColumnIndex("num"));
        }
        cursor.close();
        return count;
    }


    /**
     * Updates the group row if its group_id exists, otherwise inserts it, and returns the local
     * _id. A null group or a gid of 0 or below returns 0 without touching the database. Name with
     * letter, avatar, type and status of 0 or above, and member count above 0 are written only
     * when set. g_addtime is written only on insert, so an update never changes the stored add
     * time.
     */
    private long saveGroupRow(SqliteWrapper db, Group group) {
        long localId = 0;
        if (group != null && group.getGid() > 0) {
            ContentValues values = new ContentValues();
            values.put("group_id", group.getGid());
            if (group.getName() != null) {
                values.put("g_name", group.getName());
                values.put("g_letter", group.getLetter());
            }
            if (group.getType() >= 0) {
                values.put("g_type", group.getType());
            }
            if (group.getAvatar() != null) {
                values.put("g_avatar", group.getAvatar());
            }
            if (group.getStatus() >= 0) {
                values.put("g_status", group.getStatus());
            }
            // Capacity is written on every call, whatever value the Group holds, unlike the
            // conditional fields around it.
            values.put("g_total_num", group.getCapacityNum());
            if (group.getMemberNum() > 0) {
                values.put("g_user_num", group.getMemberNum());
            }
            String querySql = "SELECT _id FROM wowo_group as a WHERE a.group_id=" + group.getGid();
            Cursor cursor = db.getDatabase().rawQuery(querySql, null);
            if (cursor.moveToNext()) {
                localId = cursor.getLong(cursor.getColumnIndex("_id"));
                db.getDatabase().update("wowo_group", values, "group_id=" + group.getGid(), null);
            } else {
                if (group.getAddTime() > 0) {
                    // times of up to 10 digits are in seconds
                    if(String.valueOf(group.getAddTime()).length() <= 10){
                        // For example an add time of 1500000000 has ten digits and is stored as
                        // 1500000000000, while a thirteen-digit value such as 1500000000000 is
                        // stored unchanged.
                        values.put("g_addtime", group.getAddTime() * 1000);
                    }else {
                        values.put("g_addtime", group.getAddTime());
                    }
                    Logger.logInfo("-->" + values.getAsLong("g_addtime"));
                }
                // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, and
                // that value is what the method returns.
                localId = db.getDatabase().insert("wowo_group", null, values);
            }
            cursor.close();
        }
        return localId;
    }


    /**
     * Performs the same group update-or-insert as saveGroupRow, then makes sure userId has a
     * relation row for the group with gr_status 1. Only uid, group_id and status are written to
     * that row, so an existing row keeps its role, letter and nickname. gr_dateline is set only
     * when the row is created, so a repeat save keeps the original join time.
     */
    private long saveGroupWithMember(long userId, SqliteWrapper db, Group group) {
        long localId = 0;
        if (group.getGid() > 0) {
            ContentValues values = new ContentValues();
            values.put("group_id", group.getGid());
            if (group.getName() != null) {
                values.put("g_name", group.getName());
                values.put("g_letter", group.getLetter());
            }
            if (group.getType() >= 0) {
                values.put("g_type", group.getType());
            }
            if (group.getAvatar() != null) {
                values.put("g_avatar", group.getAvatar());
            }
            if (group.getStatus() >= 0) {
                values.put("g_status", group.getStatus());
            }
            values.put("g_total_num", group.getCapacityNum());
            if (group.getMemberNum() > 0) {
                values.put("g_user_num", group.getMemberNum());
            }
            String querySql = "SELECT _id FROM wowo_group as a WHERE a.group_id=" + group.getGid();
            Cursor cursor = db.getDatabase().rawQuery(querySql, null);
            if (cursor.moveToNext()) {
                localId = cursor.getLong(cursor.getColumnIndex("_id"));
                db.getDatabase().update("wowo_group", values, "group_id=" + group.getGid(), null);
            } else {
                if (group.getAddTime() > 0) {
                    // times of up to 10 digits are in seconds
                    if(String.valueOf(group.getAddTime()).length() <= 10){
                        values.put("g_addtime", group.getAddTime() * 1000);
                    }else {
                        values.put("g_addtime", group.getAddTime());
                    }
                    Logger.logInfo("-->" + values.getAsLong("g_addtime"));
                }
                localId = db.getDatabase().insert("wowo_group", null, values);
            }
            cursor.close();
            // The relation row is looked up by uid and group id together, so one user can belong
            // to many groups, and the same pair always maps to a single row.
            querySql = "SELECT uid FROM wowo_group_rel WHERE  uid= " + userId + " AND group_id=" + group.getGid();
            cursor = db.getDatabase().rawQuery(querySql, null);
            values = new ContentValues();
            values.put("uid", userId);
            values.put("group_id", group.getGid());
            values.put("gr_status", 1);
            if (!cursor.moveToNext()) {
                values.put("gr_dateline", System.currentTimeMillis());
                db.getDatabase().insert("wowo_group_rel", null, values);
            } else {
                db.getDatabase().update("wowo_group_rel", values, "uid= " + userId + " AND group_id=" + group.getGid(), null);
            }
            cursor.close();
        }
        return localId;
    }



    /**
     * Applies one user's group joins and leaves in a single transaction: each added group is saved
     * with the user as a member, and for each removed group the user's relation row is deleted and
     * g_user_num recounted. The wowo_group rows of removed groups are kept. A null list throws
     * NullPointerException, which is not caught here; finally then ends the transaction without
     * success.
     */
    public boolean updateUserGroups(long userId, List<Group> addGroups, List<Group> removeGroups) {
        SqliteWrapper db = dbHolder.getWritableDb();
        boolean res = false;
        if (!db.getDatabase().isReadOnly()) {
            try {
                db.getDatabase().beginTransaction();
                for (Group group : addGroups)
                    saveGroupWithMember(userId, db, group);
                for (Group group : removeGroups) {
                    db.getDatabase().delete("wowo_group_rel", "uid=" + userId + " AND group_id=" + group.getGid(),
                            null);
                    //update users number
                    String querySql = "SELECT COUNT(*) as num FROM wowo_group_rel WHERE  group_id=" + group.getGid();
                    Cursor cursor = db.getDatabase().rawQuery(querySql, null);
                    // COUNT(*) always yields one row, so this branch runs for every removed group;
                    // for example three relation rows before the delete give a stored g_user_num
                    // of 2 afterwards.
                    if (cursor.moveToNext()) {
                        ContentValues values = new ContentValues();
                        int count = cursor.getInt(cursor.getColumnIndex("num"));
                        values.put("g_user_num", count);
                        values.put("group_id", group.getGid());
                        db.getDatabase().update("wowo_group", values, "group_id=" + group.getGid(), null);
                    }
                    cursor.close();
                }
                res = true;
                context.getContentResolver().notifyChange(RosterStore.ROSTER_STATE_URI, null);
                context.getContentResolver().notifyChange(groupUri, null);
                db.getDatabase().setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.getDatabase().endTransaction();
            }
        }
        return res;
    }

    /**
     * Inserts a relation row for each member not yet in the group; members already present are
     * skipped, so their stored role, letter and nickname are not updated. A null list writes
     * nothing but still commits and returns true. Only the bare groupUri is notified.
     */
    public boolean addMembers(long gid, List<Member> members) {
        SqliteWrapper db = dbHolder.getWritableDb();
        boolean res = false;
        if (!db.getDatabase().isReadOnly()) {
            try {
                db.getDatabase().beginTransaction();
                if (members != null) {
                    ContentValues values = null;
                    for (Member user : members) {
                        String querySql = "SELECT uid FROM wowo_group_rel  WHERE uid = " + user.getUid() + " AND group_id=" + gid;
                        Cursor cursor = db.getDatabase().rawQuery(querySql, null);
                        if (!cursor.moveToNext()) {
                            values = new ContentValues();
                            values.put("uid", user.getUid());
                            values.put("group_id", gid);
                            values.put("gr_letter", user.getLetter());
                            values.put("gr_nickname", user.getNickname());
                            // The role is stored as its enum ordinal, and the role filters in the
                            // member queries compare against ordinals too, so reordering the
                            // Member.Role constants would change how every stored row is read.
                            values.put("gr_role", user.getRole().ordinal());
                            values.put("gr_status", 1);
                            // The local insert time in milliseconds, which queryMembersOrdered and
                            // queryMembersExcludingUser use to order members within a role.
                            values.put("gr_dateline", System.currentTimeMillis());
                            db.getDatabase().insert("wowo_group_rel", null, values);
                        }
                        cursor.close();
                    }
                }
                res = true;
                context.getContentResolver().notifyChange(groupUri, null);
                db.getDatabase().setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.getDatabase().endTransaction();
            }
        }
        return res;
    }


    /**
     * Saves the group row through saveGroupRow, then inserts relation rows for those of its
     * members who are not yet linked, all in one transaction. Existing relation rows are left
     * unchanged, and g_user_num is not recounted; it only takes the member count carried by the
     * Group when that is above 0.
     */
    public boolean saveGroupWithMembers(Group group) {
        SqliteWrapper db = dbHolder.getWritableDb();
        boolean res = false;
        if (!db.getDatabase().isReadOnly()) {
            try {
                db.getDatabase().beginTransaction();
                saveGroupRow(db, group);
                if (group.getMembers() != null) {
                    ContentValues values = null;
                    String querySql = null;
                    Cursor cursor = null;
                    for (Member user : group.getMembers()) {
                        querySql = "SELECT uid FROM wowo_group_rel  WHERE uid = " + user.getUid() + " AND group_id=" + group.getGid();
                        cursor = db.getDatabase().rawQuery(querySql, null);
                        if (!cursor.moveToNext()) {
                            values = new ContentValues();
                            values.put("uid", user.getUid());
                            values.put("group_id", group.getGid());
                            values.put("gr_letter", user.getLetter());
                            values.put("gr_nickname", user.getNickname());
                            values.put("gr_role", user.getRole().ordinal());
                            values.put("gr_status", 1);

                            values.put("gr_dateline", System.currentTimeMillis());
                            db.getDatabase().insert("wowo_group_rel", null, values);
                        }
                        cursor.close();
                    }
                }
                res = true;
                context.getContentResolver().notifyChange(groupUri, null);
                db.getDatabase().setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.getDatabase().endTransaction();
            }
        }
        return res;
    }


    /**
     * Returns the caller's active groups of one type, status 1, sorted by letter; the caller must
     * close the cursor. The filter on b.uid drops rows where the left join found no relation, so
     * only groups the user belongs to appear. The selected columns cover every column
     * groupFromCursor reads, and the cursor is registered on groupUri so notifications there mark
     * it for reload.
     */
    public Cursor queryGroupsByType(long uid, int type) {
        String sql = "SELECT a._id, a.group_id, a.g_name, a.g_addtime, a.g_total_num, a.g_user_num, a.g_avatar, a.g_status, a.g_category, a.g_type, b.uid"
                + " FROM wowo_group as a LEFT JOIN wowo_group_rel as b ON a.group_id = b.group_id"
                + " WHERE b.uid=" + uid + " AND a.g_type = " + type
                + " AND a.g_status = 1"
                + " ORDER BY a.g_letter ASC";
        SqliteWrapper db = dbHolder.getReadableDb();
        Cursor cursor = db.getDatabase().rawQuery(sql, null);
        cursor.setNotificationUri(context.getContentResolver(), groupUri);
        return cursor;
    }


    /**
     * Returns the user's active groups whose local _id is above afterId, in ascending _id order,
     * so passing the largest _id of one result as the next afterId returns only rows added since;
     * afterId 0 returns all of them. Only the name, local id and type of each Group are filled.
     */
    public List<Group> listGroupsAfter(long uid, long afterId) {
        String sql = "SELECT a._id, a.g_name, a.g_type"
                + " FROM wowo_group as a  LEFT JOIN wowo_group_rel as b ON a.group_id = b.group_id "
                + " WHERE  b.uid=" + uid
                + " AND a.g_status = 1"
                + " AND a._id > " + afterId
                + " ORDER BY a._id ASC";
        SqliteWrapper db = dbHolder.getReadableDb();
        Cursor cursor = db.getDatabase().rawQuery(sql, null);
        List<Group> groupList = new ArrayList<Group>();
        while (cursor.moveToNext()) {
            Group group = new Group();
            group.setName(cursor.getString(cursor.getColumnIndex("g_name")));
            group.setLocalId(cursor.getLong(cursor.getColumnIndex("_id")));
            group.setType(cursor.getInt(cursor.getColumnIndex("g_type")));
            groupList.add(group);
        }
        cursor.close();
        return groupList;
    }


    /**
     * A limit of 0 means the query carries no LIMIT clause, so every member with the role is
     * returned.
     */
    public Cursor queryMembers(long myUid, long gid, Member.Role memberRole) {
        return queryMemberCursor(myUid, gid, memberRole, 0);
    }


    /**
     * Reads the cursor into Member objects through RosterDao.readMember and closes it; a limitNum
     * of 0 or below returns all matching members.
     */
    public List<Member> getMembers(long myUid, long gid, Member.Role memberRole, int limitNum) {
        List<Member> users = new ArrayList<Member>();
        Cursor cursor = queryMemberCursor(myUid, gid, memberRole, limitNum);
        while (cursor.moveToNext()) {
            Member user = RosterDao.readMember(cursor);
            users.add(user);
        }
        cursor.close();
        return users;
    }


    /**
     * Lists the members of one group who hold one role, sorted by letter. The user columns and the
     * remark name the viewing user gave each member come in through left joins, so a relation row
     * with no wowo_users or roster row still appears, with nulls in those columns. limitNum 5
     * appends " LIMIT 5"; 0 or a negative value appends nothing. The cursor watches the per-group
     * URI, and the caller must close it.
     */
    public Cursor queryMemberCursor(long myUid, long gid, Member.Role memberRole, int limitNum) {
        SqliteWrapper db = dbHolder.getReadableDb();
        String querySql = "SELECT ";

        querySql = querySql + "b._id, b.uid, b.u_nickname, b.u_avatar, b.telephone, b.u_username, c.roster_remark_name, a.gr_letter, a.gr_role"
                + " FROM wowo_group_rel AS a LEFT JOIN wowo_users AS b ON b.uid = a.uid"
                + " LEFT JOIN wowo_rosters as c ON a.uid = c.friend_uid AND c.my_uid = " + myUid

                + " WHERE a.group_id=" + gid
                + " AND a.gr_role = " + memberRole.ordinal()
                + " ORDER BY a.gr_letter ASC "
                + (limitNum > 0 ? (" LIMIT " + limitNum) : "");

        Cursor cursor = db.getDatabase().rawQuery(querySql, null);
        cursor.setNotificationUri(context.getContentResolver(), Uri.parse(groupUri.toString() + "/" + gid));
        return cursor;
    }


    /**
     * Lists every member of the group regardless of role. itemArray 2 sorts by letter; any other
     * value sorts by role ordinal descending, so higher-ordinal roles come first, and then by join
     * time ascending within a role.
     */
    public Cursor queryMembersOrdered(long myUid, long gid, int itemArray) {
        SqliteWrapper db = dbHolder.getReadableDb();
        String querySql = "SELECT ";

        querySql = querySql + "b._id, b.uid, b.u_nickname, b.u_avatar, b.telephone, b.u_username, c.roster_remark_name, a.gr_letter, a.gr_role"
                + " FROM wowo_group_rel AS a LEFT JOIN wowo_users AS b ON b.uid = a.uid"
                + " LEFT JOIN wowo_rosters as c ON a.uid = c.friend_uid AND c.my_uid = " + myUid
                + " WHERE a.group_id=" + gid
                + "  ORDER BY " + (itemArray == 2 ? "a.gr_letter ASC " : "a.gr_role DESC, a.gr_dateline ASC");

        Cursor cursor = db.getDatabase().rawQuery(querySql, null);
        cursor.setNotificationUri(context.getContentResolver(), Uri.parse(groupUri.toString() + "/" + gid));
        return cursor;
    }

    /**
     * Same query and ordering as queryMembersOrdered, with the viewing user's own relation row
     * left out.
     */
    public Cursor queryMembersExcludingUser(long myUid, long gid, int itemArray) {
        SqliteWrapper db = dbHolder.getReadableDb();
        String querySql = "SELECT ";

        querySql = querySql + "b._id, b.uid, b.u_nickname, b.u_avatar, b.telephone, b.u_username, c.roster_remark_name, a.gr_letter, a.gr_role"
                + " FROM wowo_group_rel AS a LEFT JOIN wowo_users AS b ON b.uid = a.uid"
                + " LEFT JOIN wowo_rosters as c ON a.uid = c.friend_uid AND c.my_uid = " + myUid
                + " WHERE a.group_id=" + gid
                + "  AND a.uid != " + myUid
                + " ORDER BY " + (itemArray == 2 ? "a.gr_letter ASC " : "a.gr_role DESC, a.gr_dateline ASC");

        Cursor cursor = db.getDatabase().rawQuery(querySql, null);
        cursor.setNotificationUri(context.getContentResolver(), Uri.parse(groupUri.toString() + "/" + gid));
        return cursor;
    }


    /**
     * Returns the first relation row whose role is MEMBER_ROLE_CREATOR, or null when none exists.
     * The query has no ORDER BY, so if several rows held that role, which one is returned is not
     * fixed. Unlike the member cursors it also selects u_sex and u_sign.
     */
    public Member getOwner(long myUid, long gid) {
        SqliteWrapper db = dbHolder.getReadableDb();
        String querySql = "SELECT b.uid, b.u_nickname, b.u_avatar, b.u_username, b.telephone, b.u_sex, c.roster_remark_name, a.gr_role, a.gr_letter, b.u_sign"
                + " FROM wowo_group_rel AS a LEFT JOIN wowo_users AS b ON b.uid = a.uid"
                + " LEFT JOIN wowo_rosters as c ON b.uid = c.friend_uid AND c.my_uid = " + myUid
                + "  WHERE "
                + " a.group_id=" + gid + " AND a.gr_role = "
                + Member.Role.MEMBER_ROLE_CREATOR.ordinal() + "  LIMIT 1";
        Member owner = null;
        Cursor cursor = db.getDatabase().rawQuery(querySql, null);
        if (cursor.moveToNext()) {
            owner = RosterDao.readMember(cursor);
        }
        cursor.close();
        return owner;
    }


    /**
     * Returns the given user's own membership in the group with profile columns, or null when the
     * user has no relation row there; no roster join is made, so no remark name is selected.
     */
    public Member getMember(long myUid, long gid) {
        SqliteWrapper db = dbHolder.getReadableDb();
        String querySql = "SELECT b.uid, b.u_nickname, b.u_avatar, b.u_username, b.telephone, a.gr_role, a.gr_letter, b.u_sign"
                + " FROM wowo_group_rel AS a LEFT JOIN wowo_users AS b ON b.uid = a.uid"
                + "  WHERE a.uid = " + myUid + " AND a.group_id=" + gid
                + "  LIMIT 1";
        Member owner = null;
        Cursor cursor = db.getDatabase().rawQuery(querySql, null);
        if (cursor.moveToNext()) {
            owner = RosterDao.readMember(cursor);
        }
        cursor.close();
        return owner;
    }


    /**
     * With updateMemberCount false the relation row is not deleted: the user stays in
     * wowo_group_rel and only the later deletes run. With removeRecent true the user's recents for
     * the group are removed except type 140. Type-140 system messages and invites for this user
     * and group are always deleted. All of it runs in one transaction.
     */
    public boolean removeMember(long gid, long uid, boolean updateMemberCount, boolean removeRecent) {
        SqliteWrapper db = dbHolder.getWritableDb();
        boolean res = false;
        if (!db.getDatabase().isReadOnly()) {
            try {
                db.getDatabase().beginTransaction();
                if (updateMemberCount) {
                    db.getDatabase().delete("wowo_group_rel", "uid=" + uid + " AND group_id=" + gid,
                            null);
                    //update users number
                    String querySql = "SELECT COUNT(*) as num FROM wowo_group_rel WHERE  group_id=" + gid;
                    Cursor cursor = db.getDatabase().rawQuery(querySql, null);
                    if (cursor.moveToNext()) {
                        ContentValues values = new ContentValues();
                        int count = cursor.getInt(cursor.getColumnIndex("num"));
                        values.put("g_user_num", count);
                        values.put("group_id", gid);
                        // The recount follows the delete, so one removal from five relation rows
                        // stores 4.
                        db.getDatabase().update("wowo_group", values, "group_id=" + gid, null);
                    }
                    cursor.close();
                }
                if (removeRecent)
                    db.getDatabase().delete("wowo_recents", "my_uid=" + uid + " AND group_id=" + gid + " AND type != 140",
                            null);
                // system messages and invites
                db.getDatabase().delete("wowo_system_msgs", "my_uid=" + uid + " AND group_id=" + gid + " AND type=140",
                        null);
                db.getDatabase().delete("wowo_invite", "my_uid = ? AND group_id = ?",
                        new String[]{String.valueOf(uid), String.valueOf(gid)});
                res = true;
                context.getContentResolver().notifyChange(Uri.parse(groupUri + "/" + gid), null);
                context.getContentResolver().notifyChange(RosterStore.ROSTER_STATE_URI, null);
                db.getDatabase().setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.getDatabase().endTransaction();
            }
        }
        return res;
    }


    /**
     * Stores the role ordinal on the relation row. It returns true even when the user has no row
     * in the group, since the update then matches nothing.
     */
    public boolean updateMemberRole(long gid, long uid, Member.Role role) {
        boolean res = false;
        SqliteWrapper db = dbHolder.getWritableDb();
        if (!db.getDatabase().isReadOnly()) {
            try {
                db.getDatabase().beginTransaction();
                ContentValues values = new ContentValues();
                values.put("gr_role", role.ordinal());
                db.getDatabase().update("wowo_group_rel", values, "uid=" + uid + " AND group_id=" + gid, null);
                res = true;
                context.getContentResolver().notifyChange(Uri.parse(groupUri + "/" + gid), null);
                db.getDatabase().setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.getDatabase().endTransaction();
            }
        }

        return res;
    }


    /**
     * Merges a member list for one group in a single transaction: each member with a uid above 0
     * has its profile row and relation row updated or inserted, each entry of removes loses its
     * relation row, and g_user_num is recounted once at the end. A gid of 0 or below returns
     * false. The method is synchronized on this instance, so two syncs on the same GroupDao never
     * run at once; the other methods are not synchronized.
     */
    public synchronized boolean syncMembers(long gid, List<Member> members, List<Member> removes) {
        if (gid <= 0)
            return false;
        SqliteWrapper db = dbHolder.getWritableDb();
        if (!db.getDatabase().isReadOnly()) {
            try {
                db.getDatabase().beginTransaction();
                for (Member user : members) {
                    if (user.getUid() > 0) {
                        ContentValues values = new ContentValues();
                        // Profile fields are copied only when set and sex only when above 0, so a
                        // sparse Member does not erase stored profile data.
                        if (user.getAvatar() != null)
                            values.put("u_avatar", user.getAvatar());
                        if (user.getTelephone() != null)
                            values.put("telephone", user.getTelephone());
                        if (user.getUsername() != null)
                            values.put("u_username", user.getUsername());
                        if (user.getNickname() != null)
                            values.put("u_nickname", user.getNickname());
                        if (user.getStatusMessage() != null)
                            values.put("u_sign", user.getStatusMessage());
                        if (user.getSex() > 0)
                            values.put("u_sex", user.getSex());

                        values.put("uid", user.getUid());
                        String querySql = "SELECT _id FROM wowo_users WHERE  uid= " + user.getUid();
                        Cursor cursor = db.getDatabase().rawQuery(querySql, null);
                        if (!cursor.moveToNext()) {
                            // u_addtime is written only when the user row is first created.
                            values.put("u_addtime", System.currentTimeMillis());
                            db.getDatabase().insert("wowo_users", null, values);
                        } else {
                            db.getDatabase().update("wowo_users", values, "uid=" + user.getUid(), null);
                        }
                        cursor.close();
                        querySql = "SELECT uid FROM wowo_group_rel WHERE  uid= " + user.getUid() + " AND group_id=" + gid;
                        cursor = db.getDatabase().rawQuery(querySql, null);
                        values = new ContentValues();
                        values.put("uid", user.getUid());
                        values.put("group_id", gid);
                        // Unlike the profile fields, nickname and letter are written even when
                        // null, so a null value overwrites what the relation row held; gr_dateline
                        // is set only on insert.
                        values.put("gr_nickname", user.getNickname());
                        values.put("gr_letter", user.getLetter());
                        values.put("gr_role", user.getRole().ordinal());
                        values.put("gr_status", 1);
                        if (!cursor.moveToNext()) {
                            values.put("gr_dateline", System.currentTimeMillis());
                            db.getDatabase().insert("wowo_group_rel", null, values);
                        } else {
                            db.getDatabase().update("wowo_group_rel", values, "uid= " + user.getUid() + " AND group_id=" + gid, null);
                        }
                        cursor.close();
                    }
                }
                // Removals run after all additions, so a member present in both lists ends with no
                // relation row; for example members {1, 2} with removes {2} leave only user 1
                // linked.
                for (Member temp : removes) {
                    Logger.logInfo("-->remove user:" + temp.getUid() + "-->" + gid);
                    db.getDatabase().delete("wowo_group_rel", "uid=" + temp.getUid() + " AND group_id=" + gid,
                            null);
                }
                //update users number
                String querySql = "SELECT COUNT(*) as num FROM wowo_group_rel WHERE  group_id=" + gid;
                // One recount after all additions and removals stores the final relation-row count
                // as g_user_num.
                Cursor cursor = db.getDatabase().rawQuery(querySql, null);
                if (cursor.moveToNext()) {
                    ContentValues values = new ContentValues();
                    int count = cursor.getInt(cursor.getColumnIndex("num"));
                    values.put("g_user_num", count);
                    values.put("group_id", gid);
                    db.getDatabase().update("wowo_group", values, "group_id=" + gid, null);
                }
                cursor.close();

                context.getContentResolver().notifyChange(Uri.parse(groupUri + "/" + gid), null);
                db.getDatabase().setTransactionSuccessful();
                // Returning inside try still runs finally, which commits, because success was
                // already marked.
                return true;
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.getDatabase().endTransaction();
            }
        }
        return false;
    }

    /**
     * Builds a Group from the cursor's current row; the cursor must already be positioned on a row
     * and expose all nine columns under these names, as queryGroupsByType's select list does. The
     * local id and letter are not set.
     */
    public static Group groupFromCursor(Cursor cursor) {
        Group group = new Group();
        group.setGid(cursor.getLong(cursor.getColumnIndex("group_id")));
        group.setName(cursor.getString(cursor.getColumnIndex("g_name")));
        group.setType(cursor.getInt(cursor.getColumnIndex("g_type")));
        group.setCategory(cursor.getInt(cursor.getColumnIndex("g_category")));
        group.setStatus(cursor.getInt(cursor.getColumnIndex("g_status")));

        group.setAddTime(cursor.getLong(cursor.getColumnIndex("g_addtime")));

        group.setAvatar(cursor.getString(cursor.getColumnIndex("g_avatar")));

        group.setCapacityNum(cursor.getInt(cursor.getColumnIndex("g_total_num")));
        group.setMemberNum(cursor.getInt(cursor.getColumnIndex("g_user_num")));
        return group;
    }
}
