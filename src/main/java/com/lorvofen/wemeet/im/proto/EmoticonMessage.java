/*
 * Converts an emoticon's id and display size to and from a JSON string using fastjson.
 * getEmotcionMessageBody fills a new instance through the setters and serializes it, and
 * getMessage parses such a string back, returning null when parsing throws.
 */
package com.lorvofen.wemeet.im.proto;

import com.alibaba.fastjson.JSON;

public class EmoticonMessage {

	private double mWidth;
	private double mHeight;
	private String mEmoticonId;
	
	public double getWidth() {
		return mWidth;
	}

	public double getHeight() {
		return mHeight;
	}
	
	public String getEmoticonId() {
		return mEmoticonId;
	}

	public void setWidth(double width){
		this.mWidth = width;
	}
	
	public void setHeight(double height){
		this.mHeight = height;
	}
	
	public void setEmoticonId(String emoticonId){
		this.mEmoticonId = emoticonId;
	}
	
	public static String getEmotcionMessageBody(double width, double height, String emoticonId){
		
		EmoticonMessage messageObject = new EmoticonMessage();
		messageObject.setEmoticonId(emoticonId);
		messageObject.setWidth(width);
		messageObject.setHeight(height);
		
		// fastjson reads the bean through its getters, so the JSON keys are width, height and
		// emoticonId rather than the m-prefixed field names.
		return JSON.toJSONString(messageObject);
	}

	public static EmoticonMessage getMessage(String messageJsonStr){
		
		EmoticonMessage message = null;
		try {
			message = JSON.parseObject(messageJsonStr, EmoticonMessage.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return message;
	}
	
	@Override
	public String toString() {
		
		// Readable form only: strings are not quoted, so this output is not valid input for
		// getMessage.
		return "{" +
				"width:" + mWidth +
				", " + 
				"height:" + mHeight +
				", " + 
				"emoticonId:" + mEmoticonId + 
				"}";
	}
}
