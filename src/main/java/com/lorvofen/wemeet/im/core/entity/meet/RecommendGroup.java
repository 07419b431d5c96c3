/*
 * Wraps a list of Group objects. The list starts empty, but setGroup replaces it with the caller's
 * list, which may be null.
 */
package com.lorvofen.wemeet.im.core.entity.meet;

import com.lorvofen.wemeet.core.entity.AbstractEntity;

import java.util.ArrayList;
import java.util.List;

public class RecommendGroup extends AbstractEntity {
	protected List<Group> mGroup= new ArrayList<Group>();
	public void setGroup(List<Group> group) {
		mGroup=group;
	}
	public List<Group> getGroup() {
		return mGroup;
	}
	@Override
	public String toString() {
		return "RecommendGroup [mGroup=" + mGroup + "]";
	}
	

}
