/*
 * Shows a burn photo from a file URL with a countdown taken from the burn_time extra, and checks
 * the countdown text and when the screen finishes. Each test polls every 20 ms, running the main
 * looper, with a 10 s or 3 s limit; savedPhotoUrl writes the image the screen loads.
 */
package com.lorvofen.wemeet.im.ui.im.burn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.support.Users;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/** A received burn photo is shown with its countdown and the screen closes when the countdown ends. */
@RunWith(RobolectricTestRunner.class)
public class ShowBurnPhotoDetailsActivityTest {

	/**
	 * Stores are reopened before each test through Users.freshStores.
	 */
	@Before
	public void openFreshStores() {
		Users.freshStores();
	}

	@Test
	public void photoIsGoneWhenItsCountdownEnds() throws Exception {
		ShowBurnPhotoDetailsActivity show = Robolectric.buildActivity(ShowBurnPhotoDetailsActivity.class, new Intent()
				.putExtra("com.lorvofen.wemeet.extra.burn_photo_url", savedPhotoUrl())
				.putExtra("com.lorvofen.wemeet.extra.burn_time", 2)).setup().get();
		TextView time = (TextView) show.findViewById(R.id.meet_chat_burn_time_down);
		// The countdown text shows the extra's value, 2, as soon as setup has run.
		assertEquals("2", time.getText().toString());

		// sawOne records whether the text ever read 1 before the screen finished, so the count
		// must pass through each second and not jump straight to the end.
		boolean sawOne = false;
		for (long end = System.currentTimeMillis() + 10000; !show.isFinishing() && System.currentTimeMillis() < end; Thread.sleep(20)) {
			ShadowLooper.idleMainLooper();
			sawOne |= "1".equals(time.getText().toString());
		}
		assertTrue(sawOne);
		assertTrue(show.isFinishing());
	}

	@Test
	public void countdownGoesOnAfterTheScreenComesBack() throws Exception {
		ActivityController<ShowBurnPhotoDetailsActivity> controller = Robolectric.buildActivity(ShowBurnPhotoDetailsActivity.class, new Intent()
				.putExtra("com.lorvofen.wemeet.extra.burn_photo_url", savedPhotoUrl())
				.putExtra("com.lorvofen.wemeet.extra.burn_time", 3)).setup();
		TextView time = (TextView) controller.get().findViewById(R.id.meet_chat_burn_time_down);
		// Starting from 3, the loop waits until one tick has shown 2; the screen is then taken
		// through pause, stop, restart, start and resume, and must still finish within 10 s.
		for (long end = System.currentTimeMillis() + 10000; !"2".equals(time.getText().toString()) && System.currentTimeMillis() < end; Thread.sleep(20)) {
			ShadowLooper.idleMainLooper();
		}
		assertEquals("2", time.getText().toString());

		// the user leaves the screen during the countdown and comes back to it
		controller.pause().stop().restart().start().resume();
		for (long end = System.currentTimeMillis() + 10000; !controller.get().isFinishing() && System.currentTimeMillis() < end; Thread.sleep(20)) {
			ShadowLooper.idleMainLooper();
		}
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void photoThatFailsToLoadStaysUntilTapped() throws Exception {
		ShowBurnPhotoDetailsActivity show = Robolectric.buildActivity(ShowBurnPhotoDetailsActivity.class, new Intent()
				.putExtra("com.lorvofen.wemeet.extra.burn_photo_url", "file:///no/such/photo.png")
				.putExtra("com.lorvofen.wemeet.extra.burn_time", 1)).setup().get();
		// The URL names a missing file and the countdown is 1 s; after the looper has run for 3 s
		// the screen must still be open, and a click on the photo view must finish it at once,
		// with no looper run in between.
		for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			ShadowLooper.idleMainLooper();
		}
		assertFalse(show.isFinishing());
		show.findViewById(R.id.wowo_show_burn_photo_details).performClick();
		assertTrue(show.isFinishing());
	}

	private static String savedPhotoUrl() throws Exception {
		// Writes a blank 40 by 30 bitmap as PNG under a fixed name in the cache dir, replacing any
		// earlier file, and returns its path with the file scheme prefixed.
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "burn.png");
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return "file://" + photo.getAbsolutePath();
	}
}
