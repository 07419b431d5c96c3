/*
 * An event notice built as a SystemMessage, so it also carries a group id.
 */
package com.lorvofen.wemeet.im.core.entity.chat;

import com.lorvofen.wemeet.im.core.entity.event.Event;

/*
 * 提示信息--关于活动的通知
 * 
 */
public class SystemEventMessage extends SystemMessage {

	/**
	 * Declares its own event and event id fields, hiding those of AbstractMessage. The overridden
	 * accessors and toString use only these, so the base fields stay null and 0.
	 */
	private Event mEvent;
	
	public SystemEventMessage(){
		
	}

	@Override
	public void setEvent(Event event){
		this.mEvent = event;
	}

	@Override
	public Event getEvent(){
		return this.mEvent;
	}


	public SystemEventMessage(int direction, long toUserID, long fromUserID,
	        long groupId, String message, int deliveryStatus, long timestamp,
			String packetID, String title, int type, int category,int mode) {
		super(direction, toUserID, fromUserID, groupId,message, deliveryStatus,
				timestamp, packetID, title,type,category,mode);

	}

	private int mEventId;

	@Override
	public void setEventId(int id){
		this.mEventId = id;
	}
	
	@Override
	public int getEventId(){
		return this.mEventId;
	}

	/**
	 * Prints just the timestamp and this class's own event id.
	 */
	@Override
    public String toString() {
        return "{timestamp:" + mTimestamp + ", event_id:" + mEventId + "}";
    }
}
