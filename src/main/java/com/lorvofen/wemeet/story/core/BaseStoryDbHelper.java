/*
 * Adapts SQLiteOpenHelper so subclasses work with DbHandle wrappers instead of raw SQLiteDatabase
 * objects. onCreate and onUpgrade wrap the database and forward to createTables and upgradeTables,
 * which subclasses override. getReadableDb and getWritableDb open the database and wrap it in a
 * new handle on each call.
 */
package com.lorvofen.wemeet.story.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorvofen.wemeet.im.util.Logger;

public class BaseStoryDbHelper extends SQLiteOpenHelper {

    public BaseStoryDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                             int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(new DbHandle(db));
    }

    /**
     * Empty by default, so a subclass that does not override it gets a database with no tables.
     */
    protected void createTables(DbHandle handle) {

    }

    protected void upgradeTables(DbHandle db, int oldVersion, int newVersion) {
        Logger.logInfo("--->" + oldVersion + "--->" + newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        upgradeTables(new DbHandle(db), oldVersion, newVersion);
    }


    public synchronized DbHandle getReadableDb() {
        SQLiteDatabase db = super.getReadableDatabase();

        return new DbHandle(db);
    }

    public synchronized DbHandle getWritableDb() {
        SQLiteDatabase db = super.getWritableDatabase();
        return new DbHandle(db);
    }

}
