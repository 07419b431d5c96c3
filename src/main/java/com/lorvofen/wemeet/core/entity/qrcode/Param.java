/*
 * Converts QR code text to a type and result pair and back. parse strips the jump prefix, decrypts
 * the rest with DateUtils and maps the JSON onto a Param, while toString builds the JSON, encrypts
 * it and prepends the same prefix.
 */
package com.lorvofen.wemeet.core.entity.qrcode;

import com.alibaba.fastjson.JSON;
import com.lorvofen.wemeet.utils.DateUtils;

public class Param {

    private static final String JUMP_URI = "/p/";
    public static final int TYPE_INVITE_CODE = 2;
    public static final int TYPE_USER_CARD = 1;
    private String mResult;
    private int mType;

    /**
     * Returns null when the text lacks the jump host, when decryption yields null, or when
     * anything throws, including a null argument.
     */
    public static Param parse(String data) {
        Param param;
        try {
            if (data.contains("http://jump.qrcode.example")) {
                data = data.replace("http://jump.qrcode.example/p/", "");
                data = DateUtils.decrypt(data);
                if (data != null) {
                    param = (Param) JSON.parseObject(data, Param.class);
                    return param;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        param = null;
        return param;
    }

    public String getResult() {
        return mResult;
    }

    public int getType() {
        return mType;
    }

    public void setResult(String result) {
        mResult = result;
    }

    public void setType(int type) {
        mType = type;
    }

    @Override
    public String toString() {
        // The type is written as a quoted string, such as "2" for TYPE_INVITE_CODE.
        return "http://jump.qrcode.example/p/" + DateUtils.encrypt("{\"type\":\"" + mType + "\",\"result\":\"" + mResult
                + "\"}");
    }
}
