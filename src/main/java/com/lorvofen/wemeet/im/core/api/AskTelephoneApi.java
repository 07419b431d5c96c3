/*
 * Posts a signed reply for one user id to the reply-ask-telephone endpoint and turns the JSON
 * response into a User that carries the server's code and message.
 */
package com.lorvofen.wemeet.im.core.api;

import android.content.Context;

import com.lorvofen.wemeet.core.entity.Entity;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.util.EntityParser;

import java.util.HashMap;
import java.util.Map;

public class AskTelephoneApi extends BaseApi {
    public AskTelephoneApi(Context application) {
        super(application);
    }

    /**
     * Always sends ret as 1. An empty response, or one with no data body, gives null; otherwise
     * the parsed User is returned with the envelope's code and message copied onto it.
     */
    public User replyAskTelephone(long uid) {
        Map<String, String> params = new HashMap<>();
        params.put("uid", String.valueOf(uid));
        params.put("ret", "1");
        String opt = "/v1/user/reply_ask_telephone/";
        String res = post(opt, buildSignedParams(params), 20000);
        if (!"".equals(res)) {
            Entity<User> rs = EntityParser.parseEntity(res, User.class);
            if (rs == null || rs.getData() == null) {
                return null;
            }
            rs.getData().setCode(rs.getCode());
            rs.getData().setMsg(rs.getMsg());
            return rs.getData();
        }
        return null;
    }
}
