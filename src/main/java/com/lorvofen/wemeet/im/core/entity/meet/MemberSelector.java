/*
 * Pairs a Member with a mutable selected flag. The member is fixed at construction, and only the
 * flag can change afterwards.
 */
package com.lorvofen.wemeet.im.core.entity.meet;

public class MemberSelector {
	
	private Member member;
	
	private boolean isSelected = false;

	
	public MemberSelector(boolean isSelected,Member member) {
		this.member = member;
		this.isSelected=isSelected;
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
