/*
 * Robolectric tests cover the single story details screen, which is opened by an intent carrying a
 * feed id. The main test publishes a story with one comment on the stub backend and stores the
 * story locally. It waits for the comment list to fill, then sends a comment and confirms
 * deletion. Each of those two actions adds one pending sync item for the user, in that order, and
 * deletion also finishes the screen. The second test shows that an id with no stored story
 * finishes the screen during create.
 */
package com.lorvofen.wemeet.story.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.ImDatabaseHelper;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.story.core.ProcessSingletons;
import com.lorvofen.wemeet.support.Users;
import com.lorvofen.wemeet.story.core.StoryDatabase;
import com.lorvofen.wemeet.story.core.entity.item.SyncItem;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubserver.BackendServer;

/**
 * Story details: the story's comments come from the backend into the list; a new comment and the
 * story's deletion are queued for the story queue service to send.
 */
@RunWith(RobolectricTestRunner.class)
public class SingleStoryDetailsActivityTest {

	@BeforeClass
	public static void startBackend() throws Exception {
		BackendServer.start();
	}

	@AfterClass
	public static void stopBackend() {
		BackendServer.stop();
	}

	/** Each test has its own application and data folder: the database singletons must not keep the last one. */
	@Before
	public void forgetDatabases() {
		ProcessSingletons.forget(StoryDatabase.class, ImDatabaseHelper.class);
	}

	@Test
	public void commentsAreFetchedAndNewCommentAndDeleteAreQueued() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User me = Users.register(app, "13900000201", "author");
		app.login(me);
		String storyId = StoryBackend.publish(me);
		// One comment is seeded on the backend, so the list has exactly one entry to wait for.
		StoryBackend.post("/v1/story/comment", "token=" + me.getToken() + "&story_id=" + storyId + "&content=first");
		// The screen looks the feed id up in the local store, so the story must be stored before
		// the activity is built.
		app.getStoryCore().getStoryFeedStore().upsertFeed(me.getUid(),
				StoryBackend.localStory(app, me, storyId, app.getRunningTime()));

		Intent intent = new IntentHelper.IntentBuilder(app, SingleStoryDetailsActivity.class).withFeedId(storyId).build();
		SingleStoryDetailsActivity screen = Robolectric.buildActivity(SingleStoryDetailsActivity.class, intent).setup().get();
		final ListView comments = (ListView) screen.findViewById(R.id.juweimi_cricle_details_listview);
		// Comments arrive asynchronously from the backend, so the count is polled instead of
		// asserted right after setup.
		StoryBackend.waitFor(() -> comments.getAdapter().getCount() == 1);

		((EditText) screen.findViewById(R.id.wowo_im_input)).setText("second");
		screen.findViewById(R.id.wowo_imchat_send).performClick();
		// Sending does not post the comment at once; the pending sync items for this uid hold
		// exactly one entry.
		List<SyncItem> queued = app.getStoryCore().getSyncDao().getPendingSyncItems(me.getUid());
		assertEquals(1, queued.size());
		// The type recorded is the one the send click queues; the delete below must produce a
		// different one.
		assertEquals(2, queued.get(0).getSyncType());

		screen.findViewById(R.id.juweimi_circle_details_delete_own).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs work posted by the confirm click before finishing is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
		queued = app.getStoryCore().getSyncDao().getPendingSyncItems(me.getUid());
		// Deletion appends a second item after the comment's item, so its type is read at index 1.
		assertEquals(2, queued.size());
		assertEquals(4, queued.get(1).getSyncType());
	}

	@Test
	public void aStoryThatIsNotStoredClosesTheScreen() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User me = new User();
		me.setUid(202L);
		app.login(me);

		Intent intent = new IntentHelper.IntentBuilder(app, SingleStoryDetailsActivity.class).withFeedId("4040").build();
		// Only create() is run, since the screen finishes there and needs no later lifecycle
		// steps.
		SingleStoryDetailsActivity screen = Robolectric.buildActivity(SingleStoryDetailsActivity.class, intent).create().get();

		assertTrue(screen.isFinishing());
	}
}
