/*
 * Fetches a user's facehub credentials with a signed GET request and turns the JSON reply into a
 * FacehubAuth. The result is returned only when the parsed data carries both a facehub uid and a
 * facehub token. An empty reply, a parse that yields nothing, or a half-filled auth all give null.
 */
package com.lorvofen.wemeet.im.core.api;

import android.content.Context;

import com.lorvofen.wemeet.core.entity.Entity;
import com.lorvofen.wemeet.im.core.entity.facehub.FacehubAuth;
import com.lorvofen.wemeet.im.util.EntityParser;

import java.util.HashMap;
import java.util.Map;

public class FacehubApi extends BaseApi {
	
	public FacehubApi( Context context ){
		super( context );
	}
	
	/**
	 * The token passed in goes into params first, so buildSignedQuery keeps it instead of the
	 * logged-in user's token.
	 */
	public FacehubAuth getFacehubAuth(String token) {
		FacehubAuth auth = null;
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", token);

		String methodUrl = "/v1/user/facehub/";
		methodUrl = this.buildUrl(methodUrl, this.buildSignedQuery(params));
		// The timeout argument is 20 * 1000 = 20000. An empty response string skips parsing
		// entirely, so auth stays null.
		String data = http.get(application, methodUrl, 20 * 1000);
		if (!"".equals(data)) {
			Entity rs = EntityParser.parseEntity(data, FacehubAuth.class);
			// The envelope's code and msg are copied onto the data object before the uid and token
			// check. A caller that gets an auth back can therefore read the server's status from
			// it.
			if (rs != null && rs.getData() !=null )
			{
				((FacehubAuth)rs.getData()).setCode(rs.getCode());
				((FacehubAuth)rs.getData()).setMsg(rs.getMsg());
				FacehubAuth facehub = (FacehubAuth)rs.getData();
				// An auth without both the facehub uid and token is treated as missing and yields
				// null.
				if(facehub.getFacehubUid() !=null && facehub.getFacehubToken()!=null ){
					auth = (FacehubAuth) rs.getData();
				}
			}
		}
		return auth;
	}
	
}
