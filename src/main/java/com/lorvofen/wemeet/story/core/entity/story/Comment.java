/*
 * A story comment that adds text, a reply target, the commented object's id and a photo key to the
 * Base fields. It also keeps client-side state: a local row id, a send status and a direction.
 * Base.id serves as the server comment id, read through getCommentId and written by setComment_id
 * or setId. Several setter pairs write the same field, so the last call wins.
 */
package com.lorvofen.wemeet.story.core.entity.story;

import com.lorvofen.wemeet.story.core.entity.user.StoryUser;

public class Comment extends Base {

    private static final long serialVersionUID = 3413261178267048065L;
    protected String content;
    protected String replyTo;
    /**
     * Local numeric id, separate from the string server id inherited from Base; toString prints
     * both.
     */
    protected long _id;
    protected String mCommentTo;
    protected String mPhotoFkey;
    protected int mStatus = 0; // 消息发送状态
    protected int mCommentDirection = 1; // 0 - 发出; 1 - 接受
    /**
     * Numeric counterpart of the string mCommentTo, written through setCommentLocalTo.
     */
    protected long mCommentLocalTo;
    protected StoryUser mReplyToUser;

    /**
     * Writes the same field as setPhotoFkey.
     */
    public void setFkey(String f) {
        mPhotoFkey = f;
    }

    public String getPhotoFkey() {
        return mPhotoFkey;
    }

    public void setComment_to(String id) {
        mCommentTo = id;
    }

    public void setStatus(int status) {
        mStatus = status;
    }


    public int getStatus() {
        return mStatus;
    }

    public String getCommentTo() {
        return mCommentTo;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public void setReply_to(String replyTo) {
        this.replyTo = replyTo;
    }

    /**
     * Writes the same replyTo as setReply_to, so a reply id and a reply uid share one field.
     */
    public void setReply_uid(String replyTo) {
        this.replyTo = replyTo;
    }

    public String getReplyTo() {
        return replyTo;
    }

    public long getCommentLocalTo() {
        return mCommentLocalTo;
    }

    public void setCommentLocalTo(long localTo) {
        mCommentLocalTo = localTo;
    }

    public int getCommentDirection() {
        return mCommentDirection;
    }

    public void setCommentDirection(int dir) {
        mCommentDirection = dir;
    }

    public void setLocalId(long id) {
        this._id = id;
    }

    public long getLocalId() {
        return _id;
    }

    @Override
    public String toString() {
        return "{_id:" + _id + ", comment_id:" + id + ", comment_to:" + mCommentTo + ", comment_local_to:"
                + mCommentLocalTo + ", comment_direction:" + mCommentDirection + ", created_at:" + createdAt
                + ", content:" + content + "}";
    }

    public StoryUser getReplyToUser() {
        return mReplyToUser;
    }

    public void setReplyToUser(StoryUser u) {
        mReplyToUser = u;
    }

    public String getCommentId(){
        return id;
    }

    public void setComment_id(String id){
        this.id = id;
    }

    public void setPhotoFkey(String photoFkey) {
        this.mPhotoFkey = photoFkey;
    }
}
