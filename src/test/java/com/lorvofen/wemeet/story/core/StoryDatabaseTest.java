package com.lorvofen.wemeet.story.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * The story database brings an older file forward step by step (upgradeVerN found by name): the
 * stored feeds stay, and the columns and tables the story stores query are there afterwards.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StoryDatabaseTest {

	@Before
	public void openOwnDatabase() {
		ProcessSingletons.forget(StoryDatabase.class);
	}

	@Test
	public void fileOfVersion3IsUpgradedStepByStepAndKeepsItsFeeds() {
		Context context = RuntimeEnvironment.getApplication();
		// The file must have exactly the name StoryDatabase opens, so that it upgrades this file
		// instead of creating a new one.
		File file = context.getDatabasePath("juweimi_story.db");
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		// This is the version 3 table as the test builds it: story_feed only, with no p_type or
		// fd_login_uid.
		old.execSQL("CREATE TABLE story_feed (_fd_id INTEGER PRIMARY KEY AUTOINCREMENT, feed_id INTEGER, fd_author_uid INTEGER, fd_status INTEGER DEFAULT 1)");
		old.execSQL("INSERT INTO story_feed (feed_id, fd_author_uid, fd_status) VALUES (42, 7, 0)");
		// Version 3 makes StoryDatabase run every upgrade step from 4 up to 8.
		old.setVersion(3);
		// The file is closed, so StoryDatabase is its only opener.
		old.close();

		SQLiteDatabase db = StoryDatabase.getInstance(context).getWritableDb().getDatabase();

		// The upgrade must end at 8 and skip no step, or the checks below would miss a column or
		// table.
		assertEquals(8, db.getVersion());
		// step 4 added p_type, step 5 fd_login_uid (0 for the rows already there)
		Cursor row = db.rawQuery("SELECT feed_id, fd_author_uid, p_type, fd_login_uid FROM story_feed", null);
		assertTrue(row.moveToFirst());
		assertEquals(42, row.getInt(0));
		assertEquals(7, row.getInt(1));
		assertEquals(0, row.getInt(2));
		assertEquals(0, row.getInt(3));
		row.close();
		// steps 6 to 8 created their tables
		assertTrue(hasTable(db, "system_account"));
		assertTrue(hasTable(db, "promote_rank"));
		assertTrue(hasTable(db, "specail_effect"));
	}

	private static boolean hasTable(SQLiteDatabase db, String name) {
		// The name is a bound parameter.
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{name});
		boolean found = c.moveToFirst();
		c.close();
		return found;
	}
}
