/*
 * Loads the logged-in user's contacts as a sorted Cursor from the roster store, away from the main
 * thread. The Cursor is given a ForceLoadContentObserver, so a change notification on its data
 * makes the Loader load again. When no user is logged in, the result is null.
 */
package com.lorvofen.wemeet.im.ui.im;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.Loader;

import com.lorvofen.wemeet.AbstractCursorLoader;

public class MyFollowContactsCursorLoader extends AbstractCursorLoader {

    /**
     * Created once for each loader and registered on every cursor it returns.
     */
    private final Loader<Cursor>.ForceLoadContentObserver contentObserver;

    private int loaderId;

    public MyFollowContactsCursorLoader(int loaderId, Context context) {
        super(context);
        this.loaderId = loaderId;
        this.contentObserver = new Loader.ForceLoadContentObserver();
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = null;
        if (app.getLoginUser() != null) {
            cursor = app.getCoreClient().getRosterStore().queryContactsSorted(app.getLoginUser().getUid());
            // 获得contactCursor保持更新
            if (cursor != null) {
                // getCount makes the query run and fill the cursor here on the background thread,
                // instead of on first access from the UI.
                cursor.getCount();
                cursor.registerContentObserver(this.contentObserver);
            }
        }
        return cursor;
    }

    @Override
    public int getId() {
        // Reports the id passed to the constructor.
        return loaderId;
    }
}
