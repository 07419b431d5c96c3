/*
 * Holds a key and an upload token as a serializable entity. Each has a plain getter and setter,
 * and toString prints both values. Nothing here checks or derives either field.
 */
package com.lorvofen.wemeet.story.core.entity.qiniu;

import com.lorvofen.wemeet.core.entity.AbstractEntity;

import java.io.Serializable;

public class Certificate extends AbstractEntity implements Serializable {

    /**
     * The labels printed here (mKey, mUptokenr) differ from the field names, so log output shows
     * those labels for key and uptoken.
     */
    @Override
    public String toString() {
        return "Certificate{" +
                "mKey='" + key + '\'' +
                ", mUptokenr='" + uptoken + '\'' +
                '}';
    }

    private static final long serialVersionUID = 8042739123432323506L;
    protected String key;
    protected String uptoken;


    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getUptoken() {
        return uptoken;
    }

    public void setUptoken(String uptoken) {
        this.uptoken = uptoken;
    }
}
