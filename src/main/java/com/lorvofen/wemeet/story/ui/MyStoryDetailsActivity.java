/*
 * Shows the logged-in user's own recent feeds one per page, in a pager the user cannot swipe, and
 * advances only when a page reports that it closed. Each page's fragment gets its feed id, the
 * summed media length of all feeds and the start offset of its own feed within that sum. After the
 * last page the activity finishes. A screen-bright wake lock is held from each resume until the
 * next pause or destroy.
 */
package com.lorvofen.wemeet.story.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.ui.AbstractImageLoadFragmentActivity;
import com.lorvofen.wemeet.story.core.entity.story.Feed;
import com.lorvofen.wemeet.story.widget.NoScrollViewPager;

import java.util.ArrayList;
import java.util.List;

public class MyStoryDetailsActivity extends AbstractImageLoadFragmentActivity implements StoryDetailFragment.DetailCloseListener {

	/**
	 * Built once in onCreate from the fragments list.
	 */
	private StoryPagerAdapter pagerAdapter;
	/**
	 * One fragment per feed, in feed order; the index equals the pager position.
	 */
	private ArrayList<StoryDetailFragment> fragments = new ArrayList<StoryDetailFragment>();
	private List<Feed> feeds = new ArrayList<Feed>();
	private PowerManager.WakeLock wakeLock = null;
	private NoScrollViewPager viewPager;

	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.meet_mystroy_details_activity);
		super.onCreate(savedInstanceState);

		setTitleText(getString(R.string.meet_chat_photo_album));

		viewPager = (NoScrollViewPager) findViewById(R.id.wemeet_map_stroage);
		viewPager.setOffscreenPageLimit(3);
		viewPager.setCurrentItem(0, false);
		viewPager.setNoScroll(true);

		// time is the running start offset of the current feed and all_time the total of every
		// feed's media length. For lengths 5, 3 and 4, all_time is 12 and cur_time is 0, 5 and 8.
		int time = 0, all_time = 0;

		feeds = app.getStoryCore().getStoryFeedStore().getOwnRecentFeeds(app.getLoginUser().getUid());

		for (Feed feed : feeds) {
			all_time += feed.getMedia().getTimeLength();
		}

		for (Feed feed : feeds) {
			Bundle bundle = new Bundle();
			bundle.putString("feed_id", feed.getFeedId());
			bundle.putInt("total_time", all_time);
			bundle.putInt("cur_time", time);

			// This tag is the one FragmentPagerAdapter gives the fragment it added at that
			// position. After recreation the restored fragment is reused and keeps its saved
			// arguments, so the new bundle is applied only to fresh fragments.
			StoryDetailFragment detailFragment = (StoryDetailFragment) getSupportFragmentManager().findFragmentByTag(
					"android:switcher:" + viewPager.getId() + ":" + fragments.size());
			if (detailFragment == null) {
				detailFragment = new StoryDetailFragment();
				detailFragment.setArguments(bundle);
			}

			fragments.add(detailFragment);

			time += feed.getMedia().getTimeLength();
		}

		pagerAdapter = new StoryPagerAdapter(getSupportFragmentManager(), fragments);
		viewPager.setAdapter(pagerAdapter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseWakeLock();
	}

	@Override
	protected void onPause() {
		super.onPause();
		releaseWakeLock();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The timer is restarted only when the current fragment reports page 0; an empty list
		// skips this step.
		if (!fragments.isEmpty() && fragments.get(viewPager.getCurrentItem()) != null && fragments.get(viewPager.getCurrentItem()).getCurrentPage() == 0)
			fragments.get(viewPager.getCurrentItem()).startProgressTimer();
		acquireWakeLock(this);
	}

	public void acquireWakeLock(Context mContext) {
		// The null check keeps repeated resumes from taking a second lock.
		if (wakeLock == null) {
			PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My Tag");
			wakeLock.acquire();
		}
	}

	public void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			// Nulling the field lets the next resume acquire a new lock.
			wakeLock = null;
		}
	}

	private void showNextStory() {
		// With no feeds nothing happens. With three feeds, closing position 2 finishes the
		// activity, and closing any earlier position moves on by one.
		if (feeds.size() > 0) {
			if (viewPager.getCurrentItem() < (feeds.size() - 1)) {
				viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, false);
			} else {
				finish();
			}
		}
	}

	@Override
	public void onDetailClosed() {
		showNextStory();
	}

	private class StoryPagerAdapter extends FragmentPagerAdapter {
		/**
		 * The adapter copies the list at construction, so later changes to fragments are not seen.
		 */
		private ArrayList<StoryDetailFragment> list = new ArrayList<StoryDetailFragment>();

		public StoryPagerAdapter(FragmentManager fm, ArrayList<StoryDetailFragment> mList) {
			super(fm);
			list.addAll(mList);
		}

		@Override
		public Fragment getItem(int position) {
			return list.get(position);
		}

		@Override
		public int getCount() {
			return list.size();
		}

	}
}
