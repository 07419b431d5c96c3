/*
 * Holds the state shared by every chat message: direction, sender and recipient users, text body,
 * delivery status, send time and timestamp, packet and thread ids, type, category and mode. The
 * user, group, recent and system message classes extend it. Every constructor that takes arguments
 * first calls one of the two init overloads. It then overwrites type, category, mode or thread id
 * as its parameters allow. The static getCurrentOriginPhotoUri decodes the body as a MediaMessage
 * and picks a local or remote location for the media.
 */
package com.lorvofen.wemeet.core.entity.chat;

import com.lorvofen.juweimi.packet.Message.Mode;
import com.lorvofen.wemeet.core.entity.account.User;
import com.lorvofen.wemeet.core.entity.event.Event;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.proto.MediaMessage;
import com.lorvofen.wemeet.proto.storage.FileUriResolver;
import com.lorvofen.wemeet.im.util.Logger;

public class AbstractMessage {

	protected int _ID;
	protected int mDeliveryStatus;
	protected int mDirection;
	protected Event mEvent;
	protected int mEventId;
	protected User mFromUser;
	protected String mMessage;
	/**
	 * Send time and timestamp are kept as strings. The long-taking setters and init convert with
	 * String.valueOf, while the String setters store the value exactly as given.
	 */
	protected String mSendTime;
	protected String mTimestamp;
	protected User mToUser;
	protected int mUnreadMsgCount = 0;
	protected String mTitle = "";
	protected int mType = 0;
	protected String mThreadID = "";
	/**
	 * Defaults to the ordinal of Mode.text, so a message built without a mode argument counts as
	 * text. The stored number depends on the declaration order of that enum.
	 */
	protected int mMode = Mode.text.ordinal();
	protected int mCategory = 0;
	protected String mPacketID;

	public AbstractMessage() {

	}

	public AbstractMessage(int direction, int toId, int fromId, String message, int deliveryStatus, long timestamp, String packetId) {
		init(direction, toId, fromId, message, deliveryStatus, timestamp, packetId);

	}

	public AbstractMessage(int direction, int toId, int fromId, String message, int deliveryStatus, long timestamp, String packetId, int type) {
		
		init(direction, toId, fromId, message, deliveryStatus, timestamp, packetId);
		mType = type;

	}
	/**
	 * threadId is stored in mThreadID. packetId is
	 * already set by init.
	 */
	public AbstractMessage(int direction, int toId, int fromId, String message, int deliveryStatus, long timestamp, String packetId, String threadId) {
		
		init(direction, toId, fromId, message, deliveryStatus, timestamp, packetId);
		mPacketID = packetId;
		mThreadID = threadId;

	}

	public AbstractMessage(int direction, int toId, int fromId, String message, int deliveryStatus, long timestamp, String packetId,
			String threadId, int type, int category) {

		init(direction, toId, fromId, message, deliveryStatus, timestamp, packetId);
		mType = type;
		mCategory = category;
		mThreadID = threadId;

	}

	public AbstractMessage(int direction, int toId, int fromId, String message, int deliveryStatus, long timestamp, String packetId,
			String threadId, int type, int category, int mode) {

		init(direction, toId, fromId, message, deliveryStatus, timestamp, packetId);
		mType = type;
		mCategory = category;
		mMode = mode;
		mThreadID = threadId;

	}

	/**
	 * Takes no sender id because it uses the sender-less init. mFromUser stays null until a
	 * subclass or setFromUser assigns it; GroupMessage's Member-taking constructors do this.
	 */
	public AbstractMessage(int direction, int toId, String message, int deliveryStatus, long timestamp, String packetId,
			String threadId, int type, int category, int mode) {

		init(direction, toId, message, deliveryStatus, timestamp, packetId);
		mType = type;
		mCategory = category;
		mMode = mode;

	}


	/**
	 * Parses the message body into a MediaMessage and then chooses a location. Direction 0
	 * resolves the media file name to a local URI through FileUriResolver. Any other direction
	 * with category 3 or 4 also resolves locally, and logs the resolved value next to the raw file
	 * name. Every other case returns the media's remote URI string; for example, direction 1 with
	 * category 2 gives getRemoteUriString().
	 */
	public static String getCurrentOriginPhotoUri(
			AbstractMessage message, WeMeetApplication application) {
		MediaMessage media = MediaMessage.getMessage(message.getMessage());
		String url = "";
		
			if (message.getDirection() == 0) {

				url = FileUriResolver.resolve(media.getFileName(), application);

			} else {
				if (message.getCategory() == 3
						|| message.getCategory() == 4) {
					Logger.log(FileUriResolver.resolve(media.getFileName(), application)
							+ "-->" + media.getFileName());

					url = FileUriResolver.resolve(media.getFileName(), application);

				} else {
					url = media.getRemoteUriString();
				}

			}
		
		return url;
	}

	public int getCategory() {
		return mCategory;
	}

	public int getDeliveryStatus() {
		return mDeliveryStatus;
	}

	public int getDirection() {
		return mDirection;
	}

	public Event getEvent() {
		return mEvent;
	}

	public int getEventId() {
		return mEventId;
	}

	public User getFromUser() {
		return mFromUser;
	}

	public int getId() {
		return _ID;
	}

	public String getMessage() {
		return mMessage;
	}

	public int getMode() {
		return mMode;
	}


	public String getPacketID() {

		return mPacketID;
	}

	public String getSendTime() {
		return mSendTime;
	}

	public String getThreadID() {
		return mThreadID;
	}

	public String getTimestamp() {
		return mTimestamp;
	}

	public String getTitle() {
		return mTitle;
	}

	public User getToUser() {
		return mToUser;
	}

	public int getType() {
		return mType;
	}

	public int getUnreadMsgCount() {
		return mUnreadMsgCount;
	}

	/**
	 * Each user is a fresh User holding only the given uid, so other profile data must come later
	 * through setFromUser or setMyUser. The long timestamp becomes its decimal string, so 1234 is
	 * stored as "1234".
	 */
	protected void init(int direction, int toId, int fromId, String message, int deliveryStatus, long timestamp, String packetId) {
		mDirection = direction;

		mFromUser = new User();
		mFromUser.setUid(fromId);

		mToUser = new User();
		mToUser.setUid(toId);

		mMessage = message;
		mDeliveryStatus = deliveryStatus;
		mTimestamp = String.valueOf(timestamp);
		mPacketID = packetId;
	}

	/**
	 * Same as the other init but never touches mFromUser, which is null on a newly built object.
	 */
	protected void init(int direction, int toId, String message, int deliveryStatus, long timestamp, String packetId) {
		mDirection = direction;

		mToUser = new User();
		mToUser.setUid(toId);

		mMessage = message;
		mDeliveryStatus = deliveryStatus;
		mTimestamp = String.valueOf(timestamp);
		mPacketID = packetId;
	}

	public void setCategory(int category) {
		mCategory = category;
	}

	public void setDeliveryStatus(int deliveryStatus) {
		mDeliveryStatus = deliveryStatus;
	}

	public void setDirection(int direction) {
		mDirection = direction;
	}

	public void setEvent(Event event) {
		mEvent = event;
	}

	public void setEventId(int eventId) {
		mEventId = eventId;
	}

	public void setFromUser(User fromUser) {
		mFromUser = fromUser;
	}

	public void setId(int id) {
		_ID = id;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public void setMode(int mode) {
		mMode = mode;
	}

	/**
	 * Replaces the recipient, mToUser; it is the only setter for that field.
	 */
	public void setMyUser(User user) {
		mToUser = user;
	}


	public void setPacketID(String packetId) {
		mPacketID = packetId;
	}

	public void setSendTime(long sendTime) {
		mSendTime = String.valueOf(sendTime);
	}

	public void setSendTime(String sendTime) {
		mSendTime = sendTime;
	}

	public void setThreadID(String threadID) {
		mThreadID = threadID;
	}

	public void setTimestamp(long timestamp) {
		mTimestamp = String.valueOf(timestamp);
	}

	public void setTimestamp(String timestamp) {
		mTimestamp = timestamp;
	}

	public void setType(int type) {
		mType = type;
	}
	
	public void setUnreadMsgCount(int count) {
		mUnreadMsgCount = count;
	}



}
