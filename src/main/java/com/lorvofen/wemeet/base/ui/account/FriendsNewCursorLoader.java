/*
 * Loads, off the main thread, a cursor of friend applications for the logged-in user, or null when
 * nobody is logged in. Before returning, it attaches the loader's force-load observer, so a change
 * to the cursor's data starts a new load.
 */
package com.lorvofen.wemeet.base.ui.account;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.Loader;

import com.lorvofen.wemeet.AbstractCursorLoader;

public class FriendsNewCursorLoader extends AbstractCursorLoader {

    /**
     * A single observer is created per loader and registered on every cursor it returns.
     */
    private final Loader<Cursor>.ForceLoadContentObserver observer;


    public FriendsNewCursorLoader(Context context) {
        super(context);
        this.observer = new Loader.ForceLoadContentObserver();
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = null;
        if (app.getLoginUser() != null) {
            cursor = app.getCoreClient().getApplyDao().getApplyList(app.getLoginUser().getUid());
            if (cursor != null) {
                // fill the cursor on the background thread
                cursor.getCount();
                cursor.registerContentObserver(this.observer);
            }
        }
        return cursor;
    }

}
