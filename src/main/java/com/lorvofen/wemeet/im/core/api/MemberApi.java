/*
 * Joins, leaves and manages members of orgs and families through signed POSTs with a 20-second
 * timeout. Every method except joinOrgByCode builds its own parameter map, posts it and applies
 * one parsing routine. An empty reply or a missing data body gives null; otherwise the envelope's
 * code and message are copied onto the entity, the code goes to handleLoginError and the entity is
 * returned. joinOrgByCode only forwards to joinOrg. Org and family calls differ mainly in path and
 * in whether org_id or family_id is sent.
 */
package com.lorvofen.wemeet.im.core.api;

import android.content.Context;

import com.lorvofen.wemeet.core.entity.Entity;
import com.lorvofen.wemeet.core.entity.Result;
import com.lorvofen.wemeet.im.core.entity.meet.Join;
import com.lorvofen.wemeet.im.util.EntityParser;

import java.util.HashMap;
import java.util.Map;

public class MemberApi extends BaseApi {
    public MemberApi(Context application) {
        super(application);
    }

    /**
     * The icon argument is sent as child_id, and familyId is sent as family_id even though the
     * path is the org join. Both are converted with String.valueOf, so 0 goes out as "0".
     */
    public Join joinOrg(long orgId, String code, long familyId, int icon) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("child_id", String.valueOf(icon));
        params.put("family_id", String.valueOf(familyId));
        params.put("invite_code", code);
        params.put("org_id", String.valueOf(orgId));
        String opt = "/v1/org/join_member/";
        // The signed parameters are built from the map just filled, so every key must be set
        // before this call.
        String res = post(opt, buildSignedParams(params), 20000);
        if (!"".equals(res)) {
            Entity<Join> entity = EntityParser.parseEntity(res, Join.class);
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
     * Delegates with familyId and icon both set to 0, so the request still carries family_id=0 and
     * child_id=0 instead of leaving them out.
     */
    public Join joinOrgByCode(String code, long gid) {
        return joinOrg(gid, code, 0, 0);
    }

    /**
     * Here gid is the family id. The reply is parsed as Join, as in joinOrg, but neither org_id
     * nor child_id is sent.
     */
    public Join joinFamily(String code, long gid) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("family_id", String.valueOf(gid));
        params.put("invite_code", code);
        String opt = "/v1/family/join_member/";
        String res = post(opt, buildSignedParams(params), 20000);
        if (!"".equals(res)) {
            Entity<Join> entity = EntityParser.parseEntity(res, Join.class);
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
     * Only org_id is sent; unlike deleteOrgMember, no member uid is part of the request.
     */
    public Result exitOrg(long orgId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("org_id", String.valueOf(orgId));
        String opt = "/v1/org/exit_member/";
        String res = post(opt, buildSignedParams(params), 20000);
        if (!"".equals(res)) {
            Entity<Result> entity = EntityParser.parseEntity(res, Result.class);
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
     * Family counterpart of exitOrg, sending only family_id to /v1/family/exit_member/.
     */
    public Result exitFamily(long familyId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("family_id", String.valueOf(familyId));
        String opt = "/v1/family/exit_member/";
        String res = post(opt, buildSignedParams(params), 20000);
        if (!"".equals(res)) {
            Entity<Result> entity = EntityParser.parseEntity(res, Result.class);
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
     * The parameter order is uid then orgId, the reverse of addOrgAdmin and removeOrgAdmin, which
     * take orgId first. Both are long, so a swapped call site still compiles.
     */
    public Result deleteOrgMember(long uid, long orgId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("member_uid", String.valueOf(uid));
        params.put("org_id", String.valueOf(orgId));
        String opt = "/v1/org/delete_member/";
        String res = post(opt, buildSignedParams(params), 20000);
        if (!"".equals(res)) {
            Entity<Result> entity = EntityParser.parseEntity(res, Result.class);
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
     * Same shape as deleteOrgMember, with family_id in place of org_id; uid is sent as member_uid.
     */
    public Result deleteFamilyMember(long uid, long familyId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("member_uid", String.valueOf(uid));
        params.put("family_id", String.valueOf(familyId));
        String opt = "/v1/family/delete_member/";
        String res = post(opt, buildSignedParams(params), 20000);
        if (!"".equals(res)) {
            Entity<Result> entity = EntityParser.parseEntity(res, Result.class);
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
     * Posts org_id and member_uid to /v1/org/add_admin/ and parses the reply as Result, like the
     * exit and delete calls.
     */
    public Result addOrgAdmin(long orgId, long memberUid) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("org_id", String.valueOf(orgId));
        params.put("member_uid", String.valueOf(memberUid));
        String opt = "/v1/org/add_admin/";
        String res = post(opt, buildSignedParams(params), 20000);
        if (!"".equals(res)) {
            Entity<Result> entity = EntityParser.parseEntity(res, Result.class);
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
     * Mirror of addOrgAdmin that differs only in its path, /v1/org/rem_admin/.
     */
    public Result removeOrgAdmin(long orgId, long memberUid) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("org_id", String.valueOf(orgId));
        params.put("member_uid", String.valueOf(memberUid));
        String opt = "/v1/org/rem_admin/";
        String res = post(opt, buildSignedParams(params), 20000);
        if (!"".equals(res)) {
            Entity<Result> entity = EntityParser.parseEntity(res, Result.class);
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
