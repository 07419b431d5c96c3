/*
 * Holds one chat message's data, shared by the user, group, system, sync and recent message types:
 * direction, sender and recipient users, body text, delivery status, timestamps, packet id,
 * classification ints and an attached event. Every argument-taking constructor goes through one of
 * two init overloads. These wrap raw ids in fresh User objects and store the timestamp as decimal
 * text, and subclasses then fill in their own fields. The rest is plain get/set state, plus a
 * static helper that parses the body as media and picks which photo URI to show.
 */
package com.lorvofen.wemeet.im.core.entity.chat;

import com.lorvofen.juweimi.packet.Message;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.event.Event;
import com.lorvofen.wemeet.im.proto.MediaMessage;
import com.lorvofen.wemeet.im.proto.upload.UploadTask;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.im.util.Logger;

public class AbstractMessage {
	protected int _ID;
	protected User mFromUser;
	protected User mToUser;
	protected int mDirection;
	protected String mMessage;
	protected int mDeliveryStatus;
	protected String mTimestamp;
	protected String mSendTime;
	protected String mPacketID;
	protected int mUnreadMsgCount = 0;
	protected String mTitle = "";

	/**
	 * Type and category default to 0 and the thread id to the empty string, until a constructor or
	 * setter replaces them.
	 */
	protected int mType = 0;
	protected String mThreadID = "";
	protected Event mEvent;
	protected int mEventId;

	/**
	 * Mode is kept as an enum ordinal. Constructors without a mode argument leave it at the
	 * ordinal of Message.Mode.text.
	 */
	protected int mMode = Message.Mode.text.ordinal();
	protected int mCategory = 0;

	/**
	 * Leaves every field at its default, so the users, body and timestamp stay null until setters
	 * run; the subclasses' no-arg constructors rely on this.
	 */
	public AbstractMessage(){

	}

    /**
     * The primitive ids are boxed to Long on their way into the seven-argument init, which builds
     * both sender and recipient.
     */
    public AbstractMessage(int direction, long toUserID, long fromUserID,
            String message, int deliveryStatus, long timestamp, String packetID) {
        init(direction, toUserID, fromUserID, message, deliveryStatus,
                timestamp, packetID);
    }

	public AbstractMessage(int direction, Long toUserID, Long fromUserID,
			String message, int deliveryStatus, long timestamp,
			String packetID, int type) {
		init(direction, toUserID, fromUserID, message, deliveryStatus,
				timestamp, packetID);
		this.mType = type;


	}

	public AbstractMessage(int direction, Long toUserID, Long fromUserID,
			String message, int deliveryStatus, long timestamp,
			String packetID, String title) {
		init(direction, toUserID, fromUserID, message, deliveryStatus,
				timestamp, packetID);
		this.mPacketID = packetID;

	}


	public  AbstractMessage(int direction, Long toUserID, Long fromUserID,
			String message, int deliveryStatus, long timestamp,
			String packetID, String title, int type, int category) {
		init(direction, toUserID, fromUserID, message, deliveryStatus,
				timestamp, packetID);
		this.mType = type;
		this.mCategory = category;
	}

	/**
	 * Type, category and mode are assigned after init because init touches none of them.
	 */
	public  AbstractMessage(int direction, Long toUserID, Long fromUserID,
			String message, int deliveryStatus, long timestamp,
			String packetID, String title, int type, int category, int mode) {
		init(direction, toUserID, fromUserID, message, deliveryStatus,
				timestamp, packetID);
		this.mType = type;
		this.mCategory = category;
		this.mMode = mode;
	}

    /**
     * Only the recipient is built, from targetID, so mFromUser stays null; GroupMessage's
     * Member-taking constructors assign the sender afterwards.
     */
    public  AbstractMessage(int direction, Long targetID,
            String message, int deliveryStatus, long timestamp,
            String packetID, String title, int type, int category, int mode) {
        init(direction, targetID, message, deliveryStatus,
                timestamp, packetID);
        this.mType = type;
        this.mCategory = category;
        this.mMode = mode;
    }

	public void setEvent(Event event){
		this.mEvent = event;
	}

	public Event getEvent(){
		return this.mEvent;
	}

	public void setEventId(int id){
		this.mEventId = id;
	}

	public int getEventId(){
		return this.mEventId;
	}


	public void setId(int id) {
		_ID = id;
	}

	public int getId() {
		return _ID;
	}

	/**
	 * Fills recipient, body, status, timestamp and packet id but not the sender. Each call creates
	 * a new recipient User, and the timestamp is kept as decimal text, so 1500 becomes "1500".
	 */
	protected void init(int direction, Long toUserID, String message,
			int deliveryStatus, long timestamp, String packetID) {
		mDirection = direction;
		mToUser = new User();
		mToUser.setUid(toUserID);
		mMessage = message;
		mDeliveryStatus = deliveryStatus;
		mTimestamp = String.valueOf(timestamp);
		mPacketID = packetID;
	}

	/**
	 * Works like the other init but also builds a new sender User from fromUserID; each call
	 * replaces both users outright.
	 */
	protected void init(int direction, Long toUserID, Long fromUserID,
			String message, int deliveryStatus, long timestamp, String packetID) {
		mDirection = direction;

		mFromUser = new User();
		mFromUser.setUid(fromUserID);

		mToUser = new User();
		mToUser.setUid(toUserID);

		mMessage = message;
		mDeliveryStatus = deliveryStatus;
		mTimestamp = String.valueOf(timestamp);
		mPacketID = packetID;
	}



	public int getMode() {
		return mMode;
	}

	public void setMode(int _mode) {
		mMode = _mode;
	}


	public int getCategory() {
		return mCategory;
	}

	public void setCategory(int _category) {
		mCategory = _category;
	}


	public int getType() {
		return mType;
	}

	public void setType(int _type) {
		mType = _type;
	}

	/**
	 * Replaces the recipient, and getToUser then returns this same User object.
	 */
	public void setMyUser(User myUser) {
		mToUser = myUser;
	}


	public User getToUser() {
		return mToUser;
	}

	public String getThreadID() {
		return mThreadID;
	}

	public void setThreadID(String mThreadID) {
		this.mThreadID = mThreadID;
	}

	public void setFromUser(User fromUser) {
		mFromUser = fromUser;
	}

	public User getFromUser() {
		return mFromUser;
	}

	public String getTitle() {
		return mTitle;
	}

	public int getUnreadMsgCount() {
		return mUnreadMsgCount;
	}

	public void setUnreadMsgCount(int unreadMsgCount) {
		mUnreadMsgCount = unreadMsgCount;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public String getMessage() {
		return mMessage;
	}

	public void setDeliveryStatus(int deliveryStatus) {
		mDeliveryStatus = deliveryStatus;
	}

	public int getDeliveryStatus() {
		return mDeliveryStatus;
	}

	public void setDirection(int direction) {
		mDirection = direction;
	}

	public int getDirection() {
		return mDirection;
	}

	/**
	 * The timestamp is stored as text, so setTimestamp(42L) and setTimestamp("42") leave the same
	 * value.
	 */
	public void setTimestamp(String timestamp) {
		mTimestamp = timestamp;
	}

	public void setTimestamp(long timestamp) {
		mTimestamp = String.valueOf(timestamp);
	}

	/**
	 * Send time is stored as decimal text in the same way as the timestamp.
	 */
	public void setSendTime(long sendTime) {
		mSendTime = String.valueOf(sendTime);
	}

	public void setSendTime(String sendTime) {
		mSendTime = sendTime;
	}

	public String getSendTime() {
		return mSendTime;
	}

	public String getTimestamp() {
		return mTimestamp;
	}

	public void setPacketID(String uid) {
		mPacketID = uid;
	}

	public String getPacketID() {
		return mPacketID;
	}

	/**
	 * Parses the message body as a MediaMessage and chooses the URI from direction and then
	 * category. With direction 0 the URL is always built from the file name. For any other
	 * direction, every category except 3 and 4 falls through to the media message's remote URI;
	 * for example, direction 1 with category 2 returns the remote URI.
	 */
	public static String getCurrentOriginPhotoUri(AbstractMessage message, WeMeetApplication app){
		MediaMessage mediaMsg = MediaMessage.getMessage(message.getMessage());
		String uri = null;
		if (message.getDirection() == 0) {
			uri = UploadTask.buildPhotoUrl(mediaMsg.getFileName(), app);
		} else {
			// categories 3 and 4 resolve to a local path built from the file name
			if (message.getCategory() == 3 || message.getCategory() == 4) {
				// Logs the built URL next to the raw file name, then builds the URL again for the
				// result.
				Logger.logInfo(UploadTask.buildPhotoUrl(mediaMsg.getFileName(), app) + "-->" + mediaMsg.getFileName());
				uri = UploadTask.buildPhotoUrl(mediaMsg.getFileName(), app);
			} else {
				uri = mediaMsg.getRemoteUriString();
			}
		}
		return uri;
	}

	/**
	 * Nested users and the event print through their own toString.
	 */
	@Override
	public String toString() {
		return "AbstractMessage [_ID=" + _ID + ", mFromUser=" + mFromUser
				+ ", mToUser=" + mToUser + ", mDirection=" + mDirection
				+ ", mMessage=" + mMessage + ", mDeliveryStatus="
				+ mDeliveryStatus + ", mTimestamp=" + mTimestamp
				+ ", mSendTime=" + mSendTime + ", mPacketID=" + mPacketID
				+ ", mUnreadMsgCount=" + mUnreadMsgCount + ", mTitle=" + mTitle
				+ ", mType=" + mType + ", mThreadID=" + mThreadID + ", mEvent="
				+ mEvent + ", mEventId=" + mEventId + ", mMode=" + mMode
				+ ", mCategory=" + mCategory + "]";
	}


}
