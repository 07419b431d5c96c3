/*
 * Keeps the story_sync table, a work queue whose items are keyed by (sync_id, sync_type, my_uid)
 * and carry a status and a retry counter. Each insert or mark method writes the domain row through
 * another store inside a transaction on the writable handle. It then calls upsertSync on that same
 * handle to queue or re-arm the item, and starts a background queue service. The caller's method
 * picks the type code: the feed methods use 1, insertCommentSync 2, insertViewSync 3,
 * insertSyncRecord 4, markSyncCompleted 5 and addSyncTask 6. The pending queries hand status-1
 * items to the services, and the delete methods remove items.
 */
package com.lorvofen.wemeet.story.core.comment;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.story.core.DbHandle;
import com.lorvofen.wemeet.story.core.StoryDatabase;
import com.lorvofen.wemeet.story.core.entity.item.SyncItem;
import com.lorvofen.wemeet.story.core.entity.story.Comment;
import com.lorvofen.wemeet.story.core.entity.story.Feed;
import com.lorvofen.wemeet.story.core.entity.story.Views;
import com.lorvofen.wemeet.story.core.service.EffectVideoMuxQueueService;
import com.lorvofen.wemeet.story.core.service.StoryQueueService;

import java.util.ArrayList;
import java.util.List;

public class SyncDao {
	private StoryDatabase storyManager;
	/**
	 * Notified by deleteSync so that observers of sync state re-query.
	 */
	public final static Uri syncUri = Uri.parse("content://com.lorvofen.wemeet.story.core.Sync");
	private Context context;
	private WeMeetApplication application;
	
	public SyncDao(StoryDatabase storyManager){
		super();
		this.storyManager = storyManager;
		this.context = storyManager.getAppContext();
		this.application = (WeMeetApplication) this.context.getApplicationContext();
	}
	
	/**
	 * Matches on the primary key _sync_id, not on the sync_id column that upsertSync and the
	 * delete methods use. It runs outside any transaction, and exceptions are printed and
	 * swallowed.
	 */
	public boolean updateSyncStatus(long syncId, int status, int counter){
		DbHandle db = storyManager.getWritableDb();
		if(db.getDatabase().isReadOnly()){
			return false;
		}

		try {
			ContentValues values = new ContentValues();
			values.put("status", status);
			values.put("sync_counter", counter);
			
			db.getDatabase().update("story_sync", values, "_sync_id = ? ", new String[]{ String.valueOf(syncId)} );
			
		} catch (Exception ex){
			ex.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Maps the current row and needs all seven columns, which the SELECT a.* list queries provide.
	 * It is static so that code holding any story_sync cursor can reuse it.
	 */
	public static SyncItem readSyncItem(Cursor cursor){
		SyncItem item = new SyncItem();
		
		item.setCreatedAt(cursor.getLong(cursor.getColumnIndex("created_at")));
		item.setId(cursor.getLong(cursor.getColumnIndex("_sync_id")));
		item.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
		item.setSyncCounter(cursor.getInt(cursor.getColumnIndex("sync_counter")));
		item.setOwnUid(cursor.getInt(cursor.getColumnIndex("my_uid")));
		item.setSyncId(cursor.getString(cursor.getColumnIndex("sync_id")));
		item.setSyncType(cursor.getInt(cursor.getColumnIndex("sync_type")));	
		
		return item;
	}
	
	/**
	 * The service receives the action string through the intent. Starting an already running
	 * service delivers the intent again rather than creating a second instance.
	 */
	private void startStoryQueue(){
		Intent storyIntent = new Intent(context, StoryQueueService.class);
		storyIntent.setAction("com.lorvofen.wemeet.story.action.queue.start");
		context.startService(storyIntent);
	}
	
	private void startEffectVideoQueue(){
		Intent effectIntent = new Intent(context, EffectVideoMuxQueueService.class);
		effectIntent.setAction("com.lorvofen.wemeet.effect.action.queue.start");
		context.startService(effectIntent);
	}
	
	/**
	 * Saves the view and queues a type-3 sync item for the returned view id. The result becomes
	 * true once saveView gives a positive id and upsertSync completes, and a non-SQL exception
	 * resets it to false.
	 */
	public boolean insertViewSync(long myUid, Views view){
		DbHandle db = storyManager.getWritableDb();
		if(db.getDatabase().isReadOnly()){
			return false;
		}

		Logger.logInfo("my_uid--AA-->>>"+myUid +"  ---view--->>>"+view);

		boolean res = false;
		try {
			db.getDatabase().beginTransaction();

			long id = this.application.getStoryCore().getViewStore().saveView(view);
			// An id of 0 or less counts as a failed save: no sync item is queued and the result
			// stays false.
			if (id > 0L) {
				upsertSync(myUid, db, id, 3);
				res = true;
			}
			
			// The queue service is started whether or not an item was queued, and before the
			// transaction is marked successful.
			startStoryQueue();
			
			db.getDatabase().setTransactionSuccessful();

		} catch (SQLException ex) {
			ex.printStackTrace();
		} catch (Exception ex){
			res = false;
			ex.printStackTrace();
		}finally{
			db.getDatabase().endTransaction();
		}
		return res;
	
	}
	
	/**
	 * Same flow as insertViewSync, but with the comment store and type 2. For example, if
	 * insertComment returns 42, a story_sync row (sync_id 42, type 2, status 1) is inserted or
	 * re-armed.
	 */
	public boolean insertCommentSync(long myUid, Comment comment){
		DbHandle db = storyManager.getWritableDb();
		if(db.getDatabase().isReadOnly()){
			return false;
		}

		boolean res = false;
		try {
			db.getDatabase().beginTransaction();
			
			long id = this.application.getStoryCore().getCommentDao().insertComment(comment);
			Logger.logInfo("---> add comment sync id:"+id);
			if (id > 0L) {
				upsertSync(myUid, db, id, 2);
				res = true;
			}
			
			startStoryQueue();
			
			db.getDatabase().setTransactionSuccessful();

		} catch (SQLException ex) {
			ex.printStackTrace();
		} catch (Exception ex){
			res = false;
			ex.printStackTrace();
		}finally{
			db.getDatabase().endTransaction();
		}
		return res;
	}
	
	/**
	 * Sets the comment with this id to status 1, then queues a type-5 item only when that update
	 * reports success and the id is positive. If the update fails, the result stays false, yet the
	 * queue service is still started.
	 */
	public boolean markSyncCompleted(long myUid, long id){
		DbHandle db = storyManager.getWritableDb();
		if(db.getDatabase().isReadOnly()){
			return false;
		}

		boolean res = false;
		try {
			db.getDatabase().beginTransaction();
			
			res = this.application.getStoryCore().getCommentDao().updateCommentStatus(String.valueOf(id), 1);
			if (id > 0L && res) {
				upsertSync(myUid, db, id, 5);
				res = true;
			}
			
			startStoryQueue();
			
			db.getDatabase().setTransactionSuccessful();

		} catch (SQLException ex) {
			ex.printStackTrace();
		} catch (Exception ex){
			res = false;
			ex.printStackTrace();
		}finally{
			db.getDatabase().endTransaction();
		}
		return res;
	
	}
	
	/**
	 * Sets the feed status to 1 using the logged-in user's uid, while the sync row uses myUid. A
	 * type-4 item is queued whenever id is positive, whatever updateFeedStatus returns.
	 */
	public boolean insertSyncRecord(long myUid, String accountUid, long id){
		DbHandle db = storyManager.getWritableDb();
		if(db.getDatabase().isReadOnly()){
			return false;
		}

		boolean res = false;
		try {
			db.getDatabase().beginTransaction();
			
			this.application.getStoryCore().getStoryFeedStore().updateFeedStatus(1, application.getLoginUser().getUid(), accountUid, String.valueOf(id));
			
			if (id > 0L) {
				upsertSync(myUid, db, id, 4);
				res = true;
			}
			
			startStoryQueue();
			
			db.getDatabase().setTransactionSuccessful();

		} catch (SQLException ex) {
			ex.printStackTrace();
		} catch (Exception ex){
			res = false;
			ex.printStackTrace();
		}finally{
			db.getDatabase().endTransaction();
		}
		return res;
	}
	
	/**
	 * Runs on the caller's handle and inside the caller's transaction, without opening its own. An
	 * existing item keeps its sync_counter and created_at; only updated_at is refreshed and status
	 * is set back to 1. A missing item is inserted with counter 0. For example, two calls with (id
	 * 42, type 2, uid 7) insert one row, and the second call only re-arms it.
	 */
	private void upsertSync(long myUid, DbHandle handle, long syncId, int syncType){
		String sql = "SELECT _sync_id FROM story_sync as a  WHERE a.sync_id = ? AND a.sync_type = ? AND a.my_uid = ?";
		Cursor cursor = handle.getDatabase().rawQuery(sql, new String[]{String.valueOf(syncId), String.valueOf(syncType), String.valueOf(myUid)});
		
		ContentValues values = new ContentValues();
		values.put("updated_at", application.getRunningTime());
		values.put("status", 1);
		
		if(cursor.moveToNext()){
			handle.getDatabase().update("story_sync", values, "sync_id=?  AND sync_type = ? AND my_uid = ?", new String[]{String.valueOf(syncId), String.valueOf(syncType), String.valueOf(myUid)});
		}else{
			values.put("sync_type", syncType);
			values.put("sync_id", syncId);
			values.put("sync_counter", 0);
			values.put("my_uid", myUid);
			values.put("created_at", application.getRunningTime());
			handle.getDatabase().insert("story_sync", null, values);
		}
		
		cursor.close();
	}
	
	/**
	 * Queues a type-6 item for syncId with no domain-row write, then notifies the feed URI so feed
	 * lists re-query.
	 */
	public boolean addSyncTask(long myUid, long syncId){
		DbHandle db = storyManager.getWritableDb();
		if(db.getDatabase().isReadOnly()){
			return false;
		}

		boolean res = false;
		try {
			db.getDatabase().beginTransaction();
			upsertSync(myUid, db, syncId, 6);
			res = true;
			startStoryQueue();
			this.context.getContentResolver().notifyChange(StoryFeedStore.allUri, null);
			db.getDatabase().setTransactionSuccessful();

		} catch (SQLException ex) {
			ex.printStackTrace();
		} catch (Exception ex){
			res = false;
			ex.printStackTrace();
		}finally{
			db.getDatabase().endTransaction();
		}
		return res;
	}
	
	/**
	 * upsertFeed returns the feed row id that becomes the type-1 sync_id, and the story queue
	 * service is then started.
	 */
	public boolean insertFeedSync(long myUid, Feed feed){
		DbHandle db = storyManager.getWritableDb();
		if(db.getDatabase().isReadOnly()){
			return false;
		}

		boolean res = false;
		try {
			db.getDatabase().beginTransaction();
			long id = this.application.getStoryCore().getStoryFeedStore().upsertFeed(myUid, feed);
			if (id > 0L) {
				upsertSync(myUid, db, id, 1);
				res = true;
			}
			
			startStoryQueue();
			
			db.getDatabase().setTransactionSuccessful();

		} catch (SQLException ex) {
			ex.printStackTrace();
		} catch (Exception ex){
			res = false;
			ex.printStackTrace();
		}finally{
			db.getDatabase().endTransaction();
		}
		return res;
		
	}
	
	/**
	 * Differs from insertFeedSync only in starting the effect-video mux queue service instead of
	 * the story queue.
	 */
	public boolean insertFeedSyncForVideo(long myUid, Feed feed){
		DbHandle db = storyManager.getWritableDb();
		if(db.getDatabase().isReadOnly()){
			return false;
		}

		boolean res = false;
		try {
			db.getDatabase().beginTransaction();
			long id = this.application.getStoryCore().getStoryFeedStore().upsertFeed(myUid, feed);
			if (id > 0L) {
				upsertSync(myUid, db, id, 1);
				res = true;
			}
			
			startEffectVideoQueue();
			
			db.getDatabase().setTransactionSuccessful();

		} catch (SQLException ex) {
			ex.printStackTrace();
		} catch (Exception ex){
			res = false;
			ex.printStackTrace();
		}finally{
			db.getDatabase().endTransaction();
		}
		return res;
		
	}
	
	/**
	 * Queues the type-1 item like insertFeedSync but starts no service, so the item waits until
	 * some queue service next reads pending items.
	 */
	public boolean insertFeedSyncOnly(long myUid, Feed feed){
		DbHandle db = storyManager.getWritableDb();
		if(db.getDatabase().isReadOnly()){
			return false;
		}

		boolean res = false;
		try {
			db.getDatabase().beginTransaction();
			long id = this.application.getStoryCore().getStoryFeedStore().upsertFeed(myUid, feed);
			if (id > 0L) {
				upsertSync(myUid, db, id, 1);
				res = true;
			}
			db.getDatabase().setTransactionSuccessful();

		} catch (SQLException ex) {
			ex.printStackTrace();
		} catch (Exception ex){
			ex.printStackTrace();
		}finally{
			db.getDatabase().endTransaction();
		}
		return res;
		
	}
	
	/**
	 * Returns at most five status-1 items of any type except 1, ordered by lowest type first and
	 * then oldest first. For example, with pending types 5, 2 and 3, the type-2 item comes back
	 * first. Type-1 items are served by getPendingMediaSyncItems.
	 */
	public List<SyncItem> getPendingSyncItems(long selfUid){
		List<SyncItem> medias = new ArrayList<SyncItem>();
		DbHandle handle = storyManager.getReadableDb();
		
		String sql = "SELECT a.* FROM  story_sync as a  WHERE a.status = 1 AND my_uid = "+ selfUid+
				" AND sync_type  != 1 ORDER BY a.sync_type ASC,  a.created_at ASC LIMIT 5";
		Cursor cursor = handle.getDatabase().rawQuery(sql, null);
		while(cursor.moveToNext()){
			medias.add(readSyncItem(cursor));
		}
		
		cursor.close();
		
		return medias;
				
	}
	
	/**
	 * Returns every type-6 item whose status is anything but 2, with no limit. Ordering by
	 * sync_type has no effect here because only type 6 is selected.
	 */
	public List<SyncItem> getDeleteSyncItems(long selfUid){
		List<SyncItem> medias = new ArrayList<SyncItem>();
		DbHandle handle = storyManager.getReadableDb();
		
		String sql = "SELECT a.* FROM  story_sync as a  WHERE a.status != 2 AND my_uid = "+ selfUid+
				" AND sync_type  = 6 ORDER BY a.sync_type ASC,  a.created_at ASC";
		Cursor cursor = handle.getDatabase().rawQuery(sql, null);
		while(cursor.moveToNext()){
			Logger.logInfo("curcor---count---->>>"+cursor.getCount());
			medias.add(readSyncItem(cursor));
		}
		cursor.close();
		Logger.logInfo("items--AAA-->>>"+medias);
		
		return medias;
				
	}
	
	/**
	 * Returns at most ten status-1 type-1 items, oldest first. Together with getPendingSyncItems
	 * this splits the status-1 items between two consumers.
	 */
	public List<SyncItem> getPendingMediaSyncItems(long selfUid){
		List<SyncItem> medias = new ArrayList<SyncItem>();
		DbHandle handle = storyManager.getReadableDb();
		
		String sql = "SELECT a.* FROM  story_sync as a  WHERE a.status = 1 AND my_uid = "+ selfUid+
				" AND  sync_type IN( 1) ORDER BY  a.created_at ASC LIMIT 10";
		Cursor cursor = handle.getDatabase().rawQuery(sql, null);
		while(cursor.moveToNext()){
			medias.add(readSyncItem(cursor));
		}
		cursor.close();
		return medias;		
	}
	
	/**
	 * Removes the item that matches uid, type and id, then notifies both the sync URI and the feed
	 * URI.
	 */
	public boolean deleteSync(long selfUid, int syncType,  String syncId){
		DbHandle db = storyManager.getWritableDb();
		if(db.getDatabase().isReadOnly()){
			return false;
		}
		try {
			db.getDatabase().beginTransaction();
			db.getDatabase().delete("story_sync", "my_uid = "+selfUid+
					" AND sync_type = ? AND sync_id = ?",
					new String[]{String.valueOf(syncType), String.valueOf(syncId)});
			db.getDatabase().setTransactionSuccessful();
			this.context.getContentResolver().notifyChange(syncUri, null);
			this.context.getContentResolver().notifyChange(StoryFeedStore.allUri, null);
		} catch (SQLException ex) {
			ex.printStackTrace();
		} catch (Exception ex){
			ex.printStackTrace();
		}finally{
			db.getDatabase().endTransaction();
		}
		return false;
	}
	
	/**
	 * Removes items of every type that share this sync_id for the uid, and sends no change
	 * notification.
	 */
	public boolean deleteSyncById(long selfUid, String syncId){
		DbHandle db = storyManager.getWritableDb();
		if(db.getDatabase().isReadOnly()){
			return false;
		}
		
		try {
			db.getDatabase().beginTransaction();
			
			db.getDatabase().delete("story_sync", "my_uid = "+selfUid+
					" AND sync_id = ?",
					new String[]{String.valueOf(syncId)});
			
			db.getDatabase().setTransactionSuccessful();
		} catch (SQLException ex) {
			ex.printStackTrace();
		} catch (Exception ex){
			ex.printStackTrace();
		}finally{
			db.getDatabase().endTransaction();
		}
		
		return false;
		
	}
	
	/**
	 * Removes all type-6 items for the uid, whatever their status. It returns true only when the
	 * delete and the commit marking succeed.
	 */
	public boolean clearDeleteSyncs(long selfUid){
		DbHandle db = storyManager.getWritableDb();
		if(db.getDatabase().isReadOnly()){
			return false;
		}
		try {
			db.getDatabase().beginTransaction();
			db.getDatabase().delete("story_sync", "my_uid = "+selfUid+
					" AND sync_type = 6",
					null);
			db.getDatabase().setTransactionSuccessful();
			return true;
		} catch (SQLException ex) {
			ex.printStackTrace();
		} catch (Exception ex){
			ex.printStackTrace();
		}finally{
			db.getDatabase().endTransaction();
		}
		return false;	
	}
	
	/**
	 * Returns -1 when no item matches. If more than one row matches, the status of the first row
	 * returned is used.
	 */
	public int getSyncStatus(long myUid, int syncType, String syncId){
		DbHandle db = storyManager.getReadableDb();
		
		String sql = "SELECT a.status FROM  story_sync as a  WHERE a.my_uid = "+ myUid +
					" AND a.sync_type = ? AND a.sync_id = ?";
		
		Cursor cursor = db.getDatabase().rawQuery(sql, new String[]{String.valueOf(syncType), String.valueOf(syncId)});
		int status = -1;
		if(cursor.moveToNext()){
			status = cursor.getInt(cursor.getColumnIndex("status"));
		}
		cursor.close();
		return status;
	}
}
