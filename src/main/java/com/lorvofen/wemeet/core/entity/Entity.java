/*
 * Generic response entity that carries one typed payload, a list of them, or both, on top of the
 * inherited code and message.
 */
package com.lorvofen.wemeet.core.entity;

import java.util.List;

public class Entity<T> extends AbstractEntity {

	protected T mData;
	protected List<T> mDatas;

	public T getData() {
		return this.mData;
	}

	public List<T> getDatas() {
		return this.mDatas;
	}

	public void setData(T data) {
		this.mData = data;
	}

	public void setDataArray(List<T> data) {
		this.mDatas = data;
	}
}
