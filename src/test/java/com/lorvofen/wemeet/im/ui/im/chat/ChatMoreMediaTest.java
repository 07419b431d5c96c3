/*
 * Runs four end-to-end tests of the chat's more and face panels against the stub backend, each
 * with its own pair of numbers. Each test opens the chat through ChatPhotoMediaTest.openChat and
 * sends from Sun. It waits with ChatVoiceTest.await for status 2, then destroys Sun's core
 * service, logs Moon in and awaits the incoming message; rowView finds a shown view among the
 * chat's rows. The place test also opens the friend's map and checks its camera target. The phone
 * test goes back to Sun a second time to see the permission granted. The faces test checks that
 * Sun's sent row renders the two face codes as image spans.
 */
package com.lorvofen.wemeet.im.ui.im.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.azusasoft.facehubcloudsdk.api.models.Emoticon;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.MapsInitializer;
import com.lorvofen.juweimi.packet.Message;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.entity.account.Friend;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.chat.UserMessage;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.im.proto.EmoticonMessage;
import com.lorvofen.wemeet.im.proto.LocationMessage;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.support.LocationMapChooserActivity;
import com.lorvofen.wemeet.support.Users;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;

import stubserver.BackendServer;

/**
 * The 1:1 chat's more and face panels: a place sent and shown on the friend's map; the phone
 * number asked and granted; an emoticon sent and shown; faces of the face keyboard sent in a text
 * and shown as pictures.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMoreMediaTest {

	@Before
	public void openFreshStores() {
		// Called before each test, ahead of any user setup.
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

	/** The first view of the chat's rows with the given id shown. */
	static View rowView(ChatActivity chat, int id) {
		// Builds each row's view anew from the adapter, with no view to reuse. It returns the
		// first view with this id that exists and is VISIBLE; a hidden copy in an earlier row is
		// skipped. It returns null when no row shows one, and callers poll on that.
		for (int i = 0; i < chat.chatAdapter.getCount(); i++) {
			View view = chat.chatAdapter.getView(i, null, chat.listView).findViewById(id);
			if (view != null && view.getVisibility() == View.VISIBLE) {
				return view;
			}
		}
		return null;
	}

	@Test
	public void placeIsSentAndShownOnTheFriendsMap() throws Exception {
		MapsInitializer.setNetworkEnable(false); // the map library stays off the network here
		// Points HTTP proxying at the loopback host for requests that honour these properties.
		// These are JVM-wide and are not reset after the test.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "9");
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User moon = Users.register(app, "13800000482", "Moon");
		User sun = Users.logIn(app, "13800000481", "Sun");
		Users.befriend(app, sun, moon);
		Users.befriend(app, moon, sun);
		ServiceController<WeMeetCoreService> core = Users.online(app);
		ChatActivity chat = ChatPhotoMediaTest.openChat(app, core, moon);

		// Index 3 of the more panel must start the place chooser, as the next assertion checks.
		Intent chooser = ChatPhotoMediaTest.pickMore(chat, 3);
		assertEquals(LocationMapChooserActivity.class.getName(), chooser.getComponent().getClassName());
		// the place as the chooser hands it back
		Shadows.shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, new Intent()
				.putExtra("poi_title", "People's Square").putExtra("poi_snippet", "Huangpu")
				.putExtra("geo_lat", 31.2304).putExtra("geo_lon", 121.4737));
		// Status 2 with tick 0 waits for the newest Sun-to-Moon message to reach status 2, failing
		// after 20 s.
		UserMessage sent = ChatVoiceTest.await(app, sun, moon, 2, 0);
		assertEquals(Message.Mode.location.ordinal(), sent.getMode());

		core.destroy();
		app.login(moon);
		core = Users.online(app);
		// Status -1 takes the newest message in any status, here the incoming one.
		UserMessage received = ChatVoiceTest.await(app, moon, sun, -1, 0);
		assertEquals(Message.Mode.location.ordinal(), received.getMode());
		// The address read back from the stored body must equal the poi_title extra sent.
		assertEquals("People's Square", LocationMessage.getMessage(received.getMessage()).getAddress());

		ChatActivity friendChat = ChatPhotoMediaTest.openChat(app, core, sun);
		// The place row on Moon's side; clicking it must start the map screen.
		View place = rowView(friendChat, R.id.meet_location_user);
		assertNotNull(place);
		place.performClick();
		Intent show = Shadows.shadowOf(friendChat).getNextStartedActivity();
		assertEquals(ChatLocationActivity.class.getName(), show.getComponent().getClassName());
		ChatLocationActivity map = Robolectric.buildActivity(ChatLocationActivity.class, show).setup().get();
		// Runs posted work before the map's camera position is read.
		ShadowLooper.idleMainLooper();
		MapView mapView = (MapView) map.findViewById(R.id.wemeet_chat_map);
		// A tolerance of 1e-3 degrees lets small rounding of the coordinates along the way pass.
		assertEquals(31.2304, mapView.getMap().getCameraPosition().target.latitude, 1e-3);
		assertEquals(121.4737, mapView.getMap().getCameraPosition().target.longitude, 1e-3);
	}

	@Test
	public void phoneNumberIsAskedAndGranted() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User moon = Users.register(app, "13800000492", "Moon");
		User sun = Users.logIn(app, "13800000491", "Sun");
		Users.befriend(app, sun, moon);
		Users.befriend(app, moon, sun);
		ServiceController<WeMeetCoreService> core = Users.online(app);
		ChatActivity chat = ChatPhotoMediaTest.openChat(app, core, moon);
		// Before asking, Sun's roster entry for Moon lacks permission 1. The last step checks that
		// it becomes true.
		assertFalse(Friend.hasFriendPermission((Friend) app.getCoreClient().getRosterDao().findFriend(sun.getUid(), moon.getUid()), 1));

		// Index 2 of the more panel sends the phone request, which is stored in asktel mode.
		ChatPhotoMediaTest.pickMore(chat, 2);
		UserMessage asked = ChatVoiceTest.await(app, sun, moon, 2, 0);
		assertEquals(Message.Mode.asktel.ordinal(), asked.getMode());

		// the friend accepts in the chat
		core.destroy();
		app.login(moon);
		core = Users.online(app);
		UserMessage request = ChatVoiceTest.await(app, moon, sun, -1, 0);
		assertEquals(Message.Mode.asktel.ordinal(), request.getMode());
		ChatActivity friendChat = ChatPhotoMediaTest.openChat(app, core, sun);
		// The accept button shown in the request row on Moon's side.
		View accept = rowView(friendChat, R.id.meet_ask_phone_accept);
		assertNotNull(accept);
		accept.performClick();
		// Re-reads the newest message until its category is 1, for up to 10 s. Each await call can
		// itself wait up to 20 s for a message to exist.
		for (long end = System.currentTimeMillis() + 10000; ChatVoiceTest.await(app, moon, sun, -1, 0).getCategory() != 1
				&& System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
		}
		assertEquals(1, ChatVoiceTest.await(app, moon, sun, -1, 0).getCategory());

		// and the asker may now see the number
		core.destroy();
		// Back on Sun's side, the roster entry for Moon is polled for up to 15 s until permission
		// 1 is set.
		app.login(sun);
		Users.online(app);
		boolean granted = false;
		for (long end = System.currentTimeMillis() + 15000; !granted && System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
			granted = Friend.hasFriendPermission((Friend) app.getCoreClient().getRosterDao().findFriend(sun.getUid(), moon.getUid()), 1);
		}
		assertTrue(granted);
	}

	@Test
	public void emoticonReachesTheFriend() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User moon = Users.register(app, "13800000502", "Moon");
		User sun = Users.logIn(app, "13800000501", "Sun");
		Users.befriend(app, sun, moon);
		Users.befriend(app, moon, sun);
		ServiceController<WeMeetCoreService> core = Users.online(app);
		ChatActivity chat = ChatPhotoMediaTest.openChat(app, core, moon);

		// The face button must show the face keyboard.
		chat.findViewById(R.id.wowo_imchat_chat_face).performClick();
		assertEquals(View.VISIBLE, chat.findViewById(R.id.face_keyboard).getVisibility());
		// the emoticon keyboard (facehub's cloud SDK, a stand-in here) sends a picked cloud emoticon
		// whose picture it holds, in the chat's mode
		File picture = new File(app.getCacheDir(), "emo.gif");
		// createNewFile leaves an empty file, so the path handed to the emoticon exists.
		picture.createNewFile();
		// Sent in the chat's current burn mode, read from burnModeEnabled.
		chat.sendEmoticon(new Emoticon("emo-42", 120, 90, "wave", false, picture.getPath()), chat.burnModeEnabled);
		UserMessage sent = ChatVoiceTest.await(app, sun, moon, 2, 0);
		assertEquals(Message.Mode.emoticon.ordinal(), sent.getMode());

		core.destroy();
		app.login(moon);
		core = Users.online(app);
		UserMessage received = ChatVoiceTest.await(app, moon, sun, -1, 0);
		assertEquals(Message.Mode.emoticon.ordinal(), received.getMode());
		EmoticonMessage emoticon = EmoticonMessage.getMessage(received.getMessage());
		// The id and width come back from the received body unchanged; width is compared with zero
		// tolerance.
		assertEquals("emo-42", emoticon.getEmoticonId());
		assertEquals(120, emoticon.getWidth(), 0);
	}

	@Test
	public void keyboardFacesAreSentAndShownAsPictures() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User moon = Users.register(app, "13800000512", "Moon");
		User sun = Users.logIn(app, "13800000511", "Sun");
		Users.befriend(app, sun, moon);
		Users.befriend(app, moon, sun);
		ServiceController<WeMeetCoreService> core = Users.online(app);
		ChatActivity chat = ChatPhotoMediaTest.openChat(app, core, moon);

		chat.findViewById(R.id.wowo_imchat_chat_face).performClick();
		// the keys of the app's local emoticon package, found by the face each shows
		ArrayList<View> keys = new ArrayList<View>();
		// Keys are found by content description, the face code each shows. Both calls append to
		// one list, so the smile key comes first and the like key second.
		chat.findViewById(R.id.face_keyboard).findViewsWithText(keys, "[微笑]", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		chat.findViewById(R.id.face_keyboard).findViewsWithText(keys, "[点赞]", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		assertEquals(2, keys.size());
		keys.get(0).performClick();
		keys.get(1).performClick();
		// Clicking this view sends the input, which then holds the two codes one after the other.
		chat.findViewById(R.id.wowo_imchat_chat_camera_tip).performClick();
		UserMessage sent = ChatVoiceTest.await(app, sun, moon, 2, 0);
		// The stored text must hold the two codes in click order, with nothing between them.
		assertTrue(sent.getMessage(), sent.getMessage().contains("[微笑][点赞]"));

		// Polls for up to 10 s until a right-side message row shows in Sun's own chat.
		for (long end = System.currentTimeMillis() + 10000; rowView(chat, R.id.chat_right_message) == null
				&& System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
		}
		Spanned shown = (Spanned) ((TextView) rowView(chat, R.id.chat_right_message)).getText();
		// Each face code must render as an ImageSpan: two codes give two spans.
		assertEquals(2, shown.getSpans(0, shown.length(), ImageSpan.class).length);
	}
}
