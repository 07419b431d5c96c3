/*
 * Drives the group system message screen with one stored notice about a dissolved family and
 * checks that its text reaches the list. openWithDismissNotice logs in, saves the family locally
 * and writes the notice straight into the message DAO. It then registers the core service's binder
 * for the screen's bind intent and builds the activity. waitForText idles the looper and lays out
 * the list again until the wanted text shows. The second test sends a new intent to the running
 * activity and waits for the same text again.
 */
package com.lorvofen.wemeet.im.ui.meet;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.Start;
import com.lorvofen.wemeet.im.core.api.GroupApi;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.im.core.store.MessageDao;
import com.lorvofen.wemeet.im.ui.im.chat.SystemGroupMessageActivity;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.support.Users;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import stubserver.BackendServer;

/**
 * Group system messages (the screen the message list opens, SystemGroupMessageActivity; the
 * im.ui.meet GroupSystemMessagesActivity twin only shows an empty list and nothing opens it).
 */
@RunWith(RobolectricTestRunner.class)
public class GroupSystemMessagesTest {

	@BeforeClass
	public static void startBackend() throws Exception {
		// One backend serves the whole class and is stopped after its last test. There is no
		// per-test store reset in this class.
		BackendServer.start();
	}

	@AfterClass
	public static void stopBackend() {
		BackendServer.stop();
	}

	@Test
	public void storedDismissNoticeIsListed() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		Activity screen = openWithDismissNotice(app).get();
		List<String> texts = waitForText(screen, app.getString(R.string.meet_chat_group_system_has_been_disbanded));
		// The notice is the dismiss string formatted with "Den", so the family name must appear
		// among the visible texts alongside the disbanded label. The whole text list is the
		// failure message.
		assertTrue(texts.toString(), texts.contains("Den"));
	}

	@Test
	public void noticeStaysListedAfterANewIntent() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		ActivityController<SystemGroupMessageActivity> controller = openWithDismissNotice(app);
		String disbanded = app.getString(R.string.meet_chat_group_system_has_been_disbanded);
		waitForText(controller.get(), disbanded);
		// opened again from a notification while it is still shown
		controller.newIntent(new Intent(app, SystemGroupMessageActivity.class).putExtra("notify", true));
		waitForText(controller.get(), disbanded);
	}

	private static ActivityController<SystemGroupMessageActivity> openWithDismissNotice(WeMeetApplication app) throws Exception {
		User me = Users.logIn(app, "13800000341", "Dora");
		Group family = new GroupApi(app).createFamily("Den");
		family.addCreator(app.getLoginUser());
		app.getCoreClient().getGroupDao().saveGroupWithMembers(family);
		// as the notify dispatcher stores a dissolved group's notice (category 2)
		app.getCoreClient().getMessageDao().addSystemGroupMessage(me.getUid(), MessageDao.newSystemGroupCategoryMessage(
				System.currentTimeMillis(), app.getString(R.string.meet_chat_msg_notify_group_dismiss, "Den"), app.getLoginUser(), family.getGid(), 2));

		// the host hands the core service's binder to the screen's bind (its intent carries the screen's loader id 10001)
		Intent bind = new Intent(app, WeMeetCoreService.class).setAction("com.lorvofen.wemeet.service.msg").setData(Uri.parse("10001"));
		// Robolectric answers a bindService call whose intent matches bind with this component and
		// binder. The binder comes from a service built and created with that same intent, so the
		// screen talks to a real WeMeetCoreService.
		Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, WeMeetCoreService.class),
				Robolectric.buildService(WeMeetCoreService.class, bind).create().get().onBind(bind));
		// setup() runs create, start and resume, and the screen binds to the service registered
		// above during these steps.
		return Robolectric.buildActivity(SystemGroupMessageActivity.class).setup();
	}

	private static List<String> waitForText(Activity screen, String text) throws Exception {
		List<String> texts = Start.visibleTexts(screen);
		// Polls for up to ten seconds in 50 ms steps. Each round idles the main looper so queued
		// loads finish, then lays out the list at 480 by 800 so its rows are placed before the
		// texts are read again.
		for (long end = System.currentTimeMillis() + 10000; !texts.contains(text) && System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
			screen.findViewById(R.id.group_system_message_list).layout(0, 0, 480, 800);
			texts = Start.visibleTexts(screen);
		}
		// Asserts here as well, so a timeout fails with the texts that were visible as its
		// message.
		assertTrue(texts.toString(), texts.contains(text));
		return texts;
	}
}
