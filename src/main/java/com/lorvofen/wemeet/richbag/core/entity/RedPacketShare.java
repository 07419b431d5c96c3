package com.lorvofen.wemeet.richbag.core.entity;

import com.lorvofen.wemeet.core.entity.AbstractEntity;

/**
 * Answer of the red-packet share check-in: the envelope code and msg, and the share type
 * (1 = a share is on offer).
 */
public class RedPacketShare extends AbstractEntity {

	/**
	 * Stays 0 unless set.
	 */
	protected int mType;

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		this.mType = type;
	}
}
