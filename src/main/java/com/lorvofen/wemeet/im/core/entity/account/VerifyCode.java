/*
 * Holds one verification code, a remaining-time counter that starts at 60 and an int timestamp,
 * and prints its own fields by reflection.
 */
package com.lorvofen.wemeet.im.core.entity.account;

import com.lorvofen.wemeet.core.entity.AbstractEntity;

import java.lang.reflect.Field;

public class VerifyCode extends AbstractEntity {
	
	private int mRemain = 60;
	private int mTimestamp = 0;
	private String mVCode = "0";
	
	public void setRemain(int time){
		this.mRemain = time;
	}
	
	public int getRemain(){
		return mRemain;
	}
	
	public void setTimestamp(int timestamp){
		this.mTimestamp = timestamp;
	}
	
	public int getTimestamp(){
		return mTimestamp;
	}
	
	public void setVcode(String vcode){
		this.mVCode = vcode;
	}
	
	public String getVCode(){
		return mVCode;
	}
	
	@Override
	public String toString() {
		// getDeclaredFields lists only the fields declared on the runtime class, in an order the
		// JVM does not guarantee. Each field is appended as name->value followed by a comma and a
		// space.
		Field[] fields = getClass().getDeclaredFields();
		StringBuilder stringBuilder = new StringBuilder();
		for(Field field : fields){
			try {
				stringBuilder.append(field.getName());
				stringBuilder.append("->");
				stringBuilder.append(field.get(this));
				stringBuilder.append(", ");
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		// Cuts the final comma and space. For example, a fresh object with fields returned in
		// declaration order gives {VerifyCode:[mRemain->60, mTimestamp->0, mVCode->0]}.
		String array = stringBuilder.substring(0, stringBuilder.length() - 2);
		return "{" + getClass().getSimpleName() + ":[" + array + "]" + "}";
	}
	
}
