/*
 * Friend variant of the story user that adds a single flag, false by default, for whether the
 * friend is shared.
 */
package com.lorvofen.wemeet.story.core.entity.user;

/**
 * Post 好友 对象POJO
 * 
 */
public class StoryFriend extends StoryUser {

	/** comment 共同好友 **/
	private boolean isCommonFriend = false;

	private static final long serialVersionUID = -7116765551379980619L;

	public StoryFriend() {
		super();
	}

	public StoryFriend(long mId, String mNickName) {
		super(mId, mNickName);
	}
	
	public boolean getIsCommonFriend() {
		return isCommonFriend;
	}

	public void setIsCommonFriend(boolean isCommonFriend) {
		this.isCommonFriend = isCommonFriend;
	}
}
