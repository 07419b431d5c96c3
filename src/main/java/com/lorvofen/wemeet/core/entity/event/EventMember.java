/*
 * Extends User with this user's relation status to an event and the time they joined it. setStatus
 * here writes that event relation status field.
 */
package com.lorvofen.wemeet.core.entity.event;

import com.lorvofen.wemeet.core.entity.account.User;

public class EventMember extends User{
	
	/**
	 * 活动成员
	 */
	private static final long serialVersionUID = 5396454620220191126L;
	private int mEventRelStatus;
	private long mAddEventTime;
	
	public long getEventAddtime() {
		return mAddEventTime;
	}

	public int getEventRelStatus() {
		return mEventRelStatus;
	}
	
	public void setJoin_time(long addEventTime) {
		mAddEventTime = addEventTime;
	}
	
	public void setStatus(int eventRelStatus) {
		this.mEventRelStatus = eventRelStatus;
	}
}
