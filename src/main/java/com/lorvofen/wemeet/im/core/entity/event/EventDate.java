/*
 * Holds a count of events for one date, with the date and the day kept as separate strings.
 */
package com.lorvofen.wemeet.im.core.entity.event;

import com.lorvofen.wemeet.core.entity.AbstractEntity;

public class EventDate extends AbstractEntity {

    private int mEventNum;
    private String mEventDate;
    private String mEventDay;

    public EventDate() {
    }

    public void setEventDate(String date) {
        mEventDate = date;
    }

    public void setEventDay(String day) {
        mEventDay = day;
    }

    public String getEventDay() {
        return mEventDay;
    }

    public void setEventNum(int num) {
        mEventNum = num;
    }

    public int getEventNum() {
        return mEventNum;
    }

    public String getEventDate() {
        return mEventDate;
    }

    /**
     * Overrides getString from AbstractEntity; the output shows the count and the date but leaves
     * out the day.
     */
    @Override
    public String getString() {
        return "{event_num:" + mEventNum + ", event_date:" + mEventDate + "}";
    }

}
