package com.lorvofen.wemeet.story.core.comment;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.story.core.DbHandle;
import com.lorvofen.wemeet.story.core.StoryDatabase;
import com.lorvofen.wemeet.story.core.entity.story.PromoteRank;
import com.lorvofen.wemeet.story.core.entity.user.StoryUser;

import java.util.ArrayList;
import java.util.List;

public class PromoteRankStore {

    private static WeMeetApplication application;
    private static final Object lock = new Object();
    public static final Uri promoteRankUri = Uri.parse("content://com.lorvofen.wemeet.story.core.Story/promoterank");
    private StoryDatabase dbProvider;
    private Context context;

    public PromoteRankStore(StoryDatabase dbProvider) {
        this.dbProvider = dbProvider;
        context = dbProvider.getAppContext();
        application =(WeMeetApplication) context.getApplicationContext();
    }


    public long getPromoteRankUpdatedAt(long uid) {
        long ua = 0L;
        DbHandle dbHandle = dbProvider.getReadableDb();
        String sql = "SELECT pr_updated_at FROM promote_rank WHERE my_uid = " + uid
                + " ORDER BY pr_updated_at DESC LIMIT  1";
        Cursor cursor = dbHandle.getDatabase().rawQuery(sql, null);
        if (cursor.moveToNext()) {
            ua = cursor.getLong(cursor.getColumnIndex("pr_updated_at"));
        }
        cursor.close();
        return ua;
    }

    public Cursor queryPromoteRankCandidates(long uid) {
        DbHandle dbHandle = dbProvider.getReadableDb();
        String sql = "SELECT  a.uid, MAX(b.fd_created_at) as maxTime  FROM promote_rank as a LEFT JOIN story_feed as b ON a.uid =  b.fd_author_uid AND fd_login_uid = "
                + uid + " WHERE a.my_uid = " + uid + " AND a.pr_status = 1 GROUP BY a.uid";
        return dbHandle.getDatabase().rawQuery(sql, null);
    }

    public boolean savePromoteRanks(long uid, List<PromoteRank> prList) {
        synchronized (lock) {
            boolean result = false;
            DbHandle dbHandle = dbProvider.getWritableDb();
            if (dbHandle.getDatabase().isReadOnly()) {
                return false;
            }
            try {
                dbHandle.getDatabase().beginTransaction();
                if (prList.size() > 0) {
                    for (PromoteRank pr : prList) {
                        savePromoteRank(uid, dbHandle, pr);
                    }
                }
                result = true;
                dbHandle.getDatabase().setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                dbHandle.getDatabase().endTransaction();
            }
            return result;
        }
    }

    private void savePromoteRank(long uid, DbHandle dbHandle, PromoteRank pr) {
        if (pr.getUser() != null) {
            ContentValues cv = new ContentValues();
            if (pr != null && pr.getUser() != null && pr.getUser().getUid() > 0 && pr.getRank() > 0) {
                cv.put("uid", pr.getUser().getUid());
                cv.put("my_uid", uid);
                cv.put("pr_rank", pr.getRank());
                cv.put("pr_status", pr.getStatus());
                cv.put("pr_updated_at", pr.getTimestamp());
                Cursor cursor = dbHandle.getDatabase().query("promote_rank", new String[]{"_pr_id"},
                        "uid = " + pr.getUser().getUid() + " AND my_uid = " + uid
                        , null, null, null, null);
                if (cursor.moveToNext()) {
                    dbHandle.getDatabase().update("promote_rank",
                            cv, "uid = " + pr.getUser().getUid() + " AND my_uid=" + uid, null);
                } else {
                    dbHandle.getDatabase().insert("promote_rank", null, cv);
                }
                cursor.close();

                cv = new ContentValues();
                boolean needUpdate = false;
                if (pr.getUser().getNickname() != null && !"".equals(pr.getUser().getNickname())) {
                    cv.put("u_nickname", pr.getUser().getNickname());
                    needUpdate = true;
                }
                if (pr.getUser().getAvatar() != null && !"".equals(pr.getUser().getAvatar())) {
                    cv.put("u_avatar", pr.getUser().getAvatar());
                    needUpdate = true;
                }
                if (needUpdate) {
                    Cursor ucursor = dbHandle.getDatabase().query("story_users"
                            , new String[]{"_u_id"}, "uid = " + pr.getUser().getUid(), null, null, null, null);
                    if (ucursor.moveToNext()) {

                        dbHandle.getDatabase().update("story_users",
                                cv, "uid = " + pr.getUser().getUid(), null);
                    } else {
                        cv.put("uid", pr.getUser().getUid());
                        dbHandle.getDatabase().insert("story_users", null, cv);
                    }
                    ucursor.close();
                }
            }
        }
    }


    public List<PromoteRank> loadPromoteRanks(long uid) {
        List<PromoteRank> result = new ArrayList<PromoteRank>();
        Cursor cursor = queryPromoteRanksWithUser(uid);
        while (cursor.moveToNext()) {
            PromoteRank item = new PromoteRank();
            StoryUser user = new StoryUser();
            user.setUid(cursor.getLong(cursor.getColumnIndex("uid")));
            user.setNickname(cursor.getString(cursor.getColumnIndex("u_nickname")));
            user.setAvatar(cursor.getString(cursor.getColumnIndex("u_avatar")));
            item.setUser(user);
            item.setRank(cursor.getInt(cursor.getColumnIndex("pr_rank")));
            item.setStatus(cursor.getInt(cursor.getColumnIndex("pr_status")));
            item.setTime(cursor.getString(cursor.getColumnIndex("pr_updated_at")));
            result.add(item);
        }
        cursor.close();
        return result;
    }

    public Cursor queryPromoteRanksWithUser(long uid) {
        DbHandle dbHandle = dbProvider.getReadableDb();
        String sql = "SELECT  a.*, b.u_nickname, b.u_avatar FROM promote_rank as a LEFT JOIN story_users as b ON a.uid = b.uid WHERE a.my_uid = "
                + uid + " AND a.pr_status = 1 AND a.pr_rank > 0 ORDER BY pr_rank DESC";
        Cursor cursor = dbHandle.getDatabase().rawQuery(sql, null);
        cursor.setNotificationUri(context.getContentResolver(), promoteRankUri);
        return cursor;
    }

    public void notifyPromoteRankChanged() {
        context.getContentResolver().notifyChange(promoteRankUri, null);
    }
}
