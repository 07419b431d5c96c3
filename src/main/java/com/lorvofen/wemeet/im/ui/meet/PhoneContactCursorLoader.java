/*
 * Loads, on a worker thread, the cursor returned by queryUngroupedUsers for the stored group id.
 * It registers a content observer on that cursor so that later data changes force a reload.
 * Returns null when no user is logged in.
 */
package com.lorvofen.wemeet.im.ui.meet;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.Loader;

import com.lorvofen.wemeet.AbstractCursorLoader;

/**
 * 手机联系人姓名数据加载器
 */
public class PhoneContactCursorLoader extends AbstractCursorLoader {

    private long groupId;
    private int loaderId;
    /** 观察者 */
    private final Loader<Cursor>.ForceLoadContentObserver contentObserver;


    public PhoneContactCursorLoader(int loaderId, long groupId, Context context) {
        super(context);
        this.loaderId = loaderId;
        this.groupId = groupId;
        // One observer is created per loader and registered on every cursor it returns. Its change
        // callback forces a new load.
        contentObserver = new Loader.ForceLoadContentObserver();
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = null;
        if (app.getLoginUser() != null) {
            cursor = app.getCoreClient().getLocalUserDao().queryUngroupedUsers(groupId);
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
        // Returns the id given at construction, which callers compare to route results.
        return this.loaderId;
    }
}
