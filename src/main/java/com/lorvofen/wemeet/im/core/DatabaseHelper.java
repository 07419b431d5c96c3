package com.lorvofen.wemeet.im.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorvofen.wemeet.im.util.Logger;

/**
 * Base helper that hands out SqliteWrapper handles; subclasses supply schema creation and
 * stepwise upgrades through the two protected hooks.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * The context given to the constructor, kept for subclasses through getContext.
	 */
	private Context context;

	public DatabaseHelper(Context context, String databaseName,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, databaseName, factory, version);
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Both hooks get a wrapper over the db that SQLiteOpenHelper passes in, and run inside the
		// transaction it opens for them.
		createTables(new SqliteWrapper(db));
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		upgradeTables(new SqliteWrapper(db), oldVersion, newVersion);
	}

	protected void createTables(SqliteWrapper wrapper) {
	}

	/**
	 * The default only logs the two versions, so a subclass that raises its version must override
	 * this to migrate.
	 */
	protected void upgradeTables(SqliteWrapper wrapper, int oldVersion, int newVersion) {
		Logger.logInfo("--->" + oldVersion + "--->" + newVersion);
	}

	/**
	 * Each call opens or reuses the helper's database and wraps it in a new SqliteWrapper.
	 */
	public synchronized SqliteWrapper getReadableDb() {
		return new SqliteWrapper(super.getReadableDatabase());
	}

	public synchronized SqliteWrapper getWritableDb() {
		// synchronized like getReadableDb, so opening the database is serialised on this helper.
		return new SqliteWrapper(super.getWritableDatabase());
	}
}
