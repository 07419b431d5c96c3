/*
 * A serializable carrier for one notification: a type code, from and to strings and a user id, all
 * set by the constructor and afterwards only read through getters.
 */
package com.lorvofen.wemeet.im.core.entity.chat;

import java.io.Serializable;

public class Broadcast implements Serializable {

	/**
	 * A fixed id keeps serialized forms matched to this class while its fields stay compatible.
	 */
	private static final long serialVersionUID = 1689184270058385822L;

	private int notifyType;
	private String notifyFrom;
	private String notifyTo;
	private long notifyUserId;

	public Broadcast(int notifyType,String notifyFrom, String notifyTo, long notifyUserId){
		this.notifyType = notifyType;
		this.notifyFrom = notifyFrom;
		this.notifyTo = notifyTo;
		this.notifyUserId = notifyUserId;
	}

	public int getNotifyType(){
		return notifyType;
	}

	public String getNotifyFrom() {
		return notifyFrom;
	}

	public String getNotifyTo() {
		return notifyTo;
	}

	public long getNotifyUserId() {
		return notifyUserId;
	}
}
