/*
 * Marks a sync with a sync type and id on top of the shared message fields.
 */
package com.lorvofen.wemeet.im.core.entity.chat;

public class SyncMessage extends AbstractMessage {

	protected long mSyncID;
	protected int mSyncType;

	public SyncMessage(){}

	/**
	 * Fixes direction to 1, body to null and delivery status to 0, and uses the current time in
	 * milliseconds as the timestamp.
	 */
	public SyncMessage(int syncType, long syncID, long toUserID, long fromUserID, String packetID) {
        super(1, toUserID, fromUserID, null,
                0, System.currentTimeMillis(),
                packetID);
		mSyncType = syncType;
		mSyncID = syncID;

	}




	 public long getSyncID() {
		return mSyncID;
	}

	public void setSyncID(long _syncID) {
		mSyncID = _syncID;
	}

	public void setSyncType(int type) {
		mSyncType = type;
	}

	public int getSyncType() {
		return mSyncType;
	}

}
