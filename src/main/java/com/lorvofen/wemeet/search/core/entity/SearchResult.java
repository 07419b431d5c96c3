/*
 * Holds one search hit: the matched text and its spelled-out form, the matched entity, and that
 * entity's local id, type and channel. The search screen reads the type to decide where category
 * headers go and the channel to pick a row layout. It reads the entity back through the typed
 * getters.
 */
package com.lorvofen.wemeet.search.core.entity;

import com.lorvofen.wemeet.core.entity.AbstractEntity;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.meet.Group;

import java.io.Serializable;

public class SearchResult extends AbstractEntity implements Serializable{
	private static final long serialVersionUID = 982420247759533912L;
	
	protected String	mMatchDoc;		//匹配原文
	protected String	mMatchEnDoc;	//匹配拼音
	/**
	 * Set through setResult and read back only by the two typed getters below, which check its
	 * runtime class.
	 */
	protected AbstractEntity mResult;	//实体数据
	protected long		mResultLocalID;	//数据库ID
	protected int		mResultType;	//实体数据类型
	protected int 		mResultChannel; 

	public void setMatchDoc(String doc){
		mMatchDoc = doc;
	}
	
	public void setMatchEnDoc(String enDoc){
		mMatchEnDoc = enDoc;
	}

	public String getMatchDoc(){
		return mMatchDoc;
	}

	public String getMatchEnDoc(){
		return mMatchEnDoc;
	}

	public void setResultLocalId(long resultId){
		mResultLocalID = resultId;
	}

	public void setResultChannel(int resultChannel){
		mResultChannel = resultChannel;
	}

	public int getResultChannel(){
		return mResultChannel;
	}

	public void setResultType(int resultType){
		mResultType = resultType;
	}

	public int getResultType(){
		return mResultType;
	}

	public long getResultLocalId(){
		return mResultLocalID;
	}	

	public void setResult(AbstractEntity result){
		mResult = result;
	}

	/**
	 * Returns the entity only when it is a User; for a Group, another entity or an unset result it
	 * returns null.
	 */
	public User getResultUser() {
		if(mResult instanceof User){
			return (User)mResult;
		}
		return null;
	}	
	/**
	 * Returns the entity only when it is a Group, and null otherwise, including when nothing was
	 * set.
	 */
	public Group getResultGroup(){
		if(mResult instanceof Group){
			return (Group) mResult;
		}
		return null;
	}

	/**
	 * The string form shows only the entity, local id and type, not the matched texts or the
	 * channel.
	 */
	@Override
	public String toString() {
		return "SearchResult [mResult=" + mResult + ", mResultLocalID="
				+ mResultLocalID + ", mResultType=" + mResultType + "]";
	}
}
