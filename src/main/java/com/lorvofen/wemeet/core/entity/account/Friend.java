/*
 * A User with a permission bit set, which User.hasFriendPermission tests; both constructors defer
 * to User's.
 */
package com.lorvofen.wemeet.core.entity.account;

public class Friend extends User {
	private static final long serialVersionUID = 8791699452814677248L;

	// 权限
	private int mPerm;

	public Friend() {
		super();
	}

	public Friend(int uid) {
		super(uid);
	}

	public int getPermission() {
		return this.mPerm;
	}

	public void setPermission(int perm) {
		this.mPerm = perm;
	}

}
