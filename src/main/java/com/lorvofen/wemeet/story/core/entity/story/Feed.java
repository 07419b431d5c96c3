/*
 * A story feed entry holding a media item, its author, view and comment counts and lists, a target
 * comment, a direction flag, a send status and a local row id. setFkey, setType, setOrigin_width,
 * setOrigin_height and setTtl each create the MediaItem on first use and then write into it, so
 * they work in any order. setMedia replaces the item whole. The author is handled the same way by
 * setUid and setAuthor. Many setters write the same field, so whichever runs last decides the
 * value.
 */
package com.lorvofen.wemeet.story.core.entity.story;

import com.lorvofen.wemeet.core.entity.AbstractEntity;
import com.lorvofen.wemeet.story.core.entity.user.StoryUser;

import java.io.Serializable;
import java.util.List;

public class Feed extends AbstractEntity implements Serializable {


    private static final long serialVersionUID = 8041327533661391506L;
    /**
     * Null until setMedia or one of the forwarding media setters runs.
     */
    protected MediaItem mMedia;
    protected String mFeedId;
    protected StoryUser mAuthor;
    protected String ttl;
    protected long updatedAt;
    protected long createAt;
    protected int mDirection = 1; // 0 - sender; 1 - receiver
    protected String share_2_friend;
    protected String share_2_story;
    protected String origin_width;
    protected String origin_height;
    protected int mViewsCount;
    protected int mCommentCount;
    protected List<Comment> mComments;
    protected Comment mTargetComment; // 指定的对象评论对象
    protected int mStatus = 0;
    protected int mType;
    protected long mUid;
    protected List<Views> mViews;
    public boolean mViewed;
    protected long _id;


    public void setStatus(int status) {
        mStatus = status;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setDirection(int direction) {
        mDirection = direction;
    }

    public int getDirection() {
        return mDirection;
    }

    /**
     * Sets the single target comment, not the comment list held in mComments.
     */
    public void setComment(Comment comment) {
        mTargetComment = comment;
    }

    public Comment getTargetComment() {
        return mTargetComment;
    }

    public void setViewed(boolean viewed) {
        mViewed = viewed;
    }

    public boolean getViewed() {
        return mViewed;
    }

    /**
     * setVisit_number writes the same count.
     */
    public void setViews_count(int v) {
        mViewsCount = v;
    }

    public int getViewsCount() {
        return mViewsCount;
    }

    public void setMedia(MediaItem m) {
        mMedia = m;
    }

    public MediaItem getMedia() {
        return mMedia;
    }

    public long getLocalId() {
        return _id;
    }

    public void setLocalId(long id) {
        this._id = id;
    }

    public void setAuthor(StoryUser u) {
        mAuthor = u;
    }

    /**
     * Creates the author on first use, then updates only its uid, keeping other author data
     * already set.
     */
    public void setUid(long uid) {
        if (this.mAuthor == null) {
            mAuthor = new StoryUser();
        }
        mAuthor.setUid(uid);
    }

    public StoryUser getAuthor() {
        return mAuthor;
    }

    /**
     * Writes the same field as setComment_number.
     */
    public void setComment_count(int ccount) {
        mCommentCount = ccount;
    }

    public void setComment_number(int ccount) {
        mCommentCount = ccount;
    }

    /**
     * setStory_id, setId and setFeedId all write mFeedId.
     */
    public void setStory_id(String feedId) {
        mFeedId = feedId;
    }

    public int getCommentCount() {
        return mCommentCount;
    }

    public void setVisit_number(int v) {
        mViewsCount = v;
    }

    /**
     * Alias of setCreated_at.
     */
    public void setTimestamp(long createAt) {
        this.createAt = createAt;
    }

    public void setFkey(String fkey) {
        if (mMedia == null) {
            mMedia = new MediaItem();
        }

        mMedia.setFkey(fkey);
    }

    /**
     * Sets the media type (0 image, 1 video per MediaItem), not this class's mType field.
     */
    public void setType(int type) {

        if (mMedia == null) {
            mMedia = new MediaItem();
        }

        mMedia.setType(type);
    }

    /**
     * Width and height go to the media item as ints, not to the origin_width and origin_height
     * string fields.
     */
    public void setOrigin_width(int width) {
        if (mMedia == null) {
            mMedia = new MediaItem();
        }

        mMedia.setOrigin_width(width);
    }

    public void setOrigin_height(int height) {
        if (mMedia == null) {
            mMedia = new MediaItem();
        }

        mMedia.setOrigin_height(height);
    }

    /**
     * Stores the value as the media item's time length, not in this class's ttl field.
     */
    public void setTtl(int ttl) {
        if (mMedia == null) {
            mMedia = new MediaItem();
        }

        mMedia.setTimeLength(ttl);
    }

    public void setId(String feedId) {
        mFeedId = feedId;
    }

    public void setFeedId(String feedId) {
        mFeedId = feedId;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public long getCreateAt() {
        return createAt;
    }

    public void setUpdated_at(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setCreated_at(long createAt) {
        this.createAt = createAt;
    }

    public String getFeedId() {
        return mFeedId;
    }

    /**
     * Stores the list as given, so later changes to the caller's list show through getViews.
     */
    public void setViews(List<Views> views) {
        this.mViews = views;
    }

    public void setComments(List<Comment> comments) {
        this.mComments = comments;
    }

    public List<Views> getViews() {
        return mViews;
    }

    public List<Comment> getComments() {
        return mComments;
    }

    public String getShare_2_friend() {
        return share_2_friend;
    }

    public void setShare_2_friend(String share_2_friend) {
        this.share_2_friend = share_2_friend;
    }

    public String getShare_2_story() {
        return share_2_story;
    }

    public void setShare_2_story(String share_2_story) {
        this.share_2_story = share_2_story;
    }

    @Override
    public String toString() {
        return "Feed [_id=" + _id + ", mFeedId=" + mFeedId + ", mMedia="
                + mMedia + ", updatedAt=" + updatedAt + ", createAt="
                + createAt + ", mDirection="
                + mDirection + ", mAuthor=" + mAuthor + ", mComments=" + mComments
                + ", mViews=" + mViews + ", mViewed=" + mViewed
                + ", mViewsCount=" + mViewsCount + ", mCommentCount="
                + mCommentCount + ", mTargetComment=" + mTargetComment
                + ", mStatus=" + mStatus + ", mType="
                + mType + ", mUid=" + mUid
                + ", origin_width=" + origin_width + ", origin_height="
                + origin_height + ", ttl=" + ttl + ", share_2_friend="
                + share_2_friend + ", share_2_story=" + share_2_story
                + "]";
    }
}
