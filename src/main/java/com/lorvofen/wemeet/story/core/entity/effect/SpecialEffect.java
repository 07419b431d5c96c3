package com.lorvofen.wemeet.story.core.entity.effect;

import com.lorvofen.wemeet.core.entity.AbstractEntity;
import com.lorvofen.wemeet.preference.WeMeetApplication;

import java.io.Serializable;

/**
 * The Class SpecialEffect.
 */
public class SpecialEffect extends AbstractEntity  implements Serializable
{
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;
	
	/** The local id. */
	protected long localId;
	
	/** The name. */
	protected String name;
	
	/** The thumbnail. */
	protected String thumbnail;
	
	/** The data key. */
	protected String dataKey;
	
	/** The status. */
	protected int status;
	
	/** The rank. */
	protected int rank;
	
	/** The data local uri. */
	protected String dataLocalUri;
	
	/** The time. */
	protected String time;
	
	/**
	 * Instantiates a new special effect.
	 */
	public SpecialEffect(){
	}
	
	/**
	 * Sets the name.
	 *
	 * @param name the new name
	 */
	public void setName(final String name) {
		this.name = name;
	}

	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the thumbnail.
	 *
	 * @param thumbnail the new thumbnail
	 */
	public void setThumbnail(final String thumbnail) {
		this.thumbnail = thumbnail;
	}
	
	/**
	 * Gets the avatar.
	 *
	 * @return the avatar
	 */
	public String getAvatar() {
		// Returns the value stored by setThumbnail; there is no separate avatar field.
		return thumbnail;
	}

	/**
	 * Sets the data key.
	 *
	 * @param dataKey the new data key
	 */
	public void setDataKey(final String dataKey) {
		this.dataKey = dataKey;
	}
	
	/**
	 * Gets the datakey.
	 *
	 * @return the datakey
	 */
	public String getDatakey() {
		// Returns the value stored by setDataKey, and the same key is placed in the URL built by
		// getSpecialEffectDataUrl.
		return dataKey;
	}
	
	/**
	 * Sets the status.
	 *
	 * @param status the new status
	 */
	public void setStatus(final int status) {
		this.status = status;
	}
	
	/**
	 * Gets the status.
	 *
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}
	
	/**
	 * Sets the rank.
	 *
	 * @param rank the new rank
	 */
	public void setRank(final int rank) {
		this.rank = rank;
	}
	
	/**
	 * Gets the rank.
	 *
	 * @return the rank
	 */
	public int getRank() {
		return rank;
	}
	
	/**
	 * Sets the data local uri.
	 *
	 * @param dataLocalUri the new data local uri
	 */
	public void setDataLocalUri(final String dataLocalUri) {
		this.dataLocalUri = dataLocalUri;
	}
	
	/**
	 * Gets the data local uri.
	 *
	 * @return the data local uri
	 */
	public String getDataLocalUri() {
		return dataLocalUri;
	}
	
	/**
	 * Sets the time.
	 *
	 * @param time the new time
	 */
	public void setTime(final String time) {
		this.time = time;
	}	
	
	/**
	 * Gets the timestamp.
	 *
	 * @return the timestamp
	 */
	public String getTimestamp() {
		// Returns the value stored by setTime as is; the string is not parsed.
		return time;
	}
	
	/**
	 * Sets the local id.
	 *
	 * @param _id the new local id
	 */
	public void setLocalId(long _id) {
		this.localId = _id;
	}
	
	/**
	 * Gets the local id.
	 *
	 * @return the local id
	 */
	public long getLocalId() {
		return localId;
	}
	
	/**
	 * Gets the special effect data url.
	 *
	 * @return the special effect data url
	 */
	public String getSpecialEffectDataUrl(){
		// The URL is built by plain concatenation with no encoding, so a null dataKey gives the
		// literal text "null" after "fkey=". For dataKey "abc" the result ends in
		// "/v1/feed/get_file?fkey=abc".
		return WeMeetApplication.cdnCacheHost + "/v1/feed/get_file?fkey=" + dataKey;
	}
	
	/**
	 * Gets the special effect data url by datakey.
	 *
	 * @param datakey the datakey
	 * @return the special effect data url by datakey
	 */
	public static String getSpecialEffectDataUrlByDatakey(String datakey){
		// Builds the same URL as getSpecialEffectDataUrl, but from the key that is passed in
		// rather than from an instance.
		return WeMeetApplication.cdnCacheHost + "/v1/feed/get_file?fkey=" + datakey;	
	}
	
	/**
	 * Gets the origin image url.
	 *
	 * @param datakey the datakey
	 * @return the origin image url
	 */
	public static String getOriginImageUrl(String datakey){
		// Uses the get_image path instead of get_file, with a fixed quality parameter of 90 added
		// after the key.
		return WeMeetApplication.cdnCacheHost + "/v1/feed/get_image?fkey=" + datakey + "&quality=90";
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// dataLocalUri is not included in this string.
		return "SpecialEffect [_id=" + localId + ", mName=" + name + ", mAvatar=" + thumbnail 
				+ ", mDatakey=" + dataKey + ", mStatus=" + status + ", mRank=" + rank + ", mTime=" + time + "]";
	}
	
}
