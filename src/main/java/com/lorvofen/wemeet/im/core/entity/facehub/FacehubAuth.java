/*
 * Holds a uid and token pair as a serializable entity. The setters use underscore names while the
 * getters use camel case, so both spellings must be kept when renaming either field.
 */
package com.lorvofen.wemeet.im.core.entity.facehub;

import com.lorvofen.wemeet.core.entity.AbstractEntity;

import java.io.Serializable;

public class FacehubAuth extends AbstractEntity implements Serializable {
	private static final long serialVersionUID = -5581371347898328962L;
	private String facehubUid;
	private String facehubToken;

	
	public void setFacehub_uid(String mFacehubUid) {
		this.facehubUid = mFacehubUid;
	}
	public String getFacehubUid() {
		return facehubUid;
	}
	public void setFacehub_token(String mFacehubToken) {
		this.facehubToken = mFacehubToken;
	}
	public String getFacehubToken() {
		return facehubToken;
	}
}
