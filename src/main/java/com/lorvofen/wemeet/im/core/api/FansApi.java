/*
 * Reads a user's follower list and the follower count from signed GET endpoints, each with a 60 *
 * 1000 timeout argument.
 */
package com.lorvofen.wemeet.im.core.api;

import android.content.Context;

import com.lorvofen.wemeet.core.entity.Entity;
import com.lorvofen.wemeet.im.core.entity.meet.Fans;
import com.lorvofen.wemeet.im.util.EntityParser;
import com.lorvofen.wemeet.im.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class FansApi extends BaseApi {
	
	public FansApi( Context context ){
		super( context );
	}
	
	/**
	 * start and size are passed through as strings for paging.
	 */
	public Fans getFollowers(String uid,String start,String size){
		Fans result = null;
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		params.put("start", start);
		params.put("size", size);
		String methodUrl = "/v1/followers/";
		methodUrl = this.buildUrl(methodUrl, this.buildSignedQuery(params));
		String data = this.http.get(application, methodUrl, 60 * 1000);
		
		Logger.logInfo("--------data---------"+data);
		
		if (data != null && !data.equals("")) {
			Entity rs = null;
			rs = EntityParser.parseEntity(data, Fans.class);
			// Code and message are not copied onto the result here and handleLoginError is not
			// called; a null or empty response gives null.
			if (rs != null) {
				result = (Fans) rs.getData();
			}
		}
		return result;
	}

	public Fans getFollowersNumber() {
		Fans result = null;
		
		String methodUrl = "/v1/followers/number";
		// No extra fields are sent; the query holds only the common signed ones.
		methodUrl = this.buildUrl(methodUrl, this.buildDefaultQuery());
		String data = this.http.get(application, methodUrl, 60 * 1000);
		
		Logger.logInfo("--------result2---------"+data);
		
		if (data != null && !data.equals("")) {
			Entity rs = null;
			rs = EntityParser.parseEntity(data, Fans.class);
			if (rs != null) {
				result = (Fans) rs.getData();
			}
		}
		return result;
	}

}
