/*
 * Stores one friend for logged-in uid 21, starts the sync service with the contact-index action,
 * and polls for up to 10 seconds until the indexer's offset rises above zero. It then opens the
 * search screen, types "Ali", and idles the main looper until the results list holds two entries.
 * Clicking the second entry must start the chat screen with the friend's uid 22 as its data.
 */
package com.lorvofen.wemeet.search.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.AssetDatabaseHelper;
import com.lorvofen.wemeet.im.core.ImDatabaseHelper;
import com.lorvofen.wemeet.im.core.entity.account.Friend;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.service.WeMeetSyncService;
import com.lorvofen.wemeet.im.ui.im.chat.ChatActivity;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.search.core.SearchDatabase;
import com.lorvofen.wemeet.story.core.ProcessSingletons;
import com.lorvofen.wemeet.story.core.StoryDatabase;
import com.lorvofen.wemeet.support.Users;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

/** A friend indexed by the sync service is found on the search screen and opens the chat with them. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	@Before
	public void openOwnDatabases() {
		// Run before each test so these databases reopen under this test's application.
		ProcessSingletons.forget(StoryDatabase.class, SearchDatabase.class, ImDatabaseHelper.class, AssetDatabaseHelper.class);
	}

	@Test
	public void indexedFriendIsFoundAndOpensChat() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User me = new User();
		me.setUid(21L);
		// The roster sync and the index offset below are both keyed by this uid, 21.
		app.login(me);
		Friend alice = new Friend();
		alice.setUid(22L);
		alice.setNickname("Alice");
		assertTrue(app.getCoreClient().getRosterStore().syncRoster(21L, Collections.singletonList(alice)));

		// The service is created and then gets this intent through startCommand, with flags 0 and
		// start id 1.
		Robolectric.buildService(WeMeetSyncService.class,
				new Intent("com.lorvofen.wemeet.service.sync.sync.index.contact.document")).create().startCommand(0, 1);
		// The loop body is empty; the sleep sits in the update clause. An offset of zero or less
		// means nothing has been indexed yet. After 10 seconds the loop gives up and the
		// assertions that follow fail.
		for (long end = System.currentTimeMillis() + 10000; app.getSearchCore().newIndexer().getOffsetDocId(21L) <= 0
				&& System.currentTimeMillis() < end; Thread.sleep(50)) {
		}

		// setup() takes the screen through create, start and resume before the keyword is typed.
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		((EditText) search.findViewById(R.id.search_keyword)).setText("Ali");
		ListView results = (ListView) search.findViewById(R.id.meet_query_result);
		// Idling the main looper on each pass lets posted results reach the adapter.
		for (long end = System.currentTimeMillis() + 10000; results.getAdapter().getCount() < 2 && System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
		}
		// a category title, then the friend
		assertEquals(2, results.getAdapter().getCount());
		// Position 0 is the category title, so the friend is at position 1. getView with no
		// recycled view builds that row directly, so no layout pass is needed.
		View row = results.getAdapter().getView(1, null, results);
		results.performItemClick(row, 1, results.getAdapter().getItemId(1));

		Intent chat = Users.nextStarted(search);
		assertNotNull(chat);
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		// The chat intent's data is just the friend's uid as text.
		assertEquals("22", chat.getData().toString());
	}
}
