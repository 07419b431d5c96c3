/*
 * Fetches and creates invite codes through the signed API. Lookups go out as signed GET query
 * strings with a 20-second timeout, and creation goes out as a signed POST. Each method parses the
 * JSON reply into its entity, copies the envelope's code and message onto that entity, passes the
 * code to handleLoginError and returns the entity. It returns null when the reply is empty or
 * carries no data.
 */
package com.lorvofen.wemeet.im.core.api;

import android.content.Context;

import com.lorvofen.wemeet.core.entity.Entity;
import com.lorvofen.wemeet.im.core.entity.meet.Invite;
import com.lorvofen.wemeet.im.core.entity.meet.InviteCode;
import com.lorvofen.wemeet.im.core.entity.meet.InviteCodes;
import com.lorvofen.wemeet.im.util.EntityParser;
import com.lorvofen.wemeet.im.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class InviteApi extends BaseApi {
    public InviteApi(Context application) {
        super(application);
    }

    /**
     * Besides parsing, this fills in fields the reply leaves out: the queried code is written back
     * onto the nested invite code, that code's creator becomes the invite's member, and the group
     * gets an add time.
     */
    public Invite getInvite(String invite_code) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("invite_code", invite_code);
        String query = buildSignedQuery(params);
        String opt = "/v1/invite/get_invite/";
        String url = buildUrl(opt, query);
        String res = http.get(application, url, 20000);
        if (!"".equals(res)) {
            Entity<Invite> entity = EntityParser.parseEntity(res, Invite.class);
            if (entity == null || entity.getData() == null) {
                return null;
            }
            entity.getData().setCode(entity.getCode());
            entity.getData().setMsg(entity.getMsg());
            Logger.logInfo("--> get invite:" + entity.getData());
            // The nested code object may be absent from the reply, so each write into it is
            // guarded by a null check.
            if (entity.getData().getInviteCode() != null) {
                entity.getData().getInviteCode().setInvite_code(invite_code);
            }
            if (entity.getData().getInviteCode() != null && entity.getData().getInviteCode().getCreator() != null) {
                entity.getData().setMember(entity.getData().getInviteCode().getCreator());
            }
            // A positive server add time is copied to the group; zero or a negative value falls
            // back to the device clock in milliseconds, e.g. addTime 0 gives the group
            // System.currentTimeMillis().
            if (entity.getData().getGroup() != null && entity.getData().getAddTime() > 0) {
                entity.getData().getGroup().setAddTime(entity.getData().getAddTime());
            } else if (entity.getData().getGroup() != null) {
                entity.getData().getGroup().setAddTime(System.currentTimeMillis());
            }
            handleLoginError(entity.getCode());
            return entity.getData();
        }

        return null;
    }

    /**
     * 按群组拿邀请码
     */
    public InviteCodes getInviteCodesByGroup(long groupId, int type) {
        // group_id and group_type are the only parameters sent, and the reply is parsed as
        // InviteCodes.
        Map<String, String> params = new HashMap<String, String>();
        params.put("group_id", String.valueOf(groupId));
        params.put("group_type", String.valueOf(type));
        String query = buildSignedQuery(params);
        String opt = "/v1/invite/get_by_group/";
        String url = buildUrl(opt, query);
        String res = http.get(application, url, 20000);
        if (!"".equals(res)) {
            Entity<InviteCodes> entity = EntityParser.parseEntity(res, InviteCodes.class);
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
     * 创建邀请码
     */
    public InviteCode createInvite(long groupId, int type, int role, int second) {
        // The four arguments map to group_id, group_type, level and valid_second; note that role
        // goes out under the name level.
        Map<String, String> params = new HashMap<String, String>();
        params.put("group_id", String.valueOf(groupId));
        params.put("group_type", String.valueOf(type));
        params.put("level", String.valueOf(role));
        params.put("valid_second", String.valueOf(second));
        String opt = "/v1/invite/create_invite/";
        String res = post(opt, buildSignedParams(params), 20000);
        if (!"".equals(res)) {
            Entity<InviteCode> rs = EntityParser.parseEntity(res, InviteCode.class);
            if (rs == null || rs.getData() == null)
                return null;
            rs.getData().setCode(rs.getCode());
            rs.getData().setMsg(rs.getMsg());
            handleLoginError(rs.getCode());
            return rs.getData();
        }
        return null;
    }
}
