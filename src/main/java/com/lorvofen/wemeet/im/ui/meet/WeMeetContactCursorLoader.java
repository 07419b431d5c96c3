/*
 * Loads, on a worker thread, the roster cursor from queryContactsExcludingGroup for the logged-in
 * user's uid and the stored group id. It registers a content observer on that cursor so later
 * changes force a reload. Only loader id 1 runs the query; any other id, or having no logged-in
 * user, returns null.
 */
package com.lorvofen.wemeet.im.ui.meet;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.Loader;

import com.lorvofen.wemeet.AbstractCursorLoader;

public class WeMeetContactCursorLoader extends AbstractCursorLoader {

    private long groupId;
    private int loaderId;

    /**
     * One observer per loader, registered on each cursor this loader returns.
     */
    private final Loader<Cursor>.ForceLoadContentObserver contentObserver;

    public WeMeetContactCursorLoader(int loaderId, long groupId, Context context) {
        super(context);
        this.loaderId = loaderId;
        this.groupId = groupId;
        contentObserver = new Loader.ForceLoadContentObserver();
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = null;
        if (app.getLoginUser() != null) {
            if(loaderId == 1) {
                cursor = app.getCoreClient().getRosterStore().queryContactsExcludingGroup(app.getLoginUser().getUid(),groupId);
            }
            if (cursor != null) {
                // Ensure the cursor window is filled
                cursor.getCount();
                cursor.registerContentObserver(contentObserver);
            }
        }
        return cursor;
    }

    @Override
    public int getId() {
        // Callers route results by comparing this id, so it must equal the id given to initLoader.
        return this.loaderId;
    }
}
