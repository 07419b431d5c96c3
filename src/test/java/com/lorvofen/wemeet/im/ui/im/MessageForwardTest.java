/*
 * Drives the photo-forward screens against a stub backend started once per class, with stores
 * reopened before each test. Each test builds its users, friendships and groups through the app's
 * API classes and DAOs, sends a photo through a ChatServerAdapter bound to the core service, then
 * polls the message store while running the main looper until the photo reaches delivery status 2.
 * It then walks the forward screens by finding rows by their shown name and clicking them,
 * confirms in the latest dialog, and switches the logged-in user to check what the other member's
 * store receives. The helper photoIn picks the first photo row out of a user's talk messages. A
 * third test checks that a forward to a talk whose stored members leave Sun out is refused with a
 * toast and leaves the screen open.
 */
package com.lorvofen.wemeet.im.ui.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.lorvofen.juweimi.packet.Message;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.Start;
import com.lorvofen.wemeet.im.ChatServerAdapter;
import com.lorvofen.wemeet.im.core.api.GroupApi;
import com.lorvofen.wemeet.im.core.api.InviteApi;
import com.lorvofen.wemeet.im.core.api.MemberApi;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.chat.AbstractMessage;
import com.lorvofen.wemeet.im.core.entity.chat.GroupMessage;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.core.entity.meet.Member;
import com.lorvofen.wemeet.im.core.service.IChatService;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.im.core.store.MessageDao;
import com.lorvofen.wemeet.im.proto.MediaMessage;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.support.Users;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import stubserver.BackendServer;

/** A photo sent to a friend is forwarded from the recent-chat picker to a talk group; the other member gets it. */
@RunWith(RobolectricTestRunner.class)
public class MessageForwardTest {

	/**
	 * Runs before each test, so every test opens its users' stores afresh through
	 * Users.freshStores.
	 */
	@Before
	public void openFreshStores() {
		Users.freshStores();
	}

	/**
	 * The stub backend is started once for the class and shared by all of its tests; the
	 * AfterClass method stops it after the last one.
	 */
	@BeforeClass
	public static void startBackend() throws Exception {
		BackendServer.start();
	}

	@AfterClass
	public static void stopBackend() {
		BackendServer.stop();
	}

	@Test
	public void photoForwardedToARecentTalkReachesItsMember() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		// Moon is registered first and Sun logged in last, so Sun is the logged-in user when the
		// talk is created and when the forward screens run.
		User moon = Users.register(app, "13800001242", "Moon");
		User sun = Users.logIn(app, "13800001241", "Sun");
		Users.befriend(app, sun, moon);
		// The server creates the talk with Moon; the local copy then gets its member list by hand,
		// Sun as creator and Moon with no role, and is saved with those members to the group
		// store.
		Group talk = new GroupApi(app).createMchat(String.valueOf(moon.getUid()), "Trip");
		Member creator = new Member(sun);
		creator.setRole(Member.Role.MEMBER_ROLE_CREATOR);
		Member member = new Member(moon);
		member.setRole(Member.Role.MEMBER_ROLE_NONE);
		talk.setMembers(Arrays.asList(creator, member));
		app.getCoreClient().getGroupDao().saveGroupWithMembers(talk);

		// Users.online returns the controller of the running core service; the binding Intent
		// carries Moon's uid as its data Uri, and the adapter is given the same uid.
		ServiceController<WeMeetCoreService> core = Users.online(app);
		ChatServerAdapter chat = new ChatServerAdapter(IChatService.Stub.asInterface(core.get().onBind(
				new Intent(app, WeMeetCoreService.class).setData(Uri.parse(String.valueOf(moon.getUid()))))), moon.getUid());
		chat.sendGroupMessage(talk.getGid(), "photos soon");
		// A blank 64 by 48 bitmap is written as JPEG at quality 90 into the cache dir, so the send
		// has a real file to read.
		File photo = new File(app.getCacheDir(), "beach.jpg");
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// The single array entry is the photo's absolute path twice, joined by a colon; the sent
		// photo is then looked up in Sun's store under the chat with Moon.
		chat.sendPhotoMessage(moon.getUid(), new String[]{photo.getAbsolutePath() + ":" + photo.getAbsolutePath()});
		// the newest photo of the chat is the one just sent (the store may hold an earlier test's)
		AbstractMessage sent = null;
		// Polls every 100 ms for up to 15 s, running the main looper each round so posted
		// callbacks run, until the last photo of the chat reaches delivery status 2; if time runs
		// out, the assertion after the loop fails.
		for (long end = System.currentTimeMillis() + 15000; (sent == null || sent.getDeliveryStatus() < 2)
				&& System.currentTimeMillis() < end; Thread.sleep(100)) {
			ShadowLooper.idleMainLooper();
			List<AbstractMessage> photos = app.getCoreClient().getMessageDao().getChatPhotoMessages(sun.getUid(), moon.getUid());
			sent = photos.isEmpty() ? null : photos.get(photos.size() - 1);
		}
		assertEquals(2, sent.getDeliveryStatus());

		// The forward screen reads the source message from the photoMessage bundle: msgId is the
		// stored row id of the photo and fromType is given as chat.
		Bundle photoMessage = new Bundle();
		photoMessage.putInt("msgId", sent.getId());
		photoMessage.putString("fromType", "chat");
		MessageForwardRecentActivity recent = Robolectric.buildActivity(MessageForwardRecentActivity.class,
				new Intent().putExtra("photoMessage", photoMessage)).setup().get();
		ListView list = (ListView) recent.findViewById(R.id.wemeet_recent_chat_friend);
		// Users.row finds the list row that shows the talk's name; the click passes that row's
		// real position and item id, which is what a tap would hand the list's listener.
		View talkRow = Users.row(list, talk.getName());
		assertNotNull(talkRow);
		int position = list.getPositionForView(talkRow);
		list.performItemClick(talkRow, position, list.getItemIdAtPosition(position));
		// The click opens a confirm dialog, and pressing its send button must finish the
		// recent-chat screen, which awaitFinish waits for.
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.wemeet_msg_send).performClick();
		assertTrue(Users.awaitFinish(recent));

		// the forward is a new photo message in the talk, uploaded and acked
		GroupMessage forwarded = null;
		// Same 15 s poll for the forward: photoIn returns the first photo row among Sun's talk
		// messages, and the loop goes on until one exists and has reached status 2.
		for (long end = System.currentTimeMillis() + 15000; (forwarded == null || forwarded.getDeliveryStatus() < 2)
				&& System.currentTimeMillis() < end; Thread.sleep(100)) {
			ShadowLooper.idleMainLooper();
			forwarded = photoIn(app, sun, talk);
		}
		assertNotNull(forwarded);
		assertEquals(2, forwarded.getDeliveryStatus());

		// Sun's service is destroyed before Moon logs in, and a new one is brought online for
		// Moon.
		core.destroy();
		app.login(moon);
		Users.online(app);
		GroupMessage received = null;
		// Polls every 50 ms for up to 20 s until Moon's store holds a photo in the talk.
		for (long end = System.currentTimeMillis() + 20000; received == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
			received = photoIn(app, moon, talk);
		}
		assertNotNull(received);
		// the picture Moon got in the chat (an own photo is uploaded again, so it is known by its content, not its file key)
		List<AbstractMessage> inChat = app.getCoreClient().getMessageDao().getChatPhotoMessages(moon.getUid(), sun.getUid());
		assertEquals(MediaMessage.getMessage(inChat.get(inChat.size() - 1).getMessage()).getFileMd5(),
				MediaMessage.getMessage(received.getMessage()).getFileMd5());
	}

	@Test
	public void receivedPhotoForwardedToAFamilyReachesItsMember() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User star = Users.register(app, "13800001243", "Star");
		// Sun is only registered and Moon logged in; the adapter below is bound with Sun's uid,
		// and the photo it sends ends up in Moon's store under the chat with Sun.
		User sun = Users.register(app, "13800001241", "Sun");
		User moon = Users.logIn(app, "13800001242", "Moon");
		// Befriended in both argument orders before the service comes online.
		Users.befriend(app, moon, sun);
		Users.befriend(app, sun, moon);
		ServiceController<WeMeetCoreService> core = Users.online(app);
		File photo = new File(app.getCacheDir(), "garden.jpg");
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		new ChatServerAdapter(IChatService.Stub.asInterface(core.get().onBind(
				new Intent(app, WeMeetCoreService.class).setData(Uri.parse(String.valueOf(sun.getUid()))))), sun.getUid())
				.sendPhotoMessage(sun.getUid(), new String[]{photo.getAbsolutePath() + ":" + photo.getAbsolutePath()});
		List<AbstractMessage> sent = null;
		// sent.get(0) is the first photo of the chat; the loop waits at most 15 s for it to reach
		// status 2, and Moon's service is destroyed once it has.
		for (long end = System.currentTimeMillis() + 15000; (sent == null || sent.isEmpty() || sent.get(0).getDeliveryStatus() < 2)
				&& System.currentTimeMillis() < end; Thread.sleep(100)) {
			ShadowLooper.idleMainLooper();
			sent = app.getCoreClient().getMessageDao().getChatPhotoMessages(moon.getUid(), sun.getUid());
		}
		assertEquals(2, sent.get(0).getDeliveryStatus());
		core.destroy();

		app.login(sun);
		// Sun creates the family on the server along with an invite for it; Star then joins with
		// that invite code, and a result code of 0 is required.
		Group family = new GroupApi(app).createFamily("Home");
		String code = new InviteApi(app).createInvite(family.getGid(), 0, 1, 3600).getInviteCode();
		app.login(star);
		assertEquals(0, new MemberApi(app).joinFamily(code, family.getGid()).getCode());
		// The local family is given Sun as creator and Star as member and saved, before Sun logs
		// in again and comes online.
		family.addCreator(sun);
		family.addMember(star);
		app.getCoreClient().getGroupDao().saveGroupWithMembers(family);
		app.login(sun);
		core = Users.online(app);
		List<AbstractMessage> received = null;
		// Waits up to 15 s until Sun's store holds the photo from Moon; exactly one is required,
		// and its row id is the one the forward bundle names.
		for (long end = System.currentTimeMillis() + 15000; (received == null || received.isEmpty()) && System.currentTimeMillis() < end; Thread.sleep(100)) {
			ShadowLooper.idleMainLooper();
			received = app.getCoreClient().getMessageDao().getChatPhotoMessages(sun.getUid(), moon.getUid());
		}
		assertEquals(1, received.size());

		Bundle photoMessage = new Bundle();
		photoMessage.putInt("msgId", received.get(0).getId());
		photoMessage.putString("fromType", "chat");
		MessageForwardRecentActivity recent = Robolectric.buildActivity(MessageForwardRecentActivity.class,
				new Intent().putExtra("photoMessage", photoMessage)).setup().get();
		// The route to a family goes through new chat, then the family button, then the family
		// list; each next screen is built from the Intent its caller started, as Users.nextStarted
		// returns it.
		recent.findViewById(R.id.wemeet_create_new_chat).performClick();
		Activity pick = Robolectric.buildActivity(MessageForwardActivity.class, Users.nextStarted(recent)).setup().get();
		pick.findViewById(R.id.meet_publish_to_family).performClick();
		Activity families = Robolectric.buildActivity(MessageForwardToFamily.class, Users.nextStarted(pick)).setup().get();
		ListView list = (ListView) families.findViewById(R.id.meet_publis_togroup_list);
		View row = Users.row(list, family.getName());
		assertNotNull(row);
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		ShadowDialog.getLatestDialog().findViewById(R.id.wemeet_msg_send).performClick();
		// Here the family list screen, not the recent-chat one, is the screen that must finish
		// after the send.
		assertTrue(Users.awaitFinish(families));

		// shared by its file key on the server: acked, and the family member gets it
		GroupMessage forwarded = null;
		for (long end = System.currentTimeMillis() + 15000; (forwarded == null || forwarded.getDeliveryStatus() < 2)
				&& System.currentTimeMillis() < end; Thread.sleep(100)) {
			ShadowLooper.idleMainLooper();
			forwarded = photoIn(app, sun, family);
		}
		assertEquals(2, forwarded.getDeliveryStatus());
		core.destroy();
		app.login(star);
		Users.online(app);
		GroupMessage got = null;
		// Star's store is polled every 50 ms for up to 20 s; the file name in Star's copy must
		// then equal the one in the photo Sun received.
		for (long end = System.currentTimeMillis() + 20000; got == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
			got = photoIn(app, star, family);
		}
		assertNotNull(got);
		assertEquals(MediaMessage.getMessage(received.get(0).getMessage()).getFileName(), MediaMessage.getMessage(got.getMessage()).getFileName());
	}

	@Test
	public void forwardToATalkIAmNoLongerInIsRefused() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User moon = Users.register(app, "13800001242", "Moon");
		User sun = Users.logIn(app, "13800001241", "Sun");
		// The talk is saved locally with Moon as its only member, so Sun, the logged-in user, is
		// absent from the stored member list.
		Group talk = new GroupApi(app).createMchat(String.valueOf(moon.getUid()), "Old trip");
		Member member = new Member(moon);
		member.setRole(Member.Role.MEMBER_ROLE_NONE);
		talk.setMembers(Arrays.asList(member));
		app.getCoreClient().getGroupDao().saveGroupWithMembers(talk);
		// A message from Sun in the talk is stored first, and the core service is bound through
		// Start.bindCoreService; the talk row is then found in the recent list by its name.
		app.getCoreClient().getMessageDao().addGroupMessage(sun.getUid(), new GroupMessage(0, sun.getUid(), moon.getUid(),
				talk.getGid(), "bye", 2, System.currentTimeMillis(), "fw-1", "", 2, 0, 0));
		Start.bindCoreService(app);

		Bundle photoMessage = new Bundle();
		photoMessage.putInt("msgId", 1);
		photoMessage.putString("fromType", "chat");
		MessageForwardRecentActivity recent = Robolectric.buildActivity(MessageForwardRecentActivity.class,
				new Intent().putExtra("photoMessage", photoMessage)).setup().get();
		ListView list = (ListView) recent.findViewById(R.id.wemeet_recent_chat_friend);
		View talkRow = Users.row(list, talk.getName());
		assertNotNull(talkRow);
		int position = list.getPositionForView(talkRow);
		list.performItemClick(talkRow, position, list.getItemIdAtPosition(position));
		ShadowDialog.getLatestDialog().findViewById(R.id.wemeet_msg_send).performClick();
		String refused = app.getString(R.string.meet_chat_repost_photo_group_not_exists);
		// Polls every 50 ms for up to 10 s until the latest toast shows the group-not-exists
		// string; after that the screen must still be open.
		for (long end = System.currentTimeMillis() + 10000; !refused.equals(ShadowToast.getTextOfLatestToast())
				&& System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
		}
		assertEquals(refused, ShadowToast.getTextOfLatestToast());
		assertFalse(recent.isFinishing());
	}

	/** The newest photo message among the talk's messages as the user's store holds them, or null. */
	private static GroupMessage photoIn(WeMeetApplication app, User me, Group talk) {
		// Queries the user's messages of the talk, passing 0, 20 and Long.MAX_VALUE as the
		// remaining arguments, and stops at the first row whose mode equals the photo ordinal; the
		// result is null when no row read is a photo, and the cursor is closed before returning.
		Cursor cursor = app.getCoreClient().getMessageDao().queryGroupEventMessages(me.getUid(), talk.getGid(), 0, 20, Long.MAX_VALUE);
		GroupMessage photo = null;
		while (photo == null && cursor.moveToNext()) {
			GroupMessage message = MessageDao.toGroupMessage(cursor);
			if (message.getMode() == Message.Mode.photo.ordinal()) {
				photo = message;
			}
		}
		cursor.close();
		return photo;
	}
}
