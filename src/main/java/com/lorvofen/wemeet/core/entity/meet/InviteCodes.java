/*
 * Collects the invite codes of one group, keyed by group id. Codes arrive as an array and are
 * appended to a list, and callers that want a single code take the first one.
 */
package com.lorvofen.wemeet.core.entity.meet;

import com.lorvofen.wemeet.core.entity.AbstractEntity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 群组的邀请码列表
 */
public class InviteCodes extends AbstractEntity {

	protected int mGroupType;

	protected int mGroupId;

	protected List mInviteCodes = new ArrayList<InviteCode>();

	public int getGroupId() {
		return mGroupId;
	}

	// 返回第一个邀请码，没有时返回null
	public InviteCode getInviteCode() {
		// The loop body returns at once, so only the head element is ever read.
		Iterator iterator = mInviteCodes.iterator();
		while (iterator.hasNext()) {
			InviteCode inviteCode = (InviteCode) iterator.next();
			return inviteCode;
		}
		return null;
	}

	public List getInviteCodes() {
		return mInviteCodes;
	}

	public void setGroup_id(int group_id) {
		mGroupId = group_id;
	}

	public void setInvitecode(InviteCode[] invitecode) {
		// Appends without clearing, so a second call adds to the codes already held; a null array
		// throws NullPointerException.
		for (InviteCode inviteCode : invitecode) {
			mInviteCodes.add(inviteCode);
		}
	}

	@Override
	public String toString() {
		Field[] fields = getClass().getDeclaredFields();
		StringBuilder buffer = new StringBuilder();
		for (Field field : fields) {
			try {
				buffer.append(field.getName());
				buffer.append("->");
				buffer.append(field.get(this));
				buffer.append(", ");
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return "{" + getClass().getSimpleName() + ":[" + buffer.substring(0, buffer.length() - 2) + "]}";
	}

}
