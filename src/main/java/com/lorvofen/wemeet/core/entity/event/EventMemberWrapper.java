/*
 * Carries a batch of EventMember objects with a sync version string and a timestamp. setMember
 * stores the given array reference as is, and getMembers returns that same array.
 */
package com.lorvofen.wemeet.core.entity.event;

import com.lorvofen.wemeet.core.entity.AbstractEntity;

public class EventMemberWrapper extends AbstractEntity{
	
	private EventMember[] mUsers;
	private String mSyncVersion;
	private long mTimestamp;
	
	public EventMember[] getMembers(){
		return mUsers;
	}
	
	public long getTimestamp() {
		return mTimestamp;
	}

	public long getVersion() {
		return mTimestamp;
	}
	
	public void setMember(EventMember[] members) {
		this.mUsers = members;
	}
	
	public void setTimestamp(long stamp) {
		this.mTimestamp = stamp;
	}
	
	public void setVersion(String version) {
		this.mSyncVersion = version;
	}
}
