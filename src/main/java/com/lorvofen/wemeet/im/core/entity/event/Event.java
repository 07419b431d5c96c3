/*
 * Models one event with its covers, creator, time span, member counts, place and status. Several
 * setters come in pairs that write the same field, such as setActivity_id and setEventId or setLon
 * and setLng, so the last call wins. Start and end times arrive in seconds and are split into
 * month and day strings when set. Coordinates are kept as strings and parsed only when read.
 * Equality rests on the server event id alone, and getDisplayEventCover turns a Cover into a
 * displayable address, preferring a local file over the CDN URL.
 */
package com.lorvofen.wemeet.im.core.entity.event;

import com.lorvofen.wemeet.core.entity.AbstractEntity;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.util.CommonUtils;
import com.lorvofen.wemeet.preference.WeMeetApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Event extends AbstractEntity implements Serializable {
    private static final long serialVersionUID = -3539382977763240497L;

    private long _id;

    /**
     * Always non-null, because the cover setters clear and refill this list in place instead of
     * replacing it.
     */
    private List<Cover> mCovers = new ArrayList<Cover>();
    private int mCategoryId;
    // 对应服务器的活动 id
    private int mEventId;
    private String mTitle;
    private String mContent;
    // 创建活动的用户信息
    private User mCreateUser;
    private long mStartTime;
    private String mStartDate;
    private String mStartDay;
    private long mFinishTime;
    private String mFinishDate;
    private String mFinishDay;
    // 是否分享
    private boolean mIsShare;

    private int mPersonNum;
    // 活动人数上限
    private int mMaxPersonNum;
    private String mGeoLon;
    private String mGeoLat;
    private String mAddress;

    // create_time
    private long mAddTime;
    private long mRemindTime;
    private long mServerTimeStamp;
    private String mCancelReason;
    private String mReason;
    /**
     * Stays -1 until setStatus is called.
     */
    private int mStatus = -1;

    public Event() {
        // The creator setters below write into this User, so it must exist before setCreator,
        // setCreator_nick or setCreator_uname run. After setCreateUser(null), those setters would
        // fail.
        mCreateUser = new User();
    }

    public void setReason(String reason) {
        this.mReason = reason;
    }

    public void setEventId(int eventId) {
        this.mEventId = eventId;
    }

    public void setActivity_id(int eventId) {
        this.mEventId = eventId;
    }

    public User getCreateUser() {
        if ("".equals(mCreateUser) || mCreateUser == null) {
            return null;
        } else {
            return mCreateUser;
        }
    }

    public void setCreateUser(User user) {
        this.mCreateUser = user;
    }

    public void setCreator(int creator_id) {
        this.mCreateUser.setUid(creator_id);
    }

    public void setCreator_nick(String nick) {
        this.mCreateUser.setNickname(nick);
    }

    public void setCreator_uname(String username) {
        this.mCreateUser.setUsername(username);
    }

    public boolean getShared() {
        return mIsShare;
    }

    public void setShared(int shared) {
        // Only 1 counts as shared, so 0, 2 or -1 all give false.
        this.mIsShare = shared == 1 ? true : false;
    }

    public void setBanner(String image_id) {
        // Replaces every cover with one new Cover that holds just this image id.
        mCovers.clear();
        Cover c = new Cover();
        c.setImageId(image_id);
        mCovers.add(c);
    }

    public void setCover(Cover cover) {
        mCovers.clear();
        mCovers.add(cover);
    }

    public void setCovers(Cover[] covers) {
        mCovers.clear();
        for (Cover c : covers) {
            mCovers.add(c);
        }
    }

    public void setCovers(List<Cover> covers) {
        // Unlike the array overload, this appends without clearing, so covers already present stay
        // in the list.
        mCovers.addAll(covers);
    }

    public List<Cover> getCovers() {
        // Returns the live list, so changes made by the caller show up in this event.
        return mCovers;
    }

    public void setId(long _id) {
        this._id = _id;
    }

    public long getId() {
        return this._id;
    }

    public void setStatus(int status) {
        this.mStatus = status;
    }

    public int getStatus() {
        return this.mStatus;
    }

    public int getEventId() {
        return this.mEventId;
    }

    /**
     * setCreate_time and setTimestamp both write mAddTime.
     */
    public void setCreate_time(long addTime) {
        this.mAddTime = addTime;
    }

    public void setTimestamp(long addTime) {
        this.mAddTime = addTime;
    }

    public void setRemind_time(long remindTime) {
        this.mRemindTime = remindTime;
    }

    public void setWhy_cancel(String cancelReason) {
        this.mCancelReason = cancelReason;
    }

    public String getCancelReason() {
        return mCancelReason;
    }

    public void setLat(String geo_lat) {
        this.mGeoLat = geo_lat;
    }

    public void setLon(String geo_lon) {
        this.mGeoLon = geo_lon;
    }

    public void setLng(String geo_lon) {
        this.mGeoLon = geo_lon;
    }

    public double getLat() {
        // Returns 0 for a null or empty string, and also when parsing fails after printing the
        // stack trace. For example, "31.2" gives 31.2 and "abc" gives 0.
        double lat = 0;
        if (mGeoLat != null && !mGeoLat.equals("")) {
            try {
                lat = Double.valueOf(mGeoLat);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return lat;
    }

    public double getLon() {
        // Parses the longitude the same way getLat parses the latitude, giving 0 on null, empty or
        // unparsable input.
        double lng = 0;
        if (mGeoLon != null && !mGeoLon.equals("")) {
            try {
                lng = Double.valueOf(mGeoLon);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return lng;
    }

    public void setAddress(String address) {
        this.mAddress = address;
    }

    public String getAddress() {
        return mAddress;
    }

    public long getAddTime() {
        return mAddTime;
    }

    public int getPersonNum() {
        // Clamps a negative count to 0, so a stored -1 reads as 0.
        if (mPersonNum < 0) {
            return 0;
        }
        return mPersonNum;
    }

    public int getMaxPersonNum() {
        if (mMaxPersonNum < 0) {
            return mMaxPersonNum;
        }
        return mMaxPersonNum;
    }

    public void setCurrent_members(int pn) {
        this.mPersonNum = pn;
    }

    public void setMax_members(int pn) {
        this.mMaxPersonNum = pn;
    }

    public String getContent() {
        return this.mContent;
    }

    public void setContent(String msg) {
        this.mContent = msg;
    }

    /**
     * Compares only mEventId. A non-Event argument or null gives false. hashCode also uses
     * only mEventId.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Event)) {
            return false;
        }
        Event other = (Event) o;
        if (other.getEventId() == mEventId) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return mEventId;
    }

    public int getCategory() {
        return this.mCategoryId;
    }

    public void setCategory(int type) {
        this.mCategoryId = type;
    }

    public void setType(int type) {
        this.mCategoryId = type;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public String getStartDate() {
        return mStartDate;
    }

    public String getStartDay() {
        return mStartDay;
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

    public void setBegin_time(long startTime) {
        this.mStartTime = startTime;
        // The argument is in seconds and is multiplied by 1000 for formatMillis, so 60 becomes
        // 60000 ms. mStartDate takes the year-month part and mStartDay takes the day of month.
        this.mStartDate = CommonUtils.formatMillis(startTime * 1000, "yyyy-MM");
        this.mStartDay = CommonUtils.formatMillis(startTime * 1000, "dd");
    }

    public void setEnd_time(long finishTime) {
        // Applies the same seconds-to-milliseconds conversion and split as setBegin_time, but for
        // the end time.
        this.mFinishTime = finishTime;
        this.mFinishDate = CommonUtils.formatMillis(finishTime * 1000, "yyyy-MM");
        this.mFinishDay = CommonUtils.formatMillis(finishTime * 1000, "dd");
    }

    public static String getDisplayEventCover(WeMeetApplication app, Cover c) {
        if (c == null) {
            return "";
        } else if (c.getLocalUri() != null && !c.getLocalUri().equals("")) {
            return "file://" + c.getLocalUri();
        } else {
            return c.getImageUrl(app);
        }
    }

    @Override
    public String toString() {
        // Lists the identity, time and place fields, and the covers print through each Cover's
        // toString as their image ids.
        return "{event_id:" + mEventId + ",categoryid:" + mCategoryId + ", title:"
                + mTitle + ", content:" + mContent + ", start_time:" + mStartTime
                + ", end_time:" + mFinishTime + ", maxPersonNum:" + mMaxPersonNum
                + ", geo_lat:" + mGeoLat + ", geo_lon:" + mGeoLon
                + ", geo_address:" + mAddress + ", covers:" + mCovers + "}";
    }

    public String getReason() {
        return this.mReason;
    }
}
