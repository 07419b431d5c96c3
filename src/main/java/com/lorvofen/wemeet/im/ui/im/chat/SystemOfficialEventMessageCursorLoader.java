/*
 * Loads one page of the user's system link messages in the background for the official event
 * message screen. It loads again when the returned cursor reports a change.
 */
package com.lorvofen.wemeet.im.ui.im.chat;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.Loader;

import com.lorvofen.wemeet.AbstractCursorLoader;

public class SystemOfficialEventMessageCursorLoader extends AbstractCursorLoader {
    private final Loader<Cursor>.ForceLoadContentObserver forceLoadObserver;

    private int pageSize;
    private long offsetId;


    public SystemOfficialEventMessageCursorLoader(Context context, int pageSize, long offsetId) {
        super(context);
        this.pageSize = pageSize;
        this.offsetId = offsetId;
        forceLoadObserver = new Loader.ForceLoadContentObserver();
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = null;
        // Returns null when no user is logged in.
        if (app.getLoginUser() != null) {
            cursor = app.getCoreClient().getMessageDao().querySystemLinkMessages(app.getLoginUser().getUid(), 0, pageSize, offsetId);
            if (cursor != null) {
                // Calling getCount makes a lazily filled cursor do its fill here, off the UI
                // thread. The observer then forces a new load when the cursor's content changes.
                cursor.getCount();
                cursor.registerContentObserver(this.forceLoadObserver);
            }
        }
        return cursor;
    }
}
