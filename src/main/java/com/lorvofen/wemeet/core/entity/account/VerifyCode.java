/*
 * Verification code entity with the code string, a remaining count and a timestamp, plus a
 * reflective toString for debugging. A fresh instance holds 60, 0 and "0".
 */
package com.lorvofen.wemeet.core.entity.account;

import com.lorvofen.wemeet.core.entity.AbstractEntity;

import java.lang.reflect.Field;

public class VerifyCode extends AbstractEntity {

	private int mRemain = 60;
	private int mTimestamp = 0;	// 当前时间
	private String mVCode = "0";
	
	public int getRemain() {
		return this.mRemain;
	}
	
	public int getTimestamp(){
		return this.mTimestamp;
	}
	
	public String getVCode() {
		return mVCode;
	}
	
	public void setRemain(int remain) {
		this.mRemain = remain;
	}
	
	public void setTimestamp(int timestamp){
		this.mTimestamp = timestamp;
	}
	
	/**
	 * Spelled setVcode with a lowercase c while the getter is getVCode, so callers must use this
	 * exact name.
	 */
	public void setVcode(String vcode) {
		this.mVCode = vcode;
	}

	/**
	 * toString()方法.
	 * 
	 * 方便于输出取值调试
	 */
	@Override
	public String toString() {
		Field[] fields = this.getClass().getDeclaredFields();
		StringBuilder sb = new StringBuilder();
		for (Field field : fields) {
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
		// Removes the last ", "; a fresh instance prints like {VerifyCode:[mRemain->60, ...]}. The
		// field order follows getDeclaredFields, which Java does not guarantee.
		sb = sb.replace(sb.length() - 2, sb.length(), "");
		return "{" + this.getClass().getSimpleName() + ":[" + sb + "]}";
	}
}
