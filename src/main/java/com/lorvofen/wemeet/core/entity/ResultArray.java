/*
 * Response entity whose payload is one string, read and written through the children accessors.
 */
package com.lorvofen.wemeet.core.entity;

public class ResultArray extends AbstractEntity {
	
	protected String mChildrenData;
	
	public String getChildren() {
		return mChildrenData;
	}
	
	
	public void setChildren(String children) {
		this.mChildrenData = children;
	}
}
