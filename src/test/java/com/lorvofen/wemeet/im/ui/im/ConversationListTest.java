/*
 * Two users befriend each other, and the logged-in user sends a text through a ChatServerAdapter
 * bound to the running core service. The test waits for the send before tearing the service down.
 * It then logs the receiver in, brings it online, and checks that the main screen's message page
 * shows the sender's row with name, text and an unread count of 1. Clicking the row must start the
 * chat with the sender's uid. A long press, the dialog option and the confirmation must then
 * remove the sender from the receiver's recents.
 */
package com.lorvofen.wemeet.im.ui.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.base.ui.MainActivity;
import com.lorvofen.wemeet.im.ChatServerAdapter;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.service.IChatService;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.im.ui.im.chat.ChatActivity;
import com.lorvofen.wemeet.im.ui.im.chat.ChatVoiceTest;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.support.Users;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.BackendServer;

/** A friend's text shows in the receiver's conversation list (name, text, unread count) and its row opens the chat; a long press deletes it. */
@RunWith(RobolectricTestRunner.class)
public class ConversationListTest {

	@BeforeClass
	public static void startBackend() throws Exception {
		BackendServer.start();
	}

	@AfterClass
	public static void stopBackend() {
		BackendServer.stop();
	}

	@Test
	public void receivedTextIsListedAndOpensTheChat() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User moon = Users.register(app, "13800001042", "Moon");
		User sun = Users.logIn(app, "13800001041", "Sun");
		Users.befriend(app, sun, moon);
		// Befriending runs in both directions, so each side has the other as a friend.
		Users.befriend(app, moon, sun);
		ServiceController<WeMeetCoreService> core = Users.online(app);
		// The bind intent carries the peer's uid as its data URI. onBind is called directly on the
		// service instance instead of going through the framework.
		Intent bind = new Intent(app, WeMeetCoreService.class).setAction("com.lorvofen.wemeet.service.msg")
				.setData(Uri.parse(String.valueOf(moon.getUid())));
		new ChatServerAdapter(IChatService.Stub.asInterface(core.get().onBind(bind)), moon.getUid())
				.sendMessage(moon.getUid(), "hello moon");
		// Waiting here, before the service is destroyed below, gives the send time to complete.
		ChatVoiceTest.await(app, sun, moon, 2, 0);

		core.destroy();
		// The same application is switched to the receiver, so the main screen is built for the
		// receiver's account.
		app.login(moon);
		Users.online(app);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
				.putExtra("com.lorvofen.wemeet.extra.selectedMainPage", 0)).setup().get();
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.message_list)).getRefreshableView();
		View row = Users.row(list, "Sun");
		assertNotNull(row);
		assertEquals("Sun", ((TextView) row.findViewById(R.id.wowo_nickname)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.wowo_lastmsg)).getText().toString().contains("hello moon"));
		// The single received text counts as one unread message.
		assertEquals("1", ((TextView) row.findViewById(R.id.wowo_unreadmsg)).getText().toString());

		row.findViewById(R.id.wowo_message_itemlayout).performClick();
		Intent chat = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		// The chat extra is a Serializable compared against the sender's uid.
		assertEquals(sun.getUid(), chat.getSerializableExtra("com.lorvofen.wemeet.extra.chat"));

		// a long press offers to delete the conversation; confirmed, the chat is cleared from the list
		row.findViewById(R.id.wowo_message_itemlayout).performLongClick();
		// The option clicked in the long-press dialog is meet_copy, and its confirmation alert
		// carries out the deletion.
		ShadowDialog.getLatestDialog().findViewById(R.id.meet_copy).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		boolean listed = true;
		// Each pass resets listed and ORs it over every recents row. It stays true while any row's
		// friend_uid is the sender, and the cursor is closed every pass.
		for (long end = System.currentTimeMillis() + 10000; listed && System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
			Cursor recents = app.getCoreClient().getRosterStore().queryRecentsDetailed(moon.getUid());
			listed = false;
			while (recents.moveToNext()) {
				listed |= recents.getLong(recents.getColumnIndex("friend_uid")) == sun.getUid();
			}
			recents.close();
		}
		assertFalse(listed);
	}
}
