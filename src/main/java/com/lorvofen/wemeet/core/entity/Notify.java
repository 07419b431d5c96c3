/*
 * Notification entity holding a count and a type; toString always returns "{}", so use
 * AbstractEntity.getString to log its fields.
 */
package com.lorvofen.wemeet.core.entity;

public class Notify extends AbstractEntity {
	
	private int mUid;
	private int mNum;	// 数量
	private int mType;
	private int mUpdatetime;
	
	public Notify() {}
	
	public int getNum() {
		return mNum;
	}
	
	public int getType() {
		return mType;
	}
	
	public void setNum(int num) {
		this.mNum = num;
	}
	
	public void setType(int type) {
		this.mType = type;
	}

	@Override
	public String toString() {
		return "{}";
	}
	
}
