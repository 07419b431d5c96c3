/*
 * Runs the 1:1 chat's photo flows end to end against BackendServer, started once per class, with
 * stores reset before each test. openChat registers the core service's binder for the chat's bind
 * intent before building ChatActivity, swipeToNormal leaves burn mode, and pickMore opens a row of
 * the more panel and returns the intent it starts. The camera test then sends as one user, logs in
 * as the friend on the same application and checks download and viewing. The album test serves one
 * picture through Gallery, registered as the "media" provider, and picks it in
 * AlbumChooserActivity.
 */
package com.lorvofen.wemeet.im.ui.im.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.lorvofen.juweimi.packet.Message;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.chat.AbstractMessage;
import com.lorvofen.wemeet.im.core.entity.chat.UserMessage;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.im.proto.MediaMessage;
import com.lorvofen.wemeet.im.ui.im.ChatPhotoDetailActivity;
import com.lorvofen.wemeet.im.ui.im.photo.AlbumChooserActivity;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.support.Users;

import com.nostra13.universalimageloader.core.ImageLoader;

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
import java.io.FileOutputStream;

import stubserver.BackendServer;

/** Photos in the 1:1 chat's more panel: taken with the camera or picked from the album; viewed by either side. */
@RunWith(RobolectricTestRunner.class)
public class ChatPhotoMediaTest {

	@Before
	public void openFreshStores() {
		// Each test starts from fresh stores so messages from the other test are not found by the
		// waits below.
		Users.freshStores();
	}

	@BeforeClass
	public static void startBackend() throws Exception {
		// One backend serves every test in the class and is stopped once after the last of them.
		BackendServer.start();
	}

	@AfterClass
	public static void stopBackend() {
		BackendServer.stop();
	}

	/** The chat with the friend, in normal (not burn) mode, its service bound as the screen binds it. */
	static ChatActivity openChat(WeMeetApplication app, ServiceController<WeMeetCoreService> core, User friend) {
		// The intent matches the one the chat binds with, the action plus the friend's uid as
		// data, so the shadow can hand the activity the running service's binder.
		Intent bind = new Intent(app, WeMeetCoreService.class).setAction("com.lorvofen.wemeet.service.msg")
				.setData(Uri.parse(String.valueOf(friend.getUid())));
		// This mapping has to be registered before the activity is built, since setup() is where
		// the screen binds.
		Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, WeMeetCoreService.class), core.get().onBind(bind));
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent().putExtra("com.lorvofen.wemeet.extra.chat", friend.getUid())).setup().get();
		// Idling lets the bind callback and other posted work run before the screen is returned.
		ShadowLooper.idleMainLooper();
		return chat;
	}

	/** A fast swipe to the left over the messages: the chat leaves burn mode. */
	static void swipeToNormal(ChatActivity chat) {
		// The gesture runs from x 300 to 100 at a fixed y over 40 ms, a fast 200 px leftward swipe
		// over the message list.
		long t = SystemClock.uptimeMillis();
		chat.listView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
		chat.listView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 200, 0));
		chat.listView.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 200, 0));
		assertFalse(chat.burnModeEnabled);
	}

	/** Picks the normal mode's more panel row (0 album, 1 camera, 2 phone, 3 location); the screen it starts. */
	static Intent pickMore(ChatActivity chat, int row) {
		// Rows are numbered for normal mode, so the chat is switched out of burn mode before the
		// panel is opened.
		swipeToNormal(chat);
		chat.findViewById(R.id.wowo_imchat_chat_camera_tip).performClick();
		GridView more = (GridView) chat.findViewById(R.id.wowo_chat_more);
		assertEquals(View.VISIBLE, more.getVisibility());
		// Returns null if the row started no activity.
		more.performItemClick(null, row, more.getItemIdAtPosition(row));
		return Shadows.shadowOf(chat).getNextStartedActivity();
	}

	private static void writeJpeg(File file) throws Exception {
		// The parent directories are created first so writing to a path the chat chose does not
		// fail.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	@Test
	public void cameraPhotoReachesTheFriend() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User moon = Users.register(app, "13800000462", "Moon");
		User sun = Users.logIn(app, "13800000461", "Sun");
		Users.befriend(app, sun, moon);
		// Both sides befriend each other because the friend later logs in on the same application
		// and receives the photo.
		Users.befriend(app, moon, sun);
		ServiceController<WeMeetCoreService> core = Users.online(app);
		ChatActivity chat = openChat(app, core, moon);

		// Row 1 is the camera, which is asked to write its picture to the EXTRA_OUTPUT URI.
		Intent camera = pickMore(chat, 1);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// the camera writes its picture where the chat asked
		writeJpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		// The result carries no data intent, so the chat must read the picture from the output
		// path it supplied.
		Shadows.shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
		UserMessage sent = ChatVoiceTest.await(app, sun, moon, 2, 100);
		assertEquals(Message.Mode.photo.ordinal(), sent.getMode());

		// Stopping the service and logging in as Moon lets the same application play the receiving
		// side, which is served by the backend.
		core.destroy();
		app.login(moon);
		core = Users.online(app);
		UserMessage received = ChatVoiceTest.await(app, moon, sun, -1, 0);
		assertEquals(Message.Mode.photo.ordinal(), received.getMode());
		// The received message's body names a local file that has been downloaded and is not
		// empty.
		assertTrue(new File(MediaMessage.getMessage(received.getMessage()).getLocalPath()).length() > 0);

		// the friend opens it: the viewer shows the thumbnail and fetches the original
		ChatActivity friendChat = openChat(app, core, sun);
		// The incoming photo sits in a left-hand row, and tapping it starts the detail viewer.
		ChatMoreMediaTest.rowView(friendChat, R.id.wowo_photo_message_left).performClick();
		Intent view = Shadows.shadowOf(friendChat).getNextStartedActivity();
		assertEquals(ChatPhotoDetailActivity.class.getName(), view.getComponent().getClassName());
		ChatPhotoDetailActivity detail = Robolectric.buildActivity(ChatPhotoDetailActivity.class, view).setup().get();
		assertEquals("1 /1", ((TextView) detail.findViewById(R.id.wemeet_page)).getText().toString());
		assertEquals("Sun", ((TextView) detail.findViewById(R.id.group_user_name)).getText().toString());
		// The original is polled for up to 10 s in the ImageLoader disk cache, idling every 50 ms,
		// because the viewer fetches it in the background.
		String original = AbstractMessage.getCurrentOriginPhotoUri(received, app);
		File cached = null;
		for (long end = System.currentTimeMillis() + 10000; (cached == null || !cached.exists()) && System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
			cached = ImageLoader.getInstance().getDiskCache().get(original);
		}
		assertTrue(cached.length() > 0);
	}

	@Test
	public void albumPhotoIsSentAndViewed() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User moon = Users.register(app, "13800000472", "Moon");
		User sun = Users.logIn(app, "13800000471", "Sun");
		// Only Sun befriends Moon here, as this test stays on the sending side.
		Users.befriend(app, sun, moon);
		ServiceController<WeMeetCoreService> core = Users.online(app);
		ChatActivity chat = openChat(app, core, moon);

		Intent album = pickMore(chat, 0);
		assertEquals(AlbumChooserActivity.class.getName(), album.getComponent().getClassName());
		// the device's gallery holds one picture; it is picked in the album chooser and sent
		File photo = new File(app.getCacheDir(), "picked.jpg");
		writeJpeg(photo);
		// The provider reads its single picture path from this static field, so the field is set
		// before registering and building the chooser.
		Gallery.picture = photo.getPath();
		Robolectric.setupContentProvider(Gallery.class, "media");
		AlbumChooserActivity chooser = Robolectric.buildActivity(AlbumChooserActivity.class, album).setup().get();
		GridView grid = (GridView) chooser.findViewById(R.id.wemeet_photo_gridview);
		for (long end = System.currentTimeMillis() + 10000; grid.getAdapter().getCount() == 0 && System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
		}
		assertEquals(1, grid.getAdapter().getCount());
		// The toggle button is clicked on a fresh row view from the adapter, which marks the one
		// picture as selected.
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.toggle_button).performClick();
		ShadowLooper.idleMainLooper();
		chooser.findViewById(R.id.send_button).performClick();
		assertTrue(chooser.isFinishing());
		// The chooser's result code and intent are passed back to the chat as its onActivityResult
		// would receive them.
		Shadows.shadowOf(chat).receiveResult(album, Shadows.shadowOf(chooser).getResultCode(), Shadows.shadowOf(chooser).getResultIntent());
		UserMessage sent = ChatVoiceTest.await(app, sun, moon, 2, 0);
		assertEquals(Message.Mode.photo.ordinal(), sent.getMode());

		// the sent photo in the list opens the photo viewer on it
		ShadowLooper.idleMainLooper();
		// The user's own photo appears in a right-hand row, and tapping it opens the viewer on it.
		View row = ChatMoreMediaTest.rowView(chat, R.id.wowo_photo_message_right);
		assertNotNull(row);
		row.performClick();
		Intent view = Shadows.shadowOf(chat).getNextStartedActivity();
		assertEquals(ChatPhotoDetailActivity.class.getName(), view.getComponent().getClassName());
		ChatPhotoDetailActivity detail = Robolectric.buildActivity(ChatPhotoDetailActivity.class, view).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals("1 /1", ((TextView) detail.findViewById(R.id.wemeet_page)).getText().toString());
		// For the user's own photo the name label shows a fixed string resource instead of a user
		// name.
		assertEquals(detail.getString(R.string.meet_chat_group_imgshow_myself),
				((TextView) detail.findViewById(R.id.group_user_name)).getText().toString());
	}

	/** The device's media store (a stand-in here): one picture in one bucket, no mini thumbnails. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static so the provider, which Robolectric constructs, and its subclass can read a path
		 * the test set beforehand.
		 */
		public static String picture;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(projection);
			if (uri.getPath().contains("/images/media")) {
				Object[] row = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					row[i] = projection[i].equals(MediaStore.Images.Media.DATA) ? picture
							: projection[i].equals(MediaStore.Images.Media.BUCKET_DISPLAY_NAME) ? "Camera"
							: projection[i].equals(MediaStore.Images.Media.BUCKET_ID) ? "77" : 1L;
				}
				cursor.addRow(row);
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
