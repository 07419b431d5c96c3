package com.lorvofen.wemeet.story.core.entity.message;

import com.lorvofen.juweimi.packet.Message;
import com.lorvofen.wemeet.story.core.entity.story.Comment;
import com.lorvofen.wemeet.story.core.entity.story.Feed;
import com.lorvofen.wemeet.story.core.entity.story.Views;
import com.lorvofen.wemeet.story.core.entity.user.StoryUser;

/**
 * The Class RecentMessage.
 */
public class RecentMessage {
	
	/** The m views id. */
	protected String mViewsId;
	
	/** The m comment id. */
	protected String mCommentId;
	
	/** The m feed id. */
	protected String mFeedId;
	
	/** The _ id. */
	protected long _ID;

	/** The m unread msg count. */
	protected int mUnreadMsgCount = 0;
    
    /** The m title. */
    protected String mTitle = "";
    
    /** The m type. */
    protected int mType = 0;
    
    /** The m thread id. */
    protected String mThreadID = "";
    
    /** The m mode. */
    protected int mMode = Message.Mode.text.ordinal();
    
    /** The m category. */
    protected int mCategory = 0;

    /** The m from user. */
    protected StoryUser mFromUser;
    
    /** The m message. */
    protected String mMessage;
    

    /** The m delivery status. */
    protected int mDeliveryStatus;
    
    /** The m direction. */
    protected int mDirection;

    /** The m timestamp. */
    protected String mTimestamp;
    
    /** The m packet id. */
    protected String mPacketID;
    
    /**
     * Sets the id.
     *
     * @param id the new id
     */
    public void setId(long id) {
    	// _ID is a long, and mPacketID and mThreadID are separate String identifiers.
    	this._ID = id;
    }
    
    /**
     * Gets the id.
     *
     * @return the id
     */
    public long getId() {
    	return _ID;
    }

    /**
     * Gets the mode.
     *
     * @return the mode
     */
    public int getMode() {
		// Defaults to the ordinal of Message.Mode.text. Ordinals change if that enum is reordered,
		// so any stored value would then map to a different mode.
		return mMode;
	}
	
	/**
	 * Sets the mode.
	 *
	 * @param mode the new mode
	 */
	public void setMode(int mode) {
		this.mMode = mode;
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
	 * Sets the category.
	 *
	 * @param category the new category
	 */
	public void setCategory(int category) {
		this.mCategory = category;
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
	 * Sets the type.
	 *
	 * @param mType the new type
	 */
	public void setType(int mType) {
		this.mType = mType;
	}

	/**
	 * Gets the thread id.
	 *
	 * @return the thread id
	 */
	public String getThreadID() {
		// Starts as the empty string rather than null.
		return mThreadID;
	}

	/**
	 * Sets the thread id.
	 *
	 * @param mThreadID the new thread id
	 */
	public void setThreadID(String mThreadID) {
		// No check is made, so null can replace the default empty string.
		this.mThreadID = mThreadID;
	}

	/**
	 * Gets the from user.
	 *
	 * @return the from user
	 */
	public StoryUser getFromUser() {
        return this.mFromUser;
    }

    /**
     * Gets the title.
     *
     * @return the title
     */
    public String getTitle() {
        // mTitle has no setter in this class, so it stays the empty string unless a subclass
        // assigns it.
        return this.mTitle;
    }

    /**
     * Gets the unread msg count.
     *
     * @return the unread msg count
     */
    public int getUnreadMsgCount() {
        return this.mUnreadMsgCount;
    }

    /**
     * Sets the unread msg count.
     *
     * @param count the new unread msg count
     */
    public void setUnreadMsgCount(int count) {
        // No bounds are checked, so a negative count is stored as given.
        this.mUnreadMsgCount = count;
    }

    /** The m comment. */
    protected Comment mComment;
    
    /** The m feed. */
    protected Feed mFeed;
    
    /** The m views. */
    protected Views mViews;

    /**
     * Sets the message.
     *
     * @param message the new message
     */
    public void setMessage(String message) {
        this.mMessage = message;
    }

    /**
     * Gets the message.
     *
     * @return the message
     */
    public String getMessage() {
        return this.mMessage;
    }

    /**
     * Sets the delivery status.
     *
     * @param delivery the new delivery status
     */
    public void setDeliveryStatus(int delivery) {
        this.mDeliveryStatus = delivery;
    }

    /**
     * Gets the delivery status.
     *
     * @return the delivery status
     */
    public int getDeliveryStatus() {
        return this.mDeliveryStatus;
    }

    /**
     * Sets the direction.
     *
     * @param direction the new direction
     */
    public void setDirection(int direction) {
        this.mDirection = direction;
    }

    /**
     * Gets the direction.
     *
     * @return the direction
     */
    public int getDirection() {
        return this.mDirection;
    }

    /**
     * Sets the timestamp.
     *
     * @param timestamp the new timestamp
     */
    public void setTimestamp(String timestamp) {
        this.mTimestamp = timestamp;
    }

    /**
     * Sets the timestamp.
     *
     * @param timestamp the new timestamp
     */
    public void setTimestamp(long timestamp) {
        // Stores the decimal form of the number, so 1500 is stored as "1500". getTimestamp returns
        // the same String no matter which overload set it.
        this.mTimestamp = String.valueOf(timestamp);
    }

    /**
     * Gets the timestamp.
     *
     * @return the timestamp
     */
    public String getTimestamp() {
        // Returns null until one of the setTimestamp overloads has been called.
        return this.mTimestamp;
    }

    /**
     * Sets the packet id.
     *
     * @param id the new packet id
     */
    public void setPacketID(String id) {
        this.mPacketID = id;
    }

    /**
     * Gets the packet id.
     *
     * @return the packet id
     */
    public String getPacketID() {
        return this.mPacketID;
    }

    /**
     * Gets the comment.
     *
     * @return the comment
     */
    public Comment getComment() {
        return this.mComment;
    }

    /**
     * Sets the comment.
     *
     * @param comment the new comment
     */
    public void setComment(Comment comment) {
        this.mComment = comment;
    }

    /**
     * Gets the feed.
     *
     * @return the feed
     */
    public Feed getFeed() {
        return this.mFeed;
    }

    /**
     * Sets the feed.
     *
     * @param feed the new feed
     */
    public void setFeed(Feed feed) {
        // mFeed and mFeedId are set independently, and nothing keeps them consistent with each
        // other.
        this.mFeed = feed;
    }

    /**
     * Sets the from user.
     *
     * @param user the new from user
     */
    public void setFromUser(StoryUser user) {
        this.mFromUser = user;
    }

    /**
     * Sets the views.
     *
     * @param views the new views
     */
    public void setViews(Views views) {
		this.mViews = views;
	}

    /**
     * Gets the views.
     *
     * @return the views
     */
    public Views getViews() {
    	return this.mViews;
    }
    
    /**
     * Gets the feed id.
     *
     * @return the feed id
     */
    public String getFeedId() {
		return mFeedId;
	}

	/**
	 * Gets the views id.
	 *
	 * @return the views id
	 */
	public String getViewsId() {
		return mViewsId;
	}

	/**
	 * Gets the comment id.
	 *
	 * @return the comment id
	 */
	public String getCommentId() {
		return mCommentId;
	}

	/**
	 * Sets the feed id.
	 *
	 * @param feedId the new feed id
	 */
	public void setFeedId(String feedId) {
		// Setting this does not load the Feed and does not clear it.
		this.mFeedId = feedId;
	}

	/**
	 * Sets the comment id.
	 *
	 * @param commentId the new comment id
	 */
	public void setCommentId(String commentId) {
		this.mCommentId = commentId;
	}

	/**
	 * Sets the views id.
	 *
	 * @param viewsId the new views id
	 */
	public void setViewsId(String viewsId) {
		// Independent of mViews; see setViews.
		this.mViewsId = viewsId;
	}
}
