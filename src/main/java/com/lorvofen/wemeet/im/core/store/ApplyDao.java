/*
 * Keeps friend-apply records in the wowo_apply table, keyed by owner uid, friend uid and apply
 * type, and adds a wowo_users row for the friend when none exists yet. Every writer takes the
 * writable database and returns with no change when it is read-only. A caught SQLException is
 * printed, not thrown. Most writes call notifyChange on applyUri, and getApplyList registers its
 * cursor on that same URI, so those writes reach the cursor's observers. addApplyOnce runs
 * saveApply inside its own transaction, and the synchronized writers share this instance's lock.
 */
package com.lorvofen.wemeet.im.core.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lorvofen.wemeet.im.core.DatabaseHelper;
import com.lorvofen.wemeet.im.core.ImDatabaseHelper;
import com.lorvofen.wemeet.im.core.SqliteWrapper;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.preference.WeMeetApplication;

import java.util.List;

public class ApplyDao {
	
	/**
	 * Content URI that apply changes are announced on; getApplyList cursors watch it.
	 */
	public final static Uri applyUri = Uri.
			parse("content://com.lorvofen.wemeet.core.provider.apply.apply");

	private DatabaseHelper dbProvider;
	private Context context;
	private WeMeetApplication application;
	
	/**
	 * The context comes from the helper, and its application context is cast to WeMeetApplication
	 * so that saveApply and saveApplyBatch can reach the notify store. Any other application class
	 * makes this cast throw ClassCastException.
	 */
	public ApplyDao(ImDatabaseHelper dbProvider){
		this.dbProvider = dbProvider;
		context = dbProvider.getContext();
		
		application = (WeMeetApplication) context.getApplicationContext();
	}
	
	/**
	 * Adds an apply with status 1 and direction 1 when no row with exactly those values exists for
	 * this owner, friend and type. A row of another status or direction does not stop the call,
	 * but saveApply then finds that owner/friend/type row and inserts nothing, though it still
	 * notifies applyUri.
	 */
	public synchronized void addApplyOnce(long myUid, long friendId, String applyMessage, String nickname, String avatar, int applyType){
		SqliteWrapper db = dbProvider.getWritableDb();
		if (db.getDatabase().isReadOnly()) {
			return ;
		}else {
			try {
				db.getDatabase().beginTransaction();
				// Friend uid and direction are bound as ? arguments, while myUid and applyType are
				// written into the selection text.
				Cursor cursor = db.getDatabase().query("wowo_apply", 
						new String[]{"_id"}, "friend_uid = ? AND my_uid="+myUid+" AND apply_type="+applyType+" AND apply_status=1 AND apply_direction= ?"
						, new String[]{String.valueOf(friendId), String.valueOf(1)}, null, null, null);
				if (!cursor.moveToNext()) {// not exists yet
					saveApply(myUid, friendId, applyMessage, nickname, avatar, 1, 1, applyType);
				}
				cursor.close();
				// saveApply catches its own SQLException, so a failure inside it still lets this
				// transaction be marked successful and commit. A failure in the query here skips
				// this line, and endTransaction rolls back.
				db.getDatabase().setTransactionSuccessful();
			} catch (android.database.SQLException e) {
				e.printStackTrace();
			}finally{
				db.getDatabase().endTransaction();
			}
		}
	}


	/**
	 * Sets apply_status on the single row with this _id. Only the system message and roster URIs
	 * are notified, so observers of applyUri, including getApplyList cursors, are not told of this
	 * change.
	 */
	public void updateApplyStatusById(int applyId, int status) {
		SqliteWrapper db = dbProvider.getWritableDb();
		if (db.getDatabase().isReadOnly()) {
			return ;
		}else {
			try {
				ContentValues values = new ContentValues();
				 values.put("apply_status", status);

				db.getDatabase().update("wowo_apply", values,
						"_id = ? ", new String[]{ String.valueOf(applyId) });
				// 通知会话更新
				context.getContentResolver().notifyChange(
						MessageDao.systemMessageUri, null);
				context.getContentResolver().notifyChange(
						RosterStore.ROSTER_STATE_URI, null);
			} catch (android.database.SQLException e) {
				e.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
				
	}
	
	/** 保存落地 */
	public synchronized long insertApply(long myUid, long friendId, String applyMessage,
			String nickname, String avatar, int applyType) {
		// Inserts a new apply row on every call, with status 1 and direction 1, with no duplicate
		// check and no notifyChange. Returns the value of insert (-1 if SQLite rejects the row),
		// or 0 when read-only or when a SQLException skips the assignment.
		SqliteWrapper db = dbProvider.getWritableDb();
		long result = 0;
		if (db.getDatabase().isReadOnly()) {
			return 0;
		}else {
			try {
				db.getDatabase().beginTransaction();
				Cursor cursor = db.getDatabase().query("wowo_users", new String[]{"_id"}, 
						"uid = " + friendId, null ,null,null,null);
				// The friend's user row is written only when no wowo_users row has this uid, so an
				// existing nickname or avatar is never overwritten.
				if(!cursor.moveToNext()){
					ContentValues userValues = new ContentValues();
					userValues.put("uid", friendId);
					userValues.put("u_nickname", nickname);
					userValues.put("u_avatar", avatar);
					userValues.put("u_addtime", System.currentTimeMillis());
					db.getDatabase().insert("wowo_users", null, userValues);
				}
				cursor.close();
				
				ContentValues values = new ContentValues();
				values.put("friend_uid", friendId);
				values.put("my_uid",myUid);
				values.put("apply_status", 1);
				values.put("apply_direction", 1);
				values.put("nickname", nickname);
				values.put("apply_message", applyMessage);
				values.put("apply_type", applyType);
				values.put("apply_bindtime", System.currentTimeMillis());
				
	    		result = db.getDatabase().insert("wowo_apply", null, values);
	    	
				cursor.close();
				db.getDatabase().setTransactionSuccessful();
			} catch (android.database.SQLException e) {
				e.printStackTrace();
			}finally{
				db.getDatabase().endTransaction();
			}
		}
		return result;
	}
	
	/** 删除申请 */
	public synchronized void deleteApply(long myUid, long friendId, int applyType) {
		// Removes every row for this owner, friend and type, whatever its status or direction,
		// without a transaction, then notifies applyUri.
		SqliteWrapper db = dbProvider.getWritableDb();
		
		if (db.getDatabase().isReadOnly()) {
			return;
		}else {
			try {
		    		db.getDatabase().delete("wowo_apply", "my_uid="+myUid+" AND friend_uid = "+friendId+" AND apply_type="+applyType,
	    					null);
		    		
		    		// 通知更新
		    		context.getContentResolver().notifyChange(applyUri, null);
			} catch (android.database.SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 对于更新的保存落地
	 */
	public synchronized boolean saveApply(long myUid,long friendId,
			String applyMessage,String nickname,String avatar, int applyStatus,
			int apllyDirection, int applyType){
		// Inserts only when no row exists for this owner, friend and type. When one does, the
		// given status, direction and message are dropped and the row stays as it is, yet the
		// method still returns true and notifies. It opens no transaction, so when called from
		// addApplyOnce its writes join that transaction.
		SqliteWrapper db = dbProvider.getWritableDb();
		boolean result = false;
		
		if (db.getDatabase().isReadOnly()) {
			return false;
		}else {
			try {
				Cursor cursor = db.getDatabase().query("wowo_users",new String[]{"_id"}, 
						"uid = " + friendId, null ,null,null,null);
				if(!cursor.moveToNext()){
					ContentValues userValues = new ContentValues();
					userValues.put("uid", friendId);
					userValues.put("u_nickname", nickname);
					userValues.put("u_avatar", avatar);
					userValues.put("u_addtime", System.currentTimeMillis());
					db.getDatabase().insert("wowo_users", null, userValues);
				}
				cursor.close();
			
				ContentValues values = new ContentValues();
				values.put("friend_uid", friendId);
				values.put("my_uid",myUid);
				values.put("apply_status", applyStatus);
				values.put("apply_direction", apllyDirection);
				values.put("nickname", nickname);
				values.put("apply_message", applyMessage);
				values.put("apply_type", applyType);
		
				Cursor applyCursor = db.getDatabase().query("wowo_apply",
						new String[]{"_id"}, "friend_uid = "+friendId+" AND my_uid="+myUid+" AND apply_type="+applyType
						, null, null, null, null);
	    		
				if (!applyCursor.moveToNext()) {// not exists yet
					// apply_bindtime is set only on insert; getApplyList sorts on it newest first.
					values.put("apply_bindtime", System.currentTimeMillis());
		    		db.getDatabase().insert("wowo_apply", null, values);
		    		
		    		// 新插入且方向为 1 的申请需要额外通知
			    	if(apllyDirection == 1){
						// The notify store is reset for myUid only when a new row was inserted
						// with direction 1, not when an existing row was found.
						application.getCoreClient().getNotifyStore().resetNavNotify(myUid);
			    	}
		    	}
				applyCursor.close();
				result = true;
	        	
		    	context.getContentResolver().notifyChange(applyUri, null);
			} catch (android.database.SQLException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/** 批量保存 */
	public synchronized boolean saveApplyBatch(long myUid, List<User> users, int status, int direction, 
			int applyType){
		// Applies saveApply's insert-if-absent rule to each user inside one transaction, with an
		// empty apply_message, and also stores telephone on new user rows; getApplyList joins on
		// that column to find local names. A SQLException on any user rolls back all of them and
		// returns false. An empty list commits nothing but returns true and still notifies.
		SqliteWrapper db = dbProvider.getWritableDb();
		boolean result = false;
		if (db.getDatabase().isReadOnly()) {
			return false;
		}else {
			try {
				db.getDatabase().beginTransaction();
				for (User user : users) {
					Cursor cursor = db.getDatabase().query("wowo_users",new String[]{"_id"}, 
							"uid = " + user.getUid(), null ,null,null,null);
					if(!cursor.moveToNext()){
						ContentValues userValues = new ContentValues();
						userValues.put("uid", user.getUid());
						userValues.put("u_nickname", user.getNickname());
						userValues.put("u_avatar", user.getAvatar());
						userValues.put("telephone", user.getTelephone());
						userValues.put("u_addtime", System.currentTimeMillis());
						db.getDatabase().insert("wowo_users", null, userValues);
					}
					cursor.close();
					
					ContentValues values = new ContentValues();
					values.put("friend_uid", user.getUid());
					values.put("my_uid",myUid);
					values.put("apply_status", status);// 这里是状况
					values.put("apply_direction", direction);
					values.put("nickname", user.getNickname());
					values.put("apply_message", "");
					values.put("apply_type", applyType);
					
					Cursor applyCursor = db.getDatabase().query("wowo_apply",
							new String[]{"_id"}, "friend_uid = "+user.getUid()+" AND my_uid="+myUid+" AND apply_type="+applyType
							, null, null, null, null);
		    		
					if (!applyCursor.moveToNext()) {// not exists yet
						values.put("apply_bindtime", System.currentTimeMillis());
						db.getDatabase().insert("wowo_apply", null, values);
						
						// 新插入且方向为 1 的申请需要额外通知
				    	if(direction == 1){
				    		// Runs once for each newly inserted user when direction is 1, so a
				    		// batch of three new users resets the nav notify three times.
				    		application.getCoreClient().getNotifyStore().resetNavNotify(myUid);
				    	}
					}
					applyCursor.close();
				}
				db.getDatabase().setTransactionSuccessful();
				result = true;
				// 通知系统会话
				context.getContentResolver().notifyChange(applyUri, null);
			} catch (android.database.SQLException e) {
				e.printStackTrace();
			}finally{
				db.getDatabase().endTransaction();
			}
		}
		return result;
	}
	
	/**  更新申请状态并通知
	 * @return */
	public  boolean updateApplyStatus(long myUid, long friendId, int staus, int applyType){
		// Same as updateApplyStatusNotify with notify set to true.
		return updateApplyStatusNotify(myUid, friendId,staus, applyType, true);
	}
	/**
	 * Sets the status on all rows for this owner, friend and type. friend_uid and my_uid are
	 * rewritten to the values they are matched on. The count from update is ignored, so true comes
	 * back even when no row matched; false means read-only or a caught SQLException.
	 */
	public  boolean updateApplyStatusNotify(long myUid, long friendId, int status, int applyType,
			boolean notify){
		ContentValues values = new ContentValues();
		values.put("friend_uid", friendId);
		values.put("my_uid",myUid);
		values.put("apply_status", status);
		
		SqliteWrapper db = dbProvider.getWritableDb();
		if (db.getDatabase().isReadOnly()) {
			return false;
		}else {
			try {
				db.getDatabase().update("wowo_apply", values, 
						"friend_uid = "+friendId+" AND my_uid="+myUid+" AND apply_type="+applyType, null);
				
				if(notify)
					context.getContentResolver().notifyChange(applyUri, null);
				
				return true;
			} catch (android.database.SQLException e) {
				e.printStackTrace();
			}
		}
		
		return false;
	}
	
	/**  更新申请状态和方向
	 * @return */
	public  boolean updateApplyStatusAndDirection(long myUid, long friendId, int status, int applyType,int direction,boolean notify){
		// Works as updateApplyStatusNotify, and also rewrites apply_direction on every matched
		// row.
		ContentValues values = new ContentValues();
		values.put("friend_uid", friendId);
		values.put("my_uid",myUid);
		values.put("apply_status", status);
		values.put("apply_direction", direction);
		
		SqliteWrapper db = dbProvider.getWritableDb();
		if (db.getDatabase().isReadOnly()) {
			return false;
		}else {
			try {
				db.getDatabase().update("wowo_apply", values, 
						"friend_uid = "+friendId+" AND my_uid="+myUid+" AND apply_type="+applyType, null);
				if(notify)
					context.getContentResolver().notifyChange(applyUri, null);
				return true;
			} catch (android.database.SQLException e) {
				e.printStackTrace();
			}
		}
		
		return false;
	}
	
	/**  获取申请的列表
	 * @return */
	public  Cursor getApplyList(long myUid){
		// Each apply is joined to the friend's wowo_users row, and through that row's telephone to
		// wowo_local_user for a local nickname. The LEFT JOINs keep applies that lack either row,
		// with nulls in those columns. apply_type 3 is left out. Rows sort by type ascending and
		// then newest bindtime first, so all type 1 rows come before type 2, newest first within
		// each. The caller owns the cursor and must close it.
		SqliteWrapper db = dbProvider.getReadableDb();

		 String sql = "SELECT a._id, a.friend_uid, a.apply_status,a.apply_message,apply_direction,a.apply_type,a.nickname, a.apply_bindtime, " +
		 		"b.u_nickname as friendName, b.u_avatar, c.local_nickname as localName " +
		 		"FROM wowo_apply as a LEFT JOIN wowo_users as b ON a.friend_uid = b.uid " +
		 		"LEFT JOIN wowo_local_user as c " +
		 		"ON b.telephone = c.local_telephone " +
		 		" WHERE a.my_uid = "+myUid+" AND a.apply_type != 3 " +
		 		"ORDER BY a.apply_type ASC, apply_bindtime DESC";
		 Logger.logInfo("-->"+sql);
		Cursor  cursor = db.getDatabase().rawQuery(sql,null);

		// Ties the cursor to applyUri, so the notifyChange(applyUri) calls in this class reach
		// observers of the returned cursor.
		cursor.setNotificationUri(context.getContentResolver(), applyUri);
		return cursor;
	}
}
