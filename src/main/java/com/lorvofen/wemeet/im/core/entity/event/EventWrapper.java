/*
 * Carries an array of events with a timestamp and a sync version string, and the array is stored
 * by reference.
 */
package com.lorvofen.wemeet.im.core.entity.event;

import com.lorvofen.wemeet.core.entity.AbstractEntity;

public class EventWrapper extends AbstractEntity {
    private Event[] mEvents;
    private long mTimestamp;
    private String mSyncVersion;

    public EventWrapper() {
    }

    public void setEvents(Event[] events) {
        this.mEvents = events;
    }

    /**
     * Writes the same field as setEvents, so either name fills the array returned by getEvents.
     */
    public void setActivity(Event[] events) {
        this.mEvents = events;
    }

    public Event[] getEvents() {
        return mEvents;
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
