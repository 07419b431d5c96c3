/*
 * Adds what a group system notice can carry: an invite and its id, a group, an applying user and
 * an apply id. Each of these is set by its own setter after construction, while the constructor
 * forwards all its arguments to GroupMessage's numeric-id path.
 */
package com.lorvofen.wemeet.im.core.entity.chat;

import com.lorvofen.wemeet.im.core.entity.account.ApplyUser;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.core.entity.meet.Invite;

public class SystemGroupMessage extends GroupMessage {

	protected Invite mInvite;
	
	protected long mInviteId;
	/**
	 * This Group object is separate from the inherited numeric mGid, and setting one does not
	 * change the other.
	 */
	protected Group mGroup;
	
	protected ApplyUser mApplyUser;

	public SystemGroupMessage(){

    }

	protected long mApplyId;

	public void setApplyId(long applyId){
		this.mApplyId = applyId;
	}

	public long getApplyId(){
		return this.mApplyId;
	}



	public SystemGroupMessage( int direction, long toUserID, long fromUserID,
			long groupId, String message, int deliveryStatus, long timestamp,
			String packetID, String title, int type, int category, int mode) {
		super(direction, toUserID, fromUserID, groupId, message,
				deliveryStatus, timestamp, packetID, title,type,category,mode);

	}

	public void setInviteId(long Id){
		this.mInviteId = Id;
	}
	
	public long getInviteId(){
		return this.mInviteId;
	}
	
	
	public Invite getInvite() {
		return mInvite;
	}

	public void setInvite(Invite invite) {
		this.mInvite = invite;
	}

	public void setGroup(Group group){
		this.mGroup = group;
	}
	
	public Group getGroup(){
		return this.mGroup;
	}

	/**
	 * Shows invite, group, body and category through each object's own toString, and leaves the
	 * apply fields out.
	 */
	@Override
	public String toString() {
	    return "{invite:" + mInvite +
                ", group:" + mGroup + 
                ", message:" + mMessage + 
                ", category:" + mCategory +
                "}";
	}
	public ApplyUser getApplyUser() {
		return mApplyUser;
	}

	public void setApplyUser(ApplyUser applyUser) {
		this.mApplyUser = applyUser;
	}
}
