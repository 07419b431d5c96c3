/*
 * Wraps a Member with a selected flag; the flag can change after construction, but the member
 * cannot.
 */
package com.lorvofen.wemeet.core.entity.meet;

public class MemberSelector {

	private Member member;
	private boolean isSelected = false;

	public MemberSelector(boolean selected, Member mMember) {
		member = mMember;
		isSelected = selected;
	}

	public Member getMember() {
		return member;
	}

	public boolean getSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
}
