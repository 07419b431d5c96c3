/*
 * Wraps one SQLiteDatabase so the helpers pass DbHandle around; getDatabase returns the wrapped
 * object.
 */
package com.lorvofen.wemeet.story.core;

import android.database.sqlite.SQLiteDatabase;

public class DbHandle{
    private SQLiteDatabase database;

    public DbHandle(SQLiteDatabase db)
    {
        this.database = db;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

}
