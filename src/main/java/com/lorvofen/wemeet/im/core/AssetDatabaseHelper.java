/*
 * getInstance copies the bundled file into the databases folder before it builds the helper, so
 * the first open finds that file. onCreate adds the two tables only where they are missing, which
 * leaves a copied file's tables alone. The version stays at 1 and onUpgrade does nothing.
 */
package com.lorvofen.wemeet.im.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorvofen.wemeet.im.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Singleton over the read-only cache database of districts and banned keywords. The file ships in
 * the assets under the same name and is copied out on first use; without it the two tables start
 * empty.
 */
public class AssetDatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "juweimi_cache.db";

	private static AssetDatabaseHelper instance;

	private AssetDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, 1);
	}

	public static synchronized AssetDatabaseHelper getInstance(Context context) {
		// The method is synchronized and checks for null first, so the copy and the construction
		// happen once per process.
		if (instance == null) {
			// The application context is used for both steps, so the singleton never holds a
			// screen's context.
			copyFromAssets(context.getApplicationContext());
			instance = new AssetDatabaseHelper(context.getApplicationContext());
		}
		return instance;
	}

	private static void copyFromAssets(Context context) {
		File target = context.getDatabasePath(DATABASE_NAME);
		// An existing file is kept, so later changes to the asset never reach a device that
		// already has the file.
		if (target.exists()) {
			return;
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getAssets().open(DATABASE_NAME);
			// The databases folder may not exist before any database has been created.
			target.getParentFile().mkdirs();
			out = new FileOutputStream(target);
			byte[] buffer = new byte[8192];
			int n;
			// read returns -1 at the end of the stream, and the loop stops on any count of zero or
			// less.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			// A missing asset is only logged; the helper then opens a new file, and onCreate makes
			// both tables empty.
			Logger.logInfo("no bundled " + DATABASE_NAME + ": " + e.getMessage());
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS wowo_district (_id INTEGER PRIMARY KEY, name TEXT, upid INTEGER, level INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS wowo_keyword (_id INTEGER PRIMARY KEY AUTOINCREMENT, keyword TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
