/*
 * Drives the camera page of MainActivity from a captured bitmap to an uploaded story against the
 * local BackendServer. The photo goes to the page's MeetCameraController and is published through
 * the story button and its dialog. The test then collects the StoryQueueService start intent,
 * waits for a pending media sync item, passes the intent to StoryBackend.startQueue and polls
 * until the item's sync status reaches 2.
 */
package com.lorvofen.wemeet.base.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.base.camera.view.MeetCameraController;
import com.lorvofen.wemeet.base.ui.MainActivity;
import com.lorvofen.wemeet.base.ui.MainCameraF;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.story.core.comment.SyncDao;
import com.lorvofen.wemeet.story.core.entity.item.SyncItem;
import com.lorvofen.wemeet.story.core.entity.story.Feed;
import com.lorvofen.wemeet.story.core.service.StoryQueueService;
import com.lorvofen.wemeet.story.ui.StoryBackend;
import com.lorvofen.wemeet.support.Users;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import stubserver.BackendServer;

/** A photo taken and drawn on on the camera page is published as my story: the story queue uploads it. */
@RunWith(RobolectricTestRunner.class)
public class CameraStoryPublishTest {

	/**
	 * One BackendServer serves every test in the class and is stopped after the last one.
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
	public void photoPublishedFromTheCameraPageIsUploadedByTheStoryQueue() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		// The returned user's uid keys every sync queue lookup below.
		User me = Users.logIn(app, "13800000641", "Star");
		Users.online(app);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// the GL renderer is the device and has no frame here: the capture is handed in where the renderer would (private fields, no getters)
		MainCameraF page = ReflectionHelpers.getField(main, "cameraFragment");
		MeetCameraController camera = ReflectionHelpers.getField(page, "cameraController");
		camera.onPhotoTaken(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		ShadowLooper.idleMainLooper();
		// the main screen starts the story queue on its own: only a start after publishing counts
		while (Shadows.shadowOf(app).getNextStartedService() != null) {
		}
		// The story button opens an alert dialog, and its add button publishes the photo.
		page.bottomView.findViewById(R.id.img_story).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.meet_story_add).performClick();

		SyncDao queue = app.getStoryCore().getSyncDao();
		Intent start = null;
		List<SyncItem> queued = null;
		// Polls every 50 ms for up to 10 seconds until a queue start has been seen and a pending
		// item exists; queued is null before the first pass, but the condition reads it only once
		// start is non-null, which needs at least one pass.
		for (long end = System.currentTimeMillis() + 10000; (start == null || queued.isEmpty()) && System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
			for (Intent next; (next = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
				// Other started services are drained and ignored; if the queue is started more
				// than once, the last intent is kept.
				if (next.getComponent().getClassName().equals(StoryQueueService.class.getName())) {
					start = next;
				}
			}
			queued = queue.getPendingMediaSyncItems(me.getUid());
		}
		assertNotNull(start);
		assertEquals(1, queued.size());
		String localId = queued.get(0).getSyncId();
		// The sync id is the story's local feed id as text, so it is parsed back to a long to find
		// the feed and check that its saved file is not empty.
		Feed story = app.getStoryCore().getStoryFeedStore().getFeedByLocalId(Long.parseLong(localId));
		assertTrue(new File(story.getMedia().getOriginalLocalUri()).length() > 0);

		StoryBackend.startQueue(start);
		// Waits up to 20 seconds for getSyncStatus, called with 1 and the local id, to return 2,
		// running main-looper work between checks.
		for (long end = System.currentTimeMillis() + 20000; queue.getSyncStatus(me.getUid(), 1, localId) != 2 && System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
		}
		assertEquals(2, queue.getSyncStatus(me.getUid(), 1, localId));
	}
}
