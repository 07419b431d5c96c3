/*
 * Reads the system_account rows stored for one user. querySystemAccounts returns a cursor over the
 * rows with type 1 and state 0, sorted by sys_letter and registered on hotChannelUri.
 * getSystemAccounts maps that cursor into SystemAccount objects and closes it. getLatestTimestamp
 * returns the highest stored sys_timestamp for the user.
 */
package com.lorvofen.wemeet.story.core.comment;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.story.core.DbHandle;
import com.lorvofen.wemeet.story.core.StoryDatabase;
import com.lorvofen.wemeet.story.core.entity.story.SystemAccount;

import java.util.ArrayList;
import java.util.List;

public class SystemAccountDao {
	private StoryDatabase storyManager;
	/**
	 * Notification key for the query cursor; a notifyChange on this URI elsewhere makes observers
	 * of that cursor re-query.
	 */
	public final static Uri hotChannelUri = Uri.parse("content://com.lorvofen.wemeet.core.provider.hot/hotchannel");
	private Context context;
	private static WeMeetApplication application;
	
	public SystemAccountDao(StoryDatabase storyManager){
		super();
		this.storyManager = storyManager;
		this.context = storyManager.getAppContext();
		application = (WeMeetApplication)this.context.getApplicationContext();
	}
	
	/**
	 * sys_state is read as a string and parsed, so a null or non-numeric value throws; the cursor
	 * is closed once the rows are read.
	 */
	public List<SystemAccount> getSystemAccounts(long uid){
		List<SystemAccount> res = new ArrayList<SystemAccount>();
		// Because the rows come from querySystemAccounts, only type-1, state-0 accounts are
		// returned, in sys_letter order.
		Cursor cursor = querySystemAccounts(uid);
		while(cursor.moveToNext()){
			SystemAccount account = new SystemAccount();
			account.setUid(cursor.getString(cursor.getColumnIndex("sys_id")));
			account.setNickname(cursor.getString(cursor.getColumnIndex("sys_name")));
			account.setAvatar1(cursor.getString(cursor.getColumnIndex("sys_avatar1")));
			account.setAvatar2(cursor.getString(cursor.getColumnIndex("sys_avatar2")));
			account.setState(Integer.parseInt(cursor.getString(cursor.getColumnIndex("sys_state"))));
			account.setTimestamp(cursor.getString(cursor.getColumnIndex("sys_timestamp")));
			account.setType(cursor.getString(cursor.getColumnIndex("sys_type")));
			account.setLetter(cursor.getString(cursor.getColumnIndex("sys_letter")));		
			res.add(account);
		}
		cursor.close();
		return res;
	}
	
	/**
	 * Takes the top row after sorting sys_timestamp in descending order and returns 0 when the
	 * user has no rows.
	 */
	public long getLatestTimestamp(long uid){
		
		DbHandle db = storyManager.getReadableDb();

		String sql = "SELECT sys_timestamp FROM system_account WHERE sys_myuid = " + uid+" ORDER BY sys_timestamp DESC LIMIT  1";
		Cursor cursor = db.getDatabase().rawQuery(sql, null);
		long timestamp = 0;
		if(cursor.moveToNext()){
			timestamp = cursor.getLong(cursor.getColumnIndex("sys_timestamp"));
		}
		cursor.close();
		return timestamp;
		
	}
	
	/**
	 * The caller owns the returned cursor and must close it, as getSystemAccounts does.
	 */
	public Cursor querySystemAccounts(long selfUid){
		DbHandle db = storyManager.getReadableDb();
		
		String sql = "SELECT * FROM system_account WHERE sys_myuid = "+selfUid+" AND sys_type = 1 AND sys_state = 0 ORDER BY sys_letter ASC";
		Cursor cursor = db.getDatabase().rawQuery(sql, null);
		
		cursor.setNotificationUri(this.context.getContentResolver(), hotChannelUri);
		return cursor;
	}
}
