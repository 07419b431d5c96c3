/*
 * Records who viewed which feed in story_views, keyed by view_to (the feed id) and author_uid (the
 * viewer). It also keeps the viewer's profile in story_users, and the feed's view count and viewed
 * flag, plus the author's story_flow row, in step with those records. saveView handles one local
 * view inside a transaction and then notifies the feed list, the single feed and this store's
 * per-feed URI. saveViews applies a list through upsertView, which overwrites view fields but
 * never changes the count. updateViewByLocalId patches a row by its local _view_id. The read
 * methods join views with user and remark data and map each row through fromCursor.
 */
package com.lorvofen.wemeet.story.core.comment;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.story.core.StoryDatabase;
import com.lorvofen.wemeet.story.core.DbHandle;
import com.lorvofen.wemeet.story.core.entity.story.Views;
import com.lorvofen.wemeet.story.core.entity.user.StoryUser;

import java.util.ArrayList;
import java.util.List;

/**
 * 对于views的操作
 */
public class ViewStore {
    private StoryDatabase storyProvider;
    private WeMeetApplication app;
    private Context context;
    /**
     * Base for per-feed change notifications: saveView notifies uri + "/" + feedId after a view is
     * stored.
     */
    public static final Uri uri = Uri.parse("content://com.lorvofen.wemeet.story.core.Views");

    public ViewStore(StoryDatabase storyProvider) {
        this.storyProvider = storyProvider;
        this.context = storyProvider.getAppContext();
        this.app = (WeMeetApplication) context.getApplicationContext();
    }

    /**
     * Sorts the feed's views by view_created_at descending and reads only the first row. It
     * returns 0 when the feed has no views.
     */
    public long getLatestViewCreatedAt(String feedId) {
        DbHandle handle = storyProvider.getReadableDb();
        String sql = "SELECT a.view_created_at FROM story_views as a   WHERE  a.view_to =  ? ORDER BY a.view_created_at DESC LIMIT 1";
        Cursor cursor = handle.getDatabase().rawQuery(sql, new String[]{feedId});
        long createAt = 0;
        if (cursor.moveToNext()) {
            createAt = cursor.getLong(cursor.getColumnIndex("view_created_at"));
        }
        cursor.close();
        return createAt;
    }

    /**
     * 保存浏览
     */
    public long saveView(Views views) {
        // Stays 0 when the database is read-only. Otherwise it becomes the local id of the new or
        // existing view row.
        long insertId = 0;
        DbHandle helper = storyProvider.getWritableDb();
        if (!helper.getDatabase().isReadOnly()) {
            try {
                helper.getDatabase().beginTransaction();
                boolean isUpdate = false;
                // At most one view per viewer per feed is kept: the lookup matches on both view_to
                // and author_uid.
                Cursor fCursor = helper.getDatabase().query("story_views", new String[]{"_view_id", "status"}, "view_to = ? AND author_uid = ? ", new String[]{String.valueOf(views.getViewsTo()), String.valueOf(views.getAuthor().getUid())}, null,
                        null, null);

                ContentValues values = new ContentValues();
                // A repeat view only touches updated_at with the app's running time and returns
                // the existing _view_id. isUpdate then stops the view counter from being raised
                // again.
                if (fCursor.moveToNext()) {
                    isUpdate = true;
                    values.put("updated_at", app.getRunningTime());
                    helper.getDatabase().update("story_views", values, "view_to = ? AND author_uid = ? ", new String[]{String.valueOf(views.getViewsTo()), String.valueOf(views.getAuthor().getUid())});
                    insertId =  fCursor.getLong(fCursor.getColumnIndex("_view_id"));
                } else {
                    // A first view stores all identifying fields, and the id returned by insert
                    // becomes the result.
                    values.put("author_uid", views.getAuthor().getUid());
                    values.put("view_id", views.getId());
                    values.put("view_to", views.getViewsTo());
                    values.put("view_created_at", views.getCreatedAt());
                    values.put("updated_at", views.getUpdateAt());

                    insertId =  helper.getDatabase().insert("story_views", null, values);
                }
                fCursor.close();
                //用户信息插入
                ContentValues userValues = new ContentValues();
                // The viewer's profile is inserted only if the uid is unknown. An existing profile
                // is left as it is.
                Cursor uCursor = helper.getDatabase().query("story_users", new String[]{"uid"}, "uid =  ?", new String[]{views.getAuthor().getUidStr()}, null,
                        null, null);
                userValues.put("uid", views.getAuthor().getUid());
                userValues.put("u_nickname", views.getAuthor().getNickname());
                userValues.put("u_avatar", views.getAuthor().getAvatar());
                if (!uCursor.moveToNext()) {
                    helper.getDatabase().insert("story_users", null, userValues);
                }
                uCursor.close();
                //update view count only feed login uid
                Logger.logInfo("--->view to feed id:" + views.getViewsTo());
                // Feed rows are per account, so both the read and the write are limited to
                // fd_login_uid of the logged-in user. If no row matches, the count, flag and flow
                // steps are skipped.
                Cursor feedCursor = helper.getDatabase().rawQuery("SELECT fd_views_num, fd_author_uid FROM story_feed as a  WHERE a.feed_id = ? AND fd_login_uid = ? ", new String[]{String.valueOf(views.getViewsTo()), String.valueOf(app.getLoginUser().getUid())});
                int update = 0;
                long authorUid = 0;
                if (feedCursor.moveToNext()) {
                    authorUid = feedCursor.getLong(feedCursor.getColumnIndex("fd_author_uid"));
                    ContentValues cv = new ContentValues();
                    // Example: with fd_views_num at 4, a user's first view writes 5. A later
                    // saveView by the same user finds the view row, so the count stays 5 and only
                    // fd_viewed is set.
                    if(!isUpdate){
                        cv.put("fd_views_num", feedCursor.getInt(feedCursor.getColumnIndex("fd_views_num")) + 1);
                    }
                    cv.put("fd_viewed", 1);
                    update = helper.getDatabase().update("story_feed", cv, "feed_id = ? AND fd_login_uid = " + app.getLoginUser().getUid(), new String[]{String.valueOf(views.getViewsTo())});
                }
               feedCursor.close();
                Logger.logInfo("--->view to feed uid:" + authorUid);
                //update story flow
                if(authorUid > 0 && update > 0) {
                    String sql = "SELECT _story_id FROM story_flow as a  WHERE a.uid = ? AND my_uid = "+app.getLoginUser().getUid();
                    Cursor flowCursor = helper.getDatabase()
                            .rawQuery(sql, new String[]{String.valueOf(authorUid)});
                    ContentValues flowValues = new ContentValues();
                    flowValues.put("story_feed_viewed_id", views.getViewsTo());
                    helper.getDatabase().update("story_flow",flowValues, "uid= ? AND my_uid = ? ", new String[]{String.valueOf(authorUid), String.valueOf(app.getLoginUser().getUid())});
                    flowCursor.close();
                }
                helper.getDatabase().setTransactionSuccessful();
                // Notifications go out only after the transaction is marked successful. A caught
                // exception skips them, and endTransaction rolls every step back.
                context.getContentResolver().notifyChange(StoryFeedStore.allUri, null);
                context.getContentResolver().notifyChange(Uri.parse(StoryFeedStore.allUri+"/"+views.getViewsTo()), null);
                context.getContentResolver().notifyChange(Uri.parse(uri+"/"+views.getViewsTo()), null);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                helper.getDatabase().endTransaction();
            }
        }
        return insertId;
    }
    /**
     * Runs on the caller's handle and opens no transaction. It writes every view field, status
     * included, whether the row exists or not. fd_views_num is never changed here.
     */
    private void upsertView(DbHandle helper, Views views) {
        Cursor fCursor = helper.getDatabase().query("story_views", new String[]{"_view_id", "status"}, "author_uid = ?  AND view_to = ?", new String[]{String.valueOf(views.getAuthor().getUid()), views.getViewsTo()}, null,
                null, null);

        ContentValues values = new ContentValues();
        values.put("updated_at", views.getUpdateAt());
        values.put("author_uid", views.getAuthor().getUid());
        values.put("view_id", views.getId());
        values.put("view_to", views.getViewsTo());
        values.put("status", views.getStatus());
        values.put("view_created_at", views.getCreatedAt());
        if (fCursor.moveToNext()) {
            helper.getDatabase().update("story_views", values, "author_uid = ?  AND view_to = ?", new String[]{String.valueOf(views.getAuthor().getUid()), views.getViewsTo()});
            fCursor.getLong(fCursor.getColumnIndex("_view_id"));
        } else {
            helper.getDatabase().insert("story_views", null, values);
        }
        fCursor.close();
        //update view count only feed login uid
        ContentValues cv = new ContentValues();
        // The feed is marked viewed only when the view belongs to the logged-in user, so other
        // people's views do not mark the feed as seen.
        if(views.getAuthor().getUid() == app.getLoginUser().getUid()) {
            cv.put("fd_viewed", 1);
            helper.getDatabase().update("story_feed", cv, "feed_id=? AND fd_login_uid = ? ", new String[]{String.valueOf(views.getViewsTo()), String.valueOf(app.getLoginUser().getUid())});
        }
        //用户信息插入
        ContentValues userValues = new ContentValues();
        // As in saveView, a missing viewer profile is added and an existing one is not refreshed.
        Cursor uCursor = helper.getDatabase().query("story_users", new String[]{"uid"}, "uid =  ?", new String[]{views.getAuthor().getUidStr()}, null,
                null, null);
        userValues.put("uid", views.getAuthor().getUid());
        userValues.put("u_nickname", views.getAuthor().getNickname());
        userValues.put("u_avatar", views.getAuthor().getAvatar());
        if (!uCursor.moveToNext()) {
            helper.getDatabase().insert("story_users", null, userValues);
        }
        uCursor.close();

    }

    /**
     * The inner join drops views whose author has no story_users row. The left join adds
     * roster_remark_name from loginUid's relationship rows, which is null for non-friends. Views
     * come oldest first.
     */
    public List<Views> getViewsList(long loginUid, String fid) {
        DbHandle handle = storyProvider.getReadableDb();
        String sql = "SELECT a.*,b.*, c.roster_remark_name, a._view_id as _id FROM story_views as a   INNER JOIN story_users as b ON a.author_uid = b.uid  LEFT JOIN story_relationship as  c ON a.author_uid = c.friend_uid AND c.my_uid = "
                + loginUid + " WHERE   a.view_to =  ?   ORDER BY view_created_at ASC ";
        Cursor cursor = handle.getDatabase().rawQuery(sql, new String[]{String.valueOf(fid)});
        List<Views> views = new ArrayList<Views>();
        while (cursor.moveToNext()) {
            views.add(fromCursor(cursor));
        }
        cursor.close();
        return views;

    }
    /**
     * Looks up a view by its local _view_id and returns null when there is no such row or the
     * author has no story_users row. No relationship join is made, so the remark name is not set.
     */
    public Views getViewById(String localId){
        DbHandle handle = storyProvider.getReadableDb();
        String sql = "SELECT a.*,b.* FROM story_views as a INNER JOIN story_users as b ON a.author_uid = b.uid  WHERE a._view_id =  ?";
        Cursor cursor = handle.getDatabase().rawQuery(sql, new String[]{String.valueOf(localId)});
        Views views = null;
        if(cursor.moveToNext()){
            views = fromCursor(cursor);
        }
        cursor.close();
        return views;
    }

    /**
     * Expects view and user columns in the cursor. roster_remark_name is optional, and
     * getColumnIndex returns -1 when it is absent, so queries without that join still map. The
     * local id and updated_at are not copied into the result.
     */
    public static Views fromCursor(Cursor c) {
        Views views = new Views();
        StoryUser user = new StoryUser();
        user.setUid(c.getLong(c.getColumnIndex("author_uid")));
        user.setNickname(c.getString(c.getColumnIndex("u_nickname")));
        user.setAvatar(c.getString(c.getColumnIndex("u_avatar")));
        int remarkIndex = c.getColumnIndex("roster_remark_name");
        if(remarkIndex != -1) {
            user.setRemarkName(c.getString(remarkIndex));
        }
        views.setAuthor(user);
        views.setId(c.getString(c.getColumnIndex("view_id")));
        views.setStatus(c.getInt(c.getColumnIndex("status")));
        views.setViews_to(c.getString(c.getColumnIndex("view_to")));
        views.setCreated_at(c.getLong(c.getColumnIndex("view_created_at")));
        views.setViews_to(c.getString(c.getColumnIndex("view_to")));
        views.setStatus(c.getInt(c.getColumnIndex("status")));
        return views;
    }

    /**
     * 保存浏览列表
     */
    synchronized public boolean saveViews(List<Views> viewsList) {
        // Synchronized on this store, so list saves through the same instance run one after
        // another. With no transaction, each upsert stands alone: a failure part way leaves
        // earlier items saved and returns false.
        boolean result = false;
        DbHandle helper = storyProvider.getWritableDb();
        if (!helper.getDatabase().isReadOnly()) {
            try {
                for(Views views : viewsList){
                    upsertView(helper, views);
                 }
                result = true;
            } catch (SQLException e) {
                result = false;
                e.printStackTrace();
            } catch (Exception e) {
                result = false;
                e.printStackTrace();
            }

        }
        return result;
    }


    /**
     * jid is only logged, and the row is found by views.getLocalId(). Status 0 writes the id,
     * timestamps and feed from the given views. Any other status stores 1 and view_to only. When
     * no row matches, nothing is written but true is still returned.
     */
    synchronized public boolean updateViewByLocalId(String jid, Views views) {
        Logger.logInfo("--> update view by localid:"+jid+" --->"+views);
        DbHandle helper = storyProvider.getWritableDb();
        boolean result = false;
        if (!helper.getDatabase().isReadOnly()) {
            try {
                helper.getDatabase().beginTransaction();
                ContentValues values = new ContentValues();
                Cursor cCursor = helper.getDatabase().query("story_views", new String[]{"_view_id"}, "_view_id = ?", new String[]{String.valueOf(views.getLocalId())}, null,
                        null, null);

                if(views.getStatus() == 0) {
                    values.put("view_id", views.getId());
                    values.put("view_created_at", views.getCreatedAt());
                    values.put("updated_at", views.getUpdateAt());
                    values.put("status", 0);
                    values.put("view_to", views.getViewsTo());
                } else {
                    values.put("status", 1);
                    values.put("view_to", views.getViewsTo());
                }
                if (cCursor.moveToNext()) {
                    helper.getDatabase().update("story_views", values, "_view_id = ?", new String[]{String.valueOf(views.getLocalId())});
                }
                cCursor.close();
                result = true;
                // The feed list is notified after the change is marked successful, so its
                // observers can refresh the views they show.
                helper.getDatabase().setTransactionSuccessful();
                context.getContentResolver().notifyChange(StoryFeedStore.allUri, null);
                return true;
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                helper.getDatabase().endTransaction();
            }

        }
        return result;
    }


}
