/*
 * Extends a user record with the data of one friend application: message, remark name, time,
 * direction, type, id and status. It declares its own mApplyStatus, which hides the field
 * inherited from User, and overrides getApplyStatus and setApplyStatus to use that field instead.
 * User's copy of the field therefore stays at its default on these objects. toString prints the
 * inherited nickname, uid and avatar together with the application fields.
 */
package com.lorvofen.wemeet.im.core.entity.account;

public class ApplyUser extends User{

    protected String mApplyMessage;
    protected String mApplyRemarkName;
    protected String mApplyTime;
    protected int mApplyDirection = 0;
    protected int mApplyType = 0;// apply type, 默认初始值为0
    protected long mApplyId = 0;
    /**
     * This field starts at 0, while User's hidden field starts at RosterPacket.ItemType.none's
     * ordinal, so code that reads either field directly sees different values.
     */
    protected int mApplyStatus = 0;

    /**
     * The accessor pair is named Remark, but it reads and writes mApplyRemarkName.
     */
    public String getApplyRemark(){
        return mApplyRemarkName;
    }

    public void setApplyRemark(String applyRemark){
        mApplyRemarkName = applyRemark;
    }

    public int getApplyType(){
        return mApplyType;
    }

    public void setApplyType(int type){
        this.mApplyType = type;
    }

    public void setApplyTime(String applyTime){
        this.mApplyTime = applyTime;
    }

    public void setApplyDirection(int applyDirection){
        this.mApplyDirection = applyDirection;
    }

    public int getApplyDirection(){
        return mApplyDirection;
    }

    @Override
    public void setApplyStatus(int status){
        this.mApplyStatus = status;
    }

    public void setApplyId(long id){
        this.mApplyId = id;
    }

    public long getApplyId(){
        return mApplyId;
    }

    @Override
    public int getApplyStatus(){
        return mApplyStatus;
    }

    public void setApplyMessage(String message){
        this.mApplyMessage = message;
    }

    public String getApplyMessage(){
        return mApplyMessage;
    }

    @Override
    public String toString() {
        return "apply_nickname:"+mNickname+", apply_uid:"+mUid+
                ", apply_avatar:"+mAvatar+", apply_status:"+mApplyStatus+
                ", apply_type:"+mApplyType+", apply_message:"+mApplyMessage;
    }

    /**
     * Equality is by uid alone. Any non-ApplyUser argument, including null, is not equal.
     * hashCode is User's, derived from the uid to match.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ApplyUser)) return false;
        ApplyUser user =(ApplyUser)o;
        return  (user.getUid() == this.mUid);
    }
}
