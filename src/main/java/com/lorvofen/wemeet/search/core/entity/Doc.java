/*
 * Plain mutable record for one indexed entry: its original text, its spelled-out form, a channel,
 * a type and a database id, each stored and returned by a matching setter and getter without any
 * checks.
 */
package com.lorvofen.wemeet.search.core.entity;

/**
 * 文档，做持久化用途
 */
public class Doc {
	private String mContent;    //原文
	private String mEnContent;  //全拼
	private int mChannel;

	public void setContent(String content){
		mContent = content;
	}
	
	public void setEnContent(String enContent){
		mEnContent = enContent;
	}

	public void setChannel(int channel){
		mChannel = channel;
	}

	public int getChannel(){
		return mChannel;
	}

	public String getContent(){
		return mContent;
	}

	public String getEnContent(){
		return mEnContent;
	}

	private int mType;

	public void setType(int type){
		mType = type;
	}

	public int getType(){
		return mType;
	}

	private long mDocId;	//数据库id

	public void setDocId(long id){
		mDocId = id;
	}

	public long getDocId(){
		return mDocId;
	}

	/**
	 * The string form lists the content, spelled form, type and id, but not the channel.
	 */
	@Override
	public String toString() {
		return "Doc [mContent=" + mContent + ", mEnContent=" + mEnContent
				+ ", mType=" + mType + ", mDocId=" + mDocId + "]";
	}
}
