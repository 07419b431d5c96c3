/*
 * Checks that the notification form refuses a cropped photo as a cover and accepts a cover from
 * the notification cover store. The test opens the form with category 2, sets a title, and accepts
 * both time pickers. It goes through camera, then crop, writes the crop output file, and waits for
 * the screen's coverLocalUri. Publishing at that point must raise the cover-empty toast. After a
 * store cover is returned, publishing by the group option must pass an event with the title,
 * category 2, that cover and equal start and finish times.
 */
package com.lorvofen.wemeet.controller.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.EditText;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.event.Cover;
import com.lorvofen.wemeet.im.core.entity.event.Event;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.support.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The notification form: a cropped photo has no upload endpoint, so it gives no cover id and the
 * event is still refused; a cover from the notification cover store lets it through to publishing.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationEventActivityTest {

	@Test
	public void croppedPhotoIsNoCoverButAStoredOneIs() throws Exception {
		Users.freshStores();
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User me = new User();
		me.setUid(40102);
		me.setLogin_status(1);
		app.login(me);

		// The category id extra is 2, and the published event must carry that category.
		NotificationEventActivity screen = Robolectric.buildActivity(NotificationEventActivity.class,
				new Intent().putExtra("com.lorvofen.wemeet.extra.event_category_id", 2)).setup().get();
		ShadowActivity shadow = Shadows.shadowOf(screen);
		((EditText) screen.findViewById(R.id.meet_event_title)).setText("Fire drill");
		screen.findViewById(R.id.meet_event_start_time).performClick();
		// Each time picker is accepted with its default through the dialog's positive button.
		// Idling the looper then lets the posted work run before the next step.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		screen.findViewById(R.id.meet_event_end_time).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		screen.findViewById(R.id.meet_notification_title_img).performClick();
		// The cover dialog's camera option starts an image capture for a result.
		ShadowDialog.getLatestDialog().findViewById(R.id.event_camera_photo).performClick();
		Intent camera = shadow.getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Returning RESULT_OK with no data is enough for the screen to move on and start the crop
		// step.
		shadow.receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadow.getNextStartedActivityForResult().intent;
		// The crop intent's "image-path" extra names the output file. Three bytes are written
		// there so the file exists when the crop result comes back.
		File photo = new File(crop.getStringExtra("image-path"));
		FileOutputStream out = new FileOutputStream(photo);
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		shadow.receiveResult(crop, Activity.RESULT_OK, null);
		// The local cover path is set asynchronously after the crop result; idle the looper for up
		// to 10 seconds until it appears.
		for (long end = System.currentTimeMillis() + 10000; screen.coverLocalUri == null
				&& System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
		}
		assertEquals(photo.getPath(), screen.coverLocalUri);

		screen.findViewById(R.id.meet_publish_event).performClick();
		// A local file alone gives no cover id, so publishing is refused with the cover-empty
		// toast.
		assertEquals(screen.getString(R.string.meet_event_cover_empty), ShadowToast.getTextOfLatestToast());

		screen.findViewById(R.id.meet_notification_title_img).performClick();
		// The cover dialog's second option opens EventNotificationCoverStoreActivity for a result,
		// as the next assertion checks.
		ShadowDialog.getLatestDialog().findViewById(R.id.event_wemeet_map).performClick();
		Intent store = shadow.getNextStartedActivityForResult().intent;
		assertEquals(EventNotificationCoverStoreActivity.class.getName(), store.getComponent().getClassName());
		// The store's result carries a Cover with id "n5" under "cover", the same key that screen
		// returns.
		shadow.receiveResult(store, Activity.RESULT_OK, new Intent().putExtra("cover", new Cover("n5")));

		screen.findViewById(R.id.meet_publish_event).performClick();
		// With a stored cover, publishing gets past the check to the choice dialog. Its group
		// option leads to PublishToPhoneContacts.
		ShadowDialog.getLatestDialog().findViewById(R.id.event_publish_group).performClick();
		Intent published = shadow.getNextStartedActivity();
		assertNotNull(published);
		assertEquals("com.lorvofen.wemeet.controller.event.PublishToPhoneContacts", published.getComponent().getClassName());
		Event event = (Event) published.getSerializableExtra("com.lorvofen.wemeet.extra.event");
		assertEquals("Fire drill", event.getTitle());
		assertEquals(2, event.getCategory());
		assertEquals("n5", event.getCovers().get(0).getImageId());
		// Both pickers were accepted at their defaults, and the test expects start and finish to
		// come out equal.
		assertEquals(event.getStartTime(), event.getFinishTime());
	}
}
