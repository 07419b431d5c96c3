/*
 * Holds an organisation's id, name and status. The id is read and written through the school-id
 * accessors, and toString reflects over this class's own declared fields.
 */
package com.lorvofen.wemeet.core.entity.meet;

import com.lorvofen.wemeet.core.entity.AbstractEntity;

import java.lang.reflect.Field;

public class Enterprise extends AbstractEntity {

	// id
	private int mEid = 0;
	// 名字
	private String mName = "";
	// 状态
	private int mStatus = 1;

	public Enterprise() {
	}

	public Enterprise(int id, String name) {
		mEid = id;
		mName = name;
	}

	public String getName() {
		return mName;
	}

	public int getSchoolId() {
		return mEid;
	}

	public int getStatus() {
		return mStatus;
	}

	public void setName(String name) {
		mName = name;
	}

	public void setSchoolId(int id) {
		mEid = id;
	}

	public void setSchool_id(int id) {
		mEid = id;
	}

	public void setStatus(int status) {
		mStatus = status;
	}

	@Override
	public String toString() {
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
		// Each declared field becomes "name->value, " in the order reflection returns them, and
		// cutting the last two characters removes the trailing separator. For example, new
		// Enterprise(3, "A") lists mEid->3, mName->A and mStatus->1.
		return "{" + getClass().getSimpleName() + ":[" + buffer.substring(0, buffer.length() - 2) + "]}";
	}

}
