/*
 * Looks up a user by name and a group by id through signed GET requests with a 20-second timeout.
 * Each JSON reply is parsed into a User or a Group, with the envelope's code and message copied on
 * and the code passed to handleLoginError.
 */
package com.lorvofen.wemeet.im.core.api;

import android.content.Context;

import com.lorvofen.wemeet.core.entity.Entity;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.util.CommonUtils;
import com.lorvofen.wemeet.im.util.EntityParser;

import java.util.HashMap;
import java.util.Map;

public class SearchApi extends BaseApi {
    public SearchApi(Context application) {
        super(application);
    }

    /**
     * 搜索用户
     */
    public User searchUser(String uid) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", CommonUtils.urlEncode(uid));
        String query = buildSignedQuery(params);
        String opt = "/v1/user/search_user/";
        String url = buildUrl(opt, query);
        String res = http.get(application, url, 20000);
        if (!"".equals(res)) {
            Entity<User> entity = EntityParser.parseEntity(res, User.class);
            if (entity == null || entity.getData() == null)
                return null;
            entity.getData().setCode(entity.getCode());
            entity.getData().setMsg(entity.getMsg());
            handleLoginError(entity.getCode());
            return entity.getData();
        }
        return null;
    }

    /**
     * 获取组信息
     */
    public Group getGroupInfo(long gid, int category) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("group_id", String.valueOf(gid));
        params.put("gtype", String.valueOf(category));
        String query = buildSignedQuery(params);
        String opt = "/v1/group/get_group_info";
        String url = buildUrl(opt, query);
        String res = http.get(application, url, 20000);
        if (!"".equals(res)) {
            Entity<Group> entity = EntityParser.parseEntity(res, Group.class);
            if (entity == null || entity.getData() == null)
                return null;
            entity.getData().setCode(entity.getCode());
            entity.getData().setMsg(entity.getMsg());
            handleLoginError(entity.getCode());
            return entity.getData();
        }
        return null;
    }
}
