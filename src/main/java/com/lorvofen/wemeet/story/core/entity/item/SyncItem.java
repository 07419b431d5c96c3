package com.lorvofen.wemeet.story.core.entity.item;

/**
 * The Class SyncItem.
 */
public class SyncItem {
	
	/** The _id. */
	protected long _id;
	
	/** The m sync id. */
	protected String mSyncId;
	
	/** The m updated at. */
	protected long mUpdatedAt;
	
	/** The m created at. */
	protected long mCreatedAt;
	
	/** The m status. */
	protected int mStatus;
	
	/** The m sync type. */
	protected int mSyncType;
	
	/** The m sync counter. */
	protected int mSyncCounter = 0;
	
	/** The m own uid. */
	protected int mOwnUid;
	
	/**
	 * Sets the sync counter.
	 *
	 * @param syncCounter the new sync counter
	 */
	public void setSyncCounter(int syncCounter) {
		// No bounds are checked, so any int is kept, including negative values.
		this.mSyncCounter = syncCounter;
	}
	
	/**
	 * Gets the sync counter.
	 *
	 * @return the sync counter
	 */
	public int getSyncCounter() {
		return mSyncCounter;
	}
	
	/**
	 * Gets the id.
	 *
	 * @return the id
	 */
	public long getId() {
		return _id;
	}
	
	/**
	 * Sets the id.
	 *
	 * @param _id the new id
	 */
	public void setId(long _id) {
		// Overwrites the default of 0 that the field has before this is called.
		this._id = _id;
	}
	
	/**
	 * Gets the sync id.
	 *
	 * @return the sync id
	 */
	public String getSyncId() {
		return mSyncId;
	}

	/**
	 * Sets the sync id.
	 *
	 * @param uid the new sync id
	 */
	public void setSyncId(String uid) {
		this.mSyncId = uid;
	}
	
	/**
	 * Gets the updated at.
	 *
	 * @return the updated at
	 */
	public long getUpdatedAt() {
		return mUpdatedAt;
	}

	/**
	 * Sets the updated at.
	 *
	 * @param date the new updated at
	 */
	public void setUpdatedAt(long date) {
		this.mUpdatedAt = date;
	}
	
	/**
	 * Gets the created at.
	 *
	 * @return the created at
	 */
	public long getCreatedAt() {
		return mCreatedAt;
	}

	/**
	 * Sets the created at.
	 *
	 * @param date the new created at
	 */
	public void setCreatedAt(long date) {
		this.mCreatedAt = date;
	}
	
	/**
	 * Gets the status.
	 *
	 * @return the status
	 */
	public int getStatus() {
		return mStatus;
	}

	/**
	 * Sets the status.
	 *
	 * @param status the new status
	 */
	public void setStatus(int status) {
		this.mStatus = status;
	}
	
	/**
	 * Gets the sync type.
	 *
	 * @return the sync type
	 */
	public int getSyncType() {
		return mSyncType;
	}

	/**
	 * Sets the sync type.
	 *
	 * @param syncType the new sync type
	 */
	public void setSyncType(int syncType) {
		this.mSyncType = syncType;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Lists every field of the class, so a new field has to be added here as well if it should
		// show up in logs.
		return "SyncItem [mSyncId=" + mSyncId + ", mUpdatedAt=" + mUpdatedAt
				+ ", mCreatedAt=" + mCreatedAt + ", _id=" + _id + ", mStatus="
				+ mStatus + ", mSyncType=" + mSyncType + ", mSyncCounter="
				+ mSyncCounter + ", mOwnUid=" + mOwnUid + "]";
	}
	
	/**
	 * Sets the own uid.
	 *
	 * @param uid the new own uid
	 */
	public void setOwnUid(int uid) {
		// mOwnUid is an int, while the other identifiers in these entities are long or String
		// values.
		this.mOwnUid = uid;
	}
	
	/**
	 * Gets the own uid.
	 *
	 * @return the own uid
	 */
	public int getOwnUid() {
		return mOwnUid;
	}
	
	
	
	
}
