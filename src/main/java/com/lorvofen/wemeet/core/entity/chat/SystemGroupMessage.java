/*
 * Group message that carries an invite id, an Invite object and a Group, all assigned through
 * setters after construction. The full constructor only forwards to GroupMessage's int-sender form
 * with mode, which creates the sender User from fromId.
 */
package com.lorvofen.wemeet.core.entity.chat;

import com.lorvofen.wemeet.core.entity.meet.Group;
import com.lorvofen.wemeet.core.entity.meet.Invite;

public class SystemGroupMessage extends GroupMessage {

	protected long mInviteId;
	protected Invite mInvite;
	protected Group mGroup;

	public SystemGroupMessage() {

	}

	public SystemGroupMessage(int direction, int toId, int fromId, int gid, String message, int deliveryStatus, long timestamp,
			String packetId, String threadId, int type, int category, int mode) {
		super(direction, toId, fromId, gid, message, deliveryStatus, timestamp, packetId, threadId, type, category, mode);

	}

	public Group getGroup() {
		return mGroup;
	}

	public Invite getInvite() {
		return mInvite;
	}

	public long getInviteId() {
		return mInviteId;
	}

	public void setGroup(Group group) {
		mGroup = group;
	}

	public void setInvite(Invite invite) {
		mInvite = invite;
	}

	public void setInviteId(long inviteId) {
		mInviteId = inviteId;
	}

	/**
	 * Prints only the invite and the group, each through its own toString; string concatenation
	 * shows an unset one as null.
	 */
	@Override
	public String toString() {
		return "{" + "invite:" + mInvite + ", " + "group:" + mGroup + "}";
	}
}
