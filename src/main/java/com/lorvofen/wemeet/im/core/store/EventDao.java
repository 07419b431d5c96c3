/*
 * Saves a group's events and reads them back across wowo_event, wowo_event_group_rel
 * (event-to-group links), wowo_event_cover and wowo_event_coverrel (images per event).
 * replaceGroupEvents writes a whole batch in one transaction and then notifies EVENT_URI.
 * findEvent reads one event joined with its creator's wowo_users row, maps it with cursorToEvent
 * and attaches the covers that findCovers loads. cursorToEvent is static and skips absent columns,
 * so it can map rows from queries with different column sets.
 */
package com.lorvofen.wemeet.im.core.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.lorvofen.wemeet.im.core.DatabaseHelper;
import com.lorvofen.wemeet.im.core.ImDatabaseHelper;
import com.lorvofen.wemeet.im.core.SqliteWrapper;
import com.lorvofen.wemeet.im.core.entity.event.Cover;
import com.lorvofen.wemeet.im.core.entity.event.Event;

import java.util.ArrayList;
import java.util.List;

public class EventDao {

	/**
	 * Of these four URIs, only EVENT_URI is notified within this class.
	 */
	public static final Uri EVENT_URI = Uri.parse("content://com.lorvofen.wemeet.core.provider.event");
	public static final Uri EVENT_MEMBER_URI = Uri.parse("content://com.lorvofen.wemeet.core.provider.event.member");
	public static final Uri EVENT_COVER_URI = Uri.parse("content://com.lorvofen.wemeet.core.provider.event.cover");
	public static final Uri EVENT_LOCATION_URI = Uri.parse("content://com.lorvofen.wemeet.core.provider.event.location");
	private DatabaseHelper dbProvider;
	private Context context;
	
	public EventDao(ImDatabaseHelper dbProvider) {
		super();
		this.dbProvider = dbProvider;
		this.context = dbProvider.getContext();
	}
	

	/**
	 * Each column is looked up by name; getColumnIndex returns -1 when a column is absent, and the
	 * field then keeps its default. The event_id column fills both id and eventId. Times are read
	 * as stored, in milliseconds after replaceGroupEvents scaled them. When attachUser is true,
	 * RosterDao.readFriend reads the creator from the same row, so the query must include the user
	 * columns, as findEvent's join does.
	 */
	public static Event cursorToEvent(Cursor cursor, boolean attachUser) {
		Event event = new Event();
		int idx = cursor.getColumnIndex("event_id");
		if(idx > -1) {
			event.setId(cursor.getInt(idx));
		}
		idx = cursor.getColumnIndex("title");
		if(idx > -1) {
			event.setTitle(cursor.getString(idx));
		}
		idx = cursor.getColumnIndex("content");
		if(idx > -1) {
			event.setContent(cursor.getString(idx));
		}
		idx = cursor.getColumnIndex("event_dateline");
		if(idx > -1) {
			event.setCreate_time(cursor.getLong(idx));
		}
		idx = cursor.getColumnIndex("status");
		if(idx > -1) {
			event.setStatus(cursor.getInt(idx));
		}
		idx = cursor.getColumnIndex("geo_address");
		if(idx > -1) {
			event.setAddress(cursor.getString(idx));
		}
		
		idx = cursor.getColumnIndex("geo_lat");
		if(idx > -1) {
			event.setLat(cursor.getString(idx));
		}
		
		idx = cursor.getColumnIndex("geo_lon");
		if(idx > -1) {
			event.setLon(cursor.getString(idx));
		}
		
		idx = cursor.getColumnIndex("event_id");
		if(idx > -1) {
			event.setEventId(cursor.getInt(idx));
		}
		
		idx = cursor.getColumnIndex("category");
		if(idx > -1) {
			event.setCategory(cursor.getInt(idx));
		}
		
		idx = cursor.getColumnIndex("start_time");
		if(idx > -1) {
			event.setBegin_time(cursor.getLong(idx));
		}
		
		idx = cursor.getColumnIndex("finish_time");
		if(idx > -1) {
			event.setEnd_time(cursor.getLong(idx));
		}
		
		idx = cursor.getColumnIndex("max_person_num");
		if(idx > -1) {
			event.setMax_members(cursor.getInt(idx));
		}
		
		idx = cursor.getColumnIndex("person_num");
		if(idx > -1) {
			event.setCurrent_members(cursor.getInt(idx));
		}
		
		idx = cursor.getColumnIndex("reason");
		if(idx > -1) {
			event.setReason(cursor.getString(idx));
		}
		
		if(attachUser) {
			event.setCreateUser(RosterDao.readFriend(cursor));
		}
		
		return event;
	}
	
	/**
	 * The INNER JOIN keeps only links whose cover row exists. Returns an empty list when the event
	 * has none.
	 */
	public List<Cover> findCovers(int event_id, int category) {
		SqliteWrapper db = dbProvider.getReadableDb();
		Cursor cursor = db.getDatabase().rawQuery("SELECT * FROM wowo_event_coverrel as a INNER JOIN " +
				"wowo_event_cover as b ON a.cover_id= b.cover_id WHERE a.event_id = ? ",	new String[] { String.valueOf(event_id) });
		List<Cover> covers = new ArrayList<Cover>();
		while (cursor.moveToNext()) {
			Cover cover = new Cover();
			cover.setCategory(cursor.getInt(cursor.getColumnIndex("cover_category")));
			cover.setImageId(cursor.getString(cursor.getColumnIndex("cover_id")));
			cover.setLocalUri(cursor.getString(cursor.getColumnIndex("cover_local_uri")));
			covers.add(cover);
		}
		cursor.close();
		return covers;
	}
	
	/**
	 * Returns null when no event matches, and only then skips loading covers. The joins can
	 * produce several rows, but only the first is mapped. a.* and c.* put event and creator
	 * columns in one row, and cursorToEvent reads both by name.
	 */
	public Event findEvent(int event_id, long group_id) {
		SqliteWrapper db = dbProvider.getReadableDb();
		String sql = "SELECT a.*, c.* FROM "+
		"wowo_event as a LEFT JOIN wowo_event_rel as b ON a.event_id = b.event_id"+
		" LEFT JOIN wowo_users as  c ON a.uid = c.uid"+
		" WHERE a.event_id = ?";
		
		Cursor cursor = db.getDatabase().rawQuery(sql, new String[]{String.valueOf(event_id)});
		Event event = null;
		while (cursor.moveToNext()) {
			event = cursorToEvent(cursor, true);
			break;
		}
		cursor.close();
		if(event != null) {
			event.setCovers(this.findCovers(event_id, event.getCategory()));
		}
		return event;
	}
	
	/**
	 * Synchronized on this DAO. Returns false for a group id of zero or less, a read-only handle,
	 * or any exception, which rolls back the whole batch. Times arrive in seconds and are stored
	 * multiplied by 1000, so a start time of 3600 is stored as 3600000. Events not in the list are
	 * left in place.
	 */
	public synchronized boolean replaceGroupEvents(long group_id, List<Event> events) {
		boolean flag = false;
		do {
			if (group_id <= 0) {
				flag = false;
				break;
			}
			SqliteWrapper db = dbProvider.getWritableDb();
			if(db.getDatabase().isReadOnly()) {
				flag = false;
				break;
			}
			try {
				db.getDatabase().beginTransaction();				
				Cursor cursor;
				for (Event event : events) {
					// status 4 marks a deleted event
					if(event.getStatus() == 4) {
						// Only the wowo_event row is removed; its group links and cover links
						// stay.
						db.getDatabase().delete("wowo_event", "event_id = "+event.getEventId(), null);
						continue;
					}
					// The group link is inserted once per (event, group) pair, and an existing
					// link keeps its original dateline.
					cursor = db.getDatabase().query("wowo_event_group_rel", new String[]{"event_id"}, "event_id = "+event.getEventId()+" AND gid="+group_id, null, null, null, null);
					if(!cursor.moveToNext()){
						ContentValues erv = new ContentValues();
						erv.put("event_id", event.getEventId());
						erv.put("gid", group_id);
						erv.put("dateline", event.getAddTime() * 1000L);
						db.getDatabase().insert("wowo_event_group_rel", null, erv);
					}
					cursor.close();
					ContentValues values = new ContentValues();
					values.put("person_num", event.getPersonNum());
					values.put("max_person_num", event.getMaxPersonNum());
					values.put("status", event.getStatus());
					//update content and title no matter what the current status of event is
					values.put("content", event.getContent());
					values.put("title", event.getTitle());
					
					values.put("start_time", event.getStartTime() * 1000L);
					values.put("start_date", event.getStartDate());
					values.put("start_day", event.getStartDay());
					values.put("finish_time", event.getFinishTime() * 1000L);
					values.put("finish_date", event.getFinishDate());
					values.put("finish_day", event.getFinishDay());
					
					values.put("geo_address", event.getAddress());
					// A null or non-numeric lat or lon throws here, and the catch below rolls back
					// every event in the batch.
					values.put("geo_lat", Double.valueOf(event.getLat()));
					values.put("geo_lon", Double.valueOf(event.getLon()));
					
					// Category, creator uid and add time are written only on insert, so an
					// existing event keeps its first values for them.
					cursor = db.getDatabase().query("wowo_event", new String[]{"_id"}, "event_id = "+event.getEventId(), null, null, null, null);
					if(cursor.moveToNext()) {
						values.put("status", event.getStatus());
						db.getDatabase().update("wowo_event", values, "event_id = "+event.getEventId(), null);
						cursor.close();
					} else {
						values.put("category", event.getCategory());						
						values.put("uid", event.getCreateUser().getUid());
						values.put("event_id", event.getEventId());
						values.put("event_dateline", event.getAddTime() * 1000L);
						db.getDatabase().insert("wowo_event", null, values);
						cursor.close();
						//event photos
						if(event.getCovers() != null && event.getCovers().size() > 0) {
							for (Cover cover : event.getCovers()) {
								if(cover.getImageId() == null || cover.getImageId().equals("")) {
									continue;
								}
								cursor = db.getDatabase().query("wowo_event_cover", new String[]{"_id"}, "cover_id = ?", new String[]{cover.getImageId()}, null, null, null);
								ContentValues photoV;
								if(!cursor.moveToNext()) {
									photoV = new ContentValues();
									photoV.put("cover_id", cover.getImageId());
									photoV.put("cover_local_uri", cover.getLocalUri());
									photoV.put("cover_type", 0);
									photoV.put("cover_dateline", System.currentTimeMillis());
									db.getDatabase().insert("wowo_event_cover", null, photoV);
								}
								
								cursor.close();
								
								cursor = db.getDatabase().query("wowo_event_coverrel", new String[]{"cover_id"}, "cover_id = ? AND event_id = "+event.getEventId(), new String[]{cover.getImageId()}, null, null, null);
								if(!cursor.moveToNext()) {
									photoV = new ContentValues();
									photoV.put("cover_id", cover.getImageId());
									photoV.put("event_id", event.getEventId());
									db.getDatabase().insert("wowo_event_coverrel", null, photoV);							
								}
								cursor.close();							
							}
						}						
					}
				}
				flag = true;
			
				db.getDatabase().setTransactionSuccessful();
				// A single notification covers the whole batch.
				context.getContentResolver().notifyChange(EVENT_URI, null);
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.getDatabase().endTransaction();
			}
			break;
		} while(true);
		return flag;
	}
}
