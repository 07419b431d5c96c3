/*
 * Carries a batch of Event objects with a sync version string and a timestamp. setActivity and
 * setEvents are two names that store the given array reference in the same field.
 */
package com.lorvofen.wemeet.core.entity.event;

import com.lorvofen.wemeet.core.entity.AbstractEntity;

public class EventWrapper extends AbstractEntity{
	
	private Event[] mEvents;
	private String mSyncVersion;
	private long mTimestamp;
	
	public Event[] getEvents() {
		return mEvents;
	}
	
	public long getTimestamp() {
		return mTimestamp;
	}

	public long getVersion() {
		return mTimestamp;
	}

	public void setActivity(Event[] events) {
		this.mEvents = events;
	}
	
	public void setEvents(Event[] events) {
		this.mEvents = events;
	}
	
	public void setTimestamp(long stamp) {
		this.mTimestamp = stamp;
	}
	
	public void setVersion(String version) {
		this.mSyncVersion = version;
	}
}
