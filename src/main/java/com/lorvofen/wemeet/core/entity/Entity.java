package com.lorvofen.wemeet.core.entity;

import java.util.List;

/**
 * Carries a single object in mData or a list in mDatas; each has its own setter, and nothing ties
 * the two together.
 */
public class Entity extends AbstractEntity {

	protected Object mData;
	protected List mDatas;

	public Object getData() {
		return this.mData;
	}

	public List getDatas() {
		return this.mDatas;
	}

	public void setData(Object data) {
		this.mData = data;
	}

	public void setDataArray(List data) {
		this.mDatas = data;
	}
}
