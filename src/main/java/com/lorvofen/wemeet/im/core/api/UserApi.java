/*
 * Wraps the account-related server endpoints. Each public method fills a string map of form fields
 * and hands it to the inherited request helpers: POST for most calls, and a GET with a built query
 * for getUserInfo and setAccountName. The response text is then turned into a typed payload
 * through EntityParser. Every parsing method follows one pattern. An empty response, a null
 * envelope or a null payload yields null. Otherwise the envelope's code and msg are copied onto
 * the payload and the payload is returned whatever that code says, so callers must inspect it.
 */
package com.lorvofen.wemeet.im.core.api;

import android.content.Context;

import com.lorvofen.wemeet.core.entity.Entity;
import com.lorvofen.wemeet.core.entity.Result;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.account.VerifyCode;
import com.lorvofen.wemeet.im.util.EntityParser;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.preference.WeMeetApplication;

import java.util.HashMap;
import java.util.Map;

public class UserApi extends BaseApi{

	/**
	 * Only forwards the context to BaseApi, from which post, http, application and the parameter
	 * builders used below are inherited.
	 */
	public UserApi(Context context) {
		super(context);
	}
	
	
	/**
	 * Registers this device for push delivery with a fixed set of fields. The uid field takes the
	 * appSystemName argument, and sys_vsn comes from WeMeetApplication rather than from the
	 * systemVersion argument.
	 */
	public void registerPush(String appSystemName, String systemVersion){
		String urlString = "/push/register";
		Map<String,String> params = new HashMap<String,String>();
		params.put("uid", appSystemName);
		// regid is left out of the map entirely, not sent empty, when the stored QR content is
		// null or blank.
		if(WeMeetApplication.getQrContent() != null && !"".equals(WeMeetApplication.getQrContent())){
			params.put("regid", WeMeetApplication.getQrContent());
		}
		// This is a case-sensitive substring test on the manufacturer string. A value containing
		// the uppercase token picks the first channel, and any other value, including a mixed-case
		// spelling of the same token, falls through to the second.
		if (WeMeetApplication.getManufacturer().contains("HUAWEI")) {
			params.put("channel", "huawei");
        }else {
        	params.put("channel", "xiaomi");
		}
		params.put("app_vsn", "1.2.0");//应用的版本号
		params.put("sys_name", "Android");
		params.put("sys_model", WeMeetApplication.getDeviceModel());
		params.put("sys_vsn", WeMeetApplication.getSystemVersion());
		params.put("notice", "0");
		// Unlike every other call here, this one goes through postPrefixed with a different
		// parameter builder, and its response is only logged, never returned.
		String data = this.postPrefixed(urlString, buildXiaomiParams(params), 20000);
		Logger.logInfo("result---AAA--->>>" + data);
		if (!"".equals(data)) {
		} 
	}
	
	/**
	 * Returns the user payload with code and msg attached, or null when nothing usable came back;
	 * no handleLoginError call follows here.
	 */
	public User login(String username,String password) {
		String urlString = "/v1/user/login_user/";
		Map<String,String> params = new HashMap<String,String>();
		params.put("account", username);
		params.put("password", password);
		// Every request in this class passes the same 20000 value as the third argument.
		String data = this.post(urlString, buildSignedParams(params), 20000);
		if ("".equals(data)) {
			return null;
		} 
		Entity entity = EntityParser.parseEntity(data, User.class);
		if (null == entity || null == entity.getData()) {
			return null;
		}
		((User) entity.getData()).setCode(entity.getCode());
		((User) entity.getData()).setMsg(entity.getMsg());
		return (User) entity.getData();
	}
	
	/**
	 * The new password is sent as both password and repassword, so the confirmation field always
	 * matches.
	 */
	public User resetPassword(String code,String telephone,String password) {
		String urlString = "/v1/user/forgetpassword/";
		Map<String,String> params = new HashMap<String,String>();
		params.put("vcode", code);
		params.put("telephone", telephone);
		params.put("password", password);
		params.put("repassword", password);
		String data = this.post(urlString, buildSignedParams(params), 20000);
		if ("".equals(data)) {
			return null;
		} 
		Entity entity = EntityParser.parseEntity(data, User.class);
		if (null == entity || null == entity.getData()) {
			return null;
		}
		((User) entity.getData()).setCode(entity.getCode());
		((User) entity.getData()).setMsg(entity.getMsg());
		return (User) entity.getData();
	}
	
	/**
	 * Sends the old password under oldpassword and the new one under password.
	 */
	public User changePassword(String oldpassword,String newpassword) {
		String urlString = "/v1/user/modifypassword/";
		Map<String,String> params = new HashMap<String,String>();
		params.put("oldpassword", oldpassword);
		params.put("password", newpassword);
		String data = this.post(urlString, buildSignedParams(params), 20000);
		if ("".equals(data)) {
			return null;
		} 
		Entity entity = EntityParser.parseEntity(data, User.class);
		if (null == entity || null == entity.getData()) {
			return null;
		}
		((User) entity.getData()).setCode(entity.getCode());
		((User) entity.getData()).setMsg(entity.getMsg());
		// handleLoginError receives the envelope code for every parsed response, whatever its
		// value, and the payload is still returned afterwards.
		handleLoginError(entity.getCode());
		return (User) entity.getData();
	}
	
	
/**
 * sendForgetCode and sendRegCode differ only in endpoint. Both send just the telephone and return
 * a VerifyCode carrying the envelope status.
 */
public VerifyCode sendForgetCode(String telephone){
		
		String urlString = "/v1/sms/send_forget_code/";
		Map<String,String> params = new HashMap<String,String>();
		params.put("telephone", telephone);
		String data = this.post(urlString, this.buildSignedParams(params), 20000);
		if (!"".equals(data)) {
			Entity entity = EntityParser.parseEntity(data, VerifyCode.class);
			if (null == entity || null == entity.getData()) {
				return null;
			}
			((VerifyCode) entity.getData()).setCode(entity.getCode());
			((VerifyCode) entity.getData()).setMsg(entity.getMsg());
			return (VerifyCode) entity.getData();
		} 
		return null;
	}
	
	
	public VerifyCode sendRegCode(String telephone) {
		String urlString = "/v1/sms/send_reg_code/";
		Map<String,String> params = new HashMap<String,String>();
		params.put("telephone", telephone);
		String data = this.post(urlString, buildSignedParams(params), 20000);
		if (!"".equals(data)) {
			Entity entity = EntityParser.parseEntity(data, VerifyCode.class);
			if (null == entity || null == entity.getData()) {
				return null;
			}
			((VerifyCode) entity.getData()).setCode(entity.getCode());
			((VerifyCode) entity.getData()).setMsg(entity.getMsg());
			return (VerifyCode) entity.getData();
		} 
		return null;
	}
	
	
	/**
	 * A non-null result only means a payload was parsed; its code field holds the server's status
	 * for this telephone and code pair.
	 */
	public VerifyCode verifyCode(String telephone,String code) {
		String urlString = "/v1/sms/verify_code/";
		Map<String,String> params = new HashMap<String,String>();
		params.put("telephone", telephone);
		params.put("vcode", code);
		String data = this.post(urlString, buildSignedParams(params), 20000);
		if (!"".equals(data)) {
			Entity entity = EntityParser.parseEntity(data, VerifyCode.class);
			if (null == entity || null == entity.getData()) {
				return null;
			}
			((VerifyCode) entity.getData()).setCode(entity.getCode());
			((VerifyCode) entity.getData()).setMsg(entity.getMsg());
			return (VerifyCode) entity.getData();
		} 
		return null;
	}
	
	/**
	 * Logs the raw response before parsing, then returns it as a Result payload.
	 */
	public Result isRegistered(String username) {
		String urlString = "/v1/user2/is_registed/";
		Map<String,String> params = new HashMap<String,String>();
		params.put("username", username);
		String data = this.post(urlString, buildSignedParams(params), 20000);
		Logger.logInfo("result--->>>" + data);
		if (!"".equals(data)) {
			Entity entity = EntityParser.parseEntity(data, Result.class);
			if (null == entity || null == entity.getData()) {
				return null;
			}
			((Result) entity.getData()).setCode(entity.getCode());
			((Result) entity.getData()).setMsg(entity.getMsg());
			return (Result) entity.getData();
		} 
		return null;
	}
	
	
	/**
	 * sex is sent as its decimal string, so 1 becomes "1". Unlike changePassword, no
	 * handleLoginError call follows.
	 */
	public User register(String telephone,String password,String vcode,String nickname,int sex){
		String urlString = "/v1/user/register_user/";
		Map<String,String> params = new HashMap<String,String>();
		params.put("telephone", telephone);
		params.put("password", password);
		params.put("vcode", vcode);
		params.put("nickname", nickname);
		params.put("sex", String.valueOf(sex));
		String data = this.post(urlString, buildSignedParams(params), 20000);
		if (!"".equals(data)) {
			Entity entity = EntityParser.parseEntity(data, User.class);
			if (null == entity || null == entity.getData()) {
				return null;
			}
			((User) entity.getData()).setCode(entity.getCode());
			((User) entity.getData()).setMsg(entity.getMsg());

			return (User) entity.getData();
		} 
		return null;
	}
	

	/**
	 * Builds a GET URL instead of posting. The uid, for example 42 as "42", goes through
	 * buildSignedQuery, buildUrl joins the result onto the path, and http.get fetches it using the
	 * application object.
	 */
	public User getUserInfo(long uid){
		String urlString = "/v1/user/get_userinfo/";
		Map<String,String> params = new HashMap<String,String>();
		params.put("uid", uid+"");
		String sinParams = buildSignedQuery(params);
		urlString = this.buildUrl(urlString, sinParams);
		String data = http.get(application, urlString, 20000);
		if (!"".equals(data)) {
			Entity entity = EntityParser.parseEntity(data, User.class);
			if (null == entity || null == entity.getData()) {
				return null;
			}
			((User) entity.getData()).setCode(entity.getCode());
			((User) entity.getData()).setMsg(entity.getMsg());
			handleLoginError(entity.getCode());
			return (User) entity.getData();
		} 
		return null;
	}
	
	
	/**
	 * The caller's map goes straight to buildSignedParams, so its keys alone decide which profile
	 * fields are sent.
	 */
	public Result updateUserInfo(Map<String,String> params){
		String urlString = "/v1/user/update_myinfo/";
		String data = this.post(urlString, buildSignedParams(params), 20000);
		if (!"".equals(data)) {
			Entity entity = EntityParser.parseEntity(data, Result.class);
			if (null == entity || null == entity.getData()) {
				return null;
			}
			((Result) entity.getData()).setCode(entity.getCode());
			((Result) entity.getData()).setMsg(entity.getMsg());
			handleLoginError(entity.getCode());
			return (Result) entity.getData();
		}
		return null;
	}
	
	/**
	 * Uses the same GET route as getUserInfo, sending the new name under the username key.
	 */
	public User setAccountName(String accountName){
		String urlString = "/v1/user/set_account";
		Map<String,String> params = new HashMap<String,String>();
		params.put("username", accountName);
		String sinParams = buildSignedQuery(params);
		urlString = this.buildUrl(urlString, sinParams);
		String data = http.get(application, urlString, 20000);
		if (!"".equals(data)) {
			Entity entity = EntityParser.parseEntity(data, User.class);
			if (null == entity || null == entity.getData()) {
				return null;
			}
			((User) entity.getData()).setCode(entity.getCode());
			((User) entity.getData()).setMsg(entity.getMsg());
			handleLoginError(entity.getCode());
			return (User) entity.getData();
		} 
		return null;
	}
}
