/*
 * Loads, off the UI thread, up to limit system notifications of type 150 for the logged-in user
 * starting from offsetId, and returns null when no user is logged in. Registering the loader's
 * ForceLoadContentObserver on the returned cursor makes a change to that cursor's data start a new
 * load.
 */
package com.lorvofen.wemeet.im.ui.im.chat;

import android.content.Context;
import android.database.Cursor;

import com.lorvofen.wemeet.AbstractCursorLoader;

/**
 * Cursor loader for system messages.
 */
public class SystemMessageCursorLoader extends AbstractCursorLoader {
	
    private final ForceLoadContentObserver observer;
    private int limit;
    private long offsetId;
    
    public SystemMessageCursorLoader(final Context context, int limit, long offsetId) {
        super(context);
        this.limit = limit;
        this.offsetId = offsetId;
        observer = new ForceLoadContentObserver();
    }

    @Override
    public Cursor loadInBackground() {
    	Cursor cursor = null;
    	
    	if(app.getLoginUser() != null) {
    		cursor = app.getCoreClient().getMessageDao().querySystemNotifyMessages(150, app.getLoginUser().getUid(), 0L, limit, offsetId);    	
    	
	        if (cursor != null) {
	            // Ensure the cursor window is filled.
	            cursor.getCount();
	            cursor.registerContentObserver(observer);
	        }
    	}
        return cursor;
    }
}
