/*
 * Shows one friend's stories as a row of detail pages that change only in code, never by swiping.
 * onCreate loads the friend's feeds, hands each page its feed id, the story's total length and its
 * start offset, and builds the adapter. The current page reports the end of its story through
 * onDetailClosed, which either moves to the next page or closes the activity. A one-time guide
 * dialog for photo stories and a screen-bright wake lock are tied to resume and pause.
 */
package com.lorvofen.wemeet.story.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.ui.AbstractImageLoadFragmentActivity;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.im.util.PreferenceUtils;
import com.lorvofen.wemeet.story.core.entity.story.Feed;
import com.lorvofen.wemeet.story.widget.NoScrollViewPager;

import java.util.ArrayList;
import java.util.List;

public class LastUpdateStoryDetailsActivity extends
		AbstractImageLoadFragmentActivity implements
		StoryDetailFragment.DetailCloseListener {
	private StoryPagerAdapter pagerAdapter;
	private ArrayList<StoryDetailFragment> storyFragments = new ArrayList<StoryDetailFragment>();
	private NoScrollViewPager pager;
	private List<Feed> feeds = new ArrayList<Feed>();
	private long friendId;
	private PowerManager.WakeLock wakeLock = null;
	private Dialog guideDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.meet_mystroy_details_activity);
		super.onCreate(savedInstanceState);
		pager = (NoScrollViewPager) findViewById(R.id.wemeet_map_stroage);
		// Up to three pages on each side are kept alive, so nearby stories are not rebuilt on
		// every advance.
		pager.setOffscreenPageLimit(3);
		pager.setCurrentItem(0, false);
		// Swiping is turned off, so pages change only through showNextStory.
		pager.setNoScroll(true);

		friendId = getIntent().getLongExtra(
				"com.lorvofen.wemeet.extra.view.friend_info", 0);
		feeds = app.getStoryCore().getStoryFeedStore()
				.getFeedsByAuthor(friendId, false);

		// finish() only schedules closing. With no feeds, the loops below add no pages.
		if (feeds.size() <= 0) {
			this.finish();
		}

		int startTime = 0;
		int totalTime = 0;

		// The first pass sums every length, so each page can place itself on one shared ring.
		// Example: lengths 5, 3 and 4 give total 12 and start offsets 0, 5 and 8.
		for (Feed feed : feeds) {
			totalTime += feed.getMedia().getTimeLength();
		}

		for (Feed feed : feeds) {
			Bundle bundle = new Bundle();
			bundle.putString("feed_id", feed.getFeedId());
			bundle.putInt("total_time", totalTime);
			bundle.putInt("cur_time", startTime);

			// After recreation, FragmentManager has already restored the pages under
			// FragmentPagerAdapter's "android:switcher:<pager id>:<position>" tags. Reusing them
			// avoids duplicates, and a reused page keeps its saved arguments.
			StoryDetailFragment fragment = (StoryDetailFragment) getSupportFragmentManager().findFragmentByTag(
					"android:switcher:" + pager.getId() + ":" + storyFragments.size());
			if (fragment == null) {
				fragment = new StoryDetailFragment();
				fragment.setArguments(bundle);
			}
			storyFragments.add(fragment);
			startTime += feed.getMedia().getTimeLength();
		}

		pagerAdapter = new StoryPagerAdapter(getSupportFragmentManager(),
				storyFragments);

		pager.setAdapter(pagerAdapter);

	}

	@Override
	protected void onPause() {
		super.onPause();
		releaseWakeLock();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseWakeLock();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.logInfo("laststory---> current position:"
				+ storyFragments.get(pager.getCurrentItem()) + "-->"
				+ storyFragments.get(pager.getCurrentItem()).getCurrentPage());
		boolean guide = PreferenceUtils.getBooleanFlag(
				LastUpdateStoryDetailsActivity.this, "story_guide", false);
		// The guide is only considered when the first feed is a photo (type 0). Until the
		// "story_guide" flag is set, the timer stays stopped behind the dialog.
		if (feeds.get(0).getMedia().getType() == 0) {
			if (!guide) {
				storyFragments.get(pager.getCurrentItem()).stopProgressTimer();
				showGuideDialog();
			} else {
				if (storyFragments.get(pager.getCurrentItem()) != null
						&& storyFragments.get(pager.getCurrentItem())
								.getCurrentPage() == 0) {
					storyFragments.get(pager.getCurrentItem())
							.startProgressTimer();
				}
			}
		}

		acquireWakeLock(LastUpdateStoryDetailsActivity.this);
	}

	private class StoryPagerAdapter extends FragmentPagerAdapter {
		/**
		 * The adapter keeps its own copy of the list, so later changes to `storyFragments` do not
		 * change the page count.
		 */
		private ArrayList<StoryDetailFragment> fragments = new ArrayList<StoryDetailFragment>();

		public StoryPagerAdapter(FragmentManager fm,
				ArrayList<StoryDetailFragment> list) {
			super(fm);
			fragments.addAll(list);
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
	}

	private void showNextStory() {
		// Moves forward without animation. After the last page, the activity closes.
		if (pager.getCurrentItem() < feeds.size() - 1) {
			pager.setCurrentItem(pager.getCurrentItem() + 1, false);
		} else {
			this.finish();
		}
	}

	@Override
	public void onDetailClosed() {
		showNextStory();
	}

	public void acquireWakeLock(Context ctx) {
		// Holds only one wake lock; it keeps the screen bright while stories play and is released
		// in onPause and onDestroy.
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) ctx
					.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My Tag");
			wakeLock.acquire();
		}
	}

	public void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	private class GuideDialog extends Dialog {
		public GuideDialog(Context context, int theme) {
			super(context, theme);
		}

		@Override
		public void dismiss() {
			PreferenceUtils
					.setBooleanFlag(LastUpdateStoryDetailsActivity.this,
							"story_guide", true);
			if (storyFragments.get(pager.getCurrentItem()) != null
					&& storyFragments.get(pager.getCurrentItem())
							.getCurrentPage() == 0) {
				storyFragments.get(pager.getCurrentItem()).startProgressTimer();
			}
			super.dismiss();
		}
	}

	private void showGuideDialog() {
		guideDialog = new GuideDialog(LastUpdateStoryDetailsActivity.this,
				R.style.Dialog);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.meet_camera_guide_dialog, null);

		guideDialog.setContentView(layout);
		if (!isFinishing()) {
			guideDialog.show();
		}
		// The timer is stopped even when the activity is finishing and the dialog is not shown.
		storyFragments.get(pager.getCurrentItem()).stopProgressTimer();
		guideDialog.setCancelable(true);
		ImageView guideTwo = (ImageView) layout
				.findViewById(R.id.camera_guide_two);
		guideTwo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (guideDialog != null) {
					guideDialog.dismiss();
				}
			}
		});

	}
}
