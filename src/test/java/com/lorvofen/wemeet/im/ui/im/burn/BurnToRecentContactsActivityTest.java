/*
 * Drives a burn photo end to end through four screens against the stub backend: the photo preview,
 * recent contacts, contacts and friend search. At each click it checks the intent the next screen
 * is built from. Sun sends the photo to Moon, and the test waits for Sun's stored photo message to
 * reach delivery status 2. It then switches the session to Moon and waits for the photo to land in
 * Moon's store. The friend search can only show Moon once the sync service has indexed the
 * contacts, so that indexing is awaited before any screen opens. Each wait polls in 50 ms steps up
 * to a wall-clock deadline, so a missing result ends in a failed assertion rather than a hang.
 */
package com.lorvofen.wemeet.im.ui.im.burn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.base.ui.MainActivity;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.chat.AbstractMessage;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.im.core.service.WeMeetSyncService;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.support.Users;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.BackendServer;

/** A camera photo goes on to recent contacts, then contacts, where the friend is searched, picked and gets it as a burn photo. */
@RunWith(RobolectricTestRunner.class)
public class BurnToRecentContactsActivityTest {

	/**
	 * Starts the stub backend once, before the test runs; stopBackend shuts it down after the
	 * class.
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
	public void photoReachesTheFriendFoundInContacts() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		// Sun logs in after Moon registers, so Sun's session is the one the screens below act in.
		User moon = Users.register(app, "13800000642", "Moon");
		User sun = Users.logIn(app, "13800000641", "Sun");
		// Only the Sun-to-Moon side is set up here; Moon's side is added just before Moon comes
		// online.
		Users.befriend(app, sun, moon);
		// the sync service indexes the friends for search, as after a roster change
		Robolectric.buildService(WeMeetSyncService.class,
				new Intent("com.lorvofen.wemeet.service.sync.sync.index.contact.document")).create().startCommand(0, 1);
		// This loop has an empty body. It polls the indexer until Sun's offset document id is
		// above zero or 10 s pass, sleeping 50 ms a round. On timeout the search later shows too
		// few rows and the count assertion fails.
		for (long end = System.currentTimeMillis() + 10000; app.getSearchCore().newIndexer().getOffsetDocId(sun.getUid()) <= 0
				&& System.currentTimeMillis() < end; Thread.sleep(50)) {
		}
		// The core service controller is kept so it can be destroyed before Moon's session starts.
		ServiceController<WeMeetCoreService> core = Users.online(app);
		File photo = new File(app.getCacheDir(), "taken.jpg");
		FileOutputStream out = new FileOutputStream(photo);
		// Writes a real 64x48 JPEG at quality 90, so the preview and upload get a decodable file.
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();

		// setup() runs the activity to resumed, so the send button is laid out and clickable.
		CameraPhotoShowActivity show = Robolectric.buildActivity(CameraPhotoShowActivity.class, new IntentHelper.IntentBuilder(
				app, CameraPhotoShowActivity.class).withBurnPhoto(photo.getAbsolutePath(), 3).build()).setup().get();
		show.findViewById(R.id.meet_photo_send).performClick();
		Intent next = Users.nextStarted(show);
		assertEquals(BurnToRecentContactsActivity.class.getName(), next.getComponent().getClassName());
		// The photo path must reach the next screen unchanged under this extra key.
		assertEquals(photo.getAbsolutePath(), next.getStringExtra("com.lorvofen.wemeet.extra.take_photos_path"));

		// Robolectric records started activities instead of launching them, so each screen is
		// built from the intent its predecessor started.
		BurnToRecentContactsActivity recent = Robolectric.buildActivity(BurnToRecentContactsActivity.class, next).setup().get();
		recent.findViewById(R.id.wemeet_create_new_burn_chat).performClick();
		next = Users.nextStarted(recent);
		assertEquals(BurnToContactsActivity.class.getName(), next.getComponent().getClassName());

		BurnToContactsActivity contacts = Robolectric.buildActivity(BurnToContactsActivity.class, next).setup().get();
		contacts.findViewById(R.id.meet_burn_search_btn).performClick();
		next = Users.nextStarted(contacts);
		assertEquals(BurnSearchFriendsActivity.class.getName(), next.getComponent().getClassName());

		BurnSearchFriendsActivity search = Robolectric.buildActivity(BurnSearchFriendsActivity.class, next).setup().get();
		((EditText) search.findViewById(R.id.search_keyword)).setText("Moo");
		ListView list = (ListView) search.findViewById(R.id.meet_query_result);
		ListAdapter rows = list.getAdapter();
		// Each round idles the main looper so results posted there reach the adapter. The loop
		// stops at two rows or after 10 s.
		for (long end = System.currentTimeMillis() + 10000; rows.getCount() < 2 && System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
		}
		// a category title, then the friend
		assertEquals(2, rows.getCount());
		// Row 0 is the category title, so the friend is row 1. Clicking it opens a dialog whose
		// send button is pressed next.
		list.performItemClick(rows.getView(1, null, list), 1, rows.getItemId(1));
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.wemeet_msg_send).performClick();

		// After the send, the search screen must start the main screen.
		Intent back = Users.nextStarted(search);
		assertNotNull(back);
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		List<AbstractMessage> sent = null;
		// Waits up to 15 s for the first stored Sun-to-Moon photo message to reach status 2. The
		// null and empty checks come first, so get(0) is never reached on an empty list.
		for (long end = System.currentTimeMillis() + 15000; (sent == null || sent.isEmpty() || sent.get(0).getDeliveryStatus() < 2)
				&& System.currentTimeMillis() < end; Thread.sleep(50)) {
			// the screen sends 100 ms after it has closed
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			sent = app.getCoreClient().getMessageDao().getChatPhotoMessages(sun.getUid(), moon.getUid());
		}
		// Exactly one photo message must be stored, so the send path may not store it twice.
		assertEquals(1, sent.size());
		assertEquals(2, sent.get(0).getDeliveryStatus());

		// Moon befriends Sun before Moon's session starts.
		Users.befriend(app, moon, sun);
		// the friend's own service: the sender's forced disconnect only ends on the pong-timeout alarm
		core.destroy();
		// Moon's session comes online with a fresh core service, and the photo is then read with
		// the two uids swapped.
		app.login(moon);
		Users.online(app);
		List<AbstractMessage> received = null;
		// Gives the photo up to 20 s to arrive, stopping as soon as any photo message is stored.
		for (long end = System.currentTimeMillis() + 20000; (received == null || received.isEmpty()) && System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
			received = app.getCoreClient().getMessageDao().getChatPhotoMessages(moon.getUid(), sun.getUid());
		}
		assertEquals(1, received.size());
	}
}
