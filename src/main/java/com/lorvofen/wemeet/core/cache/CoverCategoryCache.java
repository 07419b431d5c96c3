package com.lorvofen.wemeet.core.cache;

import android.content.Context;
import android.database.Cursor;

import com.lorvofen.wemeet.im.core.ImDatabaseHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The event cover categories kept in the store (wowo_event_category), in stored order, keyed by
 * category id. Each value is a map of the row's columns: cate_id, cate_name, cate_icon, parent_id.
 */
public class CoverCategoryCache {

	/**
	 * Reads the store on every call; nothing is kept between calls. An empty table gives an empty
	 * map, and a repeated cate_id keeps the later row's values at the first row's place in the
	 * order.
	 */
	public static Map<Integer, Object> getCategories(Context context) {
		Map<Integer, Object> categories = new LinkedHashMap<Integer, Object>();
		Cursor cursor = ImDatabaseHelper.getInstance(context).getReadableDb().getDatabase().rawQuery(
				"SELECT cate_id, cate_name, cate_icon, parent_id FROM wowo_event_category ORDER BY _id", null);
		while (cursor.moveToNext()) {
			Map<String, Object> category = new HashMap<String, Object>();
			category.put("cate_id", cursor.getInt(0));
			category.put("cate_name", cursor.getString(1));
			category.put("cate_icon", cursor.getString(2));
			category.put("parent_id", cursor.getInt(3));
			categories.put(cursor.getInt(0), category);
		}
		cursor.close();
		return categories;
	}
}
