/*
 * Loads the logged-in user's notifications as a Cursor on a background thread, returning null when
 * no user is logged in. The loader reports the id given to its constructor. The cursor carries a
 * ForceLoadContentObserver, so a content change triggers a fresh load.
 */
package com.lorvofen.wemeet.im.ui;

import android.content.Context;
import android.database.Cursor;

import com.lorvofen.wemeet.AbstractCursorLoader;

public class NewNotifyCursorLoader extends AbstractCursorLoader {

	private final ForceLoadContentObserver observer;

	private int loaderId = 0;

	public NewNotifyCursorLoader(int loaderId, Context context) {
		super(context);
		this.loaderId = loaderId;
		observer = new ForceLoadContentObserver();
	}

	@Override
	public int getId() {
		return loaderId;
	}

	@Override
	public Cursor loadInBackground() {
		Cursor cursor = null;
		if (app.getLoginUser() != null) {
			cursor = app.getCoreClient().getNotifyStore().queryNotifies(app.getLoginUser().getUid());
			if (cursor != null) {
				// fill the cursor window in the background
				cursor.getCount();
				cursor.registerContentObserver(observer);
			}
		}
		return cursor;
	}

}
