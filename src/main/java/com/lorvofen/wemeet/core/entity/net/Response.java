/*
 * Holds response parameters in an untyped map with chainable adders and casting getters. Code
 * outside the package can only get an instance through Builder.
 */
package com.lorvofen.wemeet.core.entity.net;

import com.lorvofen.wemeet.core.entity.AbstractEntity;
import com.lorvofen.wemeet.core.entity.Param;

import java.util.HashMap;
import java.util.Map;

public class Response extends Param {
    private Map mParams = new HashMap();

    /**
     * Package-private, so other packages obtain an instance from Builder.getResponse.
     */
    Response() {
    }

    public Response addParam(String key, int val) {
        mParams.put(key, Integer.valueOf(val));
        return this;
    }

    public Response addParam(String key, Object val) {
        mParams.put(key, val);
        return this;
    }

    public Response addParam(String key, String val) {
        mParams.put(key, val);
        return this;
    }

    public Response addParam(String key, boolean val) {
        mParams.put(key, Boolean.valueOf(val));
        return this;
    }

    public boolean getBooleanParam(String key) {
        return ((Boolean) mParams.get(key)).booleanValue();
    }

    public AbstractEntity getEntityParam(String key) {
        return (AbstractEntity) mParams.get(key);
    }

    public int getIntParam(String key) {
        return ((Integer) mParams.get(key)).intValue();
    }

    /**
     * Only addParam(String, Object) can store a Long, because the int adder boxes to Integer.
     */
    public long getLongParam(String key) {
        return ((Long) mParams.get(key)).longValue();
    }

    public Object getObjectParam(String key) {
        return mParams.get(key);
    }

    public Map getParams() {
        return mParams;
    }

    /**
     * This casts rather than converts: a missing key returns null and a non-String value throws
     * ClassCastException.
     */
    public String getStringParam(String key) {
        return (String) mParams.get(key);
    }

    public static class Builder {
        /**
         * Created once per Builder, so repeated getResponse calls return the same instance.
         */
        private Response mResponse = new Response();

        public Response getResponse() {
            return mResponse;
        }
    }
}
