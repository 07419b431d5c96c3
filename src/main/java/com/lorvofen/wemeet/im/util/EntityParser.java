package com.lorvofen.wemeet.im.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorvofen.wemeet.core.entity.Entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the server's reply envelope {"code":int,"msg":str,"data":...}: code and msg go on the
 * Entity, data is bound to the given class by its keys (snake_case, as the entity setters). A
 * reply that is not a JSON object gives null.
 */
public class EntityParser {

	/** data is one object; a missing or non-object data leaves getData() null. */
	public static <T> Entity<T> parseEntity(String json, Class<T> cls) {
		JSONObject root = parseEnvelope(json);
		if (root == null) {
			return null;
		}
		Entity<T> entity = newEntity(root);
		Object data = root.get("data");
		try {
			// Data of any other JSON type is ignored, so the caller still gets code and msg.
			if (data instanceof JSONObject) {
				entity.setData(((JSONObject) data).toJavaObject(cls));
			}
		} catch (RuntimeException e) {
			Logger.logError("data does not fit " + cls.getSimpleName() + ": " + e.getMessage());
		}
		return entity;
	}

	/** data is an array of objects; a missing or non-array data leaves getDatas() null. */
	public static <T> Entity<T> parseEntityList(String json, Class<T> cls) {
		JSONObject root = parseEnvelope(json);
		if (root == null) {
			return null;
		}
		Entity<T> entity = newEntity(root);
		Object data = root.get("data");
		if (data instanceof JSONArray) {
			JSONArray array = (JSONArray) data;
			List<T> list = new ArrayList<T>(array.size());
			try {
				for (int i = 0; i < array.size(); i++) {
					list.add(array.getObject(i, cls));
				}
				// Set only after every element is bound, so one bad element leaves getDatas() null
				// rather than a partial list.
				entity.setDataArray(list);
			} catch (RuntimeException e) {
				Logger.logError("data does not fit " + cls.getSimpleName() + ": " + e.getMessage());
			}
		}
		return entity;
	}

	private static JSONObject parseEnvelope(String json) {
		if (json == null || json.length() == 0) {
			return null;
		}
		try {
			Object parsed = JSON.parse(json);
			// A top-level array or plain value counts as no envelope.
			return parsed instanceof JSONObject ? (JSONObject) parsed : null;
		} catch (RuntimeException e) {
			Logger.logError("bad reply: " + e.getMessage());
			return null;
		}
	}

	private static <T> Entity<T> newEntity(JSONObject root) {
		Entity<T> entity = new Entity<T>();
		// getIntValue gives 0 when code is missing, and msg may be null.
		entity.setCode(root.getIntValue("code"));
		entity.setMsg(root.getString("msg"));
		return entity;
	}
}
