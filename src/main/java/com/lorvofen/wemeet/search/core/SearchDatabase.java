/*
 * Holds the app's single full-text search database and defines its schema as one FTS3 table named
 * meet_search. getInstance builds the instance lazily and then opens it for reading. That open
 * makes SQLiteOpenHelper run onCreate or onUpgrade, and SearchOpenHelper forwards these to
 * createTables or upgradeTables here. Upgrades run one version step at a time through methods
 * found by reflection.
 */
package com.lorvofen.wemeet.search.core;

import android.content.Context;
import android.database.SQLException;

import com.lorvofen.wemeet.im.util.Logger;

import java.lang.reflect.Method;

public class SearchDatabase extends SearchOpenHelper {

    /**
     * Kept so that SearchIndexer can reach the application object through getContext.
     */
    private Context context;

    private static SearchDatabase instance;

    /**
     * The method is synchronized on the class, so only one caller can create the instance. The
     * spin below also runs while holding that monitor, so other getInstance callers block until it
     * ends. A context passed after the first call is ignored.
     */
    public static synchronized SearchDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new SearchDatabase(context);
        }
        // Spins without sleeping while another thread holds the database lock; a lock held by
        // this thread is not waited on.
        DbHandle dbHandle = instance.openReadable();
        // 忙等直到数据库锁被释放
        while (!dbHandle.getDb().isDbLockedByCurrentThread() && dbHandle.getDb().isDbLockedByOtherThreads()) {
            continue;
        }
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public SearchDatabase(Context context) {
        // Fixes the database file name and schema version 1. Raising the version number makes
        // SQLiteOpenHelper call upgradeTables on the next open.
        super(context, "juweimi_search.db", null, 1);
        this.context = context;
    }

    @Override
    protected void createTables(DbHandle db) {
        // In an FTS3 virtual table every column is part of the full-text index. MATCH against the
        // table name searches all columns unless a column prefix is given, as SearchIndexer's
        // queries do.
        db.getDb().execSQL("CREATE VIRTUAL TABLE meet_search USING fts3("
                + "s_content TEXT , "
                + "s_content_en TEXT , "
                + "s_my_uid INTEGER , "
                + "s_type INTEGER , "
                + "s_doc_len INTEGER , "
                + "s_channel INTEGER , "
                + "s_doc_id TEXT , "
                + "s_status INTEGER default 0 , "
                + "s_updatetime TEXT , "
                + " s_addtime TEXT)");
    }

    @Override
    protected void upgradeTables(DbHandle db, int oldVersion, int newVersion) {
        Logger.logInfo("database upgrade, old:" + oldVersion + " new:" + newVersion);
        if (newVersion > oldVersion) {
            // Steps through each version after the old one. For example, going from 1 to 3 calls
            // upgradeVer2 and then upgradeVer3, private methods of this class that take a
            // DbHandle.
            for (int version = oldVersion + 1; version <= newVersion; version++) {
                try {
                    Logger.logInfo("--> call upgradeVer" + version);
                    // A version with no upgradeVerN method throws NoSuchMethodException, which is
                    // printed. A failure in one step never stops the later steps.
                    Method method = SearchDatabase.class.getDeclaredMethod("upgradeVer" + version, DbHandle.class);
                    if (method != null) {
                        method.setAccessible(true);
                        method.invoke(this, db);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
