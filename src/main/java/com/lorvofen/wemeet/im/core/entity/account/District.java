/*
 * Plain data holder for one administrative region with a numeric id, a name and a level. The level
 * defaults to 1 and the name to an empty string rather than null.
 */
package com.lorvofen.wemeet.im.core.entity.account;

import com.lorvofen.wemeet.core.entity.AbstractEntity;

public class District extends AbstractEntity {

    private int mDistrictId = 0; //行政区域ID
    private String mName = "";      //行政区域名称
    private int mLevel = 1;     //行政级别
    private int mPid = 0;      //上级行政区域ID

    public void setId(int id){
        this.mDistrictId = id;
    }

    public int getId(){
        return mDistrictId;
    }

    public void setName(String name){
        this.mName = name;
    }

    public String getName(){
        return mName;
    }

    public void setLevel(int level){
        this.mLevel = level;
    }

    public int getLevel(){
        return mLevel;
    }
}
