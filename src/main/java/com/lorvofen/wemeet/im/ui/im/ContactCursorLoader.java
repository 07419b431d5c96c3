/*
 * Loads the login user's contacts, sorted by the roster store, into a cursor for a support Loader.
 * A ForceLoadContentObserver is registered on each returned cursor, so content changes trigger a
 * reload. getId reports the id passed to the constructor.
 */
package com.lorvofen.wemeet.im.ui.im;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.Loader;

import com.lorvofen.wemeet.AbstractCursorLoader;

/**
 * Contacts (chats) cursor loader.
 *
 */
public class ContactCursorLoader extends AbstractCursorLoader {
    private final Loader<Cursor>.ForceLoadContentObserver contentObserver;
    private int loaderId;


    public ContactCursorLoader(int id, Context context)  {
        super(context);
        loaderId = id;
        contentObserver = new Loader.ForceLoadContentObserver();
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = null;
        // With no logged-in user, the loader returns null.
        if (app.getLoginUser() != null) {
            cursor = app.getCoreClient().getRosterStore().queryContactsSorted(app.getLoginUser().getUid());
            if (cursor != null) {
                // Ensure cursor content is populated.
                cursor.getCount();
                cursor.registerContentObserver(contentObserver);
            }
        }
        return cursor;
    }

    @Override
    public int getId() {
        return loaderId;
    }
}
