/*
 * Extends Result with a group id and a join time; setFamily_id and setOrg_id both fill the same
 * id.
 */
package com.lorvofen.wemeet.core.entity.meet;

import com.lorvofen.wemeet.core.entity.Result;

import java.lang.reflect.Field;

/**
 * 接受群行为
 */

public class Join extends Result {

	private int mGroupId;
	private long mAddtime;

	public int getGroupId() {
		return mGroupId;
	}

	public long getTime() {
		return mAddtime;
	}

	public void setFamily_id(int gid) {
		mGroupId = gid;
	}

	public void setOrg_id(int org_id) {
		mGroupId = org_id;
	}

	public void setTime(long time) {
		mAddtime = time;
	}

	@Override
	public String toString() {
		// Lists only the fields declared in Join, such as mGroupId->5 and mAddtime->0; fields
		// inherited from Result are left out.
		Field[] fields = getClass().getDeclaredFields();
		StringBuilder buffer = new StringBuilder();
		for (Field field : fields) {
			try {
				buffer.append(field.getName());
				buffer.append("->");
				buffer.append(field.get(this));
				buffer.append(", ");
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return "{" + getClass().getSimpleName() + ":[" + buffer.substring(0, buffer.length() - 2) + "]}";
	}

}
