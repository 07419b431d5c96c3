/*
 * Loads the logged-in user's recent messages of one media type newer than a given timestamp off
 * the main thread, and loads again when their data changes.
 */
package com.lorvofen.wemeet.story.ui;

import android.content.Context;
import android.database.Cursor;

import com.lorvofen.wemeet.AbstractCursorLoader;

public class FeedMsgCursorLoader extends AbstractCursorLoader{
	private int mediaType;
	private long timestamp;
	private final ForceLoadContentObserver contentObserver;
	public FeedMsgCursorLoader(Context context,int mediaType,long timestamp ) {
		super(context);
		this.mediaType = mediaType;
		this.timestamp = timestamp;
		contentObserver = new ForceLoadContentObserver();
	}
	
	@Override
	public Cursor loadInBackground() {
		Cursor cursor = null;
		// Without a logged-in user the loader returns a null cursor.
		if(app.getLoginUser()!=null){
			cursor = app.getStoryCore().getRecentMessageStore().queryNewerMessages(app.getLoginUser().getUid(), 0L, mediaType, timestamp);
			if (cursor != null) {
				// Forces the query to run here on the background thread. The observer then makes
				// any change to the cursor's data trigger a new load.
				cursor.getCount();
	            cursor.registerContentObserver(contentObserver);
			}
		}
		return cursor;
	}

}
