/*
 * Drives CustomEventActivity under Robolectric with a logged-in user, checking its validation, the
 * screens it starts for results and the intent it passes on. Each publish click is checked against
 * the latest toast, so the first test fixes fields in the order the form checks them: cover,
 * title, place and then the member limit. Results from the cover store, the location chooser and
 * the album are fed back with receiveResult rather than by running those screens.
 */
package com.lorvofen.wemeet.controller.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.event.Cover;
import com.lorvofen.wemeet.im.core.entity.event.Event;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.support.Users;

import eu.janmuller.android.simplecropimage.CropImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The custom event form: it is checked field by field, the cover comes from the cover store and
 * the place from the location chooser, and a valid event goes to the publish screen. There is no
 * endpoint that creates an event: publishing hands the event on and stops there.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomEventActivityTest {

	@Test
	public void checkedEventIsHandedToPublishing() {
		Users.freshStores();
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User me = new User();
		me.setUid(40101);
		me.setLogin_status(1);
		// The logged-in uid 40101 is what the event later carries as its creator.
		app.login(me);

		CustomEventActivity screen = Robolectric.buildActivity(CustomEventActivity.class,
				new Intent().putExtra("com.lorvofen.wemeet.extra.event_category_id", 1)).setup().get();
		TextView publish = (TextView) screen.findViewById(R.id.meet_publish_event);
		publish.performClick();
		assertEquals(screen.getString(R.string.meet_event_cover_empty), ShadowToast.getTextOfLatestToast());
		// A missing cover stops publishing before any dialog opens.
		assertNull(ShadowDialog.getLatestDialog());

		screen.findViewById(R.id.meet_custom_title_img).performClick();
		// The cover dialog's event_wemeet_map button opens the cover store for a result.
		ShadowDialog.getLatestDialog().findViewById(R.id.event_wemeet_map).performClick();
		Intent store = Shadows.shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(WeMeetCoverStoreActivity.class.getName(), store.getComponent().getClassName());
		// The cover store answers with a Cover whose image id is "c17", which becomes the event's
		// first cover.
		Shadows.shadowOf(screen).receiveResult(store, Activity.RESULT_OK, new Intent().putExtra("cover", new Cover("c17")));

		publish.performClick();
		assertEquals(screen.getString(R.string.meet_event_title_empty), ShadowToast.getTextOfLatestToast());
		((EditText) screen.findViewById(R.id.meet_event_title)).setText("Picnic");

		screen.findViewById(R.id.meet_event_start_time).performClick();
		// Accepting the picker with its preset value is enough. Idling the looper lets the picked
		// time reach the field before the next picker opens.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		screen.findViewById(R.id.meet_event_end_time).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The start field shows the text stored in startTime.
		assertEquals(screen.startTime, ((TextView) screen.findViewById(R.id.meet_event_start_time)).getText().toString());

		publish.performClick();
		assertEquals(screen.getString(R.string.meet_event_location_empty), ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.wemeet_location_rela).performClick();
		Intent chooser = Shadows.shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(EventLocationChooserActivity.class.getName(), chooser.getComponent().getClassName());
		Shadows.shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("address", "Park gate"));

		EditText members = (EditText) screen.findViewById(R.id.meet_event_numbers);
		members.setText("301");
		publish.performClick();
		// 301 is refused with the person_max toast and the field is emptied, while 20 goes
		// through.
		assertEquals(screen.getString(R.string.meet_event_person_max), ShadowToast.getTextOfLatestToast());
		assertEquals("", members.getText().toString());
		members.setText("20");
		publish.performClick();

		// Publishing opens a dialog; its friends button starts the publish screen with the event
		// as a serializable extra.
		ShadowDialog.getLatestDialog().findViewById(R.id.event_publish_friends).performClick();
		Intent published = Shadows.shadowOf(screen).getNextStartedActivity();
		assertNotNull(published);
		assertEquals("com.lorvofen.wemeet.controller.event.PublishToWeMeetFriendsActivity",
				published.getComponent().getClassName());
		Event event = (Event) published.getSerializableExtra("com.lorvofen.wemeet.extra.event");
		assertEquals("Picnic", event.getTitle());
		assertEquals(1, event.getCategory());
		assertEquals("c17", event.getCovers().get(0).getImageId());
		assertEquals("Park gate", event.getAddress());
		assertEquals(20, event.getMaxPersonNum());
		assertEquals(40101, event.getCreateUser().getUid());
	}

	@Test
	public void pickedAlbumImageReachesTheCropper() throws Exception {
		Users.freshStores();
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User me = new User();
		me.setUid(40102);
		me.setLogin_status(1);
		app.login(me);
		// Three known bytes in the app cache serve as the picked album image.
		File picked = new File(app.getCacheDir(), "picked.png");
		FileOutputStream out = new FileOutputStream(picked);
		out.write(new byte[] { 1, 2, 3 });
		out.close();

		CustomEventActivity screen = Robolectric.buildActivity(CustomEventActivity.class,
				new Intent().putExtra("com.lorvofen.wemeet.extra.event_category_id", 1)).setup().get();
		screen.findViewById(R.id.meet_custom_title_img).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.event_local_photo).performClick();
		Intent pick = Shadows.shadowOf(screen).getNextStartedActivityForResult().intent;
		// The album result is a file uri for that image.
		Shadows.shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

		// the cropper gets the picked image, not an emptied path
		Intent crop = Shadows.shadowOf(screen).getNextStartedActivityForResult().intent;
		// A length of 3 shows that the path handed to the cropper holds the picked bytes.
		assertEquals(3, new File(crop.getStringExtra(CropImage.IMAGE_PATH)).length());
	}
}
