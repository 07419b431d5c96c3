/*
 * Shared base for the app's HTTP API clients. It keeps the application, the context and one
 * HttpUtils instance, builds request URLs against several host fields of WeMeetApplication, and
 * signs request fields. A subclass fills a field map and signs it, with buildSignedQuery for a GET
 * query string or buildSignedParams for a POST form body. It then sends the result through http or
 * one of the post helpers, and may pass the response code to handleLoginError. The signing methods
 * share one scheme: sort entries by key, write each value followed by '#', append appId, and take
 * the lowercase MD5 hex digest.
 */
package com.lorvofen.wemeet.im.core.api;

import android.content.Context;
import android.content.Intent;

import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.im.util.CommonUtils;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.utils.HttpUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class BaseApi {
	protected Context context;
	protected WeMeetApplication application = null;
	protected HttpUtils http = null;

	/**
	 * With a null context, http, context and application all stay null, and the instance signing,
	 * posting and login-error methods below need them set.
	 */
	public BaseApi(Context context){
		if( context != null ){
			this.http = new HttpUtils();
			this.context = context;
			application = (WeMeetApplication) context.getApplicationContext();
		}
	}
	
	/**
	 * The helpers with a params argument join a host field, the path, '?' and the given query
	 * string as they are; nothing is escaped or checked here.
	 */
	public String buildUrl(String methodUrl, String params) {
		return WeMeetApplication.apiHttpHost + methodUrl + "?" + params;
	}

	public String buildAltUrl(String methodUrl, String params) {
		return WeMeetApplication.packetApiHost + methodUrl + "?" + params;
	}

	public String buildSecondUrl(String methodUrl, String params) {
		return WeMeetApplication.packetHost + methodUrl + "?" + params;
	}

	public String buildThirdUrl(String methodUrl, String params) {
		return WeMeetApplication.storyHost + methodUrl + "?" + params;
	}

	public String buildFourthUrl(String methodUrl, String params) {
		return WeMeetApplication.hdHost + methodUrl + "?" + params;
	}

	/**
	 * Signs only the fields buildSignedQuery adds itself, so form fields sent alongside this URL
	 * are not part of the signature.
	 */
	public String buildSignedUrl(String methodUrl) {
		return WeMeetApplication.apiHttpHost + methodUrl + "?" + buildSignedQuery(null);
	}
	
	public String buildFifthUrl(String methodUrl, String params) {
		return WeMeetApplication.uploadServerHost + methodUrl + "?" + params;
	}
	
	public String buildRawUrl(String methodUrl) {
		return WeMeetApplication.apiHttpHost + methodUrl;
	}
	
	public String buildPrefixedUrl(String methodUrl) {
		return WeMeetApplication.pushHost + methodUrl ;
	}
	
	public String buildPlainUrl(String methodUrl) {
		return WeMeetApplication.storyHost + methodUrl ;
	}
	
	/**
	 * Builds a signed GET query string. The fields are put into the caller's map itself, so a map
	 * passed in also holds app_version, app_uuid, seq and the rest afterwards. Example: with
	 * family_id=7, no channel and no login, the sorted keys are app_uuid, app_version, family_id
	 * and seq, so the hashed text is "<uuid>#1.2.0#7#<seq>#" followed by appId.
	 */
	protected String buildSignedQuery(Map<String, String> args) {
		if (args == null)
			args = new HashMap<String, String>();

		Map<String, String> argset = new HashMap<String, String>();
		
		args.put("app_version", "1.2.0");
		args.put("app_uuid", application.getUuid());
		// seq is the current time in milliseconds, so calls made in different milliseconds get
		// different signatures.
		args.put("seq",  String.valueOf(System.currentTimeMillis()));
		
		// channel is added only when the channel name is non-null and non-empty.
		String chname = CommonUtils.getChannelName(application);
		if( chname != null && !chname.equals("")){
			args.put("channel", chname);
		}
		
		// A token already in the map is kept, and the login user's token fills it only when
		// absent; buildSignedParams instead always overwrites it.
		String token = args.get("token");
		if (application.getLoginUser() != null && token == null )
			args.put("token", application.getLoginUser().getToken());
		
		argset.putAll(args);
		List<Map.Entry<String, String>> list = new ArrayList<Map.Entry<String, String>>(
				argset.entrySet());
		// Keys are ordered with String.compareTo, that is by character code, so app_uuid sorts
		// before app_version and any uppercase key before lowercase ones.
		Collections.sort(list, new Comparator<Object>() {
			public int compare(Object left, Object right) {
				return compareEntries((Map.Entry<String, String>) left,
						(Map.Entry<String, String>) right);
			}

			public int compareEntries(Map.Entry<String, String> left,
					Map.Entry<String, String> right) {
				return left.getKey().toString()
						.compareTo(right.getKey().toString());
			}
		});

		String sign = "";
		String key = "";
		for (Map.Entry<String, String> entry : list) {
			key = entry.getKey();
			sign += entry.getValue() + "#";
		}
		sign += WeMeetApplication.appId;
			
        sign = CommonUtils.md5(sign).toLowerCase(Locale.CHINESE);
		Logger.logDebug(sign);
        
		String result = "";
		// Pairs are written in HashMap iteration order, not the sorted order, and sign is always
		// the last pair, e.g. "...&seq=<ms>&sign=<hex>".
		for (String akey : args.keySet()) {
			result += akey + "=" + argset.get(akey) + "&";
		}
		result += "sign" + "=" + sign;
		return result;
	}
	
	/**
	 * Uses the same signing as buildSignedQuery, but returns a map with a sign entry instead of a
	 * query string. It always overwrites token for a logged-in user and adds debug=1 in debug
	 * mode. The caller's map is filled in place too, while the returned map is a separate copy.
	 */
	protected Map<String, String> buildSignedParams(Map<String, String> args) {
		if (args == null)
			args = new HashMap<String, String>();

		Map<String, String> argset = new HashMap<String, String>();
		
		args.put("app_version", "1.2.0");
		args.put("app_uuid", application.getUuid());
		args.put("seq",  String.valueOf(System.currentTimeMillis()));
		
		if (application.getLoginUser() != null)
			args.put("token", application.getLoginUser().getToken());
		
		// debug is added before hashing, so its value is covered by the signature.
		if (WeMeetApplication.debugMode)
			args.put("debug", "1");
		
		String chname = CommonUtils.getChannelName(application);
		if( chname != null && !chname.equals("")){
			args.put("channel", chname);
		}
		
		argset.putAll(args);
		List<Map.Entry<String, String>> list = new ArrayList<Map.Entry<String, String>>(
				argset.entrySet());
		Collections.sort(list, new Comparator<Object>() {
			public int compare(Object left, Object right) {
				return compareEntries((Map.Entry<String, String>) left,
						(Map.Entry<String, String>) right);
			}

			public int compareEntries(Map.Entry<String, String> left,
					Map.Entry<String, String> right) {
				return left.getKey().toString()
						.compareTo(right.getKey().toString());
			}
		});

		String sign = "";
		for (Map.Entry<String, String> entry : list) {
			sign += entry.getValue() + "#";
		}
		sign += WeMeetApplication.appId;
			
        sign = CommonUtils.md5(sign).toLowerCase(Locale.CHINESE);
		Logger.logDebug(sign);
        
        // sign is added after hashing, so it never feeds its own digest.
        argset.put("sign", sign);
        
		return argset;
	}
	
	/**
	 * Signed parameters for third-party requests; the version, device id and
	 * sequence fields are only added on Xiaomi devices.
	 */
	protected Map<String, String> buildXiaomiParams(Map<String, String> args) {
		if (args == null)
			args = new HashMap<String, String>();

		Map<String, String> argset = new HashMap<String, String>();
		
		// Only when the manufacturer string contains the fixed name are version, sys_uid and seq
		// added; otherwise just the caller's fields are signed. No token or channel is added in
		// either case.
		if( WeMeetApplication.getManufacturer().contains("Xiaomi")){
			args.put("app_version", "1.2.0");
			args.put("sys_uid", application.getUuid());
			args.put("seq",  String.valueOf(System.currentTimeMillis()));
		}
		
		argset.putAll(args);
		List<Map.Entry<String, String>> list = new ArrayList<Map.Entry<String, String>>(
				argset.entrySet());
		Collections.sort(list, new Comparator<Object>() {
			public int compare(Object left, Object right) {
				return compareEntries((Map.Entry<String, String>) left,
						(Map.Entry<String, String>) right);
			}

			public int compareEntries(Map.Entry<String, String> left,
					Map.Entry<String, String> right) {
				return left.getKey().toString()
						.compareTo(right.getKey().toString());
			}
		});

		String sign = "";
		for (Map.Entry<String, String> entry : list) {
			sign += entry.getValue() + "#";
		}
		sign += WeMeetApplication.appId;
			
        sign = CommonUtils.md5(sign).toLowerCase(Locale.CHINESE);
		Logger.logDebug(sign);
        
        argset.put("sign", sign);
        
		return argset;
	}
	
	/**
	 * A signed query that carries only the fields buildSignedQuery adds itself.
	 */
	protected String buildDefaultQuery(){
        return buildSignedQuery(null);
	}
	
	/**
	 * Posts the map as a form body to apiHttpHost plus the path, with no query string; callers
	 * here pass maps from buildSignedParams. Only the keys are logged, not the values.
	 */
	public String post(String methodUrl, Map<String, String> post, int timeoutSecond){
		Logger.logInfo("post data--->" + (post == null ? null : post.keySet()));
		return http.postForm(application, buildRawUrl(methodUrl), post, timeoutSecond);
	}

	/**
	 * Same as post, but against pushHost, and it also logs the full URL.
	 */
	public String postPrefixed(String methodUrl, Map<String, String> post, int timeoutSecond){
		Logger.logInfo("post data--->" + (post == null ? null : post.keySet()));
		Logger.logInfo("url---->>>" + buildPrefixedUrl(methodUrl));
		return http.postForm(application, buildPrefixedUrl(methodUrl), post, timeoutSecond);
	}
	
	public String postPlain(String methodUrl, Map<String, String> post, int timeoutSecond){
		Logger.logInfo("post data--->" + (post == null ? null : post.keySet()));
		return http.postForm(application, buildPlainUrl(methodUrl), post, timeoutSecond);
	}
	
	/**
	 * Static variant for callers without an instance. Every field and the signature key carry the
	 * jvm_ prefix, and the prefixed keys set the sort order, e.g. jvm_app_uuid, jvm_app_version,
	 * jvm_channel, jvm_seq, jvm_token. It takes no caller map and returns a new one holding
	 * jvm_sign.
	 */
	public static Map<String, String> buildJvmParams(WeMeetApplication application) {
		Map<String, String> args = new HashMap<String, String>();
		Map<String, String> keys = new HashMap<String, String>();
		
		args.put("jvm_app_version", "1.2.0");
		args.put("jvm_app_uuid", application.getUuid());
		args.put("jvm_seq",  String.valueOf(System.currentTimeMillis()));
		
		if (application.getLoginUser() != null)
			args.put("jvm_token", application.getLoginUser().getToken());
		
		String chname = CommonUtils.getChannelName(application);
		if( chname != null && !chname.equals("")){
			args.put("jvm_channel", chname);
		}

		keys.putAll(args);
		List<Map.Entry<String, String>> list = new ArrayList<Map.Entry<String, String>>(
				keys.entrySet());
		Collections.sort(list, new Comparator<Object>() {
			public int compare(Object left, Object right) {
				return compareEntries((Map.Entry<String, String>) left,
						(Map.Entry<String, String>) right);
			}

			public int compareEntries(Map.Entry<String, String> left,
					Map.Entry<String, String> right) {
				return left.getKey().toString()
						.compareTo(right.getKey().toString());
			}
		});

		String sign = "";
		for (Map.Entry<String, String> entry : list) {
			sign += entry.getValue() + "#";
		}
		sign += WeMeetApplication.appId;
			
        sign = CommonUtils.md5(sign).toLowerCase(Locale.CHINESE);
		Logger.logDebug(sign);
 
        keys.put("jvm_sign", sign);
        
		return keys;
	}
	
	/** Code -1001: stop the core service and broadcast a login error. */
	protected void handleLoginError( int code ){
		// Any other code returns without effect; the stop and the broadcast both need a non-null
		// context.
		if( code == -1001 ){
			Intent intent = new Intent( context, WeMeetCoreService.class);
			context.stopService( intent );

			Intent it = new Intent();
			it.setAction( "com.lorvofen.wemeet.login.error");
			context.sendBroadcast(it);
		}
	}

}
