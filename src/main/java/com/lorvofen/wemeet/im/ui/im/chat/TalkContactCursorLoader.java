/*
 * Loads, off the main thread, a cursor of the signed-in user's friends excluding the user, and
 * reloads when that data changes.
 */
package com.lorvofen.wemeet.im.ui.im.chat;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.Loader;

import com.lorvofen.wemeet.AbstractCursorLoader;

public class TalkContactCursorLoader extends AbstractCursorLoader {

	private int loaderId;
	private final Loader<Cursor>.ForceLoadContentObserver contentObserver;

	public TalkContactCursorLoader(int id, Context context) {
		super(context);
		this.loaderId = id;
		this.contentObserver = new Loader.ForceLoadContentObserver();
	}

	@Override
	public Cursor loadInBackground() {
		// With no signed-in user the result is null.
		Cursor cursor = null;
		if (this.app.getLoginUser() != null) {
			cursor = this.app.getCoreClient().getRosterStore().queryFriendsExcludingSelf(this.app.getLoginUser().getUid());
			if (cursor != null) {
				// getCount fills the cursor here in the background, and the observer makes any
				// later content change force a reload.
				cursor.getCount();
				cursor.registerContentObserver(this.contentObserver);
			}
		}
		return cursor;
	}

	@Override
	public int getId() {
		return this.loaderId;
	}
}
