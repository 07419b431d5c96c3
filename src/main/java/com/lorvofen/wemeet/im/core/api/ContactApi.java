/*
 * Posts contact and user-operation data to signed server endpoints. uploadContacts sends the
 * contact payload. On a zero result code it records the sync version, decrypts the returned data
 * with the application key, parses it as users, filters them through the local user store and
 * saves them as apply records under byuid. sendUserOperation posts its data to the operate
 * endpoint.
 */
package com.lorvofen.wemeet.im.core.api;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.lorvofen.wemeet.core.entity.Result;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.util.AesUtil;
import com.lorvofen.wemeet.preference.WeMeetApplication;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactApi extends BaseApi {

	public ContactApi(Context context) {
		super(context);
	}
	
	public User uploadContacts(long byuid,long uid,long version,String info) {
		Map<String,String> params = new HashMap<String,String>();
		params.put("data", info);
		String urlString = "/v1/tool/upload_contacts";
		urlString = this.buildSignedUrl(urlString);
		String data = http.postForm(application, urlString, params, 60000);
		List<User> users = null;
		// An empty response skips parsing, so users stays null and nothing is saved.
		if (!"".equals(data)) {
			Result result = JSON.parseObject(data, Result.class);
			if(result!=null && result.getCode() == 0 ){
				// The version is stored before decryption, so it is kept even when decryption or
				// parsing later yields no users.
				application.getCoreClient().getVersionDao().saveSyncVersion(uid, String.valueOf(version));
				if (!result.getData().equals("")) {
					String info_data = null;
					try {
						info_data = AesUtil.decrypt(result.getData(), WeMeetApplication.encryptionKey);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (info_data != null) {
						users = JSON.parseArray(info_data, User.class);
					}
				}
			}
		} 
		if(users!=null){
			// Only the users returned by the local filter reach saveApplyBatch.
			List<User> mobileUsers = application.getCoreClient().getLocalUserDao().filterLocalUsers(users);
			application.getCoreClient().getApplyDao().saveApplyBatch(byuid, mobileUsers, 
					0,1,2);
		}
		return null;
	}
	
	public void sendUserOperation(String data) {
		Map<String,String> params = new HashMap<String,String>();
		params.put("data", data);
		String urlString = "/v1/user/operate";
		urlString = this.buildSignedUrl(urlString);
		String info = http.postForm(application, urlString, params, 60000);
	}
}
