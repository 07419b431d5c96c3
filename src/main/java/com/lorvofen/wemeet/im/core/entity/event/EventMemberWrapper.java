/*
 * Carries an array of event members with a timestamp and a sync version string, and the array is
 * stored by reference.
 */
package com.lorvofen.wemeet.im.core.entity.event;

import com.lorvofen.wemeet.core.entity.AbstractEntity;

public class EventMemberWrapper extends AbstractEntity {
    private EventMember[] mUsers;
    private long mTimestamp;
    private String mSyncVersion;

    public EventMemberWrapper() {
    }

    /**
     * This setter is the only way to fill the array that getMembers returns.
     */
    public void setMember(EventMember[] users) {
        this.mUsers = users;
    }

    public EventMember[] getMembers() {
        return mUsers;
    }

    public void setTimestamp(long timestamp) {
        this.mTimestamp = timestamp;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setVersion(String version) {
        this.mSyncVersion = version;
    }

    public long getVersion() {
        return this.mTimestamp;
    }
}
