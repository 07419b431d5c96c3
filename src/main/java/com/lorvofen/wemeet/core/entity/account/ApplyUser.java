/*
 * User subclass for a friend application that adds the request's direction, id, status, time and
 * message. Equality compares uid alone, as in User. toString reflects over the fields ApplyUser
 * declares itself, not the inherited ones.
 */
package com.lorvofen.wemeet.core.entity.account;

import com.lorvofen.juweimi.packet.RosterPacket.ItemType;

import java.lang.reflect.Field;

public class ApplyUser extends User {

	protected int mApplyDirection = 0;	// 申请方向
    protected int mApplyId = 0;	// 申请ID
    
    /**
     * Stored as a RosterPacket.ItemType ordinal, starting at none; reordering that enum changes
     * what stored values mean.
     */
    protected int mApplyStatus = ItemType.none.ordinal(); // 对方状态
    
    protected String mApplyTime;
    protected String mApplyMessage;	//申请信息
	
    
 	@Override
	public boolean equals(Object obj) {
		ApplyUser user = (ApplyUser) obj;
		return user.getUid() == this.mUid;
	}

	public int getApplyDirection() {
		return mApplyDirection;
	}
	
	public int getApplyId() {
		return mApplyId;
	}
	
	public String getApplyMessage() {
		return mApplyMessage;
	}
	
	/**
	 * This field hides User.mApplyStatus, so the two are separate; overriding both the getter and
	 * the setter keeps every User-typed call on this copy.
	 */
	@Override
	public int getApplyStatus() {
		return mApplyStatus;
	}
	
	
	public void setApplyDirection(int direction) {
		this.mApplyDirection = direction;
	}

	public void setApplyId(int applyId) {
		this.mApplyId = applyId;
	}

	public void setApplyMessage(String applyMessage) {
		this.mApplyMessage = applyMessage;
	}

	@Override
	public void setApplyStatus(int status) {
		this.mApplyStatus = status;
	}

	public void setApplyTime(String applyTime) {
		this.mApplyTime = applyTime;
	}
	

    
	/**
	 * toString()方法.
	 * 
	 * 方便于输出取值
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
		
		// Drops the final ", "; only ApplyUser's own fields are listed, so uid, nickname and the
		// other User fields are absent.
		sb = sb.replace(sb.length() - 2, sb.length(), "");
		
		return "{" + this.getClass().getSimpleName() + ":[" + sb + "]}";
	}
}
