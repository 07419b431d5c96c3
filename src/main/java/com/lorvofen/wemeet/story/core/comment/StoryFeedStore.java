/*
 * Keeps each logged-in user's story feeds in a local SQLite database and keeps a per-author
 * story_flow row in step with them. Feed rows are keyed by feed_id together with fd_login_uid, and
 * each flow row points at that author's newest visible, viewed and loaded feed. Writers run inside
 * transactions, add any missing story_users and story_relationship rows, recompute the flow
 * pointers and mostly notify allUri. The queries that return cursors register allUri, so their
 * observers re-query after those writes; other queries map rows into Feed and Story objects
 * through static readers. Many methods and readers read the login user and the running time from
 * the static application, which only the constructor sets, so an instance must exist before they
 * are called.
 */
package com.lorvofen.wemeet.story.core.comment;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.lorvofen.juweimi.packet.RosterPacket;
import com.lorvofen.wemeet.im.util.CommonUtils;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.story.core.DbHandle;
import com.lorvofen.wemeet.story.core.StoryDatabase;
import com.lorvofen.wemeet.story.core.entity.item.SyncItem;
import com.lorvofen.wemeet.story.core.entity.story.Feed;
import com.lorvofen.wemeet.story.core.entity.story.HotChannal;
import com.lorvofen.wemeet.story.core.entity.story.MediaItem;
import com.lorvofen.wemeet.story.core.entity.story.Story;
import com.lorvofen.wemeet.story.core.entity.story.SystemAccount;
import com.lorvofen.wemeet.story.core.entity.user.StoryUser;

import java.util.ArrayList;
import java.util.List;

public class StoryFeedStore {

	private Context context;
	/**
	 * Static and overwritten by every constructor call. The static readers use it to load comments
	 * and views, so they fail with a null reference if no store has been constructed yet.
	 */
	private static WeMeetApplication application;
	/**
	 * Supplies the readable and writable DbHandle that every query and write goes through.
	 */
	private StoryDatabase dbSource;
	/**
	 * The batch writers saveFeed, saveFeeds, saveHotChannels, saveSystemAccounts and
	 * saveFeedSafely synchronize on this shared object. The synchronized methods lock the instance
	 * instead, so the two groups do not exclude each other.
	 */
	private static final Object lock = new Object();
	/**
	 * The cursor-returning queries call setNotificationUri with this URI, and the writers call
	 * notifyChange on it so open cursors learn that the tables changed.
	 */
	public static final Uri allUri = Uri
			.parse("content://com.lorvofen.wemeet.story.core.Story/all");
	public static final Uri feedUri = Uri
			.parse("content://com.lorvofen.wemeet.story.core.Story/feed");
	public static final Uri updateUri = Uri
			.parse("content://com.lorvofen.wemeet.story.core.Story/update");

	/**
	 * Takes its Context from the database source. The cast of the application context throws
	 * ClassCastException if the application is not a WeMeetApplication.
	 */
	public StoryFeedStore(StoryDatabase storyDbSource) {
		this.dbSource = storyDbSource;
		this.context = storyDbSource.getAppContext();
		application = (WeMeetApplication) context.getApplicationContext();
	}
	/**
	 * Returns the creation time of the newest feed with fd_direction 1 for loginUid whose author
	 * is not a system account, or 0 when no row matches. For example, matching rows created at 500
	 * and 900 give 900.
	 */
	public long getLastFeedTime(long loginUid){
		long feedTime = 0;
		DbHandle dbHandle = dbSource.getReadableDb();
		// The NOT IN subquery has no sys_myuid condition. Any uid that appears in system_account
		// for any user is therefore left out here, while getLastSystemFeedTime only counts
		// accounts owned by loginUid.
		String rawsql  = "SELECT a.fd_created_at FROM story_feed as a "+
				"WHERE a.fd_direction = 1 AND a.fd_login_uid = " + loginUid + " AND a.fd_author_uid NOT IN (SELECT sys_id from system_account ) "+
				"ORDER BY a.fd_created_at DESC LIMIT  1";
		Cursor cursor = dbHandle.getDatabase().rawQuery(rawsql, null);
		// An empty result leaves moveToNext false, so feedTime stays 0.
		if(cursor.moveToNext()){
			feedTime = cursor.getLong(cursor.getColumnIndex("fd_created_at"));
		}
		cursor.close();
		return feedTime;
	}
	/**
	 * The counterpart of getLastFeedTime. It takes the newest direction 1 feed of loginUid whose
	 * author is a system account registered under that same loginUid, and returns 0 when there is
	 * none.
	 */
	public long getLastSystemFeedTime(long loginUid){
		long feedTime = 0;
		DbHandle dbHandle = dbSource.getReadableDb();
		String rawsql  = "SELECT a.fd_created_at FROM story_feed as a "+
				"WHERE a.fd_direction = 1 AND fd_login_uid = " + loginUid + " AND fd_author_uid IN (SELECT sys_id from system_account WHERE sys_myuid = " + loginUid +") "+
				" ORDER BY a.fd_created_at DESC LIMIT  1";
		Cursor cursor = dbHandle.getDatabase().rawQuery(rawsql, null);
		if(cursor.moveToNext()){
			feedTime = cursor.getLong(cursor.getColumnIndex("fd_created_at"));
		}
		cursor.close();
		return feedTime;
	}
	/**
	 * Hides one feed of the login user and then re-points that author's story_flow row at the
	 * newest feed that is still visible. All of it runs in one transaction, and the method holds
	 * the instance lock.
	 */
	public synchronized void markFeedRemoved(String feedId) {
		DbHandle dbHandle = dbSource.getWritableDb();
		if (dbHandle.getDatabase().isReadOnly()) {
			return;
		}
		try {
			dbHandle.getDatabase().beginTransaction();
			
			// The author is looked up first because story_flow rows are keyed by author uid. If
			// the feed id does not exist for the login user, nothing changes, but the transaction
			// still commits and allUri is still notified.
			String rawsql = "SELECT fd_author_uid FROM story_feed as a "+
			   "   WHERE a.feed_id = ? AND a.fd_login_uid = "+application.getLoginUser().getUid();
			Cursor authorCursor = dbHandle.getDatabase().rawQuery(rawsql, new String[] { feedId });
			if(authorCursor.moveToNext()){
				String authorId = authorCursor.getString(authorCursor.getColumnIndex("fd_author_uid"));
				ContentValues values = new ContentValues();
				// Status 1 takes the row out of every query in this class that filters on
				// fd_status = 0.
				values.put("fd_status", 1);
				dbHandle.getDatabase().update(
						"story_feed",
						values,
						"feed_id = ? AND fd_login_uid = ? ",
						new String[] {feedId,String.valueOf(application.getLoginUser().getUid()) });
				// Picks the author's newest remaining status 0 feed by fd_created_at. For example,
				// with visible feeds A at 100 and B at 200, removing B leaves A as
				// story_feed_updated_id.
				Cursor cursor = dbHandle.getDatabase()
						.rawQuery(
								"SELECT feed_id FROM story_feed WHERE "
										+ "fd_author_uid =  ? AND  "
										+ "fd_status = ? AND fd_login_uid = ? ORDER BY "
										+ "fd_created_at DESC LIMIT 1",
								new String[] { authorId, String.valueOf(0),String.valueOf(application.getLoginUser().getUid()) });
				if(cursor.moveToNext()){
					values = new ContentValues();
					values.put("story_feed_updated_id", cursor.getString(cursor.getColumnIndex("feed_id")));
					values.put("story_feed_updated_at", System.currentTimeMillis());
					dbHandle.getDatabase().update("story_flow",
							values,
							"uid = "+authorId+" AND my_uid = "+application.getLoginUser().getUid(),
							null);
					
				}else{
					// With no visible feed left, the flow row is deleted, which drops the author
					// from every query that inner-joins story_flow.
					dbHandle.getDatabase().delete(
							"story_flow",
							"uid = "+authorId+" AND my_uid = "+application.getLoginUser().getUid(),
							null);
				}
				// A second pass limited to fd_viewed = 1 moves story_feed_viewed_id to the newest
				// viewed feed that is still visible. When there is none, the old viewed id is left
				// as it was.
				cursor = dbHandle.getDatabase()
						.rawQuery(
								"SELECT feed_id FROM story_feed WHERE "
										+ "fd_author_uid =  ? AND  "
										+ "fd_status = ? AND fd_login_uid = ? AND fd_viewed = 1 ORDER BY "
										+ "fd_created_at DESC LIMIT 1",
								new String[] { authorId, String.valueOf(0),String.valueOf(application.getLoginUser().getUid()) });
				
				if(cursor.moveToNext()){
					values = new ContentValues();
					values.put("story_feed_viewed_id", cursor.getString(cursor.getColumnIndex("feed_id")));
					values.put("story_feed_updated_at", System.currentTimeMillis());
					dbHandle.getDatabase().update("story_flow",
							values,
							"uid = "+authorId+" AND my_uid = "+application.getLoginUser().getUid(),
							null);
				}
				cursor.close();
			}
			dbHandle.getDatabase().setTransactionSuccessful();
			context.getContentResolver()
					.notifyChange(StoryFeedStore.allUri, null);
		} catch (Exception e) {
			// The exception is printed and swallowed. Because setTransactionSuccessful was not
			// reached, endTransaction rolls back the whole removal.
			e.printStackTrace();
		} finally {
			dbHandle.getDatabase().endTransaction();
		}

	}

	

	/**
	 * The same as readFeedFull with the views list loaded and the comments skipped. Each call
	 * therefore runs an extra views query for the login user.
	 */
	public static Feed readFeed(Cursor cursor) {
		return readFeedFull(cursor, true, false);
	}

	/**
	 * Builds a Story from one joined row that carries story_flow, story_users, story_feed and
	 * story_sync columns, like those returned by getStoryFlowCursor, getUpdatedStoryCursor,
	 * getViewedStoryCursor, getFriendStoryCursor and getPromoteRankCursor. One Feed is built from
	 * the row's feed columns and shares the StoryUser with the story.
	 */
	public static Story readStory(Cursor cursor) {
		Story story = new Story();
		StoryUser user = new StoryUser();
		user.setUid(cursor.getLong(cursor.getColumnIndex("uid")));
		user.setNickname(cursor.getString(cursor
				.getColumnIndex("u_nickname")));
		user.setAvatar(cursor.getString(cursor
				.getColumnIndex("u_avatar")));
		// getColumnIndex returns -1 when the result set lacks the column. Only roster_remark_name
		// and fd_direction are treated as optional; every other column is read without that check.
		int remarkNameIndex = cursor.getColumnIndex("roster_remark_name");
		if(remarkNameIndex!=-1){
			user.setRemarkName(cursor.getString(remarkNameIndex));
		}
		story.setAuthor(user);
		story.setUpdated_at(cursor.getLong(cursor
				.getColumnIndex("story_feed_updated_at")));
		// These two flow pointers decide below which slot of the story the row's feed fills.
		final String lastFeedId = cursor.getString(cursor
				.getColumnIndex("story_feed_updated_id"));
		final String viewedFeedId = cursor.getString(cursor
				.getColumnIndex("story_feed_viewed_id"));
		Feed feed = new Feed();
		int directionIndex = cursor.getColumnIndex("fd_direction");
		if(directionIndex!=-1){
			feed.setDirection(cursor.getInt(directionIndex));
		}
		String feedId = cursor.getString(cursor.getColumnIndex("feed_id"));
		feed.setLocalId(cursor.getLong(cursor.getColumnIndex("_fd_id")));
		feed.setFeedId(feedId);
		feed.setStatus(cursor.getInt(cursor.getColumnIndex("fd_status")));
		feed.setAuthor(user);
		feed.setComment_count(cursor.getInt(cursor
				.getColumnIndex("fd_comment_num")));
		feed.setViews_count(cursor.getInt(cursor
				.getColumnIndex("fd_views_num")));
		feed.setLocalId(cursor.getLong(cursor.getColumnIndex("_fd_id")));
		int viewedStatus = cursor
				.getInt(cursor.getColumnIndex("fd_viewed"));
		// Only the stored value 1 counts as viewed; 0 or any other value gives false.
		feed.setViewed(viewedStatus == 1);
		feed.setCreated_at(cursor.getLong(cursor
				.getColumnIndex("fd_created_at")));
		feed.setUpdated_at(cursor.getLong(cursor
				.getColumnIndex("fd_updated_at")));

		MediaItem photo = new MediaItem();
		photo.setFkey(cursor.getString(cursor
				.getColumnIndex("p_photo_fkey")));
		photo.setType(cursor.getInt(cursor.getColumnIndex("p_type")));
		photo.setOrigin_width(cursor.getInt(cursor
				.getColumnIndex("p_photo_origin_width")));
		photo.setOrigin_height(cursor.getInt(cursor
				.getColumnIndex("p_photo_origin_height")));
		photo.setFormat(cursor.getString(cursor
				.getColumnIndex("p_photo_format")));
		photo.setOriginLocalUri(cursor.getString(cursor
				.getColumnIndex("p_photo_original_local_uri")));
		photo.setThumbLocalUri(cursor.getString(cursor
				.getColumnIndex("p_photo_thumb_local_uri")));
		photo.setTimeLength(cursor.getInt(cursor.getColumnIndex("p_ttl")));
		feed.setMedia(photo);

		// For example, with flow updated id 15, viewed id 12 and this row's feed_id 15, the feed
		// becomes the update feed but not the viewed feed. FeedViewedID is still set to 12 below.
		if (lastFeedId.equals(feedId)) {
			story.setUpdateFeed(feed);
		}
		if (viewedFeedId.equals(feedId)) {
			story.setViewedFeed(feed);
		}

		story.setFeedViewedID(viewedFeedId);
		story.setFeedLoadedID(cursor.getString(cursor
				.getColumnIndex("story_feed_loaded_id")));
		// SyncDao reads the story_sync columns of the same row. The item is attached only when its
		// sync id is non-null and non-empty.
		SyncItem syncItem = SyncDao.readSyncItem(cursor);
		if (syncItem.getSyncId() != null && !syncItem.getSyncId().equals("")) {
			story.setSyncItem(syncItem);
		}
		return story;
	}
	/**
	 * Maps a story_feed row joined with story_users into a Feed and its MediaItem. It makes no
	 * further queries and does not touch the static application, unlike readFeedFull with its
	 * flags set.
	 */
	public static Feed readFeedWithAuthor(Cursor cursor){		
		Feed feed = new Feed();		
		StoryUser user = new StoryUser();
		user.setUid(cursor.getLong(cursor.getColumnIndex("fd_author_uid")));
		user.setNickname(cursor.getString(cursor.getColumnIndex("u_nickname")));
		user.setAvatar(cursor.getString(cursor.getColumnIndex("u_avatar")));
		int remarkNameIndex = cursor.getColumnIndex("roster_remark_name");
		if(remarkNameIndex!=-1){
			user.setRemarkName(cursor.getString(remarkNameIndex));
		}
		
		int directionIndex =cursor.getColumnIndex("fd_direction");
	    if(directionIndex != -1){
	    	feed.setDirection(cursor.getInt(directionIndex));
	    }
		feed.setLocalId(cursor.getLong(cursor.getColumnIndex("_fd_id")));
		feed.setCreated_at(cursor.getLong(cursor.getColumnIndex("fd_created_at")));
		feed.setUpdated_at(cursor.getLong(cursor.getColumnIndex("fd_updated_at")));
		feed.setFeedId(cursor.getString(cursor.getColumnIndex("feed_id")));
		feed.setStatus(cursor.getInt(cursor.getColumnIndex("fd_status")));
		feed.setAuthor(user);		
		feed.setComment_count(cursor.getInt(cursor.getColumnIndex("fd_comment_num")));
		feed.setViews_count(cursor.getInt(cursor.getColumnIndex("fd_views_num")));
		feed.setLocalId(cursor.getLong(cursor.getColumnIndex("_fd_id")));
		int viewedStatus = cursor.getInt(cursor.getColumnIndex("fd_viewed"));
		feed.setViewed(viewedStatus == 1);
		MediaItem photo = new MediaItem();
		photo.setFkey(cursor.getString(cursor.getColumnIndex("p_photo_fkey")));
		photo.setType(cursor.getInt(cursor.getColumnIndex("p_type")));
		photo.setOrigin_width(cursor.getInt(cursor.getColumnIndex("p_photo_origin_width")));
		photo.setOrigin_height(cursor.getInt(cursor.getColumnIndex("p_photo_origin_height")));
		photo.setFormat(cursor.getString(cursor.getColumnIndex("p_photo_format")));
		photo.setOriginLocalUri(cursor.getString(cursor.getColumnIndex("p_photo_original_local_uri")));
		photo.setThumbLocalUri(cursor.getString(cursor.getColumnIndex("p_photo_thumb_local_uri")));
		photo.setTimeLength(cursor.getInt(cursor.getColumnIndex("p_ttl")));
		feed.setMedia(photo);
		return feed;
	}
	/**
	 * Maps a story_feed row joined with story_users into a Feed. The flags add per-row queries:
	 * comments loads the login user's comments on the feed through the comment DAO, and viewed
	 * loads its views list through the view store. The list methods pass false for both, so they
	 * stay at one query.
	 */
	public static Feed readFeedFull(Cursor cursor,boolean viewed,boolean comments){
		Feed feed = new Feed();
		StoryUser user = new StoryUser();
		user.setUid(cursor.getLong(cursor.getColumnIndex("fd_author_uid")));
		user.setNickname(cursor.getString(cursor.getColumnIndex("u_nickname")));
		user.setAvatar(cursor.getString(cursor.getColumnIndex("u_avatar")));
		int remarkNameIndex = cursor.getColumnIndex("roster_remark_name");
		if(remarkNameIndex!=-1){
			user.setRemarkName(cursor.getString(remarkNameIndex));
		}
		int directionIndex =cursor.getColumnIndex("fd_direction");
	    if(directionIndex != -1){
	    	feed.setDirection(cursor.getInt(directionIndex));
	    }
		feed.setLocalId(cursor.getLong(cursor.getColumnIndex("_fd_id")));
		feed.setCreated_at(cursor.getLong(cursor.getColumnIndex("fd_created_at")));
		feed.setUpdated_at(cursor.getLong(cursor.getColumnIndex("fd_updated_at")));
		feed.setFeedId(cursor.getString(cursor.getColumnIndex("feed_id")));
		feed.setAuthor(user);
		MediaItem photo = new MediaItem();
		photo.setFkey(cursor.getString(cursor.getColumnIndex("p_photo_fkey")));
		photo.setType(cursor.getInt(cursor.getColumnIndex("p_type")));
		photo.setOrigin_width(cursor.getInt(cursor.getColumnIndex("p_photo_origin_width")));
		photo.setOrigin_height(cursor.getInt(cursor.getColumnIndex("p_photo_origin_height")));
		photo.setFormat(cursor.getString(cursor.getColumnIndex("p_photo_format")));
		photo.setOriginLocalUri(cursor.getString(cursor.getColumnIndex("p_photo_original_local_uri")));
		photo.setThumbLocalUri(cursor.getString(cursor.getColumnIndex("p_photo_thumb_local_uri")));
		photo.setTimeLength(cursor.getInt(cursor.getColumnIndex("p_ttl")));
		feed.setMedia(photo);
		feed.setViews_count(cursor.getInt(cursor.getColumnIndex("fd_views_num")));
		feed.setComment_count(cursor.getInt(cursor.getColumnIndex("fd_comment_num")));
		feed.setStatus(cursor.getInt(cursor.getColumnIndex("fd_status")));
		feed.setLocalId(cursor.getLong(cursor.getColumnIndex("_fd_id")));
		int viewedStatus = cursor.getInt(cursor.getColumnIndex("fd_viewed"));
		feed.setViewed(viewedStatus == 1);
		// Both lookups are scoped to the login user and the feed's feed_id, so the login user must
		// be set when either flag is true.
		if (comments) {
			feed.setComments(application.getStoryCore().getCommentDao()
					.listCommentsByTo(application.getLoginUser().getUid(), feed.getFeedId()));
		}
		if (viewed) {
			feed.setViews(application.getStoryCore()
					.getViewStore().getViewsList(application.getLoginUser().getUid(), feed.getFeedId()));
		}
		return feed;
	}
	/**
	 * Like readFeedWithAuthor but without the remark name. getFeedById and getFeedByLocalId use
	 * it.
	 */
	public static Feed readFeedSimple(Cursor cursor) {
		Feed feed = new Feed();
		StoryUser user = new StoryUser();
		user.setUid(cursor.getLong(cursor.getColumnIndex("fd_author_uid")));
		user.setNickname(cursor.getString(cursor.getColumnIndex("u_nickname")));
		user.setAvatar(cursor.getString(cursor.getColumnIndex("u_avatar")));
		feed.setCreated_at(cursor.getLong(cursor.getColumnIndex("fd_created_at")));
		feed.setUpdated_at(cursor.getLong(cursor.getColumnIndex("fd_updated_at")));
		feed.setStatus(cursor.getInt(cursor.getColumnIndex("fd_status")));
		feed.setAuthor(user);
		int directionIndex =cursor.getColumnIndex("fd_direction");
	    if(directionIndex != -1){
	    	feed.setDirection(cursor.getInt(directionIndex));
	    }
		feed.setLocalId(cursor.getLong(cursor.getColumnIndex("_fd_id")));
		feed.setFeedId(cursor.getString(cursor.getColumnIndex("feed_id")));
		feed.setComment_count(cursor.getInt(cursor.getColumnIndex("fd_comment_num")));
		feed.setViews_count(cursor.getInt(cursor.getColumnIndex("fd_views_num")));
		feed.setLocalId(cursor.getLong(cursor.getColumnIndex("_fd_id")));
		int viewedStatus = cursor.getInt(cursor.getColumnIndex("fd_viewed"));
		feed.setViewed(viewedStatus == 1);
		MediaItem photo = new MediaItem();
		photo.setFkey(cursor.getString(cursor.getColumnIndex("p_photo_fkey")));
		photo.setType(cursor.getInt(cursor.getColumnIndex("p_type")));
		photo.setOrigin_width(cursor.getInt(cursor.getColumnIndex("p_photo_origin_width")));
		photo.setOrigin_height(cursor.getInt(cursor.getColumnIndex("p_photo_origin_height")));
		photo.setFormat(cursor.getString(cursor.getColumnIndex("p_photo_format")));
		photo.setOriginLocalUri(cursor.getString(cursor.getColumnIndex("p_photo_original_local_uri")));
		photo.setThumbLocalUri(cursor.getString(cursor.getColumnIndex("p_photo_thumb_local_uri")));
		photo.setTimeLength(cursor.getInt(cursor.getColumnIndex("p_ttl")));
		feed.setMedia(photo);
		
		return feed;
	}
	/**
	 * Returns a live cursor over the user's own visible feeds from the last day, newest first. The
	 * caller owns it and closes it. The _fd_id column is aliased as _id because Android cursor
	 * adapters look for that column.
	 */
	public Cursor getMyStoryCursor(long myUid) {
		// feeds of the last 24 hours
		long timeFrom = application.getRunningTime() - 86400000L;
		DbHandle dbHandle = dbSource.getReadableDb();
		final String sql = "SELECT a.*, b.*, a._fd_id as _id"
				+ " FROM  story_feed as a  LEFT JOIN story_users as b ON a.fd_author_uid = b.uid"
				+ " WHERE a.fd_status = ? AND fd_created_at >= " + timeFrom + " AND a.fd_author_uid = " + myUid
				+ " AND a.fd_login_uid = " + myUid
				+ " ORDER BY a.fd_created_at DESC";
		// The single ? is the status filter, bound as 0.
		Cursor cursor = dbHandle.getDatabase().rawQuery(sql,
				new String[] { "" + 0 });
		// Writers that notify allUri then trigger observers registered on this cursor.
		cursor.setNotificationUri(this.context.getContentResolver(), allUri);
		return cursor;
	}

	/**
	 * Lists the author's visible, downloaded feeds from the last day, oldest first, split by
	 * viewed state. The p_photo_original_local_uri IS NOT NULL condition leaves out feeds whose
	 * original media has not been saved through saveLocalPhoto or upsertFeed.
	 */
	public List<Feed> getFeedsByAuthor(long authorId,boolean viewed) {
		List<Feed> list = new ArrayList<Feed>();
		DbHandle handle = this.dbSource.getReadableDb();
		long timeFrom = application.getRunningTime() - 86400000L;
		
		final String sql = "SELECT a.*, b.*, a._fd_id as _id"
				+ " FROM  story_feed as a   LEFT JOIN story_users as b ON a.fd_author_uid = b.uid"
				+ " WHERE a.fd_status = ? AND a.fd_author_uid = " + authorId
				+ " AND a.fd_login_uid = "
				+ application.getLoginUser().getUid()
				+ " AND fd_created_at >= " + timeFrom + " AND fd_viewed = "+(viewed?"1":"0")+" AND p_photo_original_local_uri IS NOT NULL ORDER BY a."
				+ "fd_created_at ASC";
		Cursor cursor = handle.getDatabase().rawQuery(sql,
				new String[] { "" + 0 });
		while (cursor.moveToNext()) {			
			list.add(readFeedFull(cursor,false,false));
		}
		cursor.close();
		return list;
	}
	
	/**
	 * The same window, filters and order as getFeedsByAuthor, but feeds are returned whether
	 * viewed or not.
	 */
	public List<Feed> getAuthorFeeds(long author) {
		List<Feed> list = new ArrayList<Feed>();
		DbHandle handle = dbSource.getReadableDb();
		long timeFrom = application.getRunningTime() - 86400000L;
		
		final String sql = "SELECT a.*, b.*, a._fd_id as _id"
				+ " FROM  story_feed as a   LEFT JOIN story_users as b ON a.fd_author_uid = b.uid"
				+ " WHERE a.fd_status = ? AND a.fd_author_uid = " + author + " "
				+ " AND a.fd_login_uid = "
				+ application.getLoginUser().getUid()
				+ "  AND a.fd_created_at >= "
				+ timeFrom + " AND p_photo_original_local_uri IS NOT NULL ORDER BY a."
				+ "fd_created_at ASC";
		
		Cursor cursor = handle.getDatabase().rawQuery(sql,
				new String[] { "" + 0 });
		while (cursor.moveToNext()) {
			list.add(readFeedFull(cursor,false,false));
		}
		cursor.close();
		return list;
	}
	/**
	 * Returns the same rows as getFeedsByAuthor(author, true).
	 */
	public List<Feed> getViewedFeeds(long author) {
		List<Feed> list = new ArrayList<Feed>();
		DbHandle handle = dbSource.getReadableDb();
		long timeFrom = application.getRunningTime() - 86400000L;
		
		final String sql = "SELECT a.*, b.*, a._fd_id as _id"
				+ " FROM  story_feed as a   LEFT JOIN story_users as b ON a.fd_author_uid = b.uid"
				+ " WHERE a.fd_status = ? AND a.fd_author_uid = " + author + " "
				+ " AND a.fd_login_uid = "
				+ application.getLoginUser().getUid()
				+ "  AND a.fd_viewed = 1 AND a.fd_created_at >= "
				+ timeFrom + " AND p_photo_original_local_uri IS NOT NULL ORDER BY a."
				+ "fd_created_at ASC";
		Cursor cursor = handle.getDatabase().rawQuery(sql,
				new String[] { "" + 0 });
		while (cursor.moveToNext()) {
			list.add(readFeedFull(cursor,false,false));
		}
		cursor.close();
		return list;
	}
	/**
	 * Lists one system account's visible, downloaded feeds, oldest first, with no one-day window.
	 * deleteExpiredFeeds also keeps system account feeds.
	 */
	public List<Feed> getSystemFeeds(long authorUid,long myUid){
		List<Feed> list = new ArrayList<Feed>();
		DbHandle handle = dbSource.getReadableDb();
		// The author's name and avatar come from system_account, so rows are read with
		// readSystemFeed. The WHERE condition on b.sys_myuid drops any feed that has no matching
		// account row, despite the LEFT JOIN.
		final String sql = "SELECT a.*, b.*, a._fd_id"
				+ " as _id FROM  story_feed"
				+ " as a LEFT JOIN system_account"
				+ " as b ON a.fd_author_uid = b.sys_id"
				+ " WHERE a.fd_status = ? AND a."
				+ "fd_author_uid = " + authorUid + " AND b.sys_myuid = "+myUid+" AND a.fd_login_uid = "+myUid+
				" AND a.p_photo_original_local_uri IS NOT NULL ORDER BY a.fd_created_at ASC";
		Cursor cursor = handle.getDatabase().rawQuery(sql, new String[] { "" + 0 });
		while (cursor.moveToNext()) {
			list.add(readSystemFeed(cursor,false,false));
		}
		cursor.close();
		return list;
		
	}
	/**
	 * The same mapping as readFeedFull, except that the nickname and avatar come from sys_name and
	 * sys_avatar1 of a system_account join.
	 */
	public static Feed readSystemFeed(Cursor cursor,boolean viewed, boolean comments){
		Feed feed = new Feed();
		StoryUser user = new StoryUser();
		user.setUid(cursor.getLong(cursor.getColumnIndex("fd_author_uid")));
		user.setNickname(cursor.getString(cursor.getColumnIndex("sys_name")));
		user.setAvatar(cursor.getString(cursor.getColumnIndex("sys_avatar1")));
		int remarkNameIndex = cursor.getColumnIndex("roster_remark_name");
		if(remarkNameIndex!=-1){
			user.setRemarkName(cursor.getString(remarkNameIndex));
		}
		
		int directionIndex =cursor.getColumnIndex("fd_direction");
	    if(directionIndex != -1){
	    	feed.setDirection(cursor.getInt(directionIndex));
	    }
		feed.setLocalId(cursor.getLong(cursor.getColumnIndex("_fd_id")));
		feed.setCreated_at(cursor.getLong(cursor.getColumnIndex("fd_created_at")));
		feed.setUpdated_at(cursor.getLong(cursor.getColumnIndex("fd_updated_at")));
		feed.setFeedId(cursor.getString(cursor.getColumnIndex("feed_id")));
		feed.setAuthor(user);
		MediaItem photo = new MediaItem();
		photo.setFkey(cursor.getString(cursor.getColumnIndex("p_photo_fkey")));
		photo.setType(cursor.getInt(cursor.getColumnIndex("p_type")));
		photo.setOrigin_width(cursor.getInt(cursor.getColumnIndex("p_photo_origin_width")));
		photo.setOrigin_height(cursor.getInt(cursor.getColumnIndex("p_photo_origin_height")));
		photo.setFormat(cursor.getString(cursor.getColumnIndex("p_photo_format")));
		photo.setOriginLocalUri(cursor.getString(cursor.getColumnIndex("p_photo_original_local_uri")));
		photo.setThumbLocalUri(cursor.getString(cursor.getColumnIndex("p_photo_thumb_local_uri")));
		photo.setTimeLength(cursor.getInt(cursor.getColumnIndex("p_ttl")));
		feed.setMedia(photo);
		feed.setViews_count(cursor.getInt(cursor.getColumnIndex("fd_views_num")));
		feed.setComment_count(cursor.getInt(cursor.getColumnIndex("fd_comment_num")));
		feed.setStatus(cursor.getInt(cursor.getColumnIndex("fd_status")));
		feed.setLocalId(cursor.getLong(cursor.getColumnIndex("_fd_id")));
		int viewedStatus = cursor.getInt(cursor.getColumnIndex("fd_viewed"));
		feed.setViewed(viewedStatus == 1);
		if (comments) {
			feed.setComments(application.getStoryCore().getCommentDao()
					.listCommentsByTo(application.getLoginUser().getUid(), feed.getFeedId()));
		}
		if (viewed) {
			feed.setViews(application.getStoryCore()
					.getViewStore().getViewsList(application.getLoginUser().getUid(), feed.getFeedId()));
		}
		return feed;
	}

	/**
	 * Counts story_flow rows of myUid whose updated feed is visible, belongs to myUid and is less
	 * than a day old. The writers keep at most one flow row per uid and my_uid pair, so the count
	 * is of authors, not feeds. For example, three friends with fresh feeds give 3.
	 */
	public int getUnreadCount(long myUid) {
		DbHandle dbHandle = this.dbSource.getReadableDb();
		final String sql = "SELECT * FROM  story_flow"
				+ " as a "
				+ " INNER JOIN story_feed"
				+ " as b ON a.story_feed_updated_id"
				+ " = b.feed_id "
				+ " WHERE a.my_uid = " + myUid
				+ " AND b.fd_status = 0"
				+ " AND b.fd_login_uid = " + myUid
				+ " AND b.fd_created_at >="
				+ (application.getRunningTime() - 86400000L);
		Cursor cursor = dbHandle.getDatabase().rawQuery(sql, null);
		// Only the row count is used; no column is read.
		final int count = cursor.getCount();

		cursor.close();
		return count;
	}

	/**
	 * Lists the user's own visible, downloaded feeds from the last day, oldest first. It matches
	 * getAuthorFeeds(myUid) when myUid is the login user.
	 */
	public List<Feed> getOwnRecentFeeds(long myUid) {
		List<Feed> list = new ArrayList<Feed>();
		DbHandle dbHandle = this.dbSource.getReadableDb();
		String sql = "SELECT a.*, b.*, a._fd_id as _id"
				+ " FROM  story_feed as a  LEFT JOIN story_users as b ON a.fd_author_uid = b.uid"
				+ "  WHERE a.fd_status = ? AND a.fd_author_uid = " + myUid
				+ "  AND a.fd_login_uid = " 
				+ myUid
				+ "  AND fd_created_at >= " + (application.getRunningTime() - 86400000L)
				+ "  AND p_photo_original_local_uri IS NOT NULL"+
				" ORDER BY a.fd_created_at ASC";
		
		Cursor cursor = dbHandle.getDatabase().rawQuery(sql,
				new String[] { "" + 0 });
		while (cursor.moveToNext()) {
			Feed feed = readFeedFull(cursor,false,false);
			list.add(feed);
		}
		cursor.close();

		return list;
	}

	/**
	 * Looks up one feed by its server feed_id for the given user. It returns null when no row
	 * matches and loads the feed's views through readFeed.
	 */
	public Feed getFeedByIdForUser(long uid, final String feedId) {
		final DbHandle dbHandle = dbSource.getReadableDb();
		final String sql = "SELECT a.*, b.* FROM  story_feed"
				+ " as a LEFT JOIN story_users as b ON a."
				+ "fd_author_uid = b.uid WHERE a."
				+ "feed_id =  ? AND a.fd_login_uid"
				+ " = ? ";
		Cursor cursor = dbHandle.getDatabase().rawQuery(sql,
				new String[] { String.valueOf(feedId), String.valueOf(uid) });
		cursor.setNotificationUri(context.getContentResolver(), allUri);
		Feed feed = null;
		if (cursor.moveToNext()) {
			feed = StoryFeedStore.readFeed(cursor);
		}

		cursor.close();
		return feed;
	}

	/**
	 * Records where the original media of a feed was saved, and in the same transaction marks that
	 * feed as the author's loaded feed in story_flow. Once the path is set, the feed passes the
	 * downloaded-media filters of the list queries and leaves getPendingFeeds and
	 * getRecommendedFeeds.
	 */
	public void saveLocalPhoto(final String localUri, final String feedId,long author) {
		final DbHandle dbHandle = dbSource.getWritableDb();
		if (dbHandle.getDatabase().isReadOnly()) {
			return;
		}
		try {
			dbHandle.getDatabase().beginTransaction();
			ContentValues values = new ContentValues();
			values.put("p_photo_original_local_uri", localUri);
			// Both updates are scoped to the login user, not to the author argument. The author
			// only picks the story_flow row.
			dbHandle.getDatabase().update(
					"story_feed",
					values,
					"feed_id = ? AND fd_login_uid = ? ",
					new String[] { feedId, String.valueOf(application.getLoginUser().getUid())});
			values = new ContentValues();
			values.put("story_feed_loaded_id", feedId);
			dbHandle.getDatabase().update(
					"story_flow",
					values,
					"uid = ? AND my_uid = ? ",
					new String[] { String.valueOf(author), String.valueOf(application.getLoginUser().getUid() )});
			dbHandle.getDatabase().setTransactionSuccessful();
			context.getContentResolver()
					.notifyChange(StoryFeedStore.allUri, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbHandle.getDatabase().endTransaction();
		}
	}

	/**
	 * Copies the flow's story_feed_updated_id into story_feed_loaded_id for the author as seen by
	 * myUid. When that flow row does not exist nothing is written, but allUri is still notified.
	 */
	public void markStoryLoaded(long myUid, long author) {
		DbHandle dbHandle = dbSource.getWritableDb();
		if (dbHandle.getDatabase().isReadOnly()) {
			return;
		}
		try {
			dbHandle.getDatabase().beginTransaction();
			ContentValues values = new ContentValues();
			Cursor cursor = dbHandle.getDatabase().rawQuery(
					"SELECT story_feed_updated_id FROM "
							+ " story_flow as a WHERE a."
							+ "uid =  ? AND  "
							+ "my_uid = ? ",
					new String[] { String.valueOf(author), String.valueOf(myUid) });
			if (cursor.moveToNext()) {
				String lastFeedId = cursor.getString(cursor
						.getColumnIndex("story_feed_updated_id"));
				values.put("story_feed_loaded_id", lastFeedId);
				dbHandle.getDatabase().update(
						"story_flow",
						values,
						"uid = ? AND my_uid = ? ",
						new String[] { String.valueOf(author), String.valueOf(myUid) });
			}
			cursor.close();
			dbHandle.getDatabase().setTransactionSuccessful();
			context.getContentResolver()
					.notifyChange(StoryFeedStore.allUri, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbHandle.getDatabase().endTransaction();
		}
	}

	/**
	 * Returns one not-yet-downloaded feed for each author. It looks at the user's friends with
	 * roster status both or from, and keeps only visible direction 1 feeds. Authors that are
	 * system accounts of myUid with sys_state 0 are excluded. There is no one-day window here.
	 */
	public List<Feed> getRecommendedFeeds(long myUid) {
		List<Feed> list = new ArrayList<Feed>();
		DbHandle dbHandle = this.dbSource.getReadableDb();
		// With one MIN aggregate and GROUP BY, SQLite takes the other columns from the row that
		// holds the smallest feed_id. For example, an author with pending feeds 5 and 8 yields the
		// row of feed 5.
		String sql = "SELECT a.*, b.*, MIN(a.feed_id) FROM  story_feed as a " +
				"LEFT JOIN story_users as b ON a.fd_author_uid = b.uid " +
				"INNER JOIN story_relationship as c ON a.fd_author_uid = c.friend_uid" +
				" WHERE "+
				"a.p_photo_original_local_uri IS NULL AND " +
				"a.fd_direction = 1 AND " +
				"a.fd_status = 0 AND " +
				"a.fd_author_uid NOT IN (SELECT sys_id FROM system_account WHERE sys_myuid = " + myUid + " AND "
				+ "sys_state = 0) AND a.fd_login_uid = " + myUid +
				" AND c.my_uid = "+myUid+" AND c.roster_status IN ("+ RosterPacket.ItemType.both.ordinal()+", "+RosterPacket.ItemType.from.ordinal()+") GROUP BY fd_author_uid";
		final Cursor cursor = dbHandle.getDatabase().rawQuery(sql, null);
		
		while (cursor.moveToNext()) {
			list.add(readFeedWithAuthor(cursor));
		}
		cursor.close();
		return list;
	}

	/**
	 * Collects the author's visible direction 1 feeds that have no saved original media, ordered
	 * by feed_id. It returns the non-system-account rows from the last day, followed by the
	 * system-account rows with no time limit.
	 */
	public List<Feed> getPendingFeeds(long author) {
		List<Feed> list = new ArrayList<Feed>();
		DbHandle dbHandle = this.dbSource.getReadableDb();
		String sql = "SELECT a.*, b.* FROM  story_feed as a " +
				"LEFT JOIN story_users as b ON a.fd_author_uid = b.uid  " +
				"WHERE a.fd_author_uid = ? AND a.p_photo_original_local_uri IS NULL AND " +
				"a.fd_direction = 1 AND " +
				"a.fd_status = 0 AND " +
				"a.fd_created_at >= "+(application.getRunningTime() - 86400000L) + " AND " + 
				"a.fd_author_uid NOT IN (SELECT sys_id FROM system_account WHERE sys_myuid = ? AND "
				+ "sys_state = 0) AND a.fd_login_uid = ? " +
				" ORDER BY feed_id ASC";
		// Binds the author, then the login uid twice: once for sys_myuid in the subquery and once
		// for fd_login_uid.
		Cursor cursor = dbHandle.getDatabase().rawQuery(sql, new String[]{String.valueOf(author),String.valueOf(application.getLoginUser().getUid()),String.valueOf(application.getLoginUser().getUid())});
		while(cursor.moveToNext()){
			list.add(readFeedWithAuthor(cursor));
		}
		cursor.close();
		// The second pass covers only system accounts with sys_state 0. An account with any other
		// state is not excluded by the first query's NOT IN, so it goes through the first pass and
		// its one-day window.
		sql = "SELECT a.*, b.* FROM  story_feed"
				+ " as a LEFT JOIN story_users as b ON a."
				+ "fd_author_uid = b.uid"
				+ "  WHERE a.fd_author_uid = ? AND a."
				+ "p_photo_original_local_uri IS NULL AND "
				+ "a.fd_direction = " + 1 + " AND a."
				+ "fd_status = " + 0
				+ " AND a.fd_author_uid IN (SELECT sys_id FROM system_account WHERE "
				+ "sys_myuid = ? AND sys_state = " + 0 + ") AND a.fd_login_uid = "
				+ "? " + " ORDER BY feed_id ASC";
		cursor = dbHandle.getDatabase().rawQuery(sql, new String[]{String.valueOf(author),String.valueOf(application.getLoginUser().getUid()),String.valueOf(application.getLoginUser().getUid())});
		while (cursor.moveToNext()) {
			Feed feed = readFeedWithAuthor(cursor);
			list.add(feed);
		}
		cursor.close();
		return list;
	}

	/**
	 * Looks up a feed by its local _fd_id alone; no user condition appears in the query. It
	 * returns null when absent and loads views through readFeed.
	 */
	public Feed getFeedByLocalIdForUser(long uid, final long localId) {
		final DbHandle dbHandle = dbSource.getReadableDb();
		final String sql = "SELECT a.*, b.*, a._fd_id"
				+ " as _id FROM  story_feed"
				+ " as a  LEFT JOIN story_users as b ON a."
				+ "fd_author_uid = b.uid"
				+ "   WHERE a._fd_id =  ? ";
		Cursor cursor = dbHandle.getDatabase().rawQuery(sql,
				new String[] { String.valueOf(localId) });
		Feed feed = null;
		if (cursor.moveToNext()) {
			feed = StoryFeedStore.readFeed(cursor);
		}
		cursor.close();
		return feed;
	}

	/**
	 * The one value is bound as a.uid, a.my_uid and c.fd_login_uid, so the result is the flow row
	 * of that user for their own feeds. It is joined to the newest updated feed and to
	 * story_flow-type sync data, and yields at most one row. A newest feed older than a day or not
	 * at status 0 yields an empty cursor.
	 */
	public Cursor getStoryFlowCursor(long author) {
		final long ttl = application.getRunningTime() - 86400000L;
		DbHandle dbHandle = dbSource.getReadableDb();
		final String sql = "SELECT a.*, b.*, c.*, e.*, a._story_id"
				+ " as _id FROM  story_flow"
				+ " as a  LEFT JOIN story_users"
				+ " as b ON a.uid = b.uid "
				+ " LEFT JOIN story_feed as c ON a."
				+ "story_feed_updated_id = c.feed_id "
				+ " LEFT JOIN story_sync as e ON a.uid = e.sync_id AND e.sync_type = "
				+ 6 + "  "
				+" AND e.my_uid = " + author
				+ " WHERE a.uid =  ? "
				+ " AND a.my_uid = ? AND c.fd_login_uid =  ? "
				+ " AND c.fd_status = " + 0
				+ " AND c.fd_created_at >= " + ttl
				+ " LIMIT 1";
		Cursor cursor = dbHandle.getDatabase().rawQuery(sql, new String[]{String.valueOf(author),String.valueOf(author),String.valueOf(author)});
		cursor.setNotificationUri(this.context.getContentResolver(),
				StoryFeedStore.allUri);
		return cursor;
	}

	public Cursor getUpdatedStoryCursor(long myUid) {
		DbHandle dbHandle = dbSource.getReadableDb();
		final long timeFrom = application.getRunningTime() - 86400000L;
		// Lists friends with roster status both or from, excluding system accounts and the user,
		// whose flow's updated feed is newer than the viewed one. For example, viewed id 12 and
		// updated id 15 are listed; once the viewed id becomes 15 the row drops out. The updated
		// feed must also be visible and less than a day old, and rows come newest first.
		final String sql = "SELECT a.*, b.*, c.*, d.*, e.*, c._fd_id"
				+ " as _id FROM story_relationship as a"
				+ " INNER JOIN story_users"
				+ " as d ON a.friend_uid = d."
				+ "uid AND a.my_uid = ?"
				+ " INNER JOIN story_flow as b "
				+ " ON a.friend_uid = b.uid "
				+" LEFT JOIN story_feed as c ON b.story_feed_updated_id = c.feed_id "
				+ " LEFT JOIN story_sync as e ON b.uid"
				+ " = e.sync_id AND e.sync_type = " + 6 + " "
				+" AND e.my_uid = ?"
				+ " WHERE a.friend_uid NOT in (SELECT sys_id from system_account)"
				+" AND a.roster_status IN ("
				+ RosterPacket.ItemType.both.ordinal() + ", "
				+ RosterPacket.ItemType.from.ordinal() + ")"
				+ " AND b.my_uid = ? "
				+ " AND d.uid !=  ? "
				+ " AND b.story_feed_viewed_id  < story_feed_updated_id"
				+ " AND c.fd_login_uid = ? AND c.fd_status = 0 "
				+ " AND c.fd_created_at >= " + timeFrom
				+ " ORDER BY c.fd_created_at DESC";
		Logger.logInfo("sql--UpdateStoryCursor-->>>>"+sql);
		// The five parameters fill, in order: the relationship owner, the sync owner, the flow
		// owner, the excluded self uid and the feed's login uid.
		Cursor cursor = dbHandle.getDatabase()
				.rawQuery(
						sql,
						new String[] { String.valueOf(myUid),String.valueOf(myUid),String.valueOf(myUid),String.valueOf(myUid),String.valueOf(myUid)});
		cursor.setNotificationUri(this.context.getContentResolver(),
				StoryFeedStore.allUri);
		return cursor;
	}

	/**
	 * Lists friends with roster status both or from, excluding system accounts and the user, whose
	 * flow has a viewed feed id above 0. The join uses that viewed feed, which must be visible and
	 * less than a day old. Rows are ordered by roster_letter, and the relationship id serves as
	 * _id.
	 */
	public Cursor getViewedStoryCursor(long myUid) {
		DbHandle dbHandle = dbSource.getReadableDb();
		final long ttl = application.getRunningTime() - 86400000L;
		final String sql = "SELECT a.*, b.*, c.*, d.*, e.*, a._roster_id as _id FROM "
				+ "story_relationship as a" +
				" INNER JOIN story_users as d ON a.friend_uid = d.uid AND a.my_uid = " + myUid +
				" INNER JOIN story_flow as b "
				+ " ON a.friend_uid = b.uid" +
				" LEFT JOIN story_feed as c ON b.story_feed_viewed_id = c.feed_id" +
				" LEFT JOIN story_sync as e ON b.uid = e.sync_id AND e.sync_type = " + 6 + " "
				+" AND e.my_uid = " + myUid +
				" WHERE a.friend_uid NOT IN (SELECT sys_id from system_account)"
				+" AND a.roster_status IN ("
				+ RosterPacket.ItemType.both.ordinal() + ", "
				+ RosterPacket.ItemType.from.ordinal() + ")"
				+ " AND b.my_uid = " + myUid + " " +
				"  AND d.uid !=  "+myUid+
				" AND c.fd_login_uid = " + myUid + " AND c.fd_status = " + 0 +
				" AND story_feed_viewed_id > 0 AND c.fd_created_at >=" + ttl +
				" ORDER BY a.roster_letter ASC";
		Cursor cursor = dbHandle.getDatabase().rawQuery(sql, null);
		cursor.setNotificationUri(this.context.getContentResolver(), StoryFeedStore.allUri);
		return cursor;
	}
	public Cursor getFriendStoryCursor(long myUid){
		DbHandle dbHandle = dbSource.getReadableDb();
		// Lists relationship rows whose friend is a system account with sys_state 0, joined to the
		// flow's updated feed. The feed must be visible and belong to myUid, there is no time
		// window, and rows come newest first.
		final String sql = "SELECT a.*, b.*, c.*, d.*, e.*,c._fd_id as _id FROM "
				+ "story_relationship as a" +
				" INNER JOIN story_users as d ON a.friend_uid = d.uid AND a.my_uid = ?" +
				" INNER JOIN story_flow as b ON a.friend_uid = b.uid " +
				" LEFT JOIN story_feed as c ON b.story_feed_updated_id = c.feed_id " +
				" LEFT JOIN story_sync as e ON b.uid = e.sync_id AND e.sync_type = "
				+ 6
				+ " AND e.my_uid = ?" +
				" WHERE a.friend_uid IN (SELECT sys_id FROM system_account WHERE sys_state"
				+ " = " + 0 +") AND b.my_uid = ?  AND d.uid !=  ? " + " AND c.fd_status"
				+ " = " + 0 + " AND c.fd_login_uid = ? " +
				" ORDER BY c.fd_created_at DESC";
		Cursor cursor = dbHandle.getDatabase().rawQuery(sql, new String[]{String.valueOf(myUid),String.valueOf(myUid),String.valueOf(myUid),String.valueOf(myUid),String.valueOf(myUid)});
		cursor.setNotificationUri(this.context.getContentResolver(), StoryFeedStore.allUri);
		return cursor;
	}
	public Cursor getPromoteRankCursor(long myUid){
		DbHandle dbHandle = dbSource.getReadableDb();
		// Lists promote_rank entries with pr_status 1 for myUid in pr_rank order, joined to their
		// flow, updated feed and sync rows. The WHERE condition on b.my_uid drops entries that
		// have no flow row, despite the LEFT JOIN.
		final String sql = "SELECT a.*, b.*, c.*, d.*, e.*, c._fd_id as _id FROM promote_rank as a"+
		" INNER JOIN story_users as d ON a.uid = d.uid AND a.my_uid = ?"+
		" LEFT JOIN story_flow as b ON a.uid = b.uid AND b.my_uid = "+myUid+
		" LEFT JOIN story_feed as c ON b.story_feed_updated_id = c.feed_id"
				+ " AND c.fd_login_uid = ?" +
		" LEFT JOIN story_sync as e ON b.uid = e.sync_id AND e.sync_type = "
				+ 6
				+ " AND e.my_uid = ?" +
		" WHERE b.my_uid = ?"+
		" AND a.pr_status = 1"+
		" ORDER BY a.pr_rank ASC";
		
		Logger.logInfo("sql--getPromoteRankStoryCursor-->>>>"+sql);
		Cursor cursor = dbHandle.getDatabase().rawQuery(sql, new String[]{String.valueOf(myUid),String.valueOf(myUid),String.valueOf(myUid),String.valueOf(myUid)});
		cursor.setNotificationUri(this.context.getContentResolver(), StoryFeedStore.allUri);
		return cursor;
	}
	/**
	 * Returns the feed_id of a local feed only when story_sync holds a row for that _fd_id with
	 * sync_type 1 and status 2. Otherwise it returns null.
	 */
	public synchronized String getSyncingFeedId(long feedLocalId) {
		final DbHandle dbHandle = dbSource.getReadableDb();
		final String sql = "SELECT a.feed_id FROM story_feed as a INNER JOIN story_sync as b ON a."
				+ "_fd_id = b.sync_id AND b.sync_type = ?"
				+ " WHERE a._fd_id =  ? AND b.status = " + 2;
		Cursor cursor = dbHandle.getDatabase().rawQuery(sql, new String[]{String.valueOf(1),String.valueOf(feedLocalId)});
		String feedId = null;
		if (cursor.moveToNext()) {
			feedId = cursor.getString(cursor.getColumnIndex("feed_id"));
		}
		cursor.close();
		return feedId;
	}
	/**
	 * Reads a feed by feed_id for the login user through readFeedSimple, with no views or
	 * comments. It returns null when absent.
	 */
	public synchronized Feed getFeedById(final String feedId){
		DbHandle dbHandle = dbSource.getReadableDb();
		final String sql = "SELECT a.*, b.*, a._fd_id as _id FROM story_feed as a"
				+ " LEFT JOIN story_users as " +
				" b ON a.fd_author_uid = b.uid" +
				" WHERE a.feed_id = ? AND a.fd_login_uid = ? " ;
		Cursor cursor = dbHandle.getDatabase().rawQuery(sql, new String[]{String.valueOf(feedId) , String.valueOf(application.getLoginUser().getUid())});
		Feed feed = null;
		if(cursor.moveToNext()){
			feed = StoryFeedStore.readFeedSimple(cursor);
		}
		cursor.close();
		return feed;
	}
	
	/**
	 * Reads a feed by local _fd_id with no user condition, through readFeedSimple. It returns null
	 * when absent.
	 */
	public synchronized Feed getFeedByLocalId(final long feedLocalId) {
		DbHandle dbHandle = dbSource.getReadableDb();
		final String sql = "SELECT "
				+ "a.*, b.*, a._fd_id as _id FROM story_feed as a LEFT JOIN "
				+ "story_users as " +
				" b ON a.fd_author_uid = b.uid" +
				" WHERE a._fd_id =  ? ";
		Cursor cursor = dbHandle.getDatabase().rawQuery(sql, new String[]{String.valueOf(feedLocalId)});
		Feed feed = null;
		if(cursor.moveToNext()){
			feed = StoryFeedStore.readFeedSimple(cursor);
		}
		cursor.close();
		return feed;
	}
	
	/**
	 * localFeedId is matched against fm_feed_id in story_msg_recents, and feedLocalId against
	 * _fd_id in story_feed. The method clears the login user's recents for the feed, sets the
	 * status and re-points the author's flow, all in one transaction.
	 */
	public void updateFeedStatus(int status,long authorUid, String localFeedId, String feedLocalId) {
		DbHandle dbHandle = this.dbSource.getWritableDb();
		if (dbHandle.getDatabase().isReadOnly()) {
			return;
		}
		try {
			dbHandle.getDatabase().beginTransaction();
			dbHandle.getDatabase().delete(
					"story_msg_recents",
					"fm_feed_id = ? AND fm_my_uid = ? ",
					new String[] { localFeedId, String.valueOf(application.getLoginUser().getUid()) });
			ContentValues values = new ContentValues();
			values.put("fd_status", status);
			Cursor cursor = dbHandle.getDatabase().query("story_feed", new String[] { "_fd_id" }, "_fd_id =  ?", new String[] { feedLocalId }, null, null, null);
			// The status update runs only if the local row exists, but the recents delete and the
			// flow recomputation happen either way.
			if (cursor.moveToNext()) {
				dbHandle.getDatabase().update("story_feed", values, "_fd_id = ?", new String[] { String.valueOf(feedLocalId) });
			}
			cursor.close();

			// Newest status 0 feed by fd_created_at, as in markFeedRemoved. Only the updated
			// pointer is recomputed here; story_feed_viewed_id is left unchanged.
			Cursor newestCursor = dbHandle.getDatabase()
					.rawQuery(
							"SELECT feed_id FROM story_feed " +
									"WHERE fd_author_uid =  ? AND fd_login_uid = " + application.getLoginUser().getUid() + " AND "
									+ "fd_status = ? " +
									"ORDER BY fd_created_at DESC LIMIT 1",
							new String[] { String.valueOf(authorUid), String.valueOf(0) });

			if (newestCursor.moveToNext()) {
				String lastFeedId = newestCursor.getString(newestCursor.getColumnIndex("feed_id"));
				Logger.logInfo("---> updated last id:" + lastFeedId);
				values = new ContentValues();
				values.put("story_feed_updated_id", lastFeedId);
				values.put("story_feed_updated_at", System.currentTimeMillis());
				dbHandle.getDatabase().update("story_flow", values, "uid = "+authorUid+" AND my_uid = "+application.getLoginUser().getUid(), null);
			} else {
				// No visible feed remains for the author, so the flow row is dropped.
				dbHandle.getDatabase().delete("story_flow", "uid = " + authorUid + " AND my_uid = " + application.getLoginUser().getUid(), null);
			}

			newestCursor.close();
			dbHandle.getDatabase().setTransactionSuccessful();
			this.context.getContentResolver().notifyChange(StoryFeedStore.allUri, null);
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbHandle.getDatabase().endTransaction();
		}
	}
	/**
	 * Rewrites an existing feed row found by its local id; when that id is absent nothing is
	 * written and nothing is notified. Neither fd_login_uid nor fd_status is written. The author's
	 * flow row for myUid is then set to this feed.
	 */
	public void saveFeed(final long myUid, long localFeedId, Feed feed) {
		synchronized (lock) {
			DbHandle dbHandle = this.dbSource.getWritableDb();
			if (dbHandle.getDatabase().isReadOnly()) {
				return;
			}
			try {
				dbHandle.getDatabase().beginTransaction();
				ContentValues values = new ContentValues();
				values.put("fd_author_uid", feed.getAuthor().getUid());
				values.put("feed_id", feed.getFeedId());
				values.put("fd_created_at", feed.getCreateAt());
				values.put("fd_updated_at", feed.getUpdatedAt());
				values.put("fd_direction", feed.getDirection());
				values.put("fd_views_num", feed.getViewsCount());
				values.put("fd_comment_num", feed.getCommentCount());
				if (feed.getMedia() != null) {
					if (feed.getMedia().getFormat() != null) {
						values.put("p_photo_format", feed .getMedia().getFormat().toString());
					}
					values.put("p_photo_origin_width", feed.getMedia().getWidth());
					values.put("p_photo_origin_height", feed.getMedia().getHeight());
					values.put("p_photo_fkey", feed.getMedia() .getImageFkey());
					values.put("p_type", feed.getMedia().getType());
				}
				Cursor cursor = dbHandle.getDatabase().query(
						"story_feed",
						new String[] { "_fd_id" },
						"_fd_id =  ?", new String[] { String.valueOf(localFeedId) },
						null, null, null);
				// The commit and the notification happen only in this branch. The else branch just
				// closes the cursor and lets endTransaction roll back an empty transaction.
				if (cursor.moveToNext()) {
					dbHandle.getDatabase().update("story_feed",
							values,
							"_fd_id = ?",
							new String[] { String.valueOf(localFeedId) }
							);
					cursor.close();
					
					Cursor authorCursor = dbHandle.getDatabase().query("story_users",
							new String[] { "uid" },
							"uid =  ?",
							new String[] { feed.getAuthor().getUidStr() },
							null, null, null);
					values = new ContentValues();
					values.put("uid", feed.getAuthor().getUid());
					values.put("u_nickname", feed.getAuthor()
							.getNickname());
					values.put("u_avatar", feed.getAuthor().getAvatar());
					// The user row is inserted only when missing; an existing row keeps its stored
					// nickname and avatar.
					if (!authorCursor.moveToNext()) {
						dbHandle.getDatabase().insert("story_users", null, values);
					}
					authorCursor.close();
					// also insert relationship if not existed.
					if(feed.getAuthor().getUid()==myUid){
						authorCursor = dbHandle.getDatabase().query("story_relationship", new String[]{"_roster_id"}, "friend_uid = "+feed.getAuthor().getUid()+" AND my_uid = "+myUid, null, null, null, null);
						if(!authorCursor.moveToNext()){
							values = new ContentValues();
							values.put("my_uid", myUid);
							values.put("friend_uid", feed.getAuthor().getUid());
							values.put("bindtime", application.getRunningTime());
							values.put("roster_status", RosterPacket.ItemType.both.ordinal());
							dbHandle.getDatabase().insert("story_relationship", null, values);
						}
						authorCursor.close();
					}
					cursor = dbHandle.getDatabase().query("story_flow",
							new String[] { "_story_id" },
							"uid = " + feed.getAuthor().getUid()
									+ " AND my_uid = "+ myUid,
							null, null, null, null);
					// Both the updated and loaded pointers become this feed. The viewed pointer is
					// reset to 0, which takes the author out of getViewedStoryCursor until a
					// viewed id is stored again.
					values = new ContentValues();
					values.put("uid", feed.getAuthor().getUid());
					values.put("my_uid", myUid);
					values.put("story_feed_updated_id", feed.getFeedId());
					values.put("story_feed_viewed_id", 0);
					values.put("story_feed_loaded_id", feed.getFeedId());
					values.put("story_feed_updated_at", System.currentTimeMillis());
					if (!cursor.moveToNext()) {
						dbHandle.getDatabase().insert("story_flow", null, values);
					} else {
						dbHandle.getDatabase().update("story_flow", values, "uid = " + feed.getAuthor().getUid() + " AND "
								+ "my_uid = "+ myUid, null);
					}
					cursor.close();
					dbHandle.getDatabase().setTransactionSuccessful();
					this.context.getContentResolver().notifyChange(StoryFeedStore.allUri, null);
				} else {
					cursor.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				dbHandle.getDatabase().endTransaction();
			}
		}
	}
	/**
	 * Writes view and comment counts for a batch in one transaction. Each feed is matched by
	 * feed_id alone, so rows with that id under every login uid are updated. An empty list still
	 * commits and notifies.
	 */
	public void updateFeedCounts(List<Feed> list){
		DbHandle dbHandle = dbSource.getWritableDb();
		if (dbHandle.getDatabase().isReadOnly()) {
			return;
		}
		try {
			dbHandle.getDatabase().beginTransaction();
			for(Feed feed : list){
				ContentValues values = new ContentValues();
				values.put("fd_views_num", feed.getViewsCount());
				values.put("fd_comment_num", feed.getCommentCount());
				dbHandle.getDatabase().update("story_feed", values, "feed_id = ?", new String[]{feed.getFeedId()});
			}
			dbHandle.getDatabase().setTransactionSuccessful();
			this.context.getContentResolver().notifyChange(StoryFeedStore.allUri, null);
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbHandle.getDatabase().endTransaction();
		}
	}
	/**
	 * The single-feed form of updateFeedCounts, with the same matching by feed_id alone.
	 */
	public void updateFeedCount(Feed feed){
		DbHandle dbHandle = dbSource.getWritableDb();
		if (dbHandle.getDatabase().isReadOnly()) {
			return;
		}
		try {
			dbHandle.getDatabase().beginTransaction();
			ContentValues values = new ContentValues();
			values.put("fd_views_num", feed.getViewsCount());
			values.put("fd_comment_num", feed.getCommentCount());
			dbHandle.getDatabase().update("story_feed", values, "feed_id = ?", new String[]{feed.getFeedId()});
			dbHandle.getDatabase().setTransactionSuccessful();
			this.context.getContentResolver().notifyChange(StoryFeedStore.allUri, null);
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbHandle.getDatabase().endTransaction();
		}
	}

	/**
	 * Inserts or updates a feed keyed by feed_id and myUid, adds any missing user and self
	 * relationship rows, and points the user's own flow row at it. It returns the row's _fd_id, or
	 * 0 when the database is read-only. The work holds the instance lock, not the shared lock.
	 */
	public synchronized long upsertFeed(final long myUid, Feed feed) {
		DbHandle dbHandle = this.dbSource.getWritableDb();
		long localFeedId = 0;
		if (dbHandle.getDatabase().isReadOnly()) {
			return localFeedId;
		}
		try {
			dbHandle.getDatabase().beginTransaction();
			Cursor cursor = dbHandle.getDatabase().query(
					"story_feed",
					new String[] { "_fd_id" },
					"feed_id =  ? AND fd_login_uid = ? ",
					new String[] { feed.getFeedId(), String.valueOf(myUid)}, null, null, null);
			
			ContentValues values = new ContentValues();
			values.put("fd_author_uid", feed.getAuthor().getUid());
			values.put("feed_id", feed.getFeedId());
			values.put("fd_created_at", feed.getCreateAt());
			values.put("fd_updated_at", feed.getUpdatedAt());
			values.put("fd_views_num", feed.getViewsCount());
			values.put("fd_direction", feed.getDirection());
			values.put("fd_login_uid", myUid);
			// Status is forced to 0, so saving again shows a feed that markFeedRemoved or
			// hideChannelFeeds had hidden.
			values.put("fd_status", 0);
			values.put("fd_comment_num", feed.getCommentCount());
			// media info
			if (feed.getMedia() != null) {
				if (feed.getMedia().getFormat() != null) {
					values.put("p_photo_format", feed .getMedia().getFormat().toString());
				}
				values.put("p_photo_origin_width", feed.getMedia().getWidth());
				values.put("p_photo_origin_height", feed.getMedia().getHeight());
				values.put("p_photo_fkey", feed.getMedia().getImageFkey());
				values.put("p_type", feed.getMedia().getType());
				values.put("p_ttl", feed.getMedia().getTimeLength());
				// ContentValues keeps null values, so on update a media object with no local URIs
				// clears the stored paths.
				values.put("p_photo_original_local_uri", feed.getMedia() .getOriginalLocalUri());
				values.put("p_photo_thumb_local_uri", feed.getMedia().getThumbLocalUri());
			}
			if (!cursor.moveToNext()) {
				// The viewed flag is written only on insert, so an existing row keeps its viewed
				// state.
				values.put("fd_viewed", feed.getViewed() ? 1 : 0);
				localFeedId = dbHandle.getDatabase().insert("story_feed", null, values);
			} else {
				dbHandle.getDatabase().update(
						"story_feed",
						values,
						"feed_id =  ? AND fd_login_uid = ? ",
						new String[] { feed.getFeedId(), String.valueOf(myUid)}
						);
				// The id comes from the lookup cursor taken before the update; the update does not
				// change _fd_id.
				localFeedId = cursor.getLong(cursor.getColumnIndex("_fd_id"));
			}
			cursor.close();
			Cursor authorCursor = dbHandle.getDatabase().query("story_users", new String[] { "uid" }, "uid =  ?", new String[] { feed.getAuthor().getUidStr() }, null,
					null, null); 
			values = new ContentValues();
			values.put("uid", feed.getAuthor().getUid());
			values.put("u_nickname", feed.getAuthor() .getNickname());
			values.put("u_avatar", feed.getAuthor().getAvatar());
			if (!authorCursor.moveToNext()) {
				dbHandle.getDatabase().insert("story_users", null, values);
			}
			authorCursor.close();
			// also insert relationship if not existed.
			if(feed.getAuthor().getUid()==myUid){
				authorCursor = dbHandle.getDatabase().query("story_relationship", new String[]{"_roster_id"}, "friend_uid = "+feed.getAuthor().getUid()+" AND my_uid = "+myUid, null, null, null, null);
				if(!authorCursor.moveToNext()){
					values = new ContentValues();
					values.put("my_uid", myUid);
					values.put("friend_uid", feed.getAuthor().getUid());
					values.put("bindtime", application.getRunningTime());
					values.put("roster_status", RosterPacket.ItemType.both.ordinal());
					dbHandle.getDatabase().insert("story_relationship", null, values);
				}
				authorCursor.close();
			}
			// update the own story flow entry
			String flowWhere = "uid = " + myUid + " AND my_uid = " + myUid;
			cursor = dbHandle.getDatabase().query("story_flow", new String[] { "_story_id" }, 
					flowWhere, 
					null, null, null, null);  
			values = new ContentValues();
			values.put("uid", myUid);
			values.put("my_uid", myUid);
			values.put("story_feed_updated_id", feed.getFeedId());
			values.put("story_feed_updated_at", System.currentTimeMillis());
			// Resets the viewed pointer to 0 and marks the new feed as both updated and loaded.
			values.put("story_feed_viewed_id", 0);
			values.put("story_feed_loaded_id", feed.getFeedId());
			if (!cursor.moveToNext()) {
				dbHandle.getDatabase().insert("story_flow", null, values);
			} else {
				dbHandle.getDatabase().update("story_flow", values, 
						flowWhere, 
						null);
			}
			cursor.close();
			dbHandle.getDatabase().setTransactionSuccessful();
			this.context.getContentResolver().notifyChange(StoryFeedStore.allUri, null);
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbHandle.getDatabase().endTransaction();
		}
		return localFeedId;
	}

	public long getLocalIdByFeedId(String feedId) {
		DbHandle dbHandle = this.dbSource.getReadableDb();
		Cursor cursor = dbHandle.getDatabase().query(
				"story_feed",
				new String[] { "_fd_id" },
				"feed_id = ? AND fd_login_uid = ? " ,
				new String[] { feedId , String.valueOf(application.getLoginUser().getUid())}, null, null, null);
		long id = 0;
		if (cursor.moveToNext()) {
			id = cursor.getLong(cursor.getColumnIndex("_fd_id"));
		}
		cursor.close();
		return id;
	}
	
	/**
	 * Saves a batch of feeds through upsertFeedRow in one transaction under the shared lock. It
	 * returns true even for an empty list, and false when the database is read-only or any row
	 * throws, in which case the whole batch rolls back.
	 */
	public boolean saveFeeds(long myUid, List<Feed> list) {
		synchronized (lock) {
			DbHandle dbHandle = this.dbSource.getWritableDb();
			if (dbHandle.getDatabase().isReadOnly()) {
				return false;
			}
			boolean result = false;
			try {
				dbHandle.getDatabase().beginTransaction();
				if (list.size() > 0) {
					for (Feed feed : list) {
						upsertFeedRow(myUid, dbHandle, feed);
					}
				}
				result = true;
				dbHandle.getDatabase().setTransactionSuccessful();
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				dbHandle.getDatabase().endTransaction();
			}
			// observers re-query at once, so they are told only after the commit
			if (result) {
				this.context.getContentResolver().notifyChange(StoryFeedStore.allUri, null);
			}
			return result;
		}

	}
	/**
	 * Hides the feeds and flow rows of each channel in one transaction under the shared lock. The
	 * loop ignores the return value of hideChannelFeeds, which catches its own exceptions, so
	 * result becomes true once the loop finishes.
	 */
	public boolean saveHotChannels(List<HotChannal> list) {
		synchronized (lock) {
			DbHandle dbHandle = this.dbSource.getWritableDb();
			if (dbHandle.getDatabase().isReadOnly()) {
				return false;
			}
			boolean result = false;
			try {
				dbHandle.getDatabase().beginTransaction();
				for(HotChannal hotChannel: list){
					hideChannelFeeds(dbHandle,hotChannel);
				}
				result = true;
				dbHandle.getDatabase().setTransactionSuccessful();
				this.context.getContentResolver().notifyChange(StoryFeedStore.allUri, null);
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				dbHandle.getDatabase().endTransaction();
			}
			Logger.logInfo("result--A-B-->>>>"+result);
			return result;
		}
	}
	/**
	 * Sets fd_status 1 on every feed of the channel's uid for the login user and deletes the
	 * matching flow row. It returns false for a null channel, a uid of 0 or less, or a read-only
	 * database. It runs inside the caller's transaction and opens none of its own.
	 */
	public boolean hideChannelFeeds(DbHandle dbHandle, HotChannal hotChannel){
		if(hotChannel==null || hotChannel.getUid()<=0){
			return false;
		}
		boolean result = false;
		if(!dbHandle.getDatabase().isReadOnly()){
			try {
				ContentValues values = new ContentValues();
				values.put("fd_status", 1);
				dbHandle.getDatabase().update("story_feed", values, "fd_author_uid = ? AND fd_login_uid = ? ", new String[]{String.valueOf(hotChannel.getUid()),String.valueOf(application.getLoginUser().getUid())});
				dbHandle.getDatabase().delete("story_flow", "uid = ? AND my_uid = ? ", new String[]{String.valueOf(hotChannel.getUid()),String.valueOf(application.getLoginUser().getUid())});
				result = true;
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Upserts each system account for myUid in one transaction. It notifies the hot channel URI as
	 * well as allUri, and returns false when the database is read-only or an exception reaches
	 * this level.
	 */
	public boolean saveSystemAccounts(long myUid, List<SystemAccount> list) {
		synchronized (lock) {
			DbHandle dbHandle = this.dbSource.getWritableDb();
			if (dbHandle.getDatabase().isReadOnly()) {
				return false;
			}
			boolean result = false;
			try {
				dbHandle.getDatabase().beginTransaction();
				for (SystemAccount acc : list) {
					this.saveSystemAccount(myUid, dbHandle, acc);
				}
				result = true;
				dbHandle.getDatabase().setTransactionSuccessful();
				context.getContentResolver().notifyChange(SystemAccountDao.hotChannelUri, null);
				context.getContentResolver().notifyChange(StoryFeedStore.allUri, null);
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				dbHandle.getDatabase().endTransaction();
			}
			return result;
		}
	}

	/**
	 * Upserts one system account keyed by sys_id and sys_myuid. It opens a transaction nested in
	 * the caller's; on Android, if a nested transaction ends without being marked successful, the
	 * outer one rolls back too.
	 */
	public void saveSystemAccount(long uid, DbHandle dbHandle, SystemAccount acc) {
		try {
			dbHandle.getDatabase().beginTransaction();
			ContentValues values = new ContentValues();
			values.put("sys_id", acc.getUid());
			values.put("sys_avatar1", acc.getAvatar1());
			values.put("sys_avatar2", acc.getAvatar2());
			values.put("sys_name", acc.getNickname());
			values.put("sys_type", acc.getType());
			values.put("sys_state", acc.getState());
			values.put("sys_timestamp", acc.getTimestamp());
			// sys_letter is derived from the nickname through CommonUtils.getLetterIndex, the same
			// value used for roster_letter below.
			values.put("sys_letter", CommonUtils.getLetterIndex(acc.getNickname()));
			values.put("sys_myuid",  uid);
			// check if exist
			Cursor cursor = dbHandle.getDatabase().query("system_account", new String[]{"sys_id", "sys_myuid", "sys_name"}, "sys_id = "+acc.getUid()+" AND sys_myuid = "+uid, null, null, null, null);
			if(cursor.moveToNext()){
				String name = cursor.getString(cursor.getColumnIndex("sys_name"));
				cursor.getLong(cursor.getColumnIndex("sys_id"));
				if(name==null || name.equals("")){
					values.put("sys_letter", CommonUtils.getLetterIndex(acc.getNickname()));
				}
				dbHandle.getDatabase().update("system_account", values, "sys_id = " + acc.getUid()+" AND sys_myuid="+uid, null);
			}else{
				// A new account also gets a relationship row with roster status both if none
				// exists. Updating an existing account leaves its relationship row as it is.
				dbHandle.getDatabase().insert("system_account", null, values);
				cursor = dbHandle.getDatabase().query("story_relationship", new String[]{"_roster_id"}, "friend_uid = "+acc.getUid()+" AND my_uid = "+uid, null, null, null, null);
				if(!cursor.moveToNext()){
					values = new ContentValues();
					values.put("friend_uid", acc.getUid());
					values.put("my_uid", uid);
					values.put("bindtime", application.getRunningTime());
					values.put("roster_letter", CommonUtils.getLetterIndex(acc.getNickname()));
					values.put("roster_status", RosterPacket.ItemType.both.ordinal());
					dbHandle.getDatabase().insert("story_relationship", null, values);
				}
			}
			cursor.close();
			dbHandle.getDatabase().setTransactionSuccessful();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbHandle.getDatabase().endTransaction();
		}
	}
	
	/**
	 * The single-feed form of saveFeeds: it holds the shared lock, runs upsertFeedRow in its own
	 * transaction and returns the local id. It returns 0 when the database is read-only or the
	 * insert fails.
	 */
	public long saveFeedSafely(long myUid, Feed feed) {
		long feedLocalId = 0;
		synchronized (lock) {
			DbHandle dbHandle = this.dbSource.getWritableDb();
			if (dbHandle.getDatabase().isReadOnly()) {
				return feedLocalId;
			}
			try {
				dbHandle.getDatabase().beginTransaction();
				feedLocalId = upsertFeedRow(myUid, dbHandle, feed);
				dbHandle.getDatabase().setTransactionSuccessful();
				this.context.getContentResolver().notifyChange(StoryFeedStore.allUri, null);
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				dbHandle.getDatabase().endTransaction();
			}
			return feedLocalId;
		}
	}
	/**
	 * Deletes feeds older than one day, except those of system accounts.
	 */
	public void deleteExpiredFeeds() {
		final DbHandle dbHandle = dbSource.getWritableDb();
		if(dbHandle.getDatabase().isReadOnly()){
			return;
		}
		// The cutoff uses the running time, as the list queries do. Feeds created before it are
		// deleted, except those whose author appears in system_account for any user.
		final long timeframe = application.getRunningTime() - 86400000L;
		final String sql = "fd_created_at < ?" + " AND "
							+ "fd_author_uid NOT IN (SELECT sys_id from "
							+ "system_account)";
		// Runs outside a transaction and notifies nobody. story_flow rows that point at deleted
		// ids are left in place; read queries that filter on the joined feed's columns drop them,
		// because the missing join yields nulls.
		dbHandle.getDatabase().delete("story_feed", sql, new String[]{String.valueOf(timeframe)});
	}

	/**
	 * The per-feed core of saveFeeds and saveFeedSafely; it runs inside the caller's transaction.
	 * It writes fd_status from the feed rather than forcing 0, and never writes local media URIs,
	 * so saved download paths survive an update. It returns 0 before touching users or flow rows
	 * when the insert yields an id of 0 or less.
	 */
	private long upsertFeedRow(long myUserId, final DbHandle dbHandle, Feed feed) {
		long feedLocalId = 0;
		ContentValues values = new ContentValues();
		values.put("fd_views_num", feed.getViewsCount());
		values.put("fd_comment_num", feed.getCommentCount());
		values.put("fd_direction", feed.getDirection());
		values.put("fd_author_uid", feed.getAuthor().getUid());
		values.put("fd_status", feed.getStatus());
		values.put("feed_id", feed.getFeedId());
		values.put("fd_created_at", feed.getCreateAt());
		values.put("fd_updated_at", feed.getUpdatedAt());
		values.put("fd_login_uid", myUserId);
		if (feed.getMedia() != null) {
			if (feed.getMedia().getFormat() != null) {
				values.put("p_photo_format", feed .getMedia().getFormat().toString());
			}
			values.put("p_photo_origin_width", feed.getMedia().getWidth());
			values.put("p_photo_origin_height", feed.getMedia().getHeight());
			values.put("p_ttl", feed.getMedia().getTimeLength());
			values.put("p_photo_fkey", feed.getMedia().getImageFkey());
			values.put("p_type", feed.getMedia().getType());
		}
		Cursor cursor = dbHandle.getDatabase().query("story_feed", new String[] { "_fd_id" }, "feed_id = ? AND "
				+ "fd_login_uid = ? ", new String[] { feed.getFeedId(), String.valueOf(myUserId) }, null,
				null, null);
		if (cursor.moveToNext()) {
			dbHandle.getDatabase().update( "story_feed", values, "feed_id = ? AND fd_login_uid = ? ",
					new String[] { feed.getFeedId(), String.valueOf(myUserId) });
			feedLocalId = cursor.getLong(cursor.getColumnIndex("_fd_id"));
		} else {
			// As in upsertFeed, the viewed flag is written only for a new row.
			values.put("fd_viewed", feed.getViewed() ? 1 : 0);
			feedLocalId = dbHandle.getDatabase().insert("story_feed", null, values);
		}
		cursor.close();
		if (feedLocalId <= 0) {
			return 0;
		}
		Cursor authorCursor = dbHandle.getDatabase().query("story_users", new String[] { "uid" }, "uid =  ?", new String[] { feed
				.getAuthor().getUidStr() }, null, null, null);
		values = new ContentValues();
		values.put("uid", feed.getAuthor().getUid());
		// Null nickname or avatar values are left out, so the stored user row is not given nulls.
		if (feed.getAuthor().getNickname() != null) {
			values.put("u_nickname", feed.getAuthor().getNickname());
		}
		if (feed.getAuthor().getAvatar() != null) {
			values.put("u_avatar", feed.getAuthor().getAvatar());
		}
		if (!authorCursor.moveToNext()) {
			dbHandle.getDatabase().insert("story_users", null, values);
		}
		authorCursor.close();
		// When the user is the author, a self relationship row with roster status both is added if
		// missing.
		if(feed.getAuthor().getUid()==myUserId){
			authorCursor = dbHandle.getDatabase().query("story_relationship", new String[]{"_roster_id"}, "friend_uid = "+feed.getAuthor().getUid()+" AND my_uid = "+myUserId, null, null, null, null);
			if(!authorCursor.moveToNext()){
				values = new ContentValues();
				values.put("friend_uid", feed.getAuthor().getUid());
				values.put("my_uid", myUserId);
				values.put("bindtime", application.getRunningTime());
				values.put("roster_status", RosterPacket.ItemType.both.ordinal());
				dbHandle.getDatabase().insert("story_relationship", null, values);
			}
		}
		authorCursor.close();
		// newest visible feed of this author, falling back to the saved feed
		String rawsql = "SELECT feed_id FROM story_feed WHERE "+
						"fd_author_uid = "+feed.getAuthor().getUid()+" AND "+
						"fd_login_uid = "+myUserId+" AND "+
						"fd_status = 0 "+
						"ORDER BY feed_id DESC LIMIT 1";
		cursor = dbHandle.getDatabase().rawQuery(rawsql, null);
		String lastFeedId;
		if(cursor.moveToNext()){
			lastFeedId = cursor.getString(cursor.getColumnIndex("feed_id"));
		} else {
			lastFeedId = feed.getFeedId();
		}
		cursor.close();
		// The newest viewed and visible feed by feed_id. It stays null when there is none, and the
		// flow update below then leaves the stored viewed id alone.
		rawsql = "SELECT feed_id FROM story_feed WHERE "+
						"fd_author_uid = "+feed.getAuthor().getUid()+" AND "+
						"fd_login_uid = "+myUserId+" AND "+
						"fd_viewed = 1 AND "+
						"fd_status = 0 "+
						"ORDER BY feed_id DESC LIMIT 1";
		cursor = dbHandle.getDatabase().rawQuery(rawsql, null);
		String viewedFeedId = null;
		if(cursor.moveToNext()){
			viewedFeedId = cursor.getString(cursor.getColumnIndex("feed_id"));
		}
		cursor.close();
		Logger.logInfo("---> last feed id:"+lastFeedId);
		// update Flow
		cursor = dbHandle.getDatabase().query("story_flow", new String[] { "_story_id" }, 
				"uid = " + feed.getAuthor().getUid() + " AND my_uid = "+ myUserId, 
				null, null, null, null);
		values = new ContentValues();
		values.put("uid", feed.getAuthor().getUid());
		values.put("my_uid", myUserId);
		values.put("story_feed_updated_id", lastFeedId);
		values.put("story_feed_updated_at", System.currentTimeMillis());
		// A new flow row starts with loaded and viewed ids of 0. An existing row keeps its loaded
		// id and replaces its viewed id only when one was found.
		if (!cursor.moveToNext()) {
			values.put("story_feed_loaded_id", 0);
			values.put("story_feed_viewed_id", 0);
			dbHandle.getDatabase().insert("story_flow", null, values);
		} else {
			if(viewedFeedId!=null){
				values.put("story_feed_viewed_id", viewedFeedId);
			}
			dbHandle.getDatabase().update("story_flow", values, 
					"uid = " + feed.getAuthor().getUid() + " AND my_uid = "+ myUserId, 
					null);
		}
		cursor.close();
		return feedLocalId;
	}

	/**
	 * Tells the observers of allUri that the stored feeds changed.
	 */
	public void notifyChanged() {
		context.getContentResolver().notifyChange(allUri, null);
	}
}
