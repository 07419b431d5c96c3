/*
 * Loads, off the main thread, the login user's messages with targetId of the given type since
 * sinceTime. It returns null when nobody is logged in. A ForceLoadContentObserver is registered on
 * the returned cursor so that a change to its data makes the loader reload.
 */
package com.lorvofen.wemeet.im.ui.im.chat;

import android.content.Context;
import android.database.Cursor;

import com.lorvofen.wemeet.AbstractCursorLoader;

public class ChatCursorLoader extends AbstractCursorLoader {

	private long targetId;
	private long sinceTime;
	private int messageType;
	private final ForceLoadContentObserver forceLoadObserver;

	public ChatCursorLoader(Context context, long targetId, int messageType,
			long sinceTime) {
		super(context);
		this.context = context;
		this.messageType = messageType;
		this.targetId = targetId;
		this.sinceTime = sinceTime;
		this.forceLoadObserver = new ForceLoadContentObserver();
	}

	@Override
	public Cursor loadInBackground() {
		Cursor cursor = null;
		if (app.getLoginUser() != null) {
			cursor = app
					.getCoreClient()
					.getMessageDao()
					.queryChatMessagesSince(app.getLoginUser().getUid(), targetId,
							0l, messageType, sinceTime);
		}
		if (cursor != null) {
			// Ensure the cursor window is filled
			cursor.getCount();
			// Registered only after the count is read, and only on a non-null cursor.
			cursor.registerContentObserver(this.forceLoadObserver);
		}
		return cursor;
	}

}
