/*
 * Region entity with an id, a name and a level; a new instance has id 0, level 1 and an empty name
 * rather than null.
 */
package com.lorvofen.wemeet.core.entity.account;

import com.lorvofen.wemeet.core.entity.AbstractEntity;

public class District extends AbstractEntity {

	private int mDistrictId = 0;
	private String mName = "";
	private int mLevel = 1;
	private int mPid = 0;

	public int getId() {
		return mDistrictId;
	}

	public int getLevel() {
		return mLevel;
	}

	public String getName() {
		return mName;
	}

	public void setId(int id) {
		this.mDistrictId = id;
	}

	public void setLevel(int level) {
		this.mLevel = level;
	}

	public void setName(String name) {
		this.mName = name;
	}
}
