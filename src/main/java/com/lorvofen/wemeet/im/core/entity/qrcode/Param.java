/*
 * Carries a card or invite payload (type, result, gtype) and converts it to and from a link
 * string. toString writes the three fields as a JSON object whose values are all quoted strings,
 * base64-encodes that text through CommonUtils and prefixes WeMeetApplication.jumpHost plus "/p/".
 * parse reverses those steps and lets fastjson fill a new Param through its setters.
 */
package com.lorvofen.wemeet.im.core.entity.qrcode;

import com.alibaba.fastjson.JSON;
import com.lorvofen.wemeet.im.util.CommonUtils;
import com.lorvofen.wemeet.preference.WeMeetApplication;

public class Param {
    private int mType;
    private String mResult;
    private int mGroupType;
    private static final String JUMP_URI = "/p/";
    public static final int TYPE_USER_CARD = 1;
    public static final int TYPE_GROUP_CARD = 2;
    public static final int TYPE_INVITE_CODE = 3;
    public static final int TYPE_INVITE_GAME = 4;

    public int getGtype() {
        return mGroupType;
    }

    public void setGtype(int type) {
        this.mGroupType = type;
    }

    public void setType(int type) {
        this.mType = type;
    }

    public int getType() {
        return mType;
    }

    public void setResult(String result) {
        this.mResult = result;
    }

    public String getResult() {
        return mResult;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("\"type\":\"" + mType + "\",");
        builder.append("\"result\":\"" + mResult + "\",");
        builder.append("\"gtype\":\"" + mGroupType + "\"");
        builder.append("}");
        return WeMeetApplication.jumpHost + JUMP_URI + CommonUtils.base64Encode(builder.toString());
    }

    /**
     * Returns null when the text lacks jumpHost, when decoding yields null, or when any step
     * throws; the host-plus-"/p/" prefix is removed with replace, and whatever remains is decoded
     * as the JSON.
     */
    public static Param parse(String result) {
        try {
            if (result.contains(WeMeetApplication.jumpHost)) {
                String uri = result.replace(WeMeetApplication.jumpHost + JUMP_URI, "");
                String json = CommonUtils.base64Decode(uri);
                if (json != null) {
                    // fastjson fills the new object through its setters, so the keys type, result
                    // and gtype reach setType, setResult and setGtype.
                    return JSON.parseObject(json, Param.class);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
