package com.lorvofen.wemeet.im.ui.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowLooper;

import stubserver.BackendServer;

/** A friend's text shows in the receiver's conversation list (name, text, unread count) and its row opens the chat. */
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
		Users.befriend(app, moon, sun);
		ServiceController<WeMeetCoreService> core = Users.online(app);
		Intent bind = new Intent(app, WeMeetCoreService.class).setAction("com.lorvofen.wemeet.service.msg")
				.setData(Uri.parse(String.valueOf(moon.getUid())));
		new ChatServerAdapter(IChatService.Stub.asInterface(core.get().onBind(bind)), moon.getUid())
				.sendMessage2(moon.getUid(), "hello moon");
		Thread.sleep(1500);
		ShadowLooper.idleMainLooper();

		core.destroy();
		app.login(moon);
		Users.online(app);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
				.putExtra("com.lorvofen.wemeet.extra.selectedMainPage", 0)).setup().get();
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.message_list)).getRefreshableView();
		View row = null;
		for (long end = System.currentTimeMillis() + 15000; row == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
			list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 480, 2000);
			for (int i = 0; i < list.getChildCount(); i++) {
				TextView name = (TextView) list.getChildAt(i).findViewById(R.id.wowo_nickname);
				if (name != null && "Sun".equals(name.getText().toString())) {
					row = list.getChildAt(i);
				}
			}
		}
		assertNotNull(row);
		assertTrue(((TextView) row.findViewById(R.id.wowo_lastmsg)).getText().toString().contains("hello moon"));
		assertEquals("1", ((TextView) row.findViewById(R.id.wowo_unreadmsg)).getText().toString());

		row.findViewById(R.id.wowo_message_itemlayout).performClick();
		Intent chat = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(sun.getUid(), chat.getSerializableExtra("com.lorvofen.wemeet.extra.chat"));
	}
}
