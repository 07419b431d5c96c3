/*
 * Holds the body of a location chat message as JSON text. getLocationMessageBody fills
 * coordinates, address and a local map URI and serializes the object with fastjson, and getMessage
 * parses such text back.
 */
package com.lorvofen.wemeet.proto;

import com.alibaba.fastjson.JSON;
import com.lorvofen.wemeet.core.entity.chat.AbstractMessage;

public class LocationMessage extends AbstractMessage
{

	/**
	 * 消息体
	 */
	private double mLat;
	private double mLon;
	private String mAddress;
	private String mLocalMapUri;
	
	
	
	
	
	public static String getLocationMessageBody(double lat, double lon, String address, String mapLocalUri) 
	{
		LocationMessage locationMessage = new LocationMessage();
		locationMessage.setAddress(address);
		locationMessage.setLat(lat);
		locationMessage.setLon(lon);
		locationMessage.setMapLocalUri(mapLocalUri);
		// fastjson writes bean properties found through the getters, so the keys follow names such
		// as lat and mapLocalUri rather than the m-prefixed fields.
		return JSON.toJSONString(locationMessage);
	}
	public static LocationMessage getMessage(String msgBody)
	{
		LocationMessage message = null;
		try
		{
			// Malformed text is printed and null is returned, so callers must check for null.
			message = JSON.parseObject(msgBody, LocationMessage.class);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return message;
	}



	public String getAddress() 
	{
		return mAddress;
	}

	public double getLat() 
	{
		return mLat;
	}

	
	public double getLon() 
	{
		return mLon;
	}
	
	
	public String getMapLocalUri() {
		return mLocalMapUri;
	}

	public void setAddress(String address)
	{
		this.mAddress = address;
	}
	public void setLat(double lat)
	{
		this.mLat = lat;
	}

	public void setLon(double lon)
	{
		this.mLon = lon;
	}
	
	
	public void setMapLocalUri(String uri)
	{
		this.mLocalMapUri = uri;
	}
	
	
	@Override
	public String toString() {
		// For lat 31.2 and lon 121.5 the text begins "{lat:31.2, lon:121.5, address:".
		return "{lat:"+mLat+", lon:"+mLon+", address:" + mAddress+ ", localUri:"+mLocalMapUri+"}";
	}
	
	

}
