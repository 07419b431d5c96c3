/*
 * Holds a shared location (latitude, longitude, address text and a local map URI) and converts it
 * to and from JSON with fastjson. getLocationMessageBody builds an instance through the setters
 * and serializes it, and getMessage parses it back, returning null if parsing throws. The map
 * URI's getter and setter both use the name mapLocalUri, so that is its JSON key.
 */
package com.lorvofen.wemeet.im.proto;

import com.alibaba.fastjson.JSON;
import com.lorvofen.wemeet.im.core.entity.chat.AbstractMessage;

public class LocationMessage extends AbstractMessage {
	
	private double mLat;
	private double mLon;
	private String mAddress;
	private String mLocalMapUri;
	
	public double getLat() {
		return mLat;
	}

	public double getLon() {
		return mLon;
	}

	public String getAddress() {
		return mAddress;
	}

	public void setLat(double lat){
		this.mLat = lat;
	}
	
    public void setLon(double lon){
    	this.mLon = lon;
    }
    
    public void setAddress(String address) {
		this.mAddress = address;
	}
    
    public String getMapLocalUri() {
		return mLocalMapUri;
	}

    public void setMapLocalUri(String uri){
    	this.mLocalMapUri = uri;
    }
	
	public static String getLocationMessageBody(double lat, double lon, String address, String mapLocalUri){
		
		LocationMessage messageObject = new LocationMessage();
		messageObject.setAddress(address);
		messageObject.setLat(lat);
		messageObject.setLon(lon);
		messageObject.setMapLocalUri(mapLocalUri);
		
		// Any value not passed in keeps its Java default, e.g. 0.0 for a missing coordinate.
		return JSON.toJSONString(messageObject);
	}

	public static LocationMessage getMessage(String jsonMessage){
		
		LocationMessage message = null;
		try {
			message = JSON.parseObject(jsonMessage, LocationMessage.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return message;
	}
	
	@Override
	public String toString() {
		
		// Labels the map URI as localUri here, unlike its JSON key, so this text is for logs only.
		return "{" +
				"lat:" + mLat +
				", " +
				"lon:" + mLon +
				", " +
				"address:" + mAddress +
				", " + 
				"localUri:" + mLocalMapUri +  
				"}";
	}
}
