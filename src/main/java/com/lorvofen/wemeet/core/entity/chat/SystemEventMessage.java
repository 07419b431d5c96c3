/*
 * System message that carries an event and an event id. It declares its own private mEvent and
 * mEventId, which hide the base fields of the same names. All four accessors are overridden to use
 * the private fields, so values set here are not seen by code that reads the base fields directly.
 */
package com.lorvofen.wemeet.core.entity.chat;

import com.lorvofen.wemeet.core.entity.event.Event;

public class SystemEventMessage extends SystemMessage {

	private Event mEvent;
	private int mEventId;

	public SystemEventMessage() {

	}

	public SystemEventMessage(int direction, int toId, int fromId, int gid, String message, int deliveryStatus, long timestamp, String packetId,
			String threadId, int type, int category, int mode) {
		super(direction, toId, fromId, gid, message, deliveryStatus, timestamp, packetId, threadId, type, category, mode);

	}

	@Override
	public Event getEvent() {
		return mEvent;
	}

	@Override
	public int getEventId() {
		return mEventId;
	}

	@Override
	public void setEvent(Event event) {
		mEvent = event;
	}

	@Override
	public void setEventId(int eventId) {
		mEventId = eventId;
	}

	/**
	 * Prints only the timestamp and the event id.
	 */
	@Override
	public String toString() {
		return 	"{" +
				"timestamp:" 	+ mTimestamp + ", " +
				"event_id:" 	+ mEventId + "}";
				
		
	}
}
