/*
 * A Group whose id and name can also be filled through family-named setters; its toString lists
 * the fields declared in Group.
 */
package com.lorvofen.wemeet.core.entity.meet;

import java.lang.reflect.Field;

public class Family extends Group {

	public void setFamily_id(int gid) {
		mGroupId = gid;
	}

	public void setFamily_name(String name) {
		mName = name;
	}

	@Override
	public String toString() {
		// getSuperclass is used because Family declares no fields of its own, and the
		// trailing-separator trim needs at least one entry.
		Field[] fields = getClass().getSuperclass().getDeclaredFields();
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
