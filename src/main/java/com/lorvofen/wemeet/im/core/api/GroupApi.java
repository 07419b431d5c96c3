/*
 * Calls the group endpoints: listing push groups, agreeing to or applying for membership, and
 * creating, renaming or deleting orgs, families and multi-user chats. Each call signs its fields,
 * sends them and parses the envelope with EntityParser. Most calls then copy code and message onto
 * the parsed object and pass the code to handleLoginError. The create calls also set name and type
 * on the returned object from the request, overwriting whatever the response parsed into them.
 */
package com.lorvofen.wemeet.im.core.api;

import android.content.Context;

import com.lorvofen.wemeet.core.entity.Entity;
import com.lorvofen.wemeet.core.entity.Result;
import com.lorvofen.wemeet.im.core.entity.meet.Family;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.core.entity.meet.RecommendGroup;
import com.lorvofen.wemeet.im.util.EntityParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupApi extends BaseApi{
	
	public GroupApi( Context context ){
		super( context );
	}
	
	/**
	 * Signed GET with a 60 * 1000 timeout argument that returns the group list, or null.
	 */
	public List<Group> getPushGroups(String mUid) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", mUid);
		String methodUrl = buildUrl("/v1/group/get_push_group_list", buildSignedQuery(params));
		String data = http.get(application, methodUrl, 60 * 1000);

		List<Group> groups = null;
		if (!"".equals(data)) {
			Entity rs = EntityParser.parseEntity(data, RecommendGroup.class);
			// Any non-zero code gives null, as does a missing list, so null alone does not tell a
			// failure from no data.
			if (rs != null && rs.getCode() == 0 && rs.getData()!=null && ((RecommendGroup)rs.getData()).getGroup() !=null) {
				groups = ((RecommendGroup)rs.getData()).getGroup();
				
				handleLoginError(rs.getCode());
			}
		}
		
		return groups ;
	}
	
	/**
	 * Agrees to a join through a signed GET query rather than a POST; mGid and mUid are sent as
	 * given.
	 */
	public Result agreeJoinGroup(String mGid,String mUid){
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("group_id", mGid);
		params.put("uid", mUid);
		String methodUrl = buildUrl("/v1/group/agree_join_group", buildSignedQuery(params));
		String data = http.get(application, methodUrl, 60 * 1000);
		
		Result result = null;
		
		if (!"".equals(data)) {
			Entity rs = EntityParser.parseEntity(data, Result.class);
			// Parsed data is returned whatever the code, so the caller checks getCode() on the
			// result.
			if (rs != null && rs.getData() != null) {
				((Result)rs.getData()).setCode(rs.getCode());
				((Result)rs.getData()).setMsg(rs.getMsg());
				
				handleLoginError(rs.getCode());
				
				result = (Result) rs.getData();
				
			}
		}
				
		return result;
				
	}
	
	/**
	 * Applies to join with a message by posting a signed map; the login check runs after result is
	 * set and does not change what is returned.
	 */
	public Result applyJoinGroup(String mGid,String msg){
		Result result = null;
		Map<String, String> params = new HashMap<String, String>();
		params.put("group_id", mGid);
		params.put("msg", msg);
		String methodUrl = "/v1/group/apply_join_group";
		String data = post(methodUrl, buildSignedParams(params), 60 * 1000);
		if (!"".equals(data)) {
			Entity rs = EntityParser.parseEntity(data, Result.class);
			if (rs != null && rs.getData()!=null) 
			{
				((Result)rs.getData()).setCode(rs.getCode());
				((Result)rs.getData()).setMsg(rs.getMsg());
				result = (Result)rs.getData();
				
				handleLoginError(rs.getCode());
				
			}
		}
		return  result;
	}

    /*
     * The calls below create, rename and delete orgs, families and multi-user chats. Every call
     * blocks until the server answers or 20000 ms pass. It returns null when the response is empty,
     * unparseable or has no data.
     */
    /**
     * 创建组织
     */
    public Group createOrg(String name, int category) {
        // The category goes out as the type field; the returned Group gets type 1 and this
        // category set locally.
        Map<String, String> params = new HashMap<String, String>();
        params.put("name", name);
        params.put("type", String.valueOf(category));
        String opt = "/v1/org/create_org/";
        String res = post(opt, buildSignedParams(params), 20000);
        // Only an empty string skips parsing; a null response is passed on to parseEntity as it
        // is.
        if (!"".equals(res)) {
            Entity<Group> entity = EntityParser.parseEntity(res, Group.class);
            // The null check comes first because the setters below would throw on a missing data
            // object.
            if (entity == null || entity.getData() == null)
                return null;
            entity.getData().setCode(entity.getCode());
            entity.getData().setMsg(entity.getMsg());
            entity.getData().setName(name);
            entity.getData().setType(1);
            entity.getData().setCategory(category);
            handleLoginError(entity.getCode());
            return entity.getData();
        }
        return null;
    }

    /**
     * 创建群组
     */
    public Family createFamily(String name) {
        // Family creation sends only the name, and the returned Family is marked type 0 locally.
        Map<String, String> params = new HashMap<String, String>();
        params.put("name", name);
        String opt = "/v1/family/create_family/";
        String res = post(opt, buildSignedParams(params), 20000);
        if (!"".equals(res)) {
            Entity<Family> entity = EntityParser.parseEntity(res, Family.class);
            if (entity == null || entity.getData() == null)
                return null;
            entity.getData().setCode(entity.getCode());
            entity.getData().setMsg(entity.getMsg());
            entity.getData().setName(name);
            entity.getData().setType(0);
            handleLoginError(entity.getCode());
            return entity.getData();
        }
        return null;
    }

    /**
     * 删除组织
     */
    public Result deleteOrg(long groupId) {
        // Orgs are addressed by org_id on the org path and families by family_id on the family
        // path; the two delete calls differ only there.
        Map<String, String> params = new HashMap<String, String>();
        params.put("org_id", String.valueOf(groupId));
        String opt = "/v1/org/delete_org/";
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
     * 删除群组
     */
    public Result deleteFamily(long groupId) {
        // Same flow as deleteOrg with the family key and path.
        Map<String, String> params = new HashMap<String, String>();
        params.put("family_id", String.valueOf(groupId));
        String opt = "/v1/family/delete_family/";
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
     * 修改组织
     */
    public Result modifyOrg(Group group) {
        // The given Group is only read: its id and name are posted and it is not changed here.
        Map<String, String> params = new HashMap<String, String>();
        params.put("org_id", String.valueOf(group.getGid()));
        params.put("name", group.getName());
        String opt = "/v1/org/modify_org/";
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
     * 修改群组
     */
    public Result modifyFamily(Group group) {
        // Same as modifyOrg with family_id and the family path.
        Map<String, String> params = new HashMap<String, String>();
        params.put("family_id", String.valueOf(group.getGid()));
        params.put("name", group.getName());
        String opt = "/v1/family/modify_family/";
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
     * 创建聊天室
     */
    public Group createMchat(String uids, String name) {
        // uids is posted as given; the returned Group gets the requested name and type 2 locally.
        Map<String, String> params = new HashMap<String, String>();
        params.put("uids", uids);
        params.put("name", name);
        String opt = "/v1/group/create_mchat";
        String res = post(opt, buildSignedParams(params), 20000);
        if (!"".equals(res)) {
            Entity<Group> entity = EntityParser.parseEntity(res, Group.class);
            if (entity == null || entity.getData() == null)
                return null;
            entity.getData().setCode(entity.getCode());
            entity.getData().setMsg(entity.getMsg());
            entity.getData().setName(name);
            entity.getData().setType(2);
            handleLoginError(entity.getCode());
            return entity.getData();
        }
        return null;
    }

    /**
     * 修改聊天室
     */
    public Result modifyMchat(Group group) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("group_id", String.valueOf(group.getGid()));
        // String.valueOf turns a null name into the text "null" instead of a null map value.
        params.put("name", String.valueOf(group.getName()));
        String opt = "/v1/group/modify_mchat";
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
     * 增加聊天室成员
     */
    public Result addMchatUser(long groupId, String uids) {
        // Takes a numeric group id and converts it with String.valueOf, while removeMchatUser and
        // the calls after it take the id as a string.
        Map<String, String> params = new HashMap<String, String>();
        params.put("group_id", String.valueOf(groupId));
        params.put("uids", uids);
        String opt = "/v1/group/add_mchat_user";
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
     * 减少聊天室成员
     */
    public Result removeMchatUser(String groupId, String uids) {
        // Same fields as addMchatUser, posted to the remove path.
        Map<String, String> params = new HashMap<String, String>();
        params.put("group_id", groupId);
        params.put("uids", uids);
        String opt = "/v1/group/remove_mchat_user";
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
     * 删除聊天室
     */
    public Result deleteMchat(String groupId) {
        // Sends only group_id besides the common signed fields; quitMchat below sends the same
        // field to the quit path instead.
        Map<String, String> params = new HashMap<String, String>();
        params.put("group_id", groupId);
        String opt = "/v1/group/delete_mchat";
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
     * 退出聊天室
     */
    public Result quitMchat(String groupId) {
        // Sends only group_id besides the common signed fields, which include the login token when
        // a user is logged in.
        Map<String, String> params = new HashMap<String, String>();
        params.put("group_id", groupId);
        String opt = "/v1/group/quit_mchat";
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
