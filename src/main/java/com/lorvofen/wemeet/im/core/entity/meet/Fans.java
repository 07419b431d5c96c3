/*
 * Serializable holder that pairs a count string with the list of FansUser follower entries. The
 * count is kept as text and is not derived from the list size, so the two can disagree.
 */
package com.lorvofen.wemeet.im.core.entity.meet;

import com.lorvofen.wemeet.core.entity.AbstractEntity;

import java.io.Serializable;
import java.util.List;

public class Fans extends AbstractEntity implements Serializable{
	private static final long serialVersionUID = 1L;
	private String number;
	private List<FansUser> followers;
	
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	public List<FansUser> getFollowers() {
		return followers;
	}
	public void setFollowers(List<FansUser> followers) {
		this.followers = followers;
	}
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	
	@Override
	public String toString() {
		return "Fans [number=" + number + ", followers=" + followers + "]";
	}
}
