/*
 * A Group whose family setters write the inherited id and name fields directly. The name setter
 * bypasses Group.setName, so the cached letter is not updated.
 */
package com.lorvofen.wemeet.im.core.entity.meet;

import java.lang.reflect.Field;

public class Family extends Group {
	
	public Family() {
		super();
	}
	
	public void setFamily_id(long mFamilyId){
		super.mGroupId = mFamilyId;
	}
	
	public void setFamily_name(String mFamilyName){
		super.mName = mFamilyName;
	}
	
	@Override
	public String toString() {
		// Lists Group's declared fields rather than Family's, since Family adds none; each prints
		// as name->value and the final ", " is cut off.
		Field[] fields = this.getClass().getSuperclass().getDeclaredFields();
		StringBuilder sb = new StringBuilder();
		for(Field field : fields){
			try {
				sb.append(field.getName());
				sb.append("->");
				sb.append(field.get(this));
				sb.append(", ");
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		String className = this.getClass().getSimpleName();
		return "{"+className+":["+sb.substring(0, sb.length() - 2)+"]}";
	}
}
