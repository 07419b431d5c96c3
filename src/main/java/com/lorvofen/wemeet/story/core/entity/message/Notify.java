package com.lorvofen.wemeet.story.core.entity.message;

import com.lorvofen.wemeet.core.entity.AbstractEntity;
import com.lorvofen.wemeet.story.core.entity.user.StoryUser;

/**
 * The Class Notify.
 */
public class Notify extends AbstractEntity {
    
    /** The m from user. */
    private StoryUser mFromUser;

    /** The m type. */
    private int mType;
    
    /** The m category. */
    private int mCategory;
    
    /** The m updatetime. */
    private int mUpdatetime;

    /** The m num. */
    private int mNum;

    /** The m uid. */
    private long mUid;

    /**
     * Sets the from user.
     *
     * @param mFromUser the new from user
     */
    public void setFromUser(StoryUser mFromUser) {
        // The user is stored by reference, so later changes to it also show through this notify.
        this.mFromUser = mFromUser;
    }

    /**
     * Gets the from user.
     *
     * @return the from user
     */
    public StoryUser getFromUser() {
        return mFromUser;
    }

    /**
     * Sets the type.
     *
     * @param mType the new type
     */
    public void setType(int mType) {
        this.mType = mType;
    }

    /**
     * Gets the type.
     *
     * @return the type
     */
    public int getType() {
        return mType;
    }

    /**
     * Sets the category.
     *
     * @param mCategory the new category
     */
    public void setCategory(int mCategory) {
        this.mCategory = mCategory;
    }

    /**
     * Gets the category.
     *
     * @return the category
     */
    public int getCategory() {
        return mCategory;
    }

    /**
     * Gets the num.
     *
     * @return the num
     */
    public int getNum() {
        // mNum starts at 0 until setNum is called.
        return mNum;
    }

    /**
     * Sets the num.
     *
     * @param mNum the new num
     */
    public void setNum(int mNum) {
        this.mNum = mNum;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Always returns "{}", whatever values the fields hold.
        return "{}";
    }
}
