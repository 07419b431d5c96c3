/*
 * Checks the story page end to end against the local backend replacement. A registered, logged-in
 * user publishes one photo story through StoryBackend, and a bare FragmentActivity then hosts a
 * new MainStoryFragment. The test pumps the main looper until the page has filled both the mine
 * list and the promoted row. The backend is started once per class, and each test first drops the
 * cached database singletons so the fragment opens stores in this test's data folder.
 */
package com.lorvofen.wemeet.story.ui;

import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.base.ui.MainStoryFragment;
import com.lorvofen.wemeet.im.core.ImDatabaseHelper;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.story.core.ProcessSingletons;
import com.lorvofen.wemeet.support.Users;
import com.lorvofen.wemeet.story.core.StoryDatabase;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.BackendServer;

/** The story page: my story published on the backend is pulled by the page's sync into the "mine" list, and the promoted row is filled. */
@RunWith(RobolectricTestRunner.class)
public class MainStoryFragmentTest {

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
	public void myPublishedStoryIsPulledIntoTheMineList() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User me = Users.register(app, "13900000206", "teller");
		app.login(me);
		// The story is published only on the backend and never written to the local store, so a
		// row in the mine list can only come from the page fetching it.
		StoryBackend.publish(me);

		final FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		final MainStoryFragment page = open(host);
		final ListView mine = (ListView) page.getView().findViewById(R.id.meet_mine_story);
		// waitFor idles the main looper in 50 ms steps for up to 10 s, because the fetch posts its
		// result there; a count of exactly one means only the published story is listed.
		StoryBackend.waitFor(() -> mine.getAdapter().getCount() == 1);
		// Takes the promoted list's first child as a group and waits until it holds exactly one
		// view.
		final ViewGroup recommend = (ViewGroup) ((ViewGroup) page.getView().findViewById(R.id.meet_recommend_listview)).getChildAt(0);
		StoryBackend.waitFor(() -> recommend.getChildCount() == 1);
	}

	private static MainStoryFragment open(FragmentActivity host) {
		MainStoryFragment page = new MainStoryFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commit();
		// A plain commit only queues the transaction; running it here gives the fragment its view
		// before getView() is used by the caller.
		host.getSupportFragmentManager().executePendingTransactions();
		return page;
	}
}
