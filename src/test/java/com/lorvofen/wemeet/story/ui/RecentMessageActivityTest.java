/*
 * Builds a comment notification by hand and drives the inbox screen with it. The story is
 * published and commented on the backend, stored locally with its comments, and a RecentMessage
 * pointing at that story and comment is saved for the logged-in user. The screen is then built
 * with no intent and must list that message. After that, the clear button, its confirmation dialog
 * and a looper run must empty both the list and the stored history offset.
 */
package com.lorvofen.wemeet.story.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.ImDatabaseHelper;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.story.core.ProcessSingletons;
import com.lorvofen.wemeet.support.Users;
import com.lorvofen.wemeet.story.core.StoryDatabase;
import com.lorvofen.wemeet.story.core.api.CommentApi;
import com.lorvofen.wemeet.story.core.entity.message.RecentMessage;
import com.lorvofen.wemeet.story.core.entity.story.Comment;
import com.lorvofen.wemeet.story.core.entity.user.StoryUser;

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

/** The comment inbox: a comment on my story is listed with its text, and clearing empties the inbox. */
@RunWith(RobolectricTestRunner.class)
public class RecentMessageActivityTest {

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
	public void commentOnMyStoryIsListedAndClearEmptiesTheInbox() throws Exception {
		final WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		final User me = Users.register(app, "13900000205", "author");
		app.login(me);
		String storyId = StoryBackend.publish(me);
		// The author comments on its own story through the form API, so the backend has a comment
		// to return for this story id.
		StoryBackend.post("/v1/story/comment", "token=" + me.getToken() + "&story_id=" + storyId + "&content=nice");
		// upsertFeed returns the local row id of the story, which the comment DAO needs in order
		// to attach the comments to it.
		long feedLocalId = app.getStoryCore().getStoryFeedStore().upsertFeed(me.getUid(),
				StoryBackend.localStory(app, me, storyId, app.getRunningTime()));
		// Reading the comments back from the backend, from offset 0, gives the server's comment
		// id, which the message below takes from the first entry.
		List<Comment> comments = new CommentApi(app).listComments(storyId, 0);
		app.getStoryCore().getCommentDao().upsertComments(feedLocalId, comments, me.getUid());
		RecentMessage message = new RecentMessage();
		// The message stores only the feed id and the comment id, never the text, so the text
		// "nice" in the row can only come from the stored comments.
		message.setFeedId(storyId);
		message.setCommentId(comments.get(0).getCommentId());
		message.setType(2);
		message.setCategory(2);
		message.setDeliveryStatus(1);
		message.setTimestamp(app.getRunningTime());
		message.setPacketID("notify-1");
		message.setFromUser(StoryUser.copy(me));
		app.getStoryCore().getRecentMessageStore().saveRecentMessage(me.getUid(), message);

		RecentMessageActivity inbox = Robolectric.buildActivity(RecentMessageActivity.class).setup().get();
		final ListView list = (ListView) inbox.findViewById(R.id.juweimi_circle_messages_list);
		StoryBackend.waitFor(() -> list.getAdapter().getCount() == 1);
		// The adapter inflates row 0 directly here, so the check does not depend on the list
		// having been laid out.
		TextView text = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.juweimi_circle_comment_info);
		assertEquals("nice", text.getText().toString());

		inbox.findViewById(R.id.juweimi_circle_messages_clear).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the confirm click posted to the main looper before the list is polled.
		shadowOf(Looper.getMainLooper()).idle();
		StoryBackend.waitFor(() -> list.getAdapter().getCount() == 0);
		// Clearing must also reset the user's stored history offset, read back under the key
		// currentOffsetId as the string "0".
		assertEquals("0", app.getStoryCore().getRecentMessageStore().getHistoryOffsets(me.getUid(), 0).get("currentOffsetId"));
	}
}
