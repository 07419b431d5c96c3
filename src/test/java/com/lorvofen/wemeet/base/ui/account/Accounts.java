package com.lorvofen.wemeet.base.ui.account;

import android.content.ComponentName;
import android.content.Intent;

import com.lorvofen.wemeet.im.RosterAdapter;
import com.lorvofen.wemeet.im.core.AssetDatabaseHelper;
import com.lorvofen.wemeet.im.core.ImDatabaseHelper;
import com.lorvofen.wemeet.im.core.api.UserApi;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.service.MessageService;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.im.util.CommonUtils;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.search.core.SearchDatabase;
import com.lorvofen.wemeet.story.core.ProcessSingletons;
import com.lorvofen.wemeet.story.core.StoryDatabase;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import stubserver.BackendServer;

/** Test support: accounts on the backend replacement and the logged-in, online app. */
final class Accounts {

	private static final String ACTION = "com.lorvofen.wemeet.service.msg";
	static final String PASSWORD = CommonUtils.md5("secret1");

	private Accounts() {
	}

	/** Registers the telephone once (no-op when it exists) and returns the account as logged in. */
	static User register(WeMeetApplication app, String telephone, String nickname) {
		// each test has its own application and data folder: open its own databases
		ProcessSingletons.forget(ImDatabaseHelper.class, AssetDatabaseHelper.class, StoryDatabase.class, SearchDatabase.class);
		UserApi api = new UserApi(app);
		if (api.sendRegCode(telephone).getCode() == 0) {
			api.register(telephone, PASSWORD, BackendServer.smsCode(telephone), nickname, 1);
		}
		User user = api.login(telephone, PASSWORD);
		user.setTelephone(telephone);
		user.setPassword(PASSWORD);
		user.setLogin_status(1);
		return user;
	}

	static User logIn(WeMeetApplication app, String telephone, String nickname) {
		User user = register(app, telephone, nickname);
		app.login(user);
		return user;
	}

	/** Starts the core service as the app does after login, binds it for the screens and waits until it is online. */
	static ServiceController<WeMeetCoreService> online(WeMeetApplication app) throws Exception {
		ServiceController<WeMeetCoreService> core = Robolectric.buildService(WeMeetCoreService.class,
				new Intent(app, WeMeetCoreService.class).setAction(ACTION + ".reconnect")).create().startCommand(0, 1);
		Intent bind = new Intent(app, WeMeetCoreService.class).setAction(ACTION);
		Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, WeMeetCoreService.class), core.get().onBind(bind));
		waitOnline(app, core);
		return core;
	}

	/** The same service, logged out and in again as another account. */
	static void switchTo(WeMeetApplication app, ServiceController<WeMeetCoreService> core, User user) throws Exception {
		core.withIntent(new Intent(app, WeMeetCoreService.class).setAction(ACTION + ".disconnect")).startCommand(0, 2);
		app.login(user);
		core.withIntent(new Intent(app, WeMeetCoreService.class).setAction(ACTION + ".reconnect")).startCommand(0, 3);
		waitOnline(app, core);
	}

	static RosterAdapter roster(WeMeetApplication app, ServiceController<WeMeetCoreService> core) {
		return new RosterAdapter(MessageService.Stub.asInterface(core.get().onBind(new Intent(app, WeMeetCoreService.class).setAction(ACTION))));
	}

	private static void waitOnline(WeMeetApplication app, ServiceController<WeMeetCoreService> core) throws Exception {
		RosterAdapter roster = roster(app, core);
		long end = System.currentTimeMillis() + 10000;
		while (!roster.isOnline() && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
	}
}
