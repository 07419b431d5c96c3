/*
 * Collects the invite codes of one group, identified by a group id, into a list that setInvitecode
 * appends to. getInviteCode returns the first code, or null when the list is empty.
 */
package com.lorvofen.wemeet.im.core.entity.meet;

import com.lorvofen.wemeet.core.entity.AbstractEntity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class InviteCodes extends AbstractEntity {
	
	protected List<InviteCode> mInviteCodes = new ArrayList<InviteCode>();
	protected long mGroupId;
	protected int mGroupType;
	
	
	public void setGroup_id(long gid){
		this.mGroupId = gid;
	}
	
	public long getGroupId(){
		return mGroupId;
	}
	
	/**
	 * Appends rather than replaces, so calling it twice keeps both batches in order.
	 */
	public void setInvitecode(InviteCode[] codes){
		for(InviteCode code : codes){
			mInviteCodes.add(code);
		}
	}
	
	public InviteCode getInviteCode(){
		Iterator<InviteCode> it = mInviteCodes.iterator();
		return it.hasNext() ? it.next() : null;
	}
	
	public List<InviteCode> getInviteCodes(){
		return this.mInviteCodes;
	}
	
	@Override
	public String toString() {
		// Lists this class's own declared fields reflectively, printing each as name->value and
		// cutting off the last separator.
		Field[] fields = this.getClass().getDeclaredFields();
		StringBuilder sb = new StringBuilder();
		for(Field field : fields){
			try {
				sb.append(field.getName());
				sb.append("->");
				sb.append(field.get(this));
				sb.append(", ");
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		String className = this.getClass().getSimpleName();
		return "{"+className+":["+sb.substring(0, sb.length() - 2)+"]}";
	}
}
