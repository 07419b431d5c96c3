/*
 * Wraps one SQLiteDatabase, set at construction and exposed through getDatabase.
 */
package com.lorvofen.wemeet.im.core;

import android.database.sqlite.SQLiteDatabase;

public class SqliteWrapper {
	private SQLiteDatabase database;

	public SqliteWrapper(SQLiteDatabase database) {
		this.database = database;
	}

	public SQLiteDatabase getDatabase() {
		return database;
	}
}
