/*
 * Sends a text from TalkChatActivity in a talk group and follows it to the other member through
 * the stub backend. Sun creates the talk with createMchat. The group is then saved locally, with
 * Sun as creator and Moon as a plain member, before Sun's core service starts and the group's chat
 * binder is registered for the activity's bind. After the send, Sun's newest group row is polled
 * until it reaches status 2. The service is then rebuilt as Moon, whose page is searched for the
 * text; messages reads that page for either user.
 */
package com.lorvofen.wemeet.im.ui.im.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.api.GroupApi;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.chat.GroupMessage;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.core.entity.meet.Member;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.im.core.store.MessageDao;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.BackendServer;

/** A text sent in a talk group's chat is acked by the server and reaches the other member. */
@RunWith(RobolectricTestRunner.class)
public class TalkChatActivityTest {

	@BeforeClass
	public static void startBackend() throws Exception {
		BackendServer.start();
	}

	@AfterClass
	public static void stopBackend() {
		BackendServer.stop();
	}

	@Test
	public void groupTextReachesTheOtherMember() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User moon = Users.register(app, "13800000642", "Moon");
		User sun = Users.logIn(app, "13800000641", "Sun");
		Users.befriend(app, sun, moon);
		// Sun is logged in here; the first argument is Moon's uid as text and the second lists
		// both names. Code 0 is asserted next.
		Group talk = new GroupApi(app).createMchat(String.valueOf(moon.getUid()), "Sun,Moon");
		assertEquals(0, talk.getCode());
		// Roles are set by hand because the local store is written directly, not filled by a
		// member sync.
		Member creator = new Member(sun);
		creator.setRole(Member.Role.MEMBER_ROLE_CREATOR);
		Member member = new Member(moon);
		member.setRole(Member.Role.MEMBER_ROLE_NONE);
		talk.setMembers(Arrays.asList(creator, member));
		app.getCoreClient().getGroupDao().saveGroupWithMembers(talk);

		ServiceController<WeMeetCoreService> core = Users.online(app);
		Intent bind = new Intent(app, WeMeetCoreService.class).setAction("com.lorvofen.wemeet.service.msg")
				.setData(Uri.parse(String.valueOf(talk.getGid())));
		Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, WeMeetCoreService.class), core.get().onBind(bind));

		// The extra carries the talk's gid, which matches the data of the bind intent registered
		// above.
		TalkChatActivity chat = Robolectric.buildActivity(TalkChatActivity.class,
				new Intent().putExtra("com.lorvofen.wemeet.extra.groupchat", talk.getGid())).setup().get();
		ShadowLooper.idleMainLooper();
		EditText input = (EditText) chat.findViewById(R.id.wowo_im_input);
		input.setText("hello talk");
		chat.findViewById(R.id.wowo_imchat_send).performClick();
		// An emptied input shows that the click took the send path.
		assertEquals("", input.getText().toString());

		List<GroupMessage> sent = null;
		// sent is null before the first pass, so it is checked first. The loop ends when the
		// newest row reaches status 2, or after 10 s.
		for (long end = System.currentTimeMillis() + 10000; (sent == null || sent.isEmpty() || sent.get(0).getDeliveryStatus() != 2)
				&& System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
			sent = messages(app, sun, talk);
		}
		// Sun's side holds the text alone.
		assertEquals(1, sent.size());
		assertEquals(2, sent.get(0).getDeliveryStatus());

		// Sun's service goes before the login switch, so the next one runs for Moon.
		core.destroy();
		app.login(moon);
		Users.online(app);
		// the other member also gets the join notice; wait for the text among the talk's messages
		GroupMessage received = null;
		// Scans Moon's whole page on each pass until some row contains the text, for up to 15 s.
		for (long end = System.currentTimeMillis() + 15000; received == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
			for (GroupMessage message : messages(app, moon, talk)) {
				if (message.getMessage().contains("hello talk")) {
					received = message;
				}
			}
		}
		assertNotNull(received);
	}

	/** The talk's messages as its screen pages them, newest first. */
	private static List<GroupMessage> messages(WeMeetApplication app, User me, Group talk) {
		List<GroupMessage> list = new ArrayList<GroupMessage>();
		// Offset 0, 20 rows and Long.MAX_VALUE, the same paging arguments the chat tests use
		// elsewhere.
		Cursor cursor = app.getCoreClient().getMessageDao().queryGroupEventMessages(me.getUid(), talk.getGid(), 0, 20, Long.MAX_VALUE);
		while (cursor.moveToNext()) {
			list.add(MessageDao.toGroupMessage(cursor));
		}
		// Closed on every call, since the callers invoke this once per polling pass.
		cursor.close();
		return list;
	}
}
