/*
 * Keeps child records in a local SQLite database in step across three tables: wowo_children for
 * each child's own fields, wowo_group for groups, and wowo_children_group linking a child to a
 * group with a sort letter. Each write method first checks that the writable handle is not
 * read-only and then runs its statements inside one transaction. After writing, it notifies
 * content observers on CHILD_URI with the group id appended. queryGroupChildren registers its
 * cursor on that same per-group URI, so a save or removal touching that group can trigger a
 * refresh. addChildWithGroup and replaceGroupChildren share the private saveChildWithGroup, which
 * relies on the caller's open transaction.
 */
package com.lorvofen.wemeet.im.core.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.lorvofen.wemeet.im.util.CommonUtils;
import com.lorvofen.wemeet.im.core.DatabaseHelper;
import com.lorvofen.wemeet.im.core.ImDatabaseHelper;
import com.lorvofen.wemeet.im.core.SqliteWrapper;
import com.lorvofen.wemeet.im.core.entity.meet.Child;
import com.lorvofen.wemeet.im.core.entity.meet.Group;

import java.util.List;

public class ChildDao {

    /**
     * Base notification URI; per-group URIs are built by appending "/" and the group id, for
     * example group 12 gives CHILD_URI + "/12".
     */
    public static final Uri CHILD_URI = Uri.parse("content://com.lorvofen.wemeet.core.provider.child");
    /**
     * Notified only by addChildWithGroup and replaceGroupChildren, in addition to the per-group
     * URI.
     */
    public static final Uri CHILD_CHECK_URI = Uri.parse("content://com.lorvofen.wemeet.core.provider.child.check");
    private DatabaseHelper dbProvider;
    /**
     * Taken from the helper and used only to reach the content resolver for change notifications.
     */
    private Context context;

    public ChildDao(ImDatabaseHelper dbProvider) {
        this.dbProvider = dbProvider;
        this.context = dbProvider.getContext();
    }

    /**
     * Sets child_avatar on an existing row only; a missing child matches zero rows and nothing is
     * inserted. It sends no change notification.
     */
    public void updateAvatar(int child_id, String avatar) {
        SqliteWrapper db = dbProvider.getWritableDb();
        // The do { ... break; } while (true) block runs at most once; each break acts as an early
        // return, a pattern the other write methods share.
        do {
            if (db.getDatabase().isReadOnly()) {
                break;
            }
            if (child_id <= 0) {
                break;
            }
            ContentValues values = new ContentValues();
            if (avatar != null) {
                values.put("child_avatar", avatar);
            }
            // A null avatar leaves values empty, so no update is attempted.
            if (values.size() == 0) {
                break;
            }
            try {
                db.getDatabase().update("wowo_children", values, "child_id=" + child_id, null);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            break;
        } while (true);
    }


    /**
     * Inserts or updates the child row, then handles its group link, all in one transaction.
     * Returns false when the handle is read-only, the id is not positive, or an SQLException
     * aborts the body. Name and avatar are written only when non-null, and sex and birthday only
     * when positive, so an update keeps the stored values of omitted columns. Status is always
     * written.
     */
    public boolean saveChild(Child child) {
        boolean flag = true;
        SqliteWrapper db = dbProvider.getWritableDb();
        do {
            if (db.getDatabase().isReadOnly()) {
                flag = false;
                break;
            }
            if (child.getChildId() <= 0) {
                flag = false;
                break;
            }
            ContentValues values = new ContentValues();
            values.put("child_id", child.getChildId());
            if (child.getName() != null) {
                values.put("child_name", child.getName());
            }
            if (child.getSex() > 0) {
                values.put("child_sex", child.getSex());
            }
            if (child.getBirhday() > 0) {
                values.put("child_birthday", child.getBirhday());
            }
            values.put("child_status", child.getStatus());
            if (child.getAvatar() != null) {
                values.put("child_avatar", child.getAvatar());
            }
            try {
                try {
                    db.getDatabase().beginTransaction();
                    //check existence of child
                    Cursor cursor = db.getDatabase().rawQuery("SELECT _id FROM wowo_children as a WHERE a.child_id=" + child.getChildId(), null);
                    // Any existing row with this child_id decides between update and insert.
                    if (cursor.moveToNext()) {
                        db.getDatabase().update("wowo_children", values, "child_id=" + child.getChildId(), null);
                    } else {
                        db.getDatabase().insert("wowo_children", null, values);
                    }
                    cursor.close();

                    //check existence of group
                    if (child.getGroup() != null && child.getGroup().getGid() > 0) {
                        if (child.getGroup().getName() != null && !child.getGroup().getName().equals("")) {
                            ContentValues gvalues = new ContentValues();
                            gvalues.put("g_name", child.getGroup().getName());
                            gvalues.put("group_id", child.getGroup().getGid());
                            gvalues.put("g_type", 0);
                            cursor = db.getDatabase().rawQuery("SELECT _id FROM wowo_group as a WHERE  a.group_id=" + child.getGroup().getGid(), null);
                            if (!cursor.moveToNext()) {
                                gvalues.put("g_addtime", CommonUtils.getNowDateTime());
                                db.getDatabase().insert("wowo_group", null, gvalues);
                            }
                            cursor.close();
                        }
                        //check children group
                        ContentValues ucgvalues = new ContentValues();
                        ucgvalues.put("child_id", child.getChildId());
                        ucgvalues.put("group_id", child.getGroup().getGid());
                        ucgvalues.put("cg_status", 1);
                        ucgvalues.put("cg_letter", child.getChildLetter());
                        ucgvalues.put("cg_dateline", System.currentTimeMillis());
                        cursor = db.getDatabase().rawQuery("SELECT child_id FROM wowo_children_group as a WHERE a.child_id=" + child.getChildId() + " AND a.group_id=" + child.getGroup().getGid(), null);
                        if (!cursor.moveToNext()) {
                            db.getDatabase().insert("wowo_children_group", null, ucgvalues);
                        }
                        cursor.close();
                    } else {
                        ContentValues ucgvalues = new ContentValues();
                        db.getDatabase().delete("wowo_children_group", "child_id=" + child.getChildId(), null);
                    }
                    // When the group is null the base child URI is notified instead.
                    context.getContentResolver().notifyChange(child.getGroup() != null ? Uri.parse(CHILD_URI + "/" + child.getGroup().getGid()) : CHILD_URI, null);
                } catch (SQLException e) {
                    flag = false;
                    e.printStackTrace();
                    // Leaving here skips setTransactionSuccessful, so the finally's endTransaction
                    // rolls back every statement above.
                    break;
                }

                try {
                    // Marking success lets endTransaction in the finally commit the child, group
                    // and link changes together.
                    db.getDatabase().setTransactionSuccessful();


                } catch (SQLException e) {
                    e.printStackTrace();
                }

            } finally {
                db.getDatabase().endTransaction();
            }
            break;
        } while (true);
        return flag;
    }

    /**
     * Returns null when no child row matches. LIMIT 1 means a child linked to several groups comes
     * back with only one of them. A Group object is attached even when the child has no link row,
     * because the LEFT JOINs still return the child.
     */
    public Child findChild(int child_id) {
        SqliteWrapper db = dbProvider.getReadableDb();
        Cursor cursor = db.getDatabase().rawQuery("SELECT a.*, c.group_id, d.g_name FROM wowo_children as a " +
                " LEFT JOIN wowo_children_group as c ON a.child_id = c.child_id LEFT JOIN wowo_group as d ON c.group_id = d.group_id " +
                "  WHERE a.child_id = " + child_id + " LIMIT 1", null);
        Child child = null;
        while (cursor.moveToNext()) {
            child = new Child();
            child.setChild_id(cursor.getInt(cursor.getColumnIndex("child_id")));
            child.setName(cursor.getString(cursor.getColumnIndex("child_name")));
            child.setBirthday(cursor.getLong(cursor.getColumnIndex("child_birthday")));
            child.setSex(cursor.getInt(cursor.getColumnIndex("child_sex")));
            child.setAvatar(cursor.getString(cursor.getColumnIndex("child_avatar")));
            Group g = new Group();
            g.setGid(cursor.getLong(cursor.getColumnIndex("group_id")));
            g.setName(cursor.getString(cursor.getColumnIndex("g_name")));
            child.setGroup(g);
            break;
        }
        cursor.close();
        return child;
    }

    /**
     * Reads only id, name, avatar and sex from the current row, which matches the columns
     * queryGroupChildren selects. Birthday, status and group stay unset.
     */
    public static Child cursorToChild(Cursor cursor) {
        Child child = new Child();
        child.setChild_id(cursor.getInt(cursor.getColumnIndex("child_id")));
        child.setName(cursor.getString(cursor.getColumnIndex("child_name")));
        child.setAvatar(cursor.getString(cursor.getColumnIndex("child_avatar")));
        child.setSex(cursor.getInt(cursor.getColumnIndex("child_sex")));
        return child;
    }

    /**
     * Deletes one (child, group) link and notifies that group's URI. Returns true whenever the
     * delete runs without throwing, even if no row matched. Returns false when read-only or on any
     * exception, which rolls the transaction back.
     */
    public boolean removeChildFromGroup(int childId, long groupId) {
        boolean result = false;
        SqliteWrapper db = dbProvider.getWritableDb();
        do {
            if (db.getDatabase().isReadOnly()) {
                break;
            }
            try {
                try {
                    db.getDatabase().beginTransaction();
                    db.getDatabase().delete("wowo_children_group", "child_id=" + childId + " AND group_id=" + groupId, null);
                    db.getDatabase().setTransactionSuccessful();
                    context.getContentResolver().notifyChange(Uri.parse(CHILD_URI + "/" + groupId), null);
                    result = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    result = false;
                }
            } finally {
                db.getDatabase().endTransaction();
            }
            break;
        } while (true);
        return result;
    }

    /**
     * Begins no transaction of its own; callers wrap it in one. A child id of zero or less does
     * nothing at all. A new child is inserted with every field and child_addtime set to now. An
     * existing row is rewritten only when updateChild is true, and then only its name and avatar
     * change. child.getGroup() must be non-null.
     */
    private void saveChildWithGroup(SqliteWrapper db, Child child, boolean updateChild) {
        if (child.getChildId() > 0) {
            Cursor cursor = db.getDatabase().rawQuery("SELECT _id FROM wowo_children as a WHERE a.child_id=" + child.getChildId(), null);
            ContentValues values = new ContentValues();
            // These two are put unconditionally, so a null name or avatar stores NULL, unlike
            // saveChild.
            values.put("child_name", child.getName());
            values.put("child_avatar", child.getAvatar());
            if (!cursor.moveToNext()) {
                values.put("child_sex", child.getSex());
                values.put("child_birthday", child.getBirhday());
                values.put("child_id", child.getChildId());
                values.put("child_status", child.getStatus());
                values.put("child_addtime", System.currentTimeMillis());
                db.getDatabase().insert("wowo_children", null, values);
            } else if(updateChild) {
                db.getDatabase().update("wowo_children", values, "child_id=" + child.getChildId(), null);
            }
            cursor.close();
            // Group and link rows are handled as in saveChild: the group is created only when
            // missing and named, and the link only when the pair is absent.
            if (child.getGroup().getGid() > 0) {
                if (child.getGroup().getName() != null && !child.getGroup().getName().equals("")) {
                    ContentValues gvalues = new ContentValues();
                    gvalues.put("g_name", child.getGroup().getName());
                    gvalues.put("group_id", child.getGroup().getGid());
                    gvalues.put("g_type", 0);
                    cursor = db.getDatabase().rawQuery("SELECT _id FROM wowo_group as a WHERE  a.group_id=" + child.getGroup().getGid(), null);
                    if (!cursor.moveToNext()) {
                        gvalues.put("g_addtime", CommonUtils.getNowDateTime());
                        db.getDatabase().insert("wowo_group", null, gvalues);
                    }
                    cursor.close();
                }
                //check children group
                ContentValues ucgvalues = new ContentValues();
                ucgvalues.put("child_id", child.getChildId());
                ucgvalues.put("group_id", child.getGroup().getGid());
                ucgvalues.put("cg_status", 1);
                ucgvalues.put("cg_letter", child.getChildLetter());
                ucgvalues.put("cg_dateline", System.currentTimeMillis());
                cursor = db.getDatabase().rawQuery("SELECT child_id FROM wowo_children_group as a WHERE a.child_id=" + child.getChildId() + " AND a.group_id=" + child.getGroup().getGid(), null);
                if (!cursor.moveToNext()) {
                    db.getDatabase().insert("wowo_children_group", null, ucgvalues);
                }
                cursor.close();
            }
        }
    }

    /**
     * Adds the child and its group link without overwriting an existing child row, since
     * updateChild is false. Returns false when read-only or on SQLException, which rolls back.
     * flag is set before the commit is marked, but a later failure still leaves the method in the
     * catch.
     */
    public boolean addChildWithGroup(Child child) {

        boolean flag = false;
        SqliteWrapper db = dbProvider.getWritableDb();
        do {
            if (db.getDatabase().isReadOnly()) {
                break;
            }

            try {

                db.getDatabase().beginTransaction();
                saveChildWithGroup(db, child, false);
                flag = true;
                db.getDatabase().setTransactionSuccessful();
                context.getContentResolver().notifyChange(Uri.parse(CHILD_URI + "/" + child.getGroup().getGid()), null);
                context.getContentResolver().notifyChange(CHILD_CHECK_URI, null);
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.getDatabase().endTransaction();
            }

            break;
        } while (true);
        return flag;
    }

    /**
     * Synchronized on this DAO. Deletes every link for the group, then re-links each listed child,
     * updating existing children's name and avatar. For example, if group 7 links children 1 and 2
     * and the list holds 2 and 3, afterwards only (2,7) and (3,7) remain, and child 1's row in
     * wowo_children is kept. An empty list just clears the group's links.
     */
    public synchronized boolean replaceGroupChildren(long group_id, List<Child> childs) {
        SqliteWrapper db = dbProvider.getWritableDb();
        boolean flag = false;
        do {
            if (db.getDatabase().isReadOnly()) {
                break;
            }
            try {
                db.getDatabase().beginTransaction();
                db.getDatabase().delete("wowo_children_group", "group_id=?", new String[]{String.valueOf(group_id)});
                for (Child child : childs) {
                    //check existence of child
                    Group g = new Group();
                    g.setGid(group_id);
                    // Replaces each caller's Child group with a bare Group holding only the id.
                    // Its null name means saveChildWithGroup never creates a wowo_group row here,
                    // though the link is still inserted.
                    child.setGroup(g);
                    saveChildWithGroup(db, child, true);
                }
                flag = true;
                db.getDatabase().setTransactionSuccessful();
                context.getContentResolver().notifyChange(Uri.parse(CHILD_URI + "/" + group_id), null);
                context.getContentResolver().notifyChange(CHILD_CHECK_URI, null);
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.getDatabase().endTransaction();
            }
            break;
        } while (true);
        return flag;
    }

    /**
     * The caller owns the returned cursor and must close it. Rows follow cg_letter in ascending
     * order. The LEFT JOIN starts from the link table, so a link with no matching child row yields
     * NULL child columns.
     */
    public Cursor queryGroupChildren(long group_id) {
        SqliteWrapper db = dbProvider.getReadableDb();
        Cursor cursor = db.getDatabase().rawQuery("SELECT b._id, b.child_id, b.child_name, b.child_sex, b.child_avatar " +
                "FROM wowo_children_group as a " +
                "LEFT JOIN wowo_children as b ON b.child_id = a.child_id " +
                " WHERE a.group_id = " + group_id + "  ORDER BY a.cg_letter ASC", null);
        cursor.setNotificationUri(context.getContentResolver(), Uri.parse(CHILD_URI.toString() + "/" + group_id));
        return cursor;
    }
}
