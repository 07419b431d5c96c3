/*
 * Holds one date bucket of events: a date string, a day string and how many events fall on it.
 * getString reports the count and the date but not the day.
 */
package com.lorvofen.wemeet.core.entity.event;

import com.lorvofen.wemeet.core.entity.AbstractEntity;

public class EventDate extends AbstractEntity {
	
	private String mEventDate;
	private String mEventDay;
	private int mEventNum;
	
	public String getEventDate() {
		return mEventDate;
	}

	public String getEventDay() {
		return mEventDay;
	}
	
	public int getEventNum() {
		return mEventNum;
	}

	@Override
	public String getString() {
		return "{event_num:"+mEventNum + ", event_date:" + mEventDate +"}";
	}

	public void setEventDate(String date) {
		this.mEventDate = date;
	}

	public void setEventDay(String day) {
		this.mEventDay = day;
	}
	
	public void setEventNum(int number) {
		this.mEventNum = number;
	}
}
