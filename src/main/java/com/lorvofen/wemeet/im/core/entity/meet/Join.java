/*
 * Holds the group id and time carried by a join result. Both setOrg_id and setFamily_id write the
 * same field, so whichever is called last wins. toString prints the fields declared in this class
 * by reflection.
 */
package com.lorvofen.wemeet.im.core.entity.meet;

import com.lorvofen.wemeet.core.entity.Result;

import java.lang.reflect.Field;

public class Join extends Result {
	
	private long mGroupId;
	
	private long mAddtime;

	public void setOrg_id(long id) {
		mGroupId = id;
	}
	
	public void setFamily_id(long id) {
		mGroupId = id;
	}
	
	public long getGroupId() {
		return mGroupId;
	}

	public void setTime(long time) {
		mAddtime = time;
	}
	
	public long getTime() {
		return mAddtime;
	}

	@Override
	public String toString() {
		Field[] fields = getClass().getDeclaredFields();
		StringBuilder sb = new StringBuilder();
		for (Field f : fields) {
			try {
				sb.append(f.getName()).append("->")
					.append(f.get(this)).append(", ");
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		// Cutting the last two characters drops the comma and space left after the final field.
		return "{" + getClass().getSimpleName() 
				+ ":["+ sb.substring(0, sb.length() - 2) + "]}";
	}

}
