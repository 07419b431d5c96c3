package com.lorvofen.wemeet.im.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;

/**
 * The IM database brings an older file forward step by step (upgradeVerN found by name) and keeps
 * the rows it already holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImDatabaseHelperTest {

	@Test
	public void fileOfVersion5IsUpgradedStepByStepAndKeepsItsRows() throws Exception {
		// the helper is a process-wide singleton: drop one an earlier test may have opened
		Field instance = ImDatabaseHelper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		Context context = RuntimeEnvironment.getApplication();
		// The file must be where the helper looks for its database, so the helper opens this old
		// file instead of creating a new one.
		File file = context.getDatabasePath("juweimi_base.db");
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		// This is wowo_notify as it stands at version 5, without the extra column, holding one row
		// that must survive.
		old.execSQL("CREATE TABLE wowo_notify (_id INTEGER PRIMARY KEY AUTOINCREMENT, my_uid INTEGER, type INTEGER, num INTEGER)");
		old.execSQL("INSERT INTO wowo_notify (my_uid, type, num) VALUES (7, 2, 3)");
		// Version 5 makes the helper run upgradeVer6, upgradeVer7 and upgradeVer8 in turn.
		old.setVersion(5);
		old.close();

		SQLiteDatabase db = ImDatabaseHelper.getInstance(context).getWritableDb().getDatabase();

		// Reaching 8 from 5 shows that every step ran.
		assertEquals(8, db.getVersion());
		// step 6 added the extra column, steps 7 and 8 their tables
		Cursor row = db.rawQuery("SELECT my_uid, num, extra FROM wowo_notify", null);
		assertTrue(row.moveToFirst());
		assertEquals(7, row.getInt(0));
		assertEquals(3, row.getInt(1));
		// SQLite fills a column added by ALTER TABLE with NULL in existing rows when no default is
		// given.
		assertTrue(row.isNull(2));
		row.close();
		assertTrue(hasTable(db, "meet_sync_msgs"));
		assertTrue(hasTable(db, "wowo_system_account"));
	}

	/**
	 * Looks the table up in sqlite_master with the name bound as an argument.
	 */
	private static boolean hasTable(SQLiteDatabase db, String name) {
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{name});
		boolean found = c.moveToFirst();
		c.close();
		return found;
	}
}
