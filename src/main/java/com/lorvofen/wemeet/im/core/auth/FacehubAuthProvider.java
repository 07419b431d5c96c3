/*
 * Supplies facehub credentials in two ways. One rebuilds them from the uid and token the
 * application keeps per user id. The other asks the server afresh through FacehubApi. Neither
 * method writes anything back into the application's store.
 */
package com.lorvofen.wemeet.im.core.auth;

import com.lorvofen.wemeet.im.core.api.FacehubApi;
import com.lorvofen.wemeet.im.core.entity.facehub.FacehubAuth;
import com.lorvofen.wemeet.preference.WeMeetApplication;

/**
 * The emoticon service (facehub) credentials of a user: those kept after a successful facehub
 * login, or fresh ones from the server.
 */
public class FacehubAuthProvider {

	private final WeMeetApplication app;

	public FacehubAuthProvider(WeMeetApplication app) {
		this.app = app;
	}

	/** The credentials kept for uid, or null when either part is missing. */
	public static FacehubAuth getCachedAuth(WeMeetApplication app, long uid) {
		String facehubUid = app.getFacehubUid(uid);
		String facehubToken = app.getFacehubToken(uid);
		// Both stored parts are required. A user with only one of them saved gets null, never a
		// half-filled auth.
		if (facehubUid == null || facehubToken == null) {
			return null;
		}
		FacehubAuth auth = new FacehubAuth();
		auth.setFacehub_uid(facehubUid);
		auth.setFacehub_token(facehubToken);
		return auth;
	}

	/** Asks the server for the credentials of the user signed in with token; null on failure. */
	public FacehubAuth fetchAuth(long uid, String token) {
		// Only token reaches the request, and uid is not passed on. A new FacehubApi is built on
		// every call, using the application as its Context.
		return new FacehubApi(app).getFacehubAuth(token);
	}
}
