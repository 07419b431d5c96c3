/*
 * Reads a district tree from wowo_district, where each row's upid holds its parent's _id, and a
 * keyword list from wowo_keyword. Each method opens the helper's readable database and closes it
 * in finally. On any exception it prints the error and returns what it gathered so far: an empty
 * map, a partial list or the current flag.
 */
package com.lorvofen.wemeet.im.core.store;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorvofen.wemeet.im.core.entity.account.District;
import com.lorvofen.wemeet.im.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DistrictDao {

	private SQLiteOpenHelper dbHelper;
	private Context context;
	
	public DistrictDao(SQLiteOpenHelper dbHelper, Context context) {
		this.dbHelper = dbHelper;
		this.context = context;
	}
	
	/**
	 *  根据地区ID获取所属省份和城市名
	 * */
	public Map<String, String> getProvinceAndCity(int districtId){
		// Self-join in which b is the district with this id and a is its parent. For a row whose
		// upid is 5, province is the name of row 5. The map stays empty when the id is absent or
		// its parent row is missing.
		Map<String, String> resultHash = new HashMap<String, String>();
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		try {
			String sql = "SELECT a.name as province, b.name as city FROM wowo_district as a " +
					"JOIN  wowo_district as b ON a._id = b.upid WHERE b._id="+districtId+" LIMIT 1";
				   
			
			Cursor cursor = db.rawQuery(sql, null);
			if(cursor.moveToNext()){
				resultHash.put("province", cursor.getString(cursor.getColumnIndex("province")));
				resultHash.put("city", cursor.getString(cursor.getColumnIndex("city")));
			}
			cursor.close();
		} catch (Exception e) {
			
			e.printStackTrace();
		}finally{
			db.close();
		}
		
		return resultHash;
	}
	
	/**
	 * Returns the children of upid at the given level, ordered by _id; unknown values give an
	 * empty list.
	 */
	public List<District> getDistricts (int upid, int level){
		List<District> resultList = new ArrayList<District>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		Logger.logDebug("select district:"+upid+", level:"+level);
		try {
			Cursor cursor = db.rawQuery("SELECT a._id, a.name, a.level FROM wowo_district as a " +
					" WHERE a.upid="+upid
					+ " AND a.level="+level+" "
							+"ORDER BY _id ASC", null);
			
			while (cursor.moveToNext()) {
				District district = new District();
				district.setId(cursor.getInt(cursor.getColumnIndex("_id")));
				district.setLevel(cursor.getInt(cursor.getColumnIndex("level")));
				district.setName(cursor.getString(cursor.getColumnIndex("name")));
				
				resultList.add(district);
			}
			
			cursor.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			db.close();
		}
		
		return resultList;
	}

	/**
	 * Checks at most 1000 keywords and returns true if any of them occurs as a substring of
	 * location. The loop keeps going after a match. A null location or null keyword throws inside
	 * the try, and the catch returns the flag as it stands.
	 */
	public boolean containsKeyword(String location){
		boolean contains = false;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {
			Cursor cursor = db.rawQuery("SELECT keyword FROM wowo_keyword LIMIT 1000", null);
			
			while (cursor.moveToNext()) {
				String keyword = cursor.getString(cursor.getColumnIndex("keyword"));
				if(location.contains(keyword)){
					contains = true;
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			db.close();
		}
		return contains;
	}
}
