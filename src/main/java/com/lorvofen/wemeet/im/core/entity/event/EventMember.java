/*
 * Extends User with the user's relation to an event and the time the user joined it.
 */
package com.lorvofen.wemeet.im.core.entity.event;

import com.lorvofen.wemeet.im.core.entity.account.User;

public class EventMember extends User {

    private static final long serialVersionUID = 5396454620220191126L;

    // 表示用户与活动关系
    private int mEventRelStatus;
    // 用户加入活动的时间
    private long mAddEventTime;

    public EventMember() {
    }

    public int getEventRelStatus() {
        return this.mEventRelStatus;
    }

    /**
     * Writes the event relation status, which is read back through getEventRelStatus.
     */
    public void setStatus(int status) {
        this.mEventRelStatus = status;
    }

    public long getEventAddtime() {
        return this.mAddEventTime;
    }

    public void setJoin_time(long addTime) {
        this.mAddEventTime = addTime;
    }

}
