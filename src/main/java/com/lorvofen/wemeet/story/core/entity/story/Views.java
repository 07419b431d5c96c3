/*
 * Stores a views record: a local row id, a view count, the target post id and a status, with the
 * record's own id and audit fields inherited.
 */
package com.lorvofen.wemeet.story.core.entity.story;

public class Views extends Base {

	private static final long serialVersionUID = 6741852484136387929L;

	/** 本地数据库 id **/
	protected long _id;

	public void setLocalId(long id) {
		this._id = id;
	}

	public long getLocalId() {
		return _id;
	}

	// 看过的总数
	private int mViewsNum = 0;

	// 时间帖id
	private String mViewsTo;

	private int mStatus = 0;

	public void setViews_count(int viewsNum) {
		mViewsNum = viewsNum;
	}

	public void setStatus(int status) {
		mStatus = status;
	}

	public int getStatus() {
		return mStatus;
	}

	public int getViewsNum() {
		return mViewsNum;
	}

	public String getViewsTo() {
		return mViewsTo;
	}

	/**
	 * This setter and setStory_id both write mViewsTo, so whichever runs last wins.
	 */
	public void setViews_to(String mViewsTo) {
		this.mViewsTo = mViewsTo;
	}

	public void setStory_id(String storyId) {
		this.mViewsTo = storyId;
	}

	public void setViewsId(String id) {
		this.id = id;
	}

	public String getViewsId() {
		return id;
	}

	@Override
	public String toString() {
		return "Views [_id=" + _id + ", mViewsNum=" + mViewsNum + ", mViewsTo="
				+ mViewsTo + ", mStatus=" + mStatus + ", author=" + author
				+ ", createdAt=" + createdAt + ", updatedAt=" + updatedAt + "]";
	}

}
