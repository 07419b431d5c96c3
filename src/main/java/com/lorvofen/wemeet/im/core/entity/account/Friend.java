/*
 * User that also carries an int permission bitmask, which User.hasFriendPermission tests by
 * checking that every requested bit is set.
 */
package com.lorvofen.wemeet.im.core.entity.account;

public class Friend extends User{

    private static final long serialVersionUID = 8791699452814677248L;

    private int mPerm;

    public Friend(){

    }

    public Friend(int uid){
        super(uid);
    }

    public int getPermission(){
        return mPerm;
    }

    public void setPermission(int perm){
        this.mPerm = perm;
    }
}
