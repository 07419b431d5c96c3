package com.lorvofen.wemeet.im.core.api;

import android.content.Context;

import com.lorvofen.wemeet.core.entity.Entity;
import com.lorvofen.wemeet.core.entity.Result;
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
	 * Returns null unless the code is 0 and the group list is present, so an empty result and a
	 * failure look the same.
	 */
	public List<Group> getPushGroups(String mUid) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", mUid);
		String methodUrl = buildUrl("/v1/group/get_push_group_list", buildSignedQuery(params));
		String data = http.get(application, methodUrl, 60 * 1000);

		List<Group> groups = null;
		if (!"".equals(data)) {
			Entity rs = EntityParser.parseEntity(data, RecommendGroup.class);
			if (rs != null && rs.getCode() == 0 && rs.getData()!=null && ((RecommendGroup)rs.getData()).getGroup() !=null) {
				groups = ((RecommendGroup)rs.getData()).getGroup();
				
				// The code is already known to be 0 here, so no logout is ever triggered from this
				// point.
				handleLoginError(rs.getCode());
			}
		}
		
		return groups ;
	}
	
	/**
	 * Sends the call as a signed GET, although it changes server state.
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
			if (rs != null && rs.getData() != null) {
				((Result)rs.getData()).setCode(rs.getCode());
				((Result)rs.getData()).setMsg(rs.getMsg());
				
				handleLoginError(rs.getCode());
				
				result = (Result) rs.getData();
				
			}
		}
				
		return result;
				
	}
	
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
				// The code and msg of the envelope are copied into the returned Result so callers
				// can check the server status.
				result = (Result)rs.getData();
				
				handleLoginError(rs.getCode());
				
			}
		}
		return  result;
	}
}
