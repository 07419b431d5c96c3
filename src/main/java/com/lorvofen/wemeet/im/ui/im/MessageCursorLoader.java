/*
 * Loads, in the background, the logged-in user's recent-conversation cursor from the roster store,
 * and registers an observer that forces a reload when that data changes.
 */
package com.lorvofen.wemeet.im.ui.im;

import android.content.Context;
import android.database.Cursor;

import com.lorvofen.wemeet.AbstractCursorLoader;

public class MessageCursorLoader extends AbstractCursorLoader {

    private final ForceLoadContentObserver observer;

    private int loaderId;

    public MessageCursorLoader(int loaderId,Context context) {
        super(context);
        this.loaderId=loaderId;
        observer = new ForceLoadContentObserver();
    }

    @Override
    public int getId() {
        return loaderId;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = null;
        // With no logged-in user the loader yields null.
        if (app.getLoginUser() != null) {
            cursor = app.getCoreClient().getRosterStore().queryRecentsDetailed(app.getLoginUser().getUid());
            if (cursor != null) {
                // getCount() makes the query run here on the background thread instead of later on
                // the UI thread.
                cursor.getCount();
                cursor.registerContentObserver(observer);
            }
        }
        return cursor;
    }
}
