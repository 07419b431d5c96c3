/*
 * Calls the child endpoints for a family: syncing the full child list into the local child DAO,
 * and fetching, creating, editing or deleting a single child. Reads send signed GET query strings
 * and writes post maps from buildSignedParams, each with a 20 * 1000 timeout argument. The
 * single-child calls copy the response envelope's code and message onto the parsed object, pass
 * the code to handleLoginError and return the object. They return null when the response is empty
 * or carries no data.
 */
package com.lorvofen.wemeet.im.core.api;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.lorvofen.wemeet.core.entity.Entity;
import com.lorvofen.wemeet.core.entity.Result;
import com.lorvofen.wemeet.core.entity.ResultArray;
import com.lorvofen.wemeet.im.core.entity.meet.Child;
import com.lorvofen.wemeet.im.util.EntityParser;
import com.lorvofen.wemeet.im.util.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChildApi extends BaseApi{
	
	public ChildApi( Context context ){
		super(context);
	}
	
	/**
	 * The response is parsed in two steps: the envelope's data string becomes a ResultArray, whose
	 * children string is then parsed as a list of Child.
	 */
	public void syncChildren(long mFamilyID) {
		List<Child> children = null;
		Map<String, String> params = new HashMap<String, String>();
		params.put("family_id", String.valueOf(mFamilyID));
		String methodUrl = buildUrl("/v1/child/get_all_child", buildSignedQuery(params));
		String data = http.get(application, methodUrl, 20 * 1000);
		
		try {
			if (!"".equals(data)) {
				Result result = JSON.parseObject(data, Result.class);
				if (result != null && result.getCode() == 0 && !result.getData().equals("")) 
				{
					ResultArray rs = JSON.parseObject(result.getData(),ResultArray.class);
					if (rs.getChildren() != null && !rs.getChildren().equals("")) 
					{
						children = JSON.parseArray(rs.getChildren(), Child.class);
					}
				}
			}
		} catch (Exception e) {
			// Any exception while parsing discards the result, so the stored children are left as
			// they were.
			e.printStackTrace();
			children = null;
		}
		
		Logger.logInfo("-->" + children);
		
		// Only a parsed list reaches replaceGroupChildren, and a parsed empty list is still passed
		// on.
		if (children != null) {
			application.getCoreClient().getChildDao().replaceGroupChildren(mFamilyID, children);
		}
	}
	
	public Child getChild(int child_id,long family_id){
		Child child = null;
		Map<String, String> params = new HashMap<String, String>();
		params.put("child_id", String.valueOf(child_id));
		params.put("family_id", String.valueOf(family_id));
		
		String methodUrl = buildUrl("/v1/child/get_child/", buildSignedQuery(params));
		String data = http.get(application, methodUrl, 20 * 1000);
		if (!"".equals(data)) {
			Entity rs = EntityParser.parseEntity(data, Child.class);
			// Code and message are copied before the login check so callers can read the server's
			// status from the returned child itself.
			if (rs != null && rs.getData() !=null ) {
				((Child)rs.getData()).setCode(rs.getCode());
				((Child)rs.getData()).setMsg(rs.getMsg());
				
				handleLoginError(rs.getCode());
				
				child = (Child) rs.getData();
			}
		}
		return child;
	}
	
	public Child createChild(Child ch){
		Child child = null;
		
		Map<String, String> params = new HashMap<String, String>();
		// family_id is sent only when the child has a group; birth is sent as whatever getBirhday
		// returns, turned into text by String.valueOf.
		if(ch.getGroup()!=null){
			params.put("family_id", String.valueOf(ch.getGroup().getGid()));
		}
		params.put("name", ch.getName());
		params.put("sex", String.valueOf(ch.getSex()));
		params.put("birth", String.valueOf(ch.getBirhday()));

		String methodUrl = "/v1/child/create_child/";
		String data = post(methodUrl, buildSignedParams(params), 20 * 1000);
		if (!"".equals(data)) {
			Entity rs = EntityParser.parseEntity(data, Child.class);
			if (rs != null && rs.getData() !=null ) {
				((Child)rs.getData()).setCode(rs.getCode());
				((Child)rs.getData()).setMsg(rs.getMsg());
				
				handleLoginError(rs.getCode());				
				child = (Child) rs.getData();
			}
		}
		return child;
	}
	
	public Result editChild(Child ch,int key){
		Result result = null;
		Map<String, String> params = new HashMap<String, String>();
		if(ch.getGroup()!=null){
			params.put("family_id", String.valueOf(ch.getGroup().getGid()));
		}
		params.put("child_id", String.valueOf(ch.getChildId()));
		// key picks the one field sent besides the ids: 1 name, 2 sex, 3 birth. For example, key 2
		// posts family_id, child_id and sex, and any other key posts only the ids.
		if(key==1)params.put("name", ch.getName());
		else if(key==2)params.put("sex", String.valueOf(ch.getSex()));
		else if(key==3)params.put("birth", String.valueOf(ch.getBirhday()));

		String methodUrl = "/v1/child/edit_child/";
		String data = post(methodUrl, buildSignedParams(params), 20 * 1000);
		if (!"".equals(data)) {
			Entity rs = EntityParser.parseEntity(data, Result.class);
			if (rs != null && rs.getData() !=null ) {
				((Result)rs.getData()).setCode(rs.getCode());
				((Result)rs.getData()).setMsg(rs.getMsg());
				
				handleLoginError(rs.getCode());
				
				result = (Result) rs.getData();
			}
		}
		return result;
	}
	
	/**
	 * Argument order is family id first, then child id.
	 */
	public Result deleteChild(long gid,int cid){
		Result result = null;
		Map<String, String> params = new HashMap<String, String>();
		params.put("child_id", String.valueOf(cid));
		params.put("family_id", String.valueOf(gid));

		String methodUrl = "/v1/child/delete_child/";
		String data = post(methodUrl, buildSignedParams(params), 20 * 1000);
		if (!"".equals(data)) {
			Entity rs = EntityParser.parseEntity(data, Result.class);
			if (rs != null && rs.getData() !=null ) {
				((Result)rs.getData()).setCode(rs.getCode());
				((Result)rs.getData()).setMsg(rs.getMsg());
				
				handleLoginError(rs.getCode());
				
				result = (Result) rs.getData();
			}
		}
		return result;
	}

}
