/*
 * Defines the app's single story SQLite database, the file juweimi_story.db at schema version 8.
 * On first creation createTables issues every CREATE TABLE and CREATE INDEX, then reuses the
 * upgradeVer6 to upgradeVer8 steps so a fresh install ends with the same tables as an upgraded
 * one. On upgrade, upgradeTables finds each upgradeVerN method by name through reflection and runs
 * them one version at a time. getInstance hands out the shared instance after waiting while
 * another thread holds the database lock.
 */
package com.lorvofen.wemeet.story.core;

import android.content.Context;
import android.database.SQLException;

import com.lorvofen.wemeet.im.util.Logger;

import java.lang.reflect.Method;

public class StoryDatabase extends BaseStoryDbHelper {

    /**
     * Process-wide instance, created lazily and only inside the synchronized getInstance, so
     * concurrent first calls cannot build two helpers.
     */
    private static StoryDatabase instance;

    /**
     * Whatever the first caller of getInstance passed; contexts passed by later callers are
     * ignored.
     */
    private Context appContext;

    /**
     * The context is used only when the instance does not exist yet. Opening a readable handle
     * runs onCreate or onUpgrade on first open, so callers get an instance whose schema is already
     * current.
     */
    public static synchronized StoryDatabase getInstance(Context context)
    {
        if(instance == null)
        {
            instance = new StoryDatabase(context);
        }
        // wait until the database is no longer locked
        DbHandle dbHandle = instance.getReadableDb();
        // Spins with no pause while another thread holds the lock, so this call can block its
        // caller. A lock held by the calling thread is not waited on.
        while (!dbHandle.getDatabase().isDbLockedByCurrentThread() && dbHandle.getDatabase().isDbLockedByOtherThreads())
        {

        }

        return instance;
    }

    public Context getAppContext()
    {
        return appContext;
    }

    private StoryDatabase(Context context) {
        // Raising this version makes SQLiteOpenHelper call onUpgrade and so upgradeTables. Each
        // new version needs a matching upgradeVerN method, for example upgradeVer9 for version 9,
        // or that step is skipped with a printed exception.
        super(context, "juweimi_story.db", null, 8);
        this.appContext = context;
    }

    /**
     * Runs only when the database file does not exist yet. story_feed here already has the p_type
     * and fd_login_uid columns that upgradeVer4 and upgradeVer5 add, so those two steps are not
     * called. Tables from version 6 onward come from the calls to upgradeVer6, upgradeVer7 and
     * upgradeVer8 at the end.
     */
    @Override
    protected void createTables(DbHandle db)
    {
        //users
        final String CREATE_SQL_SYNC = "CREATE TABLE story_users (_u_id INTEGER PRIMARY KEY AUTOINCREMENT,uid INTEGER,u_role INTEGER DEFAULT 0,u_username TEXT,telephone TEXT,u_nickname TEXT,u_cover TEXT,u_email TEXT,u_avatar TEXT,u_address TEXT,u_sign TEXT,u_truename TEXT,u_sex INTEGER,u_province TEXT,u_city TEXT,u_area TEXT,u_addtime TEXT);";
        // Nothing here catches the SQLException that execSQL throws, so one failing statement
        // stops every statement after it from running.
        db.getDatabase().execSQL(CREATE_SQL_SYNC);
        final String SYNC_INDEX = "CREATE INDEX idx_userinfo ON story_users (uid, u_role)";
        db.getDatabase().execSQL(SYNC_INDEX);

        //flow sync
        final String CREATE_STORY_SYNC = "CREATE TABLE story_flow (_story_id INTEGER PRIMARY KEY AUTOINCREMENT,story_feed_updated_id INTEGER , story_feed_viewed_id INTEGER , story_feed_loaded_id INTEGER , story_feed_updated_at TEXT , my_uid INTEGER , uid INTEGER)" ;
        db.getDatabase().execSQL(CREATE_STORY_SYNC);

        //msg_recents
        final String CREATE_SQL_RECENTS = "CREATE TABLE story_msg_recents (_msg_id INTEGER PRIMARY KEY AUTOINCREMENT,fm_friend_uid INTEGER,fm_title TEXT,fm_message TEXT,fm_feed_id INTEGER,fm_my_uid INTEGER,fm_thread_id TEXT,fm_delivery_status INTEGER,fm_mode INTEGER DEFAULT 0,fm_type INTEGER,fm_view_id TEXT,fm_comment_id TEXT,fm_category INTEGER DEFAULT 0,fm_dateline INTEGER,fm_packet_id TEXT);";
        db.getDatabase().execSQL(CREATE_SQL_RECENTS);

        //feed
        final String CREATE_SQL_FEED = "CREATE TABLE story_feed (_fd_id INTEGER PRIMARY KEY AUTOINCREMENT,feed_id INTEGER , fd_author_uid INTEGER , fd_login_uid INTEGER , fd_viewed INTEGER , fd_status INTEGER DEFAULT 1, fd_direction INTEGER DEFAULT 0 , fd_views_num INTEGER,fd_comment_num INTEGER , fd_updated_at TEXT , p_photo_format TEXT , p_photo_origin_width INTEGER , p_ttl INTEGER , p_type INTEGER DEFAULT 0 , p_photo_origin_height INTEGER , p_photo_thumb_local_uri TEXT , p_photo_fkey TEXT , p_photo_original_local_uri TEXT, fd_created_at TEXT)" ;
        db.getDatabase().execSQL(CREATE_SQL_FEED);
        // Index names share one namespace across the whole database, so an index added in a later
        // upgrade step must avoid every name used here.
        final String CREATE_INDEX_FEED_AUTHOR_UID = "CREATE INDEX idx_feed_actor_uid ON story_feed (fd_author_uid)";
        db.getDatabase().execSQL(CREATE_INDEX_FEED_AUTHOR_UID);
        final String CREATE_INDEX_FEED_STATUS = "CREATE INDEX idx_feed_actor_uid_status ON story_feed (fd_author_uid, fd_status)";
        db.getDatabase().execSQL(CREATE_INDEX_FEED_STATUS);
        final String CREATE_INDEX_FEED_ID = "CREATE INDEX idx_feed_id ON story_feed (feed_id)";
        db.getDatabase().execSQL(CREATE_INDEX_FEED_ID);
        final String CREATE_INDEX_FEED_CREATED = "CREATE INDEX idx_feed_created_at ON story_feed (fd_created_at)";
        db.getDatabase().execSQL(CREATE_INDEX_FEED_CREATED);
        final String CREATE_INDEX_FEED_S = "CREATE INDEX idx_feed_status ON story_feed (fd_status)";
        db.getDatabase().execSQL(CREATE_INDEX_FEED_S);

        //feed_comment
        final String CREATE_SQL_COMMENT = "CREATE TABLE story_comment (_comment_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "comment_id TEXT , " +
                "author_uid INTEGER , " +
                "reply_to INTEGER , " +
                "status INTEGER , " +
                "comment_type TEXT , " +
                "comment_to INTEGER , " +
                "comment_direction default 1 , " +
                "comment_local_to INTEGER , " +
                "comment_photo_fkey TEXT , " +
                "comment_content TEXT , " +
                "updated_at TEXT , " +
                "comment_created_at TEXT)" ;
        // comment_direction has only a default of 1 and no declared type, so SQLite gives it no
        // type affinity and stores its values as given.
        db.getDatabase().execSQL(CREATE_SQL_COMMENT);
        final String CREATE_INDEX_COMMENT = "CREATE INDEX idx_comment_id ON story_comment (comment_id)";
        db.getDatabase().execSQL(CREATE_INDEX_COMMENT);
        // With status as the leading column, SQLite can use this index for a status filter or
        // status plus comment_to, but not for comment_to alone.
        final String CREATE_INDEX_COMMENT_TO = "CREATE INDEX idx_comment_to_status ON story_comment (status,comment_to)";
        db.getDatabase().execSQL(CREATE_INDEX_COMMENT_TO);
        final String CREATE_INDEX_COMMENT_TO_LOCAL = "CREATE INDEX idx_comment_local_to ON story_comment (comment_local_to)";
        db.getDatabase().execSQL(CREATE_INDEX_COMMENT_TO_LOCAL);
        final String CREATE_INDEX_COMMENT_AUTHORUID = "CREATE INDEX idx_comment_author_uid ON story_comment (author_uid)";
        db.getDatabase().execSQL(CREATE_INDEX_COMMENT_AUTHORUID);
        final String CREATE_INDEX_COMMENT_REPLYTO = "CREATE INDEX idx_comment_reply_to ON story_comment (reply_to)";
        db.getDatabase().execSQL(CREATE_INDEX_COMMENT_REPLYTO);

        //views
        final String CREATE_SQL_views = "CREATE TABLE story_views (_view_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "view_id TEXT , " +
                "author_uid INTEGER , " +
                "status INTEGER default 0 , " +
                "updated_at TEXT , " +
                "view_to INTEGER , " +
                "view_created_at TEXT)" ;
        db.getDatabase().execSQL(CREATE_SQL_views);
        final String CREATE_INDEX_views_view_id = "CREATE INDEX idx_like_id ON story_views (view_id)";
        db.getDatabase().execSQL(CREATE_INDEX_views_view_id);
        final String CREATE_INDEX_views_VIEW_TO = "CREATE INDEX idx_like_author_uid ON story_views (author_uid)";
        db.getDatabase().execSQL(CREATE_INDEX_views_VIEW_TO);
        final String CREATE_INDEX_views_AUTHOR = "CREATE INDEX idx_like_to_status ON story_views (status,view_to)";
        db.getDatabase().execSQL(CREATE_INDEX_views_AUTHOR);

        //syn
        final String CREATE_SQL_SYN = "CREATE TABLE story_sync (_sync_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "created_at TEXT , " +
                "status INTEGER , " +
                "my_uid INTEGER , " +
                "sync_counter INTEGER , " +
                "sync_id TEXT , " +
                "sync_type INTEGER , " +
                "updated_at TEXT)" ;
        db.getDatabase().execSQL(CREATE_SQL_SYN);
        final String CREATE_INDEX_SYN_ID = "CREATE INDEX idx_sync_id ON story_sync (sync_id)";
        db.getDatabase().execSQL(CREATE_INDEX_SYN_ID);
        final String CREATE_INDEX_SYN_TYPE = "CREATE INDEX idx_sync_type ON story_sync (sync_type)";
        db.getDatabase().execSQL(CREATE_INDEX_SYN_TYPE);

        //FRIENDSHIP
        final String CREATE_SQL_RS = "CREATE TABLE story_relationship (_roster_id INTEGER PRIMARY KEY AUTOINCREMENT,friend_uid INTEGER,my_uid INTEGER,bindtime INTEGER DEFAULT 0,roster_letter TEXT,permission INTEGER,roster_remark_name TEXT,roster_status INTEGER,roster_mode);";
        // roster_mode is declared with no type, so, as with comment_direction, its values keep
        // whatever storage class they are inserted with.
        db.getDatabase().execSQL(CREATE_SQL_RS);
        final String CREATE_INDEX_FRIENDSHIP = "CREATE INDEX idx_friendship_friend_uid ON story_relationship (friend_uid)";
        db.getDatabase().execSQL(CREATE_INDEX_FRIENDSHIP);
        final String CREATE_INDEX_FRIENDSHIP_MYUID = "CREATE INDEX idx_friendship_my_uid ON story_relationship (my_uid)";
        db.getDatabase().execSQL(CREATE_INDEX_FRIENDSHIP_MYUID);
        // Column order lets one user's friends in a given roster_status be found, with friend_uid
        // checked inside the index.
        final String CREATE_INDEX_FRIENDSHIP_ADD_UID_STATUS = "CREATE INDEX idx_friendship ON story_relationship (my_uid,roster_status,friend_uid)";
        db.getDatabase().execSQL(CREATE_INDEX_FRIENDSHIP_ADD_UID_STATUS);
        final String CREATE_INDEX_FRIENDSHIP_STATUS = "CREATE INDEX idx_friendship_status ON story_relationship (roster_status)";
        db.getDatabase().execSQL(CREATE_INDEX_FRIENDSHIP_STATUS);

        //story_notify
        final String CREATE_SQL_NOTIFY = "CREATE TABLE story_notify (_notify_id INTEGER PRIMARY KEY AUTOINCREMENT, my_uid INTEGER, friend_uid INTEGER , type INTEGER , num INTEGER, updatetime INTEGER);";
        db.getDatabase().execSQL(CREATE_SQL_NOTIFY);
        final String CREATE_INDEX_NOTIFY = "CREATE INDEX idx_notify ON story_notify (my_uid, type)";
        db.getDatabase().execSQL(CREATE_INDEX_NOTIFY);
        final String CREATE_INDEX_NOTIFY_UUID = "CREATE INDEX idx_notify_uuid ON story_notify (my_uid)";
        db.getDatabase().execSQL(CREATE_INDEX_NOTIFY_UUID);
        final String CREATE_INDEX_NOTIFY_TYPE = "CREATE INDEX idx_notify_type ON story_notify (type)";
        db.getDatabase().execSQL(CREATE_INDEX_NOTIFY_TYPE);

        //system_account
        upgradeVer6(db);

        //promote_rank
        upgradeVer7(db);

        //special_effect
        upgradeVer8(db);
    }

    //升级数据库第4版本
    public void upgradeVer4(DbHandle db)
    {
        // Version 4 step: adds p_type to story_feed with default 0, so existing feed rows read as
        // type 0. ADD COLUMN fails if the column already exists, which is why createTables, whose
        // story_feed already has p_type, does not call this.
        String sql = "";
        sql = "ALTER TABLE story_feed ADD COLUMN p_type INTEGER DEFAULT 0";
        db.getDatabase().execSQL(sql);

        Logger.logInfo("---> upgrade 4 success");
    }

    /**
     * Version 5 step: adds fd_login_uid to story_feed, with existing rows getting 0. Like
     * upgradeVer4, it is not run on fresh creation because the column is already there.
     */
    public void upgradeVer5(DbHandle db)
    {
        String sql = "";
        sql = "ALTER TABLE story_feed ADD COLUMN fd_login_uid INTEGER DEFAULT 0";
        db.getDatabase().execSQL(sql);

        Logger.logInfo("---> upgrade 6 success");
    }

    /**
     * Version 6 step, also called from createTables: creates system_account. As a plain CREATE
     * TABLE it throws if the table exists, so each database must run it once only, either at
     * creation or when upgrading past version 5.
     */
    public void upgradeVer6(DbHandle db)
    {
        String sql = "";
        sql = "CREATE TABLE system_account (_sys_id INTEGER PRIMARY KEY AUTOINCREMENT, sys_id INTEGER," +
                "sys_myuid INTEGER," +
                "sys_name TEXT," +
                "sys_avatar1 TEXT," +
                "sys_avatar2 TEXT," +
                "sys_fkey TEXT," +
                "sys_type INTEGER," +
                "sys_state INTEGER DEFAULT 0 " +
                ",sys_timestamp TEXT DEFAULT 0" +
                ",sys_letter TEXT)"
                ;
        db.getDatabase().execSQL(sql);

        Logger.logInfo("---> upgrade 5 success");
    }

    /**
     * Version 7 step, also called from createTables: creates promote_rank, where pr_rank is -1 for
     * rows inserted without a rank.
     */
    public void upgradeVer7(DbHandle db)
    {
        String sql = "";
        sql = "CREATE TABLE promote_rank (_pr_id INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER," +
                "my_uid INTEGER," +
                "pr_status INTEGER," +
                "pr_rank INTEGER DEFAULT -1," +
                "pr_updated_at TEXT)";

        db.getDatabase().execSQL(sql);

        Logger.logInfo("---> upgrade 7 success");
    }

    /**
     * Version 8 step, also called from createTables: creates specail_effect, with se_rank
     * defaulting to -1, plus an index on se_my_uid.
     */
    public void upgradeVer8(DbHandle db)
    {
        String sql = "CREATE TABLE specail_effect (_se_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "se_name TEXT, " +
                "se_avatar TEXT, " +
                "se_data_key TEXT, " +
                "se_my_uid INTEGER, " +
                "se_status INTEGER, " +
                "se_rank INTEGER DEFAULT -1, " +
                "p_photo_original_local_uri TEXT, se_updated_at TEXT)";

        db.getDatabase().execSQL(sql);

        String CREATE_INDEX_SE_M = "CREATE INDEX idx_special_effect_my_uid ON specail_effect (se_my_uid)";

        db.getDatabase().execSQL(CREATE_INDEX_SE_M);
    }

    /**
     * Runs every step after oldVersion up to newVersion, in order; for example, old 5 and new 8
     * call upgradeVer6, upgradeVer7, then upgradeVer8. When newVersion is not greater than
     * oldVersion, nothing runs.
     */
    @Override
    protected void upgradeTables(DbHandle db, int oldVersion, int newVersion)
    {
        Logger.logInfo("database upgrade, old:"+oldVersion+" new:"+newVersion);
        if(newVersion > oldVersion)
        {
            for(int i = oldVersion +1;i<=newVersion;i++)
            {
                try {
                    Logger.logInfo("--> call upgradeVer"+i);
                    // Lookup is by exact name with a single DbHandle parameter. A version with no
                    // such method, such as 2 or 3, makes getDeclaredMethod throw
                    // NoSuchMethodException; the generic catch prints it and the loop moves on to
                    // the next version.
                    Method method = StoryDatabase.class.getDeclaredMethod("upgradeVer"+i, new Class[] { DbHandle.class });
                    if(method != null)
                    {
                        method.setAccessible(true);
                        // An exception thrown inside a step comes back from invoke wrapped and
                        // lands in the generic catch, so a failed step is printed and later steps
                        // still run on the schema as it stands.
                        method.invoke(this,db);
                    }
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
}
