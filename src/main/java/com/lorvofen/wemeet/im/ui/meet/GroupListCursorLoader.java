/*
 * Loads a cursor over the logged-in user's groups of one type on the loader's background thread,
 * and reloads when that cursor's data changes; with no logged-in user the result is null.
 */
package com.lorvofen.wemeet.im.ui.meet;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.Loader;

import com.lorvofen.wemeet.AbstractCursorLoader;

public class GroupListCursorLoader extends AbstractCursorLoader {
    private final int loaderId;
    private final int groupType;
    private final Loader<Cursor>.ForceLoadContentObserver forceLoadObserver;

    public GroupListCursorLoader(Context context, int loaderId, int groupType) {
        super(context);
        this.groupType = groupType;
        this.loaderId = loaderId;
        this.forceLoadObserver = new Loader.ForceLoadContentObserver();
    }

    @Override
    public int getId() {
        return loaderId;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = null;
        if (app.getLoginUser() != null) {
            cursor = app.getCoreClient().getGroupDao().queryGroupsByType(app.getLoginUser().getUid(), groupType);
            if (cursor != null) {
                // Counting makes the query run here in the background rather than on first use.
                // The observer then forces a reload when the data behind the cursor changes.
                cursor.getCount();
                cursor.registerContentObserver(forceLoadObserver);
            }
        }

        return cursor;
    }

}
