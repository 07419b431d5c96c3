/*
 * Models one event: its identity, text, schedule, capacity, location, status, creator and cover
 * list, with several snake_case setters that write the same fields under other names. Setting the
 * start or end time in seconds also derives month and day strings for display. Coordinates are
 * kept as strings and parsed to doubles on read. Status codes map to badge drawables, and
 * getDisplayEventCover prefers a cover's local file over its remote URL.
 */
package com.lorvofen.wemeet.core.entity.event;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.core.entity.AbstractEntity;
import com.lorvofen.wemeet.core.entity.account.User;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.utils.DateUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Event extends AbstractEntity implements Serializable{

	/**
	 * 活动
	 */
	private static final long serialVersionUID = -3539382977763240497L;
	private long _id;
	private int mEventId;
	private String mTitle;
	private String mContent;
	private long mRemindTime;
	private long mServerTimeStamp;
	private int mPersonNum;
	private int mMaxPersonNum;
	private long mAddTime;
	private long mStartTime;
	private long mFinishTime;
	private List mCovers;//more cover for event
	private String mGeoLat;
	private String mGeoLon;
	private String mAddress;
	private int mStatus;
	private String mCancelReason;
	private String mReason;
	private User mCreateUser;
	private String mStartDate;
	private String mFinishDate;
	private String mStartDay;
	private String mFinishDay;
	private int mCategoryId;
	private boolean mIsShare;
	
	/**
	 * Starts with an empty cover list, status -1 and an empty creator, so the cover setters and
	 * setCreator_* can write into them without null checks.
	 */
	public Event(){
		mCovers = new ArrayList();
		mStatus = -1;//未知状态
		mCreateUser = new User();
	}
	
	public static String getDisplayEventCover(WeMeetApplication app,Cover cover ){
		if( cover == null){
			return "";
		}
		if( cover.getLocalUri() != null && !cover.getLocalUri().equals("")){
			return "file://" + cover.getLocalUri();
		}
		return cover.getImageUrl(app);
	}
	
	@Override
	public boolean equals(Object o) {
		return ((Event)o).getEventId() == this.mEventId;
	}
	
	public long getAddTime() {
		return mAddTime;
	}

	public String getAddress() {
		return mAddress;
	}

	public String getCancelReason() {
		return mCancelReason;
	}

	public int getCategory(){
		return mCategoryId;
	}
	
	public String getContent() {
		return mContent;
	}

	public List getCovers(){
		return mCovers;
	}
	
	public User getCreateUser(){
		return mCreateUser;
	}

	public int getEventId() {
		return mEventId;
	}

	public String getFinishDate() {
		return mFinishDate;
	}

	public String getFinishDay() {
		return mFinishDay;
	}

	public long getFinishTime() {
		return mFinishTime;
	}

	public long getId() {
		return _id;
	}
	
	/**
	 * Null, empty or unparsable latitude text yields 0.0 (a parse failure is only printed), so
	 * callers cannot tell 0.0 apart from a missing value.
	 */
	public double getLat() {
		double temp = 0.0;
		if( mGeoLat != null && !mGeoLat.equals("")){
			try{
				temp = Double.valueOf(mGeoLat);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		return temp;
	}

	/**
	 * Same parsing rule as getLat, applied to the longitude string written by setLng or setLon.
	 */
	public double getLon() {
		double temp = 0.0;
		if( mGeoLon != null && !mGeoLon.equals("")){
			try{
				temp = Double.valueOf(mGeoLon);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		return temp;
	}
	
	public int getMaxPersonNum() {
		return (mMaxPersonNum < 0)?mMaxPersonNum:mMaxPersonNum;
	}
	
	/**
	 * A negative member count is reported as 0.
	 */
	public int getPersonNum() {
		return (mPersonNum < 0)?0:mPersonNum;
	}
	
	public String getReason() {
		return mReason;
	}

	public boolean getShared(){
		return mIsShare;
	}
	
	public String getStartDate() {
		return mStartDate;
	}

	public String getStartDay() {
		return mStartDay;
	}

	public long getStartTime() {
		return mStartTime;
	}
	
	public int getStatus() {
		return mStatus;
	}
	
	/**
	 * Badges: 1 is underway; 3 and 5 are finished; 2 and 4 are cancelled. Code 0, the initial -1
	 * and any other code keep the not-started badge.
	 */
	public int getStatusResourceId(){
		int temp = R.drawable.event_nostarted;//未开始
		if( mStatus == 0){
			
		}else if( mStatus == 4){
			temp = R.drawable.event_cancled;//已取消
		}else if( mStatus == 2){
			temp = R.drawable.event_cancled;//已取消
		}else if( mStatus == 3){
			temp = R.drawable.event_finished; //已结束
		}else if( mStatus == 1){
			temp = R.drawable.event_underway;//进行中
		}else if( mStatus == 5){
			temp = R.drawable.event_finished;//已结束
		}
		return temp;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public void setActivity_id(int userActivityId){
		mEventId = userActivityId;
	}
	
	public void setAddress(String address) {
		this.mAddress = address;
	}
	
	/**
	 * Replaces all covers with one Cover that holds only this key, so it has a remote URL but no
	 * local path.
	 */
	public void setBanner(String fkey){
		mCovers.clear();
		Cover cover = new Cover();
		cover.setImageId(fkey);
		mCovers.add(cover);
	}
	
	/**
	 * Time is in seconds and is scaled by 1000 to milliseconds for DateUtils, which produces the
	 * yyyy-MM string returned by getStartDate and the dd string returned by getStartDay.
	 */
	public void setBegin_time(long time){
		mStartTime = time;
		mStartDate = DateUtils.format(mStartTime * 1000, "yyyy-MM");
		mStartDay = DateUtils.format(mStartTime * 1000, "dd");
	}
	
	public void setCategory(int categoryId){
		mCategoryId = categoryId;
	}
	
	public void setContent(String content) {
		this.mContent = content;
	}

	/**
	 * Replaces the list with exactly this one cover.
	 */
	public void setCover(Cover cover) {
		this.mCovers.clear();
		this.mCovers.add(cover);
	}
	
	/**
	 * Unlike the array overload, this appends to the existing covers instead of replacing them; a
	 * null list throws.
	 */
	public void setCovers(List list){
		mCovers.addAll(list);
	}
	
	/**
	 * Clears the list, then adds each element in order; a null array throws after the list has
	 * already been cleared.
	 */
	public void setCovers(Cover[] covers) {
		this.mCovers.clear();
		for(Cover cover:covers){
			this.mCovers.add(cover);
		}
	}
	
	public void setCreateUser(User user){
		mCreateUser = user;
	}
	
	public void setCreate_time(long time){
		mAddTime = time;
	}
	
	/**
	 * The three setCreator_* methods change the current creator object, so a later setCreateUser
	 * call discards what they set.
	 */
	public void setCreator(int uid){
		mCreateUser.setUid(uid);
	}
	
	public void setCreator_nick(String nickname){
		mCreateUser.setNickname(nickname);
	}
	
	public void setCreator_uname(String uname){
		mCreateUser.setUsername(uname);
	}
	
	public void setCurrent_members(int persion) {
		this.mPersonNum = persion;
	}
	
	/**
	 * Same seconds-to-milliseconds formatting as setBegin_time, used for the finish month and day
	 * strings.
	 */
	public void setEnd_time(long time){
		mFinishTime = time;
		mFinishDate = DateUtils.format(mFinishTime * 1000, "yyyy-MM");
		mFinishDay = DateUtils.format(mFinishTime * 1000, "dd");
	}
	
	public void setEventId(int eventId) {
		this.mEventId = eventId;
	}

	public void setId(long id) {
		_id = id;
	}
	
	public void setLat(String lat) {
		this.mGeoLat = lat;
	}

	/**
	 * setLng and setLon both write the longitude string.
	 */
	public void setLng(String lng) {
		this.mGeoLon = lng;
	}
	
	public void setLon(String lon) {
		this.mGeoLon = lon;
	}

	public void setMax_members(int maxPerson) {
		this.mMaxPersonNum = maxPerson;
	}

	public void setReason(String reason) {
		this.mReason = reason;
	}

	public void setRemind_time(long time){
		mRemindTime = time;
	}
	
	/**
	 * Only the value 1 means shared; 0 or any other number clears the flag.
	 */
	public void setShared(int share){
		mIsShare = (share == 1)?true:false;
	}
	
	public void setStatus(int state) {
		this.mStatus = state;
	}
	
	/**
	 * Writes the same add-time field as setCreate_time.
	 */
	public void setTimestamp(long time){
		mAddTime = time;
	}
	
	public void setTitle(String title) {
		this.mTitle = title;
	}
	
	/**
	 * Writes the same category field as setCategory.
	 */
	public void setType(int type){
		mCategoryId = type;
	}
	
	public void setWhy_cancel(String reason){
		mCancelReason = reason;
	}
	
	@Override
	public String toString() {
		return "{event_id:" + mEventId + ",categoryid:" + mCategoryId + 
				", title:" + mTitle + 
				", content:" + mContent + 
				", start_time:" + mStartTime + 
				", end_time:" + mFinishTime + 
				", maxPersonNum:" + mMaxPersonNum + 
				", geo_lat:" + mGeoLat + 
				", geo_lon:" + mGeoLon +
				", geo_address:" + mAddress +
				", covers:" + mCovers +
				"}";
	}
	
}
