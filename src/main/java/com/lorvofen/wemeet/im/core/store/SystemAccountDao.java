/*
 * Answers whether a system account row exists in the local IM database. It reads through the
 * helper's readable connection and stores the application context in a static field that every
 * instance shares.
 */
package com.lorvofen.wemeet.im.core.store;

import android.content.Context;
import android.database.Cursor;

import com.lorvofen.wemeet.im.core.ImDatabaseHelper;
import com.lorvofen.wemeet.im.core.SqliteWrapper;
import com.lorvofen.wemeet.preference.WeMeetApplication;

public class SystemAccountDao {
    private Context context;
    private ImDatabaseHelper imCore;
    private static WeMeetApplication application;

    public SystemAccountDao(ImDatabaseHelper core) {
        this.imCore = core;
        this.context = core.getContext();
        application = (WeMeetApplication) context.getApplicationContext();
    }

    public boolean hasSystemAccount(long systemId) {
        SqliteWrapper db = imCore.getReadableDb();
        String sql = "SELECT * FROM wowo_system_account WHERE sys_id = " + systemId;
        Cursor cursor = db.getDatabase().rawQuery(sql, null);
        // Any row with this sys_id counts; the row data itself is never read.
        boolean has = cursor.getCount() > 0;
        cursor.close();
        return has;
    }


}
