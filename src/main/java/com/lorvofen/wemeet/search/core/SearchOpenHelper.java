/*
 * Turns SQLiteOpenHelper's callbacks into overridable createTables and upgradeTables hooks, each
 * of which receives a DbHandle. It also hands out the readable and writable databases wrapped in
 * DbHandle. In the base class the hooks create nothing and only log on upgrade, so subclasses such
 * as SearchDatabase supply the schema.
 */
package com.lorvofen.wemeet.search.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorvofen.wemeet.im.util.Logger;

public class SearchOpenHelper extends SQLiteOpenHelper {

    public SearchOpenHelper(Context context, String databaseName,
                            SQLiteDatabase.CursorFactory factory, int version) {
        super(context, databaseName, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(new DbHandle(db));
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        upgradeTables(new DbHandle(db), oldVersion, newVersion);
    }
    protected void createTables(DbHandle db) {
    }
    protected void upgradeTables(DbHandle db, int oldVersion, int newVersion) {
        Logger.logInfo("--->" + oldVersion + "--->" + newVersion);
    }
    /**
     * The synchronized open methods let only one caller at a time run the open, create or upgrade
     * step. Each call wraps the helper's current database in a new DbHandle.
     */
    public synchronized DbHandle openReadable() {
        return new DbHandle(super.getReadableDatabase());
    }
    public synchronized DbHandle openWritable() {
        return new DbHandle(super.getWritableDatabase());
    }
}
