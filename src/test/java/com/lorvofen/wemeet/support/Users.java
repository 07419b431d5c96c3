package com.lorvofen.wemeet.support;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvofen.juweimi.packet.RosterPacket;
import com.lorvofen.wemeet.im.RosterAdapter;
import com.lorvofen.wemeet.im.core.AssetDatabaseHelper;
import com.lorvofen.wemeet.im.core.ImDatabaseHelper;
import com.lorvofen.wemeet.im.core.service.MessageService;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;

import com.lorvofen.wemeet.im.core.api.UserApi;
import com.lorvofen.wemeet.im.core.entity.account.Friend;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.util.CommonUtils;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.search.core.SearchDatabase;
import com.lorvofen.wemeet.story.core.ProcessSingletons;
import com.lorvofen.wemeet.story.core.StoryDatabase;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import stubserver.BackendServer;

/** Test support: accounts on the backend replacement, and waiting on the screens' background tasks. */
public final class Users {

	/**
	 * Every test account shares this password, already hashed.
	 */
	public static final String PASSWORD = CommonUtils.md5("secret1");

	private Users() {
	}

	/** Each test has its own application and data folder: forgets the databases an earlier test of the class opened. */
	public static void freshStores() {
		// Must list every database singleton a test may open; one left out keeps the previous
		// test's data folder.
		ProcessSingletons.forget(ImDatabaseHelper.class, AssetDatabaseHelper.class, StoryDatabase.class, SearchDatabase.class);
	}

	/** Registers the telephone once (no-op when it exists) and returns the account as logged in. */
	public static User register(WeMeetApplication app, String telephone, String nickname) {
		String password = PASSWORD;
		UserApi api = new UserApi(app);
		// Only a code of 0 leads to registration; any other answer goes straight to login with the
		// shared password, so an existing number must have been registered with it.
		if (api.sendRegCode(telephone).getCode() == 0) {
			api.register(telephone, password, BackendServer.smsCode(telephone), nickname, 1);
		}
		User user = api.login(telephone, password);
		user.setTelephone(telephone);
		user.setPassword(password);
		user.setLogin_status(1);
		return user;
	}

	public static User logIn(WeMeetApplication app, String telephone, String nickname) {
		User user = register(app, telephone, nickname);
		app.login(user);
		return user;
	}

	/** Keeps the other user in my roster as a mutual friend, as a synced roster does. */
	public static void befriend(WeMeetApplication app, User me, User other) {
		Friend friend = new Friend();
		friend.setUid(other.getUid());
		friend.setNickname(other.getNickname());
		// The status is stored as the enum's position, so reordering ItemType changes what is
		// saved.
		friend.setStatusType(RosterPacket.ItemType.both.ordinal());
		app.getCoreClient().getRosterStore().syncRoster(me.getUid(), Collections.singletonList(friend));
	}

	private static final String ACTION = "com.lorvofen.wemeet.service.msg";

	/** Starts the core service as the app does after login, binds it for the screens and waits until it is online. */
	public static ServiceController<WeMeetCoreService> online(WeMeetApplication app) throws Exception {
		ServiceController<WeMeetCoreService> core = Robolectric.buildService(WeMeetCoreService.class,
				new Intent(app, WeMeetCoreService.class).setAction(ACTION + ".reconnect")).create().startCommand(0, 1);
		Intent bind = new Intent(app, WeMeetCoreService.class).setAction(ACTION);
		// The shadow hands the service's own binder to screens that bind with this intent; without
		// it their bind would not reach the service.
		Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, WeMeetCoreService.class), core.get().onBind(bind));
		// waitOnline gives up after 10 s without failing; a test that needs the service online
		// must check for itself.
		waitOnline(app, core);
		return core;
	}

	/** The same service, logged out and in again as another account. */
	public static void switchTo(WeMeetApplication app, ServiceController<WeMeetCoreService> core, User user) throws Exception {
		// The disconnect runs while the old account is still logged in; the reconnect after
		// app.login uses the new one.
		core.withIntent(new Intent(app, WeMeetCoreService.class).setAction(ACTION + ".disconnect")).startCommand(0, 2);
		app.login(user);
		core.withIntent(new Intent(app, WeMeetCoreService.class).setAction(ACTION + ".reconnect")).startCommand(0, 3);
		waitOnline(app, core);
	}

	private static void waitOnline(WeMeetApplication app, ServiceController<WeMeetCoreService> core) throws Exception {
		// The service is reached through its binder and the AIDL stub, as a screen would reach it.
		RosterAdapter roster = new RosterAdapter(MessageService.Stub.asInterface(core.get().onBind(new Intent(app, WeMeetCoreService.class).setAction(ACTION))));
		for (long end = System.currentTimeMillis() + 10000; !roster.isOnline() && System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
		}
	}

	/** Runs the main looper until the activity starts another one (10 s at most); null if none. */
	public static Intent nextStarted(Activity activity) throws InterruptedException {
		Intent started = null;
		// getNextStartedActivity takes the intent off the record, so a later call sees only later
		// starts.
		for (long end = System.currentTimeMillis() + 10000; started == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
			started = Shadows.shadowOf(activity).getNextStartedActivity();
		}
		return started;
	}

	/** Runs the main looper until a row of the list (laid out 480 x 4000) shows the text (10 s at most); the row, or null. */
	public static View row(ListView list, String text) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
			// Robolectric runs no layout pass by itself; measuring and laying out the list makes
			// it create its rows. Only rows within the 4000 px height exist as children, so one
			// further down is never found.
			list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 480, 4000);
			for (int i = 0; i < list.getChildCount(); i++) {
				if (shows(list.getChildAt(i), text)) {
					return list.getChildAt(i);
				}
			}
		}
		return null;
	}

	private static boolean shows(View view, String text) {
		if (view instanceof TextView) {
			// The whole text must match, not a part of it.
			return text.equals(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Runs the main looper until the activity finishes (10 s at most). */
	public static boolean awaitFinish(Activity activity) throws InterruptedException {
		// Returns the last state instead of asserting, so the caller chooses how to fail.
		for (long end = System.currentTimeMillis() + 10000; !activity.isFinishing() && System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
		}
		return activity.isFinishing();
	}
}
