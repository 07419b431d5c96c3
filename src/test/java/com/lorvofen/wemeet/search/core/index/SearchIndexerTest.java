/*
 * Logs in uid 7 and stores one friend in the roster. The stored row is read back, and a document
 * built from its nickname and row id is indexed twice. A prefix search then returns that friend
 * once, and a word that does not match returns nothing. The indexer's offset must equal the stored
 * row's id.
 */
package com.lorvofen.wemeet.search.core.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorvofen.wemeet.im.core.AssetDatabaseHelper;
import com.lorvofen.wemeet.im.core.ImDatabaseHelper;
import com.lorvofen.wemeet.im.core.entity.account.Friend;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.search.core.SearchDatabase;
import com.lorvofen.wemeet.search.core.entity.Doc;
import com.lorvofen.wemeet.search.core.entity.SearchResult;
import com.lorvofen.wemeet.story.core.ProcessSingletons;
import com.lorvofen.wemeet.story.core.StoryDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;

/**
 * Searching contacts: a friend indexed under its roster row (as the sync service does) is found
 * by the start of its name and comes back as that friend.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WeMeetApplication.class)
public class SearchIndexerTest {

	@Before
	public void openOwnDatabases() {
		// Run before each test so these databases reopen under this test's application.
		ProcessSingletons.forget(StoryDatabase.class, SearchDatabase.class, ImDatabaseHelper.class, AssetDatabaseHelper.class);
	}

	@Test
	public void friendIsFoundByTheStartOfItsName() {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User me = new User();
		me.setUid(7L);
		app.login(me);
		Friend alice = new Friend();
		alice.setUid(9L);
		alice.setNickname("Alice");
		// The friend's row id is not set here. It is read back from the store on the next line.
		assertTrue(app.getCoreClient().getRosterStore().syncRoster(7L, Collections.singletonList(alice)));

		// This is the only friend stored for uid 7, so the first entry is Alice.
		Friend stored = app.getCoreClient().getRosterStore().queryFriendsPage(7L, 0L).get(0);
		Doc doc = new Doc();
		doc.setContent(stored.getNickname());
		// The doc carries the roster row id but no uid, so the uid 9 asserted below has to come
		// from looking up that row.
		doc.setDocId(stored.getId());
		doc.setType(4097);
		doc.setChannel(4097);
		SearchIndexer indexer = app.getSearchCore().newIndexer();
		indexer.indexDocs(7L, Collections.singletonList(doc));
		// indexing the same friend again adds nothing
		indexer.indexDocs(7L, Collections.singletonList(doc));

		// "Ali" is a prefix of "Alice". The second indexDocs call must not produce a second hit.
		List<SearchResult> found = indexer.searchUsers(7L, "Ali");
		assertEquals(1, found.size());
		assertEquals(9L, found.get(0).getResultUser().getUid());
		// The offset is the id of the doc just indexed, the only one in this test.
		assertEquals(stored.getId(), indexer.getOffsetDocId(7L));
		assertTrue(indexer.searchUsers(7L, "Bob").isEmpty());
	}
}
