/*
 * A ranking entry holding a user, a rank number, a status, a time string and a local row id.
 * setUid, setNickname and setAvatar create the StoryUser on first use and then update it, so they
 * can come in any order and build one user together. setUser replaces that object whole.
 */
package com.lorvofen.wemeet.story.core.entity.story;

import com.lorvofen.wemeet.core.entity.AbstractEntity;
import com.lorvofen.wemeet.story.core.entity.user.StoryUser;

import java.io.Serializable;

public class PromoteRank extends AbstractEntity implements Serializable {

    private static final long serialVersionUID = 2L;
    protected long _id;
    protected StoryUser mUser;
    protected int mStatus;
    protected int mRank;
    protected String mTime;

    /**
     * Replacing the user drops values set earlier through setUid, setNickname or setAvatar.
     */
    public void setUser(StoryUser user) {
        mUser = user;
    }

    public void setUid(long uid) {
        if (mUser == null) {
            mUser = new StoryUser();
        }
        mUser.setUid(uid);
    }

    public void setNickname(String nickname) {
        if (mUser == null) {
            mUser = new StoryUser();
        }
        mUser.setNickname(nickname);
    }

    public void setAvatar(String avatar) {
        if (mUser == null) {
            mUser = new StoryUser();
        }
        mUser.setAvatar(avatar);
    }

    public StoryUser getUser() {
        return mUser;
    }

    public void setStatus(int status) {
        this.mStatus = status;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setRank(int rank) {
        this.mRank = rank;
    }

    public int getRank() {
        return mRank;
    }

    /**
     * The time is kept as a string and read back through getTimestamp.
     */
    public void setTime(String createdAt) {
        mTime = createdAt;
    }

    public String getTimestamp() {
        return mTime;
    }

    public void setLocalId(long id) {
        this._id = id;
    }

    public long getLocalId() {
        return _id;
    }

    @Override
    public String toString() {
        // The user is printed through StoryUser's own toString.
        return "PromoteRank [_id=" + _id + ", mUser=" + mUser + ", mStatus="
                + mStatus + ", mRank=" + mRank + ", mTime=" + mTime + "]";

    }
}
