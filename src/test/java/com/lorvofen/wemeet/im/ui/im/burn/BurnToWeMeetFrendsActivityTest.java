/*
 * Takes a photo through the camera page of MainActivity without a real camera, sends it through
 * the burn friend picker and checks that the friend's store gets it, against a stub backend
 * started once for the class. The capture is planted in private fields reached by reflection. The
 * OK button then starts BurnToWeMeetFrendsActivity with the photo path, the friend row is picked,
 * the story row is turned off and the send is confirmed. Store polls run the main looper each
 * round. A second test taps the first row of a friendless picker and checks that the screen stays
 * open.
 */
package com.lorvofen.wemeet.im.ui.im.burn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.base.camera.view.MeetCameraController;
import com.lorvofen.wemeet.base.ui.MainActivity;
import com.lorvofen.wemeet.base.ui.MainCameraF;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.chat.AbstractMessage;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.BackendServer;

/** A photo taken on the camera page is sent on to a friend picked in the friend list, who gets it as a burn photo. */
@RunWith(RobolectricTestRunner.class)
public class BurnToWeMeetFrendsActivityTest {

	@BeforeClass
	public static void startBackend() throws Exception {
		BackendServer.start();
	}

	@AfterClass
	public static void stopBackend() {
		BackendServer.stop();
	}

	@Test
	public void photoFromTheCameraPageReachesThePickedFriend() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User moon = Users.register(app, "13800000542", "Moon");
		User sun = Users.logIn(app, "13800000541", "Sun");
		Users.befriend(app, sun, moon);
		ServiceController<WeMeetCoreService> core = Users.online(app);

		// the GL renderer is the device and has no frame here: the capture is handed in where the renderer would (private fields, no getters)
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Fields are looked up by their names as strings, so renaming cameraFragment,
		// cameraController, gpuImage, renderer or lastCapture breaks this test at run time, not at
		// compile time.
		MainCameraF page = ReflectionHelpers.getField(main, "cameraFragment");
		MeetCameraController camera = ReflectionHelpers.getField(page, "cameraController");
		Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		Object renderer = ReflectionHelpers.getField(ReflectionHelpers.getField(page.getView().findViewById(R.id.meet_camera), "gpuImage"), "renderer");
		ReflectionHelpers.setField(renderer, "lastCapture", frame);
		camera.onPhotoTaken(frame);
		ShadowLooper.idleMainLooper();
		// After the looper has run the posted work, OK must start the friend picker with a photo
		// file that is not empty.
		page.bottomView.findViewById(R.id.img_ok).performClick();
		Intent pick = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(BurnToWeMeetFrendsActivity.class.getName(), pick.getComponent().getClassName());
		assertFalse(new File(pick.getStringExtra("com.lorvofen.wemeet.extra.take_photos_path")).length() == 0);

		BurnToWeMeetFrendsActivity friends = Robolectric.buildActivity(BurnToWeMeetFrendsActivity.class, pick).setup().get();
		ListView list = (ListView) friends.findViewById(R.id.wowo_friends);
		ListAdapter rows = list.getAdapter();
		int row = -1;
		// Polls the adapter every 50 ms for up to 10 s for a User row that carries Moon's uid; row
		// stays -1 until one is found.
		for (long end = System.currentTimeMillis() + 10000; row < 0 && System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
			for (int i = 0; i < rows.getCount(); i++) {
				if (rows.getItem(i) instanceof User && ((User) rows.getItem(i)).getUid() == moon.getUid()) {
					row = i;
				}
			}
		}
		list.performItemClick(rows.getView(row, null, list), row, rows.getItemId(row));
		// not to my story this time, only to the friend
		rows.getView(0, null, list).findViewById(R.id.meet_mystory_checkbox_rela).performClick();
		friends.findViewById(R.id.wowo_message_sure).performClick();

		// Sending must start MainActivity.
		Intent back = Users.nextStarted(friends);
		assertNotNull(back);
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		List<AbstractMessage> sent = null;
		// Each round advances the main looper by 100 ms, so a send posted one second after close
		// comes due after about ten rounds; the loop ends once the photo in Sun's chat with Moon
		// reaches status 2, or after 15 s, and exactly one photo is required.
		for (long end = System.currentTimeMillis() + 15000; (sent == null || sent.isEmpty() || sent.get(0).getDeliveryStatus() < 2)
				&& System.currentTimeMillis() < end; Thread.sleep(50)) {
			// the screen sends one second after it has closed
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			sent = app.getCoreClient().getMessageDao().getChatPhotoMessages(sun.getUid(), moon.getUid());
		}
		assertEquals(1, sent.size());
		assertEquals(2, sent.get(0).getDeliveryStatus());

		// Moon's side of the friendship is added and Sun's service destroyed before Moon logs in;
		// Moon's chat with Sun must then hold exactly one photo within 20 s.
		Users.befriend(app, moon, sun);
		core.destroy();
		app.login(moon);
		Users.online(app);
		List<AbstractMessage> received = null;
		for (long end = System.currentTimeMillis() + 20000; (received == null || received.isEmpty()) && System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
			received = app.getCoreClient().getMessageDao().getChatPhotoMessages(moon.getUid(), sun.getUid());
		}
		assertEquals(1, received.size());
	}

	@Test
	public void tapOnTheHeaderRowKeepsTheList() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		// Star has no friends here, and the photo path names a cache file that is never written.
		Users.logIn(app, "13800000543", "Star");

		BurnToWeMeetFrendsActivity friends = Robolectric.buildActivity(BurnToWeMeetFrendsActivity.class,
				new Intent(app, BurnToWeMeetFrendsActivity.class).putExtra("com.lorvofen.wemeet.extra.take_photos_path",
						new File(app.getCacheDir(), "taken.jpg").getAbsolutePath())).setup().get();
		ListView list = (ListView) friends.findViewById(R.id.wowo_friends);
		// Row 0 is tapped with its real view and id, and the picker must not finish on that tap.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		assertFalse(friends.isFinishing());
	}
}
