/*
 * Loads the recent-accounts cursor from the account DAO when a user is logged in, and returns null
 * otherwise.
 */
package com.lorvofen.wemeet.im.ui;

import android.content.Context;
import android.database.Cursor;

import com.lorvofen.wemeet.AbstractCursorLoader;

public class AccountCursorLoader extends AbstractCursorLoader{

	public AccountCursorLoader(Context context) {
		super(context);
		this.context=context;
	}
	
	@Override
	public Cursor loadInBackground() {
		Cursor cursor = null;
		if(app.getLoginUser()!=null){
			cursor = app.getCoreClient().getAccountDao().queryRecentAccounts();
		}
		// Calling getCount makes the cursor run its query here, on the loader's background thread,
		// rather than later on the UI thread.
		if(cursor!=null)
			cursor.getCount();
		return cursor;
	}

}
