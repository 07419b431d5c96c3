/*
 * Stores, reads and updates story comments in the local story database, with each comment joined
 * to its author, its reply target and the friend relationships of the viewing user. The read paths
 * either hand back a live Cursor (queryCommentsByLocalTo) or map rows through readComment into
 * Comment objects. Each write runs in one transaction on the writable handle and keeps the owning
 * feed's fd_comment_num counter and the story_users and story_relationship rows in step. After a
 * write it calls notifyChange on CONTENT_URI, on CONTENT_URI plus "/" plus the local feed id, or
 * on both, so cursors registered by queryCommentsByLocalTo reload.
 */
package com.lorvofen.wemeet.story.core.comment;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.lorvofen.juweimi.packet.RosterPacket;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.story.core.DbHandle;
import com.lorvofen.wemeet.story.core.StoryDatabase;
import com.lorvofen.wemeet.story.core.entity.story.Comment;
import com.lorvofen.wemeet.story.core.entity.user.StoryUser;

import java.util.ArrayList;
import java.util.List;

/**
 * 评论的持久化数据处理
 */
public class CommentDao {

    /**
     * Source of the readable and writable handles and of the application Context used for
     * notifications.
     */
    private StoryDatabase dbManager;
    /**
     * Static, so each new CommentDao overwrites it; write paths use it for the login uid and for
     * relationship bind times.
     */
    private static WeMeetApplication app;

    /**
     * Base notification URI; per-feed URIs append "/" and the local feed id, e.g. ".../Comment/42"
     * for feed row 42.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.lorvofen.wemeet.story.core.Comment");
    private Context context;

    public CommentDao(StoryDatabase dbManager) {
        this.dbManager = dbManager;
        context = this.dbManager.getAppContext();
        app = (WeMeetApplication) context.getApplicationContext();
    }

    /**
     * Returns the largest updated_at among comments whose comment_local_to matches, via DESC
     * ordering and LIMIT 1, or 0 when the feed has no comments.
     */
    public long getLatestUpdatedAtByLocalTo(long commentLocalTo) {

        long createdAt = 0;
        DbHandle handle = dbManager.getReadableDb();
        String sql = "SELECT " + "a.updated_at"
                + " FROM story_comment as a "
                + "  WHERE  a.comment_local_to =  ?"
                + " ORDER BY a.updated_at DESC LIMIT 1";

        Cursor cursor = handle.getDatabase().rawQuery(sql, new String[] { String.valueOf(commentLocalTo) });

        // At most one row comes back, so a single moveToNext is enough.
        if (cursor.moveToNext()) //取最新的更新时间
        {
            createdAt = cursor.getLong(cursor.getColumnIndex("updated_at"));
        }

        cursor.close();

        return createdAt;
    }

    /**
     * Same as getLatestUpdatedAtByTo's local variant but keyed by the comment_to string; returns 0
     * when nothing matches.
     */
    public long getLatestUpdatedAtByTo(String commentTo) {

        long createdAt = 0;
        DbHandle handle = dbManager.getReadableDb();
        String sql = "SELECT " + "a.updated_at"
                + " FROM story_comment as a "
                + "  WHERE  a.comment_to =  ?"
                + " ORDER BY a.updated_at DESC LIMIT 1";

        Cursor cursor = handle.getDatabase().rawQuery(sql, new String[] { commentTo });

        if (cursor.moveToNext()) //取最新的更新时间
        {
            createdAt = cursor.getLong(cursor.getColumnIndex("updated_at"));
        }

        cursor.close();

        return createdAt;
    }

    /*** 查询某条本地动态下的评论游标 ***/
    public Cursor queryCommentsByLocalTo(long uid, long commentLocalTo) {

        // Returns an open cursor that the caller owns and must close; it stays tied to the
        // per-feed URI so later writes for that feed can refresh it.
        DbHandle handle = dbManager.getReadableDb();
        // Joins d so a comment shows only if the viewer has a relationship row to its author, and
        // then only if that row is mutual (both) or the author is the viewer. Own comments
        // therefore need a row with my_uid equal to friend_uid, which insertComment creates.
        // a._comment_id is aliased to _id for adapters that expect that column. The uid is
        // concatenated as a number while status and feed id are bound; GROUP BY comment_id
        // collapses duplicate join rows and rows come oldest first.
        String sql = "SELECT " + "a.*, c.u_nickname as reply_nickname" +
                " ,c.u_avatar, a._comment_id as _id, " +
                "d.roster_remark_name" +
                ", e.roster_remark_name as reply_remarkname" +
                ",b.*" + " FROM story_relationship as d" +
                " INNER JOIN story_comment as a"
                + " ON d.friend_uid = a.author_uid"
                + " AND d.my_uid = " + uid
                + " INNER JOIN story_users as b ON a.author_uid = b.uid"
                + "  LEFT JOIN story_users  as c  ON a.reply_to = c.uid"
                + "  LEFT JOIN story_relationship as e ON a.reply_to = e.friend_uid AND e.my_uid = " + uid
                + " WHERE a.status = ? "
                + " AND a.comment_local_to =  ?"
                + " AND (d.roster_status =" + RosterPacket.ItemType.both.ordinal()
                + " OR d.friend_uid = " + uid + ")"
                + " GROUP BY a.comment_id ORDER BY comment_created_at ASC";

        // The first argument 0 is the not-deleted status; hideComment and updateCommentStatus
        // write 1 for deleted.
        Cursor cursor = handle.getDatabase().rawQuery(sql,
                new String[] { String.valueOf(0), //未删除状态
                        String.valueOf(commentLocalTo) });

        //注册通知uri，数据变化时刷新游标
        cursor.setNotificationUri(context.getContentResolver(), Uri.parse(CONTENT_URI + "/" + commentLocalTo));

        // Not closed here; closing is left to whoever consumes the cursor.
        return cursor;
    }

    /*** 查询评论列表根据comment_to ***/
    public List<Comment> listCommentsByTo(long uid, String commentTo) {
        DbHandle handle = dbManager.getReadableDb();

        // Same joins and visibility rule as queryCommentsByLocalTo, but filtered on comment_to and
        // tested on a.author_uid, with no ORDER BY, so row order is not fixed.
        String sql = "SELECT " + "a.*, c.u_nickname as reply_nickname" +
                " ,c.u_avatar, a._comment_id as _id, " +
                "d.roster_remark_name" +
                ", e.roster_remark_name as reply_remarkname" +
                ",b.*" + " FROM story_relationship as d" +
                " INNER JOIN story_comment as a"
                + " ON d.friend_uid = a.author_uid"
                + " AND d.my_uid = " + uid
                + " INNER JOIN story_users as b ON a.author_uid = b.uid"
                + "  LEFT JOIN story_users  as c  ON a.reply_to = c.uid"
                + "  LEFT JOIN story_relationship as e ON a.reply_to = e.friend_uid AND e.my_uid = " + uid
                + " WHERE a.status = ? "
                + " AND a.comment_to =  ?"
                + " AND (d.roster_status = " + RosterPacket.ItemType.both.ordinal()
                + " OR a.author_uid = " + uid + ")"
                + " GROUP BY a.comment_id";


        Cursor cursor = handle.getDatabase().rawQuery(sql,
                new String[] { String.valueOf(0), String.valueOf(commentTo) });

        List<Comment> comments = new ArrayList<>();

        // Each row becomes a Comment through readComment; an empty result yields an empty list,
        // never null.
        while (cursor.moveToNext()) {
            comments.add(readComment(cursor));
        }

        cursor.close();

        return comments;
    }

    /*** 隐藏评论，并把对应动态的评论数减一 **/
    public synchronized boolean hideComment(String feedId, String commentId, String storyAuthorUid) {

        // Synchronized on this DAO; returns false without writing when the handle is read-only.
        DbHandle handle = dbManager.getWritableDb();

        if (handle.getDatabase().isReadOnly()) {
            return false;
        }

        try {

            handle.getDatabase().beginTransaction();
            ContentValues cv = new ContentValues();
            // Soft delete: the row stays but status 1 excludes it from both listing queries.
            cv.put("status", 1); //deleted
            // Only matches when author_uid equals the supplied uid, so a mismatch updates nothing.
            handle.getDatabase().update("story_comment", cv, "comment_id=?"
                    + " AND author_uid= ?", new String[] { String.valueOf(commentId), storyAuthorUid });

            //同时把story的评论更新
            Cursor cursor = handle.getDatabase().rawQuery("SELECT fd_comment_num FROM story_feed as a " +
                    " WHERE a.feed_id = ? AND fd_login_uid = ? ", new String[] { feedId, String.valueOf(app.getLoginUser().getUid()) });

            // The feed counter is looked up by server feed_id and the current login uid, not by
            // local feed row.
            if (cursor.moveToNext()) {
                int comment_num = cursor.getInt(cursor.getColumnIndex("fd_comment_num"));

                ContentValues feedCV = new ContentValues();
                // Clamped at zero, e.g. 3 becomes 2 while 0 stays 0.
                feedCV.put("fd_comment_num", comment_num - 1 < 0 ? 0 : comment_num - 1);

                handle.getDatabase().update("story_feed", feedCV, "feed_id = ? AND fd_login_uid = ? ",
                        new String[] { feedId, String.valueOf(app.getLoginUser().getUid()) });

            }

            cursor.close();

            // Marks the transaction for commit; any exception skips this line, so endTransaction
            // rolls back both updates.
            handle.getDatabase().setTransactionSuccessful();
            //发大事件，同步刷新列表
            context.getContentResolver().notifyChange(CommentDao.CONTENT_URI, null);
        }
        catch (SQLException sqle) {
            sqle.printStackTrace();
            return false;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        finally {
            // Always ends the transaction, committing or rolling back as decided above.
            handle.getDatabase().endTransaction();
        }

        return true;
    }

    //通过游标解析Comment
    public static Comment readComment(Cursor cursor) {
        // Expects a cursor positioned on a row that exposes story_comment columns plus u_nickname
        // and u_avatar; missing required columns make getColumnIndex return -1 and the getter call
        // fail.
        Comment comment = new Comment();
        StoryUser user = new StoryUser();
        user.setUid(cursor.getLong(cursor.getColumnIndex("author_uid")));
        user.setNickname(cursor.getString(cursor.getColumnIndex("u_nickname")));
        user.setAvatar(cursor.getString(cursor.getColumnIndex("u_avatar")));

        // roster_remark_name and reply_remarkname exist only in queries that join
        // story_relationship; getCommentByLocalId's query omits them, hence the -1 checks.
        int colIndex = cursor.getColumnIndex("roster_remark_name");
        if (colIndex != -1) user.setRemarkName(cursor.getString(colIndex)); //可能没有关联result
        comment.setAuthor(user); //author

        StoryUser replyToUser = new StoryUser();
        replyToUser.setUid(cursor.getLong(cursor.getColumnIndex("reply_to")));
        // A reply user is attached only for a positive reply_to uid; otherwise getReplyToUser
        // stays unset.
        if (replyToUser.getUid() > 0) {
            replyToUser.setNickname(cursor.getString(cursor.getColumnIndex("reply_nickname")));
            colIndex = cursor.getColumnIndex("reply_remarkname");
            if (colIndex != -1) replyToUser.setRemarkName(cursor.getString(colIndex)); //可能没有关联result
            comment.setReplyToUser(replyToUser); //reply user
        }

        // _comment_id is the local row id, while comment_id is the server id and may be empty for
        // comments not yet confirmed.
        comment.setLocalId(cursor.getLong(cursor.getColumnIndex("_comment_id")));
        comment.setId(cursor.getString(cursor.getColumnIndex("comment_id")));

        comment.setStatus(cursor.getInt(cursor.getColumnIndex("status")));

        comment.setComment_to(cursor.getString(cursor.getColumnIndex("comment_to")));
        comment.setReply_to(cursor.getString(cursor.getColumnIndex("reply_to")));
        comment.setContent(cursor.getString(cursor.getColumnIndex("comment_content")));
        comment.setCreated_at(cursor.getLong(cursor.getColumnIndex("comment_created_at")));

        comment.setCommentLocalTo(cursor.getLong(cursor.getColumnIndex("comment_local_to")));
        comment.setPhotoFkey(cursor.getString(cursor.getColumnIndex("comment_photo_fkey")));
        comment.setCommentDirection(cursor.getInt(cursor.getColumnIndex("comment_direction")));
        comment.setStatus(cursor.getInt(cursor.getColumnIndex("status")));

        return comment;
    }

    /*** 根据localId单独提前该包含fkey的Comment ***/
    public Comment getCommentByLocalId(String commentLocalId) {
        // Returns null when no row has that local id; no relationship join is applied, so remark
        // names stay unset.
        DbHandle handle = dbManager.getReadableDb();

        String sql = "SELECT " + "a.*,b.*, c.u_nickname as reply_nickname, a._comment_id"
                + " FROM story_comment as a INNER JOIN story_users as b ON "
                + "a.author_uid = b.uid  "
                + " LEFT JOIN story_users"
                + "  as c  ON "
                + "a.reply_to = c.uid"
                + "  WHERE a._comment_id =  ?";

        Cursor cursor = handle.getDatabase().rawQuery(sql, new String[] { String.valueOf(commentLocalId) });

        Comment comment = null;

        if (cursor.moveToNext()) {
            comment = readComment(cursor);
        }

        cursor.close();

        return comment;
    }

    /**
     * 仅支持单个Comment插入
     */
    public long insertComment(Comment comment) {

        // Stays 0 when the database is read-only; otherwise it holds the value returned by insert.
        long row = 0;

        DbHandle handle = dbManager.getWritableDb();

        if (handle.getDatabase().isReadOnly()) {
            return row;
        }

        try {

            handle.getDatabase().beginTransaction();

            ContentValues cv = new ContentValues();

            // Unlike upsertComment, every column including content and author is written from the
            // Comment as given.
            cv.put("comment_to", comment.getCommentTo());
            cv.put("comment_local_to", comment.getCommentLocalTo());
            cv.put("comment_direction", comment.getCommentDirection());
            cv.put("status", comment.getStatus());
            cv.put("author_uid", comment.getAuthor().getUid());
            cv.put("comment_photo_fkey", comment.getPhotoFkey());

            cv.put("comment_id", comment.getId());
            cv.put("reply_to", comment.getReplyTo());
            cv.put("comment_content", comment.getContent());
            cv.put("comment_created_at", comment.getCreatedAt());
            cv.put("updated_at", comment.getUpdateAt());

            // The comment row is inserted first, then the author, the counter and the
            // relationship, all in one transaction.
            row = handle.getDatabase().insert("story_comment", null, cv);

            //添加user如果没有的话
            String where = "uid =  ?";
            String[] args = { comment.getAuthor().getUidStr() };
            // The author is inserted into story_users only when the uid is absent; an existing
            // user's nickname and avatar are left untouched.
            Cursor cursor = handle.getDatabase().query("story_users", new String[] { "uid" }, where, args, null, null,
                    null);

            cv = new ContentValues();
            cv.put("uid", comment.getAuthor().getUid());
            cv.put("u_nickname", comment.getAuthor().getNickname());
            cv.put("u_avatar", comment.getAuthor().getAvatar());

            if (!cursor.moveToNext()) { //没有
                handle.getDatabase().insert("story_users", null, cv);
            }

            cursor.close();

            //评论数+1
            String sql = "SELECT fd_comment_num FROM story_feed as a " +
                    " WHERE a._fd_id = ? ";

            // Here the feed is located by its local row id _fd_id, matching comment_local_to.
            cursor = handle.getDatabase().rawQuery(sql, new String[] { String.valueOf(comment.getCommentLocalTo()) });

            if (cursor.moveToNext()) {

                int num = cursor.getInt(cursor.getColumnIndex("fd_comment_num"));

                cv = new ContentValues();
                // Pre-increment so the stored value is the new count, e.g. 4 becomes 5.
                cv.put("fd_comment_num", ++num);

                handle.getDatabase().update("story_feed", cv, "_fd_id=?", new String[] { String.valueOf(comment.getCommentLocalTo()) });

            }

            cursor.close();

            //如果不存在该关系，则建立一个好友关系
            where = "friend_uid = " + comment.getAuthor().getUid() + " AND "
                    + "my_uid = " + comment.getAuthor().getUid();

            // Looks for a relationship where both my_uid and friend_uid are the author; if
            // missing, one is created with status both, the self row that the listing queries
            // accept for a viewer's own comments.
            cursor = handle.getDatabase().query("story_relationship",
                    new String[] { "_roster_id" }, where, null, null, null, null);

            if (!cursor.moveToNext()) {

                cv = new ContentValues();
                cv.put("my_uid", comment.getAuthor().getUid());
                cv.put("friend_uid", comment.getAuthor().getUid());

                cv.put("bindtime", app.getRunningTime());
                cv.put("roster_status", RosterPacket.ItemType.both.ordinal());//双向关注

                handle.getDatabase().insert("story_relationship", null, cv);
            }

            cursor.close();

            // Committed only if every step above finished without exception.
            handle.getDatabase().setTransactionSuccessful();

            //广播通知游标查询变化,此处是单个评论，则发送该评论通知
            context.getContentResolver().notifyChange(Uri.parse(CONTENT_URI + "/" + comment.getCommentLocalTo()), null);
            //发大事件，同步刷新列表
            context.getContentResolver().notifyChange(CONTENT_URI, null);
        }
        catch (SQLException sqle) {
            sqle.printStackTrace();
            return row;
        }
        catch (Exception e) {
            e.printStackTrace();
            return row;
        }
        finally {
            handle.getDatabase().endTransaction();
        }

        return row;
    }

    //插入或更新评论，并在没有关系时建立与作者的好友关系
    private void upsertComment(DbHandle handle, long commentLocalTo,
                               long myUid, Comment comment) {

        // Runs inside the caller's transaction; it neither begins nor ends one, so only
        // upsertComments should call it.
        ContentValues cv = new ContentValues();

        // find comment
        String where = "comment_id = ?";
        String[] whereArgs = { String.valueOf(comment.getId()) };
        Cursor cursor = handle.getDatabase().query("story_comment", new String[] { "_comment_id" }, where, whereArgs, null, null, null);

        // These columns are written on both paths, so a server refresh can change target, feed,
        // direction, photo, status and updated_at.
        cv.put("comment_to", comment.getCommentTo());
        cv.put("comment_local_to", commentLocalTo);
        cv.put("comment_direction", comment.getCommentDirection());
        cv.put("comment_photo_fkey", comment.getPhotoFkey());
        cv.put("status", comment.getStatus());
        cv.put("updated_at", comment.getUpdateAt()); //必须设置

        // Matched by server comment_id; when found only the mutable fields above change.
        if (cursor.moveToNext()) {
            handle.getDatabase().update("story_comment", cv, where, whereArgs);
        }
        else {

            // Author, server id, reply target, content and creation time are set only when
            // inserting a new row.
            cv.put("author_uid", comment.getAuthor().getUid());
            cv.put("comment_id", comment.getId());
            cv.put("reply_to", comment.getReplyTo());
            cv.put("comment_content", comment.getContent());
            cv.put("comment_created_at", comment.getCreatedAt());

            handle.getDatabase().insert("story_comment", null, cv);
        }

        cursor.close();

        //如果不存在该关系，则建立一个好友关系
        where = "friend_uid = " + comment.getAuthor().getUid() + " AND "
                + "my_uid = " + myUid;//用户登录uid

        // Unlike insertComment, the relationship is keyed by the viewer's uid, so a missing author
        // becomes a mutual friend of myUid and the listing queries then show their comments.
        cursor = handle.getDatabase().query("story_relationship",
                new String[] { "_roster_id" }, where, null, null, null, null);

        if (!cursor.moveToNext()) {

            cv = new ContentValues();
            cv.put("my_uid", myUid);
            cv.put("friend_uid", comment.getAuthor().getUid());

            cv.put("bindtime", app.getRunningTime());
            cv.put("roster_status", RosterPacket.ItemType.both.ordinal());//双向关注

            handle.getDatabase().insert("story_relationship", null, cv);
        }

        cursor.close();
    }

    /**
     * Synchronized; all comments go in one transaction, so an exception on any comment rolls back
     * the whole batch and returns false.
     */
    public synchronized boolean upsertComments(long commentLocalTo,
                                               List<Comment> comments, long myUid) {

        boolean isSuccess = false;

        DbHandle handle = dbManager.getWritableDb();

        if (handle.getDatabase().isReadOnly()) {
            return isSuccess;
        }

        try {

            handle.getDatabase().beginTransaction();

            // An empty list loops zero times yet still commits and notifies, returning true.
            for (Comment comment : comments) {
                upsertComment(handle, commentLocalTo, myUid, comment);
            }

            // Set only after every upsert returned, so true means the whole batch went through.
            isSuccess = true;

            handle.getDatabase().setTransactionSuccessful();

            //发大事件，同步刷新列表
            context.getContentResolver().notifyChange(CommentDao.CONTENT_URI, null);
            //且广播通知游标查询变化
            context.getContentResolver().notifyChange(Uri.parse(CONTENT_URI + "/" + commentLocalTo), null);

        }
        catch (SQLException sqle) {
            sqle.printStackTrace();
            return isSuccess;
        }
        catch (Exception e) {
            e.printStackTrace();
            return isSuccess;
        }
        finally {
            handle.getDatabase().endTransaction();
        }

        return isSuccess;
    }

    //根据local id更新评论
    public synchronized boolean updateComment(String id, Comment comment) {

        // Locates the comment by local row id and copies the server-assigned fields onto it.
        Logger.logInfo("--> update comment by localid:" + id + " --->" + comment);

        boolean isSuccess = false;

        DbHandle handle = dbManager.getWritableDb();

        if (handle.getDatabase().isReadOnly()) {
            return isSuccess;
        }

        try {

            handle.getDatabase().beginTransaction();

            ContentValues cv = new ContentValues();

            // find comment
            String where = "_comment_id = ?";
            // The lookup only decides whether to update; when no row matches nothing is written,
            // yet the method still returns true.
            Cursor cursor = handle.getDatabase().query("story_comment", new String[] { "_comment_id" }, where,
                    new String[] { String.valueOf(id) }, null, null, null);

            // Content, author and status are not touched here; status changes go through
            // updateCommentStatus.
            cv.put("comment_direction", comment.getCommentDirection());
            cv.put("comment_id", comment.getId());//评论id可能还没返回
            cv.put("reply_to", comment.getReplyTo());
            cv.put("comment_created_at", comment.getCreatedAt());
            cv.put("updated_at", comment.getUpdateAt());
            cv.put("comment_photo_fkey", comment.getPhotoFkey());
            cv.put("comment_to", comment.getCommentTo());

            if (cursor.moveToNext()) {
                //updated 也可能是已存在的评论发生更新
                handle.getDatabase().update("story_comment", cv, where,
                        new String[] { String.valueOf(id) });
            }

            cursor.close();

            // Reached whether or not a row was updated.
            isSuccess = true;

            handle.getDatabase().setTransactionSuccessful();

            //发大事件，同步刷新列表
            context.getContentResolver().notifyChange(CommentDao.CONTENT_URI, null);
        }
        catch (SQLException sqle) {
            sqle.printStackTrace();
            return isSuccess;
        }
        catch (Exception e) {
            e.printStackTrace();
            return isSuccess;
        }
        finally {
            handle.getDatabase().endTransaction();
        }

        return isSuccess;

    }

    //更新评论状态
    public boolean updateCommentStatus(String localCommentId, int status) {

        // Not synchronized, unlike hideComment and updateComment; status 1 also decrements the
        // owning feed's counter.
        boolean isSuccess = false;

        DbHandle handle = dbManager.getWritableDb();

        if (handle.getDatabase().isReadOnly()) {
            return isSuccess;
        }

        try {

            handle.getDatabase().beginTransaction();

            ContentValues cv = new ContentValues();

            // find comment
            String where = "_comment_id = ?";
            // comment_local_to is read so the owning local feed can be adjusted and notified.
            Cursor cursor = handle.getDatabase().query("story_comment", new String[] { "comment_local_to" }, where,
                    new String[] { String.valueOf(localCommentId) }, null, null, null);

            long myFeedId = 0; //story id

            cv.put("status", status);
            Logger.logInfo("--->" + localCommentId + "---> update status:" + status);

            // The update and the read of comment_local_to happen only when the row exists;
            // otherwise myFeedId stays 0.
            if (cursor.moveToNext()) {

                handle.getDatabase().update("story_comment", cv, where,
                        new String[] { String.valueOf(localCommentId) });

                myFeedId = cursor.getLong(cursor.getColumnIndex("comment_local_to"));

            }

            cursor.close();

            // Only a switch to status 1 with a known feed decrements; other statuses never raise
            // the counter back.
            if (myFeedId > 0 && status == 1) //删除
            {
                //评论数-1
                String sql = "SELECT fd_comment_num FROM story_feed as a " +
                        " WHERE a._fd_id = ? ";

                cursor = handle.getDatabase().rawQuery(sql, new String[] { String.valueOf(myFeedId) });

                if (cursor.moveToNext()) {

                    int num = cursor.getInt(cursor.getColumnIndex("fd_comment_num"));

                    ContentValues feedCV = new ContentValues();
                    // Clamped at zero, e.g. 1 becomes 0 and 0 stays 0.
                    feedCV.put("fd_comment_num", num - 1 < 0 ? 0 : num - 1);

                    handle.getDatabase().update("story_feed", feedCV, "_fd_id=?", new String[] { String.valueOf(myFeedId) });
                }

                cursor.close();

            }

            isSuccess = true;

            // Notifications fire even when no row matched, in which case the per-feed URI ends in
            // "/0".
            handle.getDatabase().setTransactionSuccessful();

            //发大事件，同步刷新列表
            context.getContentResolver().notifyChange(CommentDao.CONTENT_URI, null);
            //且广播通知游标查询变化
            context.getContentResolver().notifyChange(Uri.parse(CONTENT_URI + "/" + myFeedId), null);

        }
        catch (SQLException sqle) {
            sqle.printStackTrace();
            return isSuccess;
        }
        catch (Exception e) {
            e.printStackTrace();
            return isSuccess;
        }
        finally {
            handle.getDatabase().endTransaction();
        }

        return isSuccess;
    }

}
