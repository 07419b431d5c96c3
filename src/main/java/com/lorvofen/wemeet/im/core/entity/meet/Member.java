/*
 * Models a group member as a User plus a role and the Group it belongs to. A Member is built
 * either from an existing User through the copy constructor or from a GroupMemberItem packet
 * through getMemberByItem. The packet path maps the integer role onto Role and derives the index
 * letter from the nickname.
 */
package com.lorvofen.wemeet.im.core.entity.meet;

import com.lorvofen.juweimi.packet.GroupMemberItem;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.util.CommonUtils;

import java.io.Serializable;

public class Member extends User implements Serializable {
	
	private static final long serialVersionUID = -3206670958971195341L;

	public enum Role{
		MEMBER_ROLE_NONE, MEMBER_ROLE_ADMIN, MEMBER_ROLE_CREATOR;
	    /**
	     * Maps the wire codes 1, 2 and 3 to the three roles in order. Any other value, such as 0
	     * or 4, falls back to MEMBER_ROLE_NONE instead of failing.
	     */
	    public static Role getFromInteger(int x) {
	        switch(x) {
	        case 1:
	            return MEMBER_ROLE_NONE;
	        case 2:
	            return MEMBER_ROLE_ADMIN;
	        case 3:
	        	return MEMBER_ROLE_CREATOR;
	        }
	        return MEMBER_ROLE_NONE;
	    }
	    /**
	     * Looks up by zero-based position rather than by wire code, so valueOf(1) gives
	     * MEMBER_ROLE_ADMIN while getFromInteger(1) gives MEMBER_ROLE_NONE. A position outside 0
	     * to 2 throws.
	     */
	    public static Role valueOf(int ordinal) {
	        if (ordinal < 0 || ordinal >= values().length) {
	            throw new IndexOutOfBoundsException("Invalid ordinal");
	        }
	        return values()[ordinal];
	    }
	}
	
	protected Role mRole;
	
	protected Group mGroup;
	
	public Member(){}
	
	/**
	 * Copies the user's identity and display fields; role and group stay null until set.
	 */
	public Member(User user) {
		mUid = user.getUid();
		mNickname = user.getNickname();
		mAvatar = user.getAvatar();
		mTelephone = user.getTelephone();
		mLetter = user.getLetter();
		mId = user.getId();
	}

	public void setGroup(Group group){
		this.mGroup=group;
	}

	public Group getGroup(){
		return mGroup;
	}
	
	public void setRole(Role role) {
		this.mRole=role;
	}
	
	public Role getRole() {
		return mRole;
	}
	
	/**
	 * Builds a fresh Member from the packet; the group is left unset for the caller to attach.
	 */
	public static Member getMemberByItem(GroupMemberItem groupMemberInfo) {
		Member member = new Member();
		member.setUid(groupMemberInfo.getUid());
		member.setNickname(groupMemberInfo.getNickname());
		member.setTelephone(groupMemberInfo.getTelephone());
		member.setUsername(groupMemberInfo.getUsername());
		member.setAvatar(groupMemberInfo.getAvatar());
		member.setSign(groupMemberInfo.getSign());
		member.setSex(groupMemberInfo.getSex());
		member.setRole(Role.getFromInteger(groupMemberInfo.getRole()));
		// The letter is derived only for a non-null, non-empty nickname; otherwise setLetter is
		// never called.
		if(groupMemberInfo.getNickname() != null && !groupMemberInfo.getNickname().equals("")){
			member.setLetter(CommonUtils.getLetterIndex(groupMemberInfo.getNickname()));
		}
		return member;
	}
	
	@Override
	public String toString(){
		return "{username:"+mUsername+", telephone:"+mTelephone+",role:"+mRole+",nickname:"+mNickname+",avatar:"+mAvatar+", letter:"+mLetter+"}";
	}
}
