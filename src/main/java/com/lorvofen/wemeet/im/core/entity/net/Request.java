/*
 * Collects named parameters of mixed types in one map through chained addParam calls, then reads
 * them back with typed getters that cast the stored value. Every add method writes to the same
 * map, so a repeated name overwrites the earlier value. The getters expect the caller to ask for
 * the type that was stored.
 */
package com.lorvofen.wemeet.im.core.entity.net;

import com.lorvofen.wemeet.core.entity.Param;
import com.lorvofen.wemeet.im.core.entity.meet.Child;
import com.lorvofen.wemeet.im.core.entity.meet.Member;

import java.util.HashMap;
import java.util.Map;

public class Request extends Param {
	
	private Map<String, Object> mParams;
	
	public Request() {
		mParams = new HashMap<String, Object>();
	}

	/**
	 * The int is boxed to Integer, so it must be read back with getIntParam; getLongParam on it
	 * throws ClassCastException.
	 */
	public Request addParam(String name, int value) {
		mParams.put(name, value);
		return this;
	}
	/**
	 * A missing name unboxes null and throws NullPointerException, and a value of another type
	 * throws ClassCastException.
	 */
	public int getIntParam(String name) {
		return (Integer) mParams.get(name);
	}
	public Object getObjParam(String name) {
		return mParams.get(name);
	}
	public Child getChildParam(String name) {
		return (Child) mParams.get(name);
	}
	public Member getMemberParam(String name) {
		return (Member) mParams.get(name);
	}
	public Request addParam(String name, String value) {
		mParams.put(name, value);
		return this;
	}
	public Request addParam(String name, Double value) {
		mParams.put(name, value);
		return this;
	}
	public Request addParam(String name, Object value) {
		mParams.put(name, value);
		return this;
	}
	public Request addParam(String name, Long value) {
		mParams.put(name, value);
		return this;
	}
	
	public Request addChildParam(String name, Child value) {
		mParams.put(name, value);
		return this;
	}
	public Request addMemberParam(String name, Member value) {
		mParams.put(name, value);
		return this;
	}
	public Request addParam(String name, boolean value) {
		mParams.put(name, value);
		return this;
	}
	
	/**
	 * Unlike the other getters this never casts: String.valueOf turns any stored value into text,
	 * so 5 becomes "5" and a missing name becomes "null".
	 */
	public String getStringParam(String name) {
		return String.valueOf(mParams.get(name));
	}
	
	public Object getObjectParam(String name) {
		return mParams.get(name);
	}
	public boolean getBooleanParam(String name) {
		return (Boolean) mParams.get(name);
	}
	
	/**
	 * Returns the live map, so changes made through it show up in later getter calls.
	 */
	public Map<String, Object> getParams() {
		return mParams;
	}
	public long getLongParam(String name) {
		return (Long) mParams.get(name);
	}
	public double getDoubleParm(String name){
		return (Double) mParams.get(name);
	}
	
}
