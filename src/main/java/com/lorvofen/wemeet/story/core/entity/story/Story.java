/*
 * Tracks one author's story state: the latest update feed, the last viewed feed, a sync item, the
 * ids of the last viewed and last loaded feeds, and an update time. Both feed ids are strings that
 * start at "0". The feeds, the author and the sync item are stored by reference as given.
 */
package com.lorvofen.wemeet.story.core.entity.story;

import com.lorvofen.wemeet.core.entity.AbstractEntity;
import com.lorvofen.wemeet.story.core.entity.item.SyncItem;
import com.lorvofen.wemeet.story.core.entity.user.StoryUser;

public class Story extends AbstractEntity {

    protected Feed mUpdateFeed;
    protected Feed mViewedFeed;
    protected long _id;
    protected StoryUser mAuthor;
    protected SyncItem mSyncItem;
    /**
     * These default to "0" rather than null, so reading either id before it is set still gives a
     * string.
     */
    protected String mFeedViewedID = "0";
    protected String mFeedLoadedID = "0";
    protected long mUpdatedAt;

    public void setUpdateFeed(Feed feed) {
        mUpdateFeed = feed;
    }

    public SyncItem getSyncItem() {
        return mSyncItem;
    }

    public void setSyncItem(SyncItem item) {
        mSyncItem = item;
    }

    public Feed getUpdateFeed() {
        return mUpdateFeed;
    }

    public void setViewedFeed(Feed feed) {
        mViewedFeed = feed;
    }

    public Feed getViewedFeed() {
        return mViewedFeed;
    }

    public void setFeedViewedID(String id) {
        this.mFeedViewedID = id;
    }

    public void setFeedLoadedID(String id) {
        this.mFeedLoadedID = id;
    }

    public String getFeedViewedID() {
        return mFeedViewedID;
    }

    /**
     * Writes mFeedLoadedID, the same field as setFeedLoadedID.
     */
    public void setFeedLoadedNum(String id) {
        this.mFeedLoadedID = id;
    }

    public String getFeedLoadedID() {
        return mFeedLoadedID;
    }

    public StoryUser getAuthor() {
        return mAuthor;
    }

    public void setAuthor(StoryUser m) {
        mAuthor = m;
    }

    /**
     * mUpdatedAt is set here and read in this class only by toString.
     */
    public void setUpdated_at(long t) {
        mUpdatedAt = t;
    }

    @Override
    public String toString() {
        // Prints the update feed but not the viewed feed.
        return "Story [_id=" + _id + ", mAuthor=" + mAuthor + ", mSyncItem="
                + mSyncItem + ", mUpdateFeed=" + mUpdateFeed
                + ", mFeedViewedID=" + mFeedViewedID + ", mFeedLoadedID="
                + mFeedLoadedID + ", mUpdatedAt=" + mUpdatedAt + "]";
    }

}
