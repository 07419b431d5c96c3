/*
 * Phone-book contact entry holding a telephone number, nickname, index letter, avatar URI and a
 * local numeric id. It can also be linked to an ApplyUser record for the same person. The fields
 * are only stored and returned; nothing here checks or derives them.
 */
package com.lorvofen.wemeet.im.core.entity.account;

import com.lorvofen.wemeet.core.entity.AbstractEntity;

public class PhoneUser extends AbstractEntity {

    private long _id;
    private String mTelephone;
    private String mNickname;
    private String mLetter;
    private String mAvatarUri;
    /**
     * This may be null, and toString then prints mApplyUser=null; otherwise toString embeds
     * ApplyUser.toString.
     */
    private ApplyUser mApplyUser;

    public ApplyUser getApplyUser(){
        return mApplyUser;
    }

    public void setApplyUser(ApplyUser applyUser){
        this.mApplyUser = applyUser;
    }

    public String getTelephone(){
        return mTelephone;
    }

    public void setLetter(String letter){
        this.mLetter = letter;
    }

    public String getLetter(){
        return mLetter;
    }

    public String getNickname(){
        return mNickname;
    }

    public void setTelephone(String telephone){
        this.mTelephone = telephone;
    }

    public void setNickname(String nickname){
        this.mNickname = nickname;
    }

    public void setAvatarUri(String uri){
        this.mAvatarUri = uri;
    }

    public String getAvatarUri(){
        return mAvatarUri;
    }

    @Override
    public String toString() {
        return "PhoneUser [_id=" + _id + ", mTelephone=" + mTelephone
                + ", mNickname=" + mNickname + ", mLetter=" + mLetter
                + ", mAvatarUri=" + mAvatarUri + ", mApplyUser=" + mApplyUser + "]";
    }

    public long getId(){
        return _id;
    }

    public void setId(long id){
        this._id = id;
    }
}
