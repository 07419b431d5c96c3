/*
 * Reads and updates rows of the specail_effect table for one user through the StoryDatabase
 * handle. The list queries keep only rows with se_status = 1 and a positive se_rank, highest rank
 * first. The pending variants also require that no local file URI is stored yet. readSpecialEffect
 * maps one cursor row into a SpecialEffect. updateLocalUri stores a local URI for a data key and
 * then notifies specialEffectUri, so a cursor returned by querySpecialEffects can refresh.
 */
package com.lorvofen.wemeet.story.core.comment;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.story.core.DbHandle;
import com.lorvofen.wemeet.story.core.StoryDatabase;
import com.lorvofen.wemeet.story.core.entity.effect.SpecialEffect;

import java.util.ArrayList;
import java.util.List;

public class SpecialEffectDao {
	private StoryDatabase storyManager;
	/**
	 * Used only as a change-notification key: querySpecialEffects registers its cursor on it and
	 * updateLocalUri notifies it.
	 */
	public static final Uri specialEffectUri = Uri.parse("content://com.lorvofen.wemeet.story.core.Story/specialeffect");
	private Context context;
	private static final Object lock = new Object();
	private static WeMeetApplication application;
	
	public SpecialEffectDao(StoryDatabase storyManager){
		super();
		this.storyManager = storyManager;
		this.context = storyManager.getAppContext();
		application = (WeMeetApplication)this.context.getApplicationContext();
	}
	
	/**
	 * Returns the open cursor, and the caller must close it. The notification URI makes observers
	 * re-query after updateLocalUri runs.
	 */
	public Cursor querySpecialEffects(long selfUid){
		DbHandle db = storyManager.getReadableDb();
		
		String sql = "SELECT  *  FROM specail_effect WHERE se_my_uid = "+selfUid +" AND se_status = 1 AND se_rank > 0 ORDER BY se_rank DESC ";
		Cursor cursor = db.getDatabase().rawQuery(sql, null);
		
		cursor.setNotificationUri(this.context.getContentResolver(), specialEffectUri);
		return cursor;
	}
	
	/**
	 * Uses the same filter as getPendingEffects, so the count matches the size of that list for
	 * the same uid. It returns 0 when the cursor is null.
	 */
	public int countPendingEffects(long selfUid){
		DbHandle db = storyManager.getReadableDb();
		
		String sql = "SELECT  *  FROM specail_effect WHERE se_my_uid = "+selfUid +" AND se_status = 1 AND p_photo_original_local_uri IS NULL AND se_rank > 0 ORDER BY se_rank DESC ";
		Cursor cursor = db.getDatabase().rawQuery(sql, null);
		
		return cursor != null ? cursor.getCount() : 0;
	}
	
	public List<SpecialEffect> getPendingEffects(long selfUid){
		DbHandle db = storyManager.getReadableDb();
		
		String sql = "SELECT  *  FROM specail_effect WHERE se_my_uid = "+selfUid +" AND se_status = 1 AND p_photo_original_local_uri IS NULL AND se_rank > 0 ORDER BY se_rank DESC ";
		Cursor cursor = db.getDatabase().rawQuery(sql, null);
		
		List<SpecialEffect> effects = new ArrayList<SpecialEffect>();
		// A new cursor sits before its first row, so this loop visits every row; an empty result
		// gives an empty list.
		while(cursor.moveToNext()){
			effects.add(readSpecialEffect(cursor));
		}
		return effects;
	}
	
	/**
	 * Reads the cursor's current row without moving it, by column name, so the cursor must carry
	 * all eight columns, as SELECT * on specail_effect does. A null cursor yields null.
	 */
	SpecialEffect readSpecialEffect(Cursor cursor){
		if(cursor == null)
			return null;
		
		SpecialEffect effect = new SpecialEffect();
		
		effect.setLocalId(cursor.getLong(cursor.getColumnIndex("_se_id")));
		effect.setName(cursor.getString(cursor.getColumnIndex("se_name")));
		effect.setThumbnail(cursor.getString(cursor.getColumnIndex("se_avatar")));
		effect.setDataKey(cursor.getString(cursor.getColumnIndex("se_data_key")));
		effect.setRank(cursor.getInt(cursor.getColumnIndex("se_rank")));
		effect.setStatus(cursor.getInt(cursor.getColumnIndex("se_status")));
		effect.setDataLocalUri(cursor.getString(cursor.getColumnIndex("p_photo_original_local_uri")));
		effect.setTime(cursor.getString(cursor.getColumnIndex("se_updated_at")));
		return effect;
	}
	
	/**
	 * Sets the local URI on every row matching the data key and uid. It returns false when the
	 * database is read-only or the update throws, and true otherwise, even if no row matched. Once
	 * a non-null URI is stored, those rows drop out of countPendingEffects and getPendingEffects.
	 */
	public boolean updateLocalUri(long selfUid, String dataKey, String localUri){
		DbHandle db = storyManager.getWritableDb();
		if(db.getDatabase().isReadOnly()){
			return false;
		}
		try {
			db.getDatabase().beginTransaction();
			ContentValues values = new ContentValues();
			values.put("p_photo_original_local_uri", localUri);
			db.getDatabase().update("specail_effect", values, "se_data_key = ? AND se_my_uid = ? ", new String[]{ dataKey, String.valueOf(selfUid)} );
			db.getDatabase().setTransactionSuccessful();
			this.context.getContentResolver().notifyChange(specialEffectUri,  null );
			return true;
		}catch (SQLException ex) {
			ex.printStackTrace();
		} catch (Exception ex){
			ex.printStackTrace();
		}finally{
			db.getDatabase().endTransaction();
		}
		return false;
	}
}
