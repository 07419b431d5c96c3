/*
 * Collects network request parameters in one untyped map, using chainable typed adders and casting
 * getters to read them back. Each getter casts to the type its adder stored, so a key must be read
 * with the getter that matches how it was added. Adding a key again replaces its earlier value.
 */
package com.lorvofen.wemeet.core.entity.net;

import com.lorvofen.wemeet.core.entity.Param;
import com.lorvofen.wemeet.core.entity.meet.Child;
import com.lorvofen.wemeet.core.entity.meet.Member;

import java.util.HashMap;
import java.util.Map;

/**
 * 网络请求参数
 */
public class Request extends Param {
    /**
     * A raw map keyed by parameter name; its values are boxed primitives, strings, Child, Member
     * or any object.
     */
    private Map mParams = new HashMap();

    public Request addChildParam(String key, Child val) {
        mParams.put(key, (Object) val);
        return this;
    }

    public Request addMemberParam(String key, Member val) {
        mParams.put(key, (Object) val);
        return this;
    }

    /**
     * The int is boxed to Integer, so getIntParam reads it back but getLongParam on the same key
     * throws ClassCastException.
     */
    public Request addParam(String key, int val) {
        mParams.put(key, Integer.valueOf(val));
        return this;
    }

    public Request addParam(String key, Double val) {
        mParams.put(key, (Object) val);
        return this;
    }

    public Request addParam(String key, Long val) {
        mParams.put(key, (Object) val);
        return this;
    }

    public Request addParam(String key, Object val) {
        mParams.put(key, (Object) val);
        return this;
    }

    public Request addParam(String key, String val) {
        mParams.put(key, val);
        return this;
    }

    public Request addParam(String key, boolean val) {
        mParams.put(key, Boolean.valueOf(val));
        return this;
    }

    /**
     * A missing key makes the unboxing throw NullPointerException; the double, int and long
     * getters behave the same way.
     */
    public boolean getBooleanParam(String key) {
        return ((Boolean) mParams.get(key)).booleanValue();
    }

    public Child getChildParam(String key) {
        return (Child) mParams.get(key);
    }

    public double getDoubleParm(String key) {
        return ((Double) mParams.get(key)).doubleValue();
    }

    public int getIntParam(String key) {
        return ((Integer) mParams.get(key)).intValue();
    }

    public long getLongParam(String key) {
        return ((Long) mParams.get(key)).longValue();
    }

    public Member getMemberParam(String key) {
        return (Member) mParams.get(key);
    }

    public Object getObjParam(String key) {
        return mParams.get(key);
    }

    public Object getObjectParam(String key) {
        return mParams.get(key);
    }

    /**
     * Returns the live map, so changes made through it show in later getter calls.
     */
    public Map getParams() {
        return mParams;
    }

    /**
     * Unlike the other getters, this one converts any value with String.valueOf, so a missing key
     * gives the string "null" and an Integer 5 gives "5".
     */
    public String getStringParam(String key) {
        return String.valueOf(mParams.get(key));
    }
}
