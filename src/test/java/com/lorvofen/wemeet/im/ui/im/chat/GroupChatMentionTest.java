/*
 * Tests the family chat against BackendServer, started once for the class. The mention test
 * creates a family as Sun, joins it as Moon through an invite code, saves the group with both
 * members, then as Sun types "@", picks Moon in GroupMemberChooserActivity and sends. After
 * switching the application to Moon, it polls the recents until the row for that message is
 * flagged. The offline test binds the chat to a core service that was never told to connect and
 * checks that a picked location stores nothing and shows a toast. The open helper binds the core
 * service before building the screen, in that order.
 */
package com.lorvofen.wemeet.im.ui.im.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.api.GroupApi;
import com.lorvofen.wemeet.im.core.api.InviteApi;
import com.lorvofen.wemeet.im.core.api.MemberApi;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.chat.GroupMessage;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.im.core.store.MessageDao;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.support.GroupMemberChooserActivity;
import com.lorvofen.wemeet.support.Users;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.BackendServer;

/** Typing "@" in a family chat picks a member; the message sent mentions them and their conversation row is flagged. A send while offline is refused, and the toast says so. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatMentionTest {

	@BeforeClass
	public static void startBackend() throws Exception {
		BackendServer.start();
	}

	@AfterClass
	public static void stopBackend() {
		BackendServer.stop();
	}

	@Test
	public void mentionedMemberGetsTheMention() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User moon = Users.register(app, "13800001142", "Moon");
		User sun = Users.logIn(app, "13800001141", "Sun");
		// Sun creates the family and the invite, then the application logs in as Moon so that Moon
		// joins with the code, where 0 is the expected result code.
		Group family = new GroupApi(app).createFamily("Home");
		String code = new InviteApi(app).createInvite(family.getGid(), 0, 1, 3600).getInviteCode();
		app.login(moon);
		assertEquals(0, new MemberApi(app).joinFamily(code, family.getGid()).getCode());
		// The local group lists Sun as creator and Moon as member, so the member chooser has Moon
		// to show after the store is saved.
		family.addCreator(sun);
		family.addMember(moon);
		app.getCoreClient().getGroupDao().saveGroupWithMembers(family);
		// The application is switched back to Sun before going online, so Sun sends the message.
		app.login(sun);

		ServiceController<WeMeetCoreService> core = Users.online(app);
		GroupChatActivity chat = open(app, core, family.getGid());

		EditText input = (EditText) chat.findViewById(R.id.wowo_im_input);
		// an "@" right after a letter or digit is part of a word (a mail address), not a mention
		input.setText("sun@");
		// No chooser is started here.
		assertNull(Shadows.shadowOf(chat).getNextStartedActivityForResult());
		// The field is emptied first so the next text is a lone "@", with no letter or digit
		// before it.
		input.setText("");
		input.setText("@");
		Intent choose = Shadows.shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(GroupMemberChooserActivity.class.getName(), choose.getComponent().getClassName());
		// The chooser gets the family's gid in the group_id extra.
		assertEquals(family.getGid(), choose.getLongExtra("group_id", 0));
		GroupMemberChooserActivity chooser = Robolectric.buildActivity(GroupMemberChooserActivity.class, choose).setup().get();
		ListView members = (ListView) chooser.findViewById(R.id.wemeet_group_member);
		View row = Users.row(members, "Moon");
		assertNotNull(row);
		int position = members.getPositionForView(row);
		members.performItemClick(row, position, members.getItemIdAtPosition(position));
		// The chooser finishes after the pick, and its result is then handed to the chat.
		assertTrue(Users.awaitFinish(chooser));
		Shadows.shadowOf(chat).receiveResult(choose, Shadows.shadowOf(chooser).getResultCode(), Shadows.shadowOf(chooser).getResultIntent());
		// The mention is inserted as "@Moon " with a trailing space, so the typed text follows it
		// as a separate word.
		assertEquals("@Moon ", input.getText().toString());
		input.append("dinner is ready");
		chat.findViewById(R.id.wowo_imchat_send).performClick();
		assertEquals("", input.getText().toString());
		GroupMessage sent = null;
		// Polls for up to 15 s, re-reading the group messages each round and searching for the
		// text, until that message's delivery status reaches 2.
		for (long end = System.currentTimeMillis() + 15000; (sent == null || sent.getDeliveryStatus() < 2)
				&& System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
			Cursor messages = app.getCoreClient().getMessageDao().queryGroupEventMessages(sun.getUid(), family.getGid(), 0, 20, Long.MAX_VALUE);
			sent = null;
			while (sent == null && messages.moveToNext()) {
				GroupMessage message = MessageDao.toGroupMessage(messages);
				if (String.valueOf(message.getMessage()).contains("dinner is ready")) {
					sent = message;
				}
			}
			// Each round's cursor is closed before the next query opens another.
			messages.close();
		}
		assertEquals(2, sent.getDeliveryStatus());

		// The application switches to Moon and comes online to receive the message from the
		// backend.
		core.destroy();
		app.login(moon);
		Users.online(app);
		boolean flagged = false;
		for (long end = System.currentTimeMillis() + 15000; !flagged && System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
			Cursor recents = app.getCoreClient().getRosterStore().queryRecentsDetailed(moon.getUid());
			while (recents.moveToNext()) {
				if (recents.getLong(recents.getColumnIndex("group_id")) == family.getGid()
						&& recents.getString(recents.getColumnIndex("message")).contains("dinner is ready")) {
					// Only the recents row for this group and message counts, and it is flagged
					// when its is_at column is 1.
					flagged = recents.getInt(recents.getColumnIndex("is_at")) == 1;
				}
			}
			recents.close();
		}
		assertTrue(flagged);
	}

	@Test
	public void locationSentOfflineIsNotClaimedStored() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User sun = Users.logIn(app, "13800001143", "Sun");
		Group family = new GroupApi(app).createFamily("Home");
		family.addCreator(sun);
		app.getCoreClient().getGroupDao().saveGroupWithMembers(family);
		// the core service runs but was never told to connect
		ServiceController<WeMeetCoreService> core = Robolectric.buildService(WeMeetCoreService.class).create();
		GroupChatActivity chat = open(app, core, family.getGid());

		// A picked location with coordinates 31.2 and 121.5, name "Home" and address "Road 1".
		chat.onLocationPicked(31.2, 121.5, "Home", "Road 1");
		// The asserted toast is the text the screen shows when there is no network connection.
		assertEquals("网络未连接，请联网后再试", ShadowToast.getTextOfLatestToast());
		Cursor messages = app.getCoreClient().getMessageDao().queryGroupEventMessages(sun.getUid(), family.getGid(), 0, 20, Long.MAX_VALUE);
		// No group message is stored for the refused send.
		assertEquals(0, messages.getCount());
		messages.close();
		core.destroy();
	}

	/** The family's chat screen, bound to the given core service. */
	private static GroupChatActivity open(WeMeetApplication app, ServiceController<WeMeetCoreService> core, long gid) {
		// Same binding as in openChat, with the group's gid as the intent data and the gid passed
		// in the groupchat extra.
		Intent bind = new Intent(app, WeMeetCoreService.class).setAction("com.lorvofen.wemeet.service.msg")
				.setData(Uri.parse(String.valueOf(gid)));
		Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, WeMeetCoreService.class), core.get().onBind(bind));
		GroupChatActivity chat = Robolectric.buildActivity(GroupChatActivity.class,
				new Intent().putExtra("com.lorvofen.wemeet.extra.groupchat", gid)).setup().get();
		ShadowLooper.idleMainLooper();
		return chat;
	}
}
