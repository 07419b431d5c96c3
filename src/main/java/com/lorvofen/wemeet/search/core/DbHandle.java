/*
 * Wraps an SQLiteDatabase so the search layer passes one handle type around, and getDb returns
 * that wrapped instance unchanged.
 */
package com.lorvofen.wemeet.search.core;

import android.database.sqlite.SQLiteDatabase;

public class DbHandle {
    private SQLiteDatabase db;

    public DbHandle(SQLiteDatabase db) {
        this.db = db;
    }

    public SQLiteDatabase getDb() {
        return db;
    }
}
