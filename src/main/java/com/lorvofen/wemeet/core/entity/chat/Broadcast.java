/*
 * Serializable value that holds a notification's type, from and to strings and a user id. The
 * single constructor sets all four fields, overwriting their defaults, and the class exposes them
 * only through getters.
 */
package com.lorvofen.wemeet.core.entity.chat;

import java.io.Serializable;

public class Broadcast implements Serializable {

	private static final long serialVersionUID = 1689184270058385822L;

	private int notifyType = 0;
	private String notifyFrom = "";
	private String notifyTo = "";
	private int notifyUserId = 0;

	public Broadcast(int type, String from, String to, int user) {
		this.notifyType = type;
		this.notifyFrom = from;
		this.notifyTo = to;
		this.notifyUserId = user;
	}

	public String getNotifyFrom() {
		return notifyFrom;
	}

	public String getNotifyTo() {
		return notifyTo;
	}

	public int getNotifyType() {
		return notifyType;
	}

	public int getNotifyUserId() {
		return notifyUserId;
	}
}
