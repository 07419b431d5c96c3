/*
 * Mirrors Request as a named parameter map with chained adds and casting getters. Its constructor
 * is private, so instances come only from Response.Builder.
 */
package com.lorvofen.wemeet.im.core.entity.net;

import com.lorvofen.wemeet.core.entity.AbstractEntity;
import com.lorvofen.wemeet.core.entity.Param;

import java.util.HashMap;
import java.util.Map;

public class Response extends Param {
	
	private Map<String, Object> mParams;
	
	private Response() {
		mParams = new HashMap<String, Object>();
	}
	
	/**
	 * int and long values are stored boxed as Integer and Long, so a value added as int must be
	 * read with getIntParam; getLongParam on it throws ClassCastException.
	 */
	public Response addParam(String name, int value) {
		mParams.put(name, value);
		return this;
	}
	
	public long getLongParam(String name) {
		return (Long) mParams.get(name);
	}
	
	public int getIntParam(String name) {
		return (Integer) mParams.get(name);
	}
	
	public Response addParam(String name, String value) {
		mParams.put(name, value);
		return this;
	}
	
	public Response addParam(String name, Object value) {
		mParams.put(name, value);
		return this;
	}
	
	public Response addParam(String name, long value) {
		mParams.put(name, value);
		return this;
	}
	
	public Response addParam(String name, boolean value) {
		mParams.put(name, value);
		return this;
	}
	
	/**
	 * Casts rather than converting, so a non-String value throws and a missing name returns null,
	 * unlike Request's getStringParam.
	 */
	public String getStringParam(String name) {
		return (String) mParams.get(name);
	}
	
	public Object getObjectParam(String name) {
		return mParams.get(name);
	}
	public boolean getBooleanParam(String name) {
		return (Boolean) mParams.get(name);
	}
	public AbstractEntity getEntityParam(String name) {
		return (AbstractEntity) mParams.get(name);
	}
	
	public Map<String, Object> getParams() {
		return mParams;
	}

	/**
	 * Creates one Response up front and returns that same instance from every getResponse call.
	 */
	public static class Builder {
		
		private Response mResponse;
		
		public Builder() {
			mResponse = new Response();
		}
		
		public Response getResponse() {
			return mResponse;
		}
		
	}
}
