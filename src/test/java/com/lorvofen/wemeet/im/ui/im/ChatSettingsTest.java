/*
 * Covers the chat settings screens against the stub backend, with stores reset before each test.
 * The friend test stores one message, flips the pin and new-message switches with simulated
 * touches, and opens the main screen. It checks that the friend's row shows the pin and mute
 * marks, then clears the chat through its confirm dialog. The family test pins a group chat, reads
 * the saved preference back, and polls until the cleared history is empty. The last test opens the
 * friend settings screen without a friend extra.
 */
package com.lorvofen.wemeet.im.ui.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.Start;
import com.lorvofen.wemeet.base.ui.MainActivity;
import com.lorvofen.wemeet.im.core.api.GroupApi;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.chat.GroupMessage;
import com.lorvofen.wemeet.im.core.entity.chat.UserMessage;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.ui.im.chat.ChatActivity;
import com.lorvofen.wemeet.im.widget.SlipButton;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.support.Users;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.BackendServer;

/** Chat settings: a friend's chat pinned and muted shows so in the conversation list, then cleared; a family chat pinned and its history cleared. */
@RunWith(RobolectricTestRunner.class)
public class ChatSettingsTest {

	/**
	 * The reset runs before every test, not once per class, because two tests log in with the same
	 * phone number.
	 */
	@Before
	public void openFreshStores() {
		Users.freshStores();
	}

	@BeforeClass
	public static void startBackend() throws Exception {
		BackendServer.start();
	}

	@AfterClass
	public static void stopBackend() {
		BackendServer.stop();
	}

	/** Slides the switch as a finger does: pressed at its left end, released right (on) or left (off). */
	private static void slide(SlipButton button, boolean on) {
		// Both events share the same down time, and the up event comes 50 ms later. The up event
		// is released at x 1000 to turn the switch on, or at x 0 to turn it off; the down event is
		// always at x 1.
		long now = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, on ? 1000 : 0, 1, 0));
	}

	@Test
	public void pinnedAndMutedFriendChatShowsInTheList() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User moon = Users.register(app, "13800001442", "Moon");
		User sun = Users.logIn(app, "13800001441", "Sun");
		Users.befriend(app, sun, moon);
		app.getCoreClient().getMessageDao().addChatMessage(sun.getUid(), new UserMessage(0, sun.getUid(), moon.getUid(),
				"good morning", 2, System.currentTimeMillis(), "set-1", "", 0, 0, 0));

		ChatSetActivity set = Robolectric.buildActivity(ChatSetActivity.class, new Intent()
				.putExtra("com.lorvofen.wemeet.extra.view.friend_info", moon.getUid())).setup().get();
		assertEquals("Moon", ((TextView) set.findViewById(R.id.wowo_friend_chat_info)).getText().toString());
		slide((SlipButton) set.findViewById(R.id.set_chat_totop), true);
		// The new-message switch is turned off, and the row's silence mark is checked below.
		slide((SlipButton) set.findViewById(R.id.set_chat_new_message), false);

		Start.bindCoreService(app);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
				.putExtra("com.lorvofen.wemeet.extra.selectedMainPage", 0)).setup().get();
		// The pull-to-refresh view wraps the real ListView, so rows are read from
		// getRefreshableView().
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.message_list)).getRefreshableView();
		View row = Users.row(list, "Moon");
		assertNotNull(row);
		assertEquals(View.VISIBLE, row.findViewById(R.id.wowo_stick).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.wowo_silence).getVisibility());

		// clearing the chat empties it and goes back to it
		set.findViewById(R.id.clear_chat).performClick();
		// Confirming with the positive button clears the chat, and the chat screen is started
		// afterwards.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent chat = Users.nextStarted(set);
		assertNotNull(chat);
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		Cursor messages = app.getCoreClient().getMessageDao().queryChatMessagesPage(sun.getUid(), moon.getUid(), 0, 20, Long.MAX_VALUE);
		assertEquals(0, messages.getCount());
		// The cursor is closed once counted, so no database cursor stays open.
		messages.close();
	}

	@Test
	public void familyChatPinnedAndHistoryCleared() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User sun = Users.logIn(app, "13800001441", "Sun");
		Group family = new GroupApi(app).createFamily("Home");
		family.addCreator(sun);
		// The creator is added and the group saved with its members, so the group settings screen
		// can find it locally.
		app.getCoreClient().getGroupDao().saveGroupWithMembers(family);
		app.getCoreClient().getMessageDao().addGroupMessage(sun.getUid(), new GroupMessage(1, sun.getUid(), sun.getUid(),
				family.getGid(), "hello home", 2, System.currentTimeMillis(), "set-2", "", 2, 0, 0));

		GroupChatSetActivity set = Robolectric.buildActivity(GroupChatSetActivity.class, new Intent()
				.putExtra("com.lorvofen.wemeet.extra.group_id", family.getGid())).setup().get();
		slide((SlipButton) set.findViewById(R.id.set_chat_to_top), true);
		// The pin is saved as "1" under group_set_top for this user and group as soon as the
		// switch moves.
		assertEquals("1", app.getCoreClient().getNotifyStore().loadPrefsByUuid(sun.getUid(), family.getGid(), 1).get("group_set_top"));

		set.findViewById(R.id.clear_chat_message).performClick();
		// The clear dialog is a custom Dialog, so its option is found by view id rather than as an
		// alert button.
		ShadowDialog.getLatestDialog().findViewById(R.id.wowo_dialog_clear_chat).performClick();
		int left = -1;
		// Clearing is checked by querying again every 50 ms for up to 10 seconds. left starts at
		// -1, so the loop always runs at least once.
		for (long end = System.currentTimeMillis() + 10000; left != 0 && System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
			Cursor messages = app.getCoreClient().getMessageDao().queryGroupEventMessages(sun.getUid(), family.getGid(), 0, 20, Long.MAX_VALUE);
			left = messages.getCount();
			messages.close();
		}
		assertEquals(0, left);
	}

	@Test
	public void settingsWithoutAFriendCloseAndOpenMain() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		Users.logIn(app, "13800001443", "Star");

		ChatSetActivity set = Robolectric.buildActivity(ChatSetActivity.class, new Intent()).setup().get();
		// Without the friend extra, the screen finishes during setup.
		assertTrue(set.isFinishing());
		// getNextStartedActivity takes the intent off the shadow's queue.
		assertEquals(MainActivity.class.getName(), Shadows.shadowOf(set).getNextStartedActivity().getComponent().getClassName());
	}
}
