/*
 * Posts a user feedback text and returns the server's result with its code and message copied on,
 * or null when the response is empty or has no data.
 */
package com.lorvofen.wemeet.im.core.api;

import android.content.Context;

import com.lorvofen.wemeet.core.entity.Entity;
import com.lorvofen.wemeet.core.entity.Result;
import com.lorvofen.wemeet.im.util.EntityParser;

import java.util.HashMap;

public class FeedbackApi extends BaseApi{
	
	public FeedbackApi( Context context ){
		super( context );
	}
	
	public Result reportFeedback(String content) {
		Result rt = null;
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("uuid", application.getUuid());
		// uid is sent as 0 when nobody is logged in.
		if (application.getLoginUser() != null){
			params.put("uid", "" + application.getLoginUser().getUid());
		}else{
			params.put("uid", "0");
		}
		params.put("machine", "4");
		params.put("content", content);

		// Only the common fields go into the signed query; uuid, uid, machine and content travel
		// in the form body, outside the signature.
		String methodUrl = buildSignedUrl("/v1/feedback/report2/");
		String data = this.http.postForm(application, methodUrl, params, 20 * 1000);
		
		if (!"".equals(data)) {
			Entity rs = EntityParser.parseEntity(data, Result.class);
			if (rs != null && rs.getData() !=null ) 
			{
				((Result)rs.getData()).setCode(rs.getCode());
				((Result)rs.getData()).setMsg(rs.getMsg());
				rt = (Result) rs.getData();
			}
		}
		
		return rt;
	}

}
