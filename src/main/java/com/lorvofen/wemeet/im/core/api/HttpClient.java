package com.lorvofen.wemeet.im.core.api;

import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.utils.HttpUtils;

import java.util.Map;

/**
 * One-call HTTP for the story APIs and the version check, over the app's HttpUtils (cookies and
 * user agent included). Like HttpUtils, a failure comes back as "".
 */
public class HttpClient {

	/** GET; the timeout is in milliseconds. */
	public static String execute(WeMeetApplication application, String url, int timeout) {
		return new HttpUtils().get(application, url, timeout);
	}

	/** Form POST of the given fields; the timeout is in milliseconds. */
	public static String executeWithParams(WeMeetApplication application, String url,
			Map<String, String> params, int timeout) {
		// Each call builds its own HttpUtils; the fields go as a form body.
		return new HttpUtils().postForm(application, url, params, timeout);
	}
}
