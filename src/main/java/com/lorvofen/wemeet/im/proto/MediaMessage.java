/*
 * Describes an audio, video or photo attachment as a bean that is serialized to JSON with
 * fastjson. Each static builder creates a new instance, sets only the fields its media type uses,
 * and serializes it, so every other field keeps its Java default of 0 or null in the JSON.
 * getMessage parses such a string back and returns null when parsing throws. toString lists the
 * declared fields through reflection.
 */
package com.lorvofen.wemeet.im.proto;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Field;

public class MediaMessage {
	
	private String mFileName;
	private String mFileMd5;
	private String mLocalPath;
	private String mRemotePath;
	private long mTotalBytes;
	private long mProcessBytes;
	/**
	 * Only the audio builder sets this; the video and photo builders set mBurnLength instead.
	 */
	private int mRecordLength;
	private int mBurnLength;

	private String mForward;
	private String mSfkey;

	public int getRecordLength() {
		return mRecordLength;
	}
	
	public void setRecordLength(int recordtime){
		this.mRecordLength = recordtime;
	}
	

	public void setTotalBytes(long totalBytes){
		this.mTotalBytes = totalBytes;
	}
	
	public long getTotalBytes(){
		return mTotalBytes;
	}
	
	public void setProcessBytes(long processBytes){
		this.mProcessBytes = processBytes;
	}
	
	public long getProcessBytes(){
		return mProcessBytes;
	}
	
	public String getLocalPath() {
		return mLocalPath;
	}
	
	public String getLocalUriString(){
		return "file://" + mLocalPath;
	}

	public void setLocalPath(String localPath){
		this.mLocalPath = localPath;
	}
	
	public String getRemotePath() {
		return mRemotePath;
	}
	
	public void setRemotePath(String remotePath){
		this.mRemotePath = remotePath;
	}
	
	/**
	 * Applies the same local-file prefix to the remote path as well.
	 */
	public String getRemoteUriString(){
		return "file://" + mRemotePath;
	}

	public String getFileName() {
		return mFileName;
	}

	public void setFileName(String fileName){
		this.mFileName = fileName;
	}
	
	public String getFileMd5() {
		return mFileMd5;
	}
	
	public void setFileMd5(String fileMd5){
		this.mFileMd5 = fileMd5;
	}
	

	public String getForward() {
		return mForward;
	}
	
	public void setForward(String forward){
		this.mForward = forward;
	}
	


	public String getSfkey() {
		return mSfkey;
	}
	
	public void setSfkey(String sfkey){
		this.mSfkey = sfkey;
	}
	

	public static String getAudioMessageBody(String localPath, String filename, String recordLength,
			String remotePath, String md5){
		
		MediaMessage messageObject = new MediaMessage();
		messageObject.setFileMd5(md5);
		messageObject.setFileName(filename);
		messageObject.setLocalPath(localPath);
		messageObject.setRemotePath(remotePath);
		// A null or empty length becomes 0; otherwise the string is parsed, e.g. "15" gives 15,
		// and non-numeric text throws NumberFormatException to the caller.
		if(recordLength != null && !recordLength.equals("")){
			messageObject.setRecordLength(Integer.valueOf(recordLength));
		}else{
			messageObject.setRecordLength(0);
		}
		
		
		return JSON.toJSONString(messageObject);
	}
	


	public static String getVideoMessageBody(String localPath, String filename, String burn,
			String remotePath, String md5){
		
		MediaMessage messageObject = new MediaMessage();
		messageObject.setFileMd5(md5);
		messageObject.setFileName(filename);
		messageObject.setLocalPath(localPath);
		messageObject.setRemotePath(remotePath);
		// burn is parsed with no empty check, so null or "" throws NumberFormatException and no
		// body is built.
		messageObject.setBurnLength(Integer.valueOf(burn));
		
		return JSON.toJSONString(messageObject);
	}
	
	/**
	 * Same as the video builder above, and also stores forward and sfkey.
	 */
	public static String getVideoMessageBody(String localPath, String filename, String burn,
			String remotePath, String md5, String forward, String sfkey){
		
		MediaMessage messageObject = new MediaMessage();
		messageObject.setFileMd5(md5);
		messageObject.setFileName(filename);
		messageObject.setLocalPath(localPath);
		messageObject.setRemotePath(remotePath);
		messageObject.setBurnLength(Integer.valueOf(burn));
		messageObject.setForward(forward);
		messageObject.setSfkey(sfkey);
		return JSON.toJSONString(messageObject);
	}
	/**
	 * Byte counts arrive as strings and are parsed as int before widening to long, so a value
	 * above Integer.MAX_VALUE throws NumberFormatException; burn length stays 0.
	 */
	public static String getPhotoMessageBody(String localPath, String filename, String processBytes,
			String totalBytes, String remotePath, String md5){
		
		MediaMessage messageObject = new MediaMessage();
		messageObject.setFileMd5(md5);
		messageObject.setFileName(filename);
		messageObject.setLocalPath(localPath);
		messageObject.setRemotePath(remotePath);
		messageObject.setTotalBytes(Integer.valueOf(totalBytes));
		messageObject.setProcessBytes(Integer.valueOf(processBytes));
		
		return JSON.toJSONString(messageObject);
	}
	
	/**
	 * Here burn is already an int, so only the two byte counts can fail to parse.
	 */
	public static String getPhotoMessageBody(String localPath, String filename, String processBytes,
			String totalBytes, String remotePath, String md5, int burn){
		
		MediaMessage messageObject = new MediaMessage();
		messageObject.setFileMd5(md5);
		messageObject.setFileName(filename);
		messageObject.setLocalPath(localPath);
		messageObject.setBurnLength(burn);
		messageObject.setRemotePath(remotePath);
		messageObject.setTotalBytes(Integer.valueOf(totalBytes));
		messageObject.setProcessBytes(Integer.valueOf(processBytes));
		
		return JSON.toJSONString(messageObject);
	}
	
	/**
	 * Same as the previous photo builder, and also stores forward and sfkey.
	 */
	public static String getPhotoMessageBody(String localPath, String filename, String processBytes,
			String totalBytes, String remotePath, String md5, int burn, String forward, String sfkey){
		
		MediaMessage messageObject = new MediaMessage();
		messageObject.setFileMd5(md5);
		messageObject.setFileName(filename);
		messageObject.setLocalPath(localPath);
		messageObject.setBurnLength(burn);
		messageObject.setRemotePath(remotePath);
		messageObject.setTotalBytes(Integer.valueOf(totalBytes));
		messageObject.setProcessBytes(Integer.valueOf(processBytes));
		messageObject.setForward(forward);
		messageObject.setSfkey(sfkey);
		return JSON.toJSONString(messageObject);
	}
	
	public void setBurnLength(int burn){
		this.mBurnLength = burn;
	}
	
	public int getBurnLength(){
		return mBurnLength;
	}
	
	
	public static MediaMessage getMessage(String mediaMessage){
		
		MediaMessage message = null;
		try {
			// Keys the builders did not write fall back to the field defaults on parsing.
			message = JSON.parseObject(mediaMessage, MediaMessage.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return message;
	}
	
	@Override
	public String toString() {
		Class<? extends MediaMessage> clazz = this.getClass();
		// getDeclaredFields returns only fields declared by the runtime class, in no guaranteed
		// order.
		Field[] fields = clazz.getDeclaredFields();
		
		StringBuilder sbuilder = new StringBuilder();
		
		for(Field field:fields){
			try {
				sbuilder.append(field.getName())
				.append("->")
				.append(field.get(this))
				.append(", ");
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		
		// The substring drops the trailing ", " left after the last field, e.g. "mFileName->a.jpg,
		// mFileMd5->null, " becomes "mFileName->a.jpg, mFileMd5->null".
		return "{" + 
				clazz.getSimpleName() + 
				":" +
				"[" +
				sbuilder.substring(0,sbuilder.length() - 2) +
				"]" +  
				"}";
	}
}
