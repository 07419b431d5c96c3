/*
 * Plays a friend's viewed story feeds one after another, one StoryDetailFragment per feed in a
 * pager. onCreate loads the feeds for the friend id from the intent. It gives each fragment its
 * feed id, the summed media length of all feeds and the summed length before that feed, then hands
 * the list to a pager adapter. A fragment calls onDetailClosed to move to the next page, and the
 * activity finishes after the last page. onResume may show a one-time guide dialog that pauses the
 * current fragment's progress timer until it is dismissed, and a screen wake lock is held between
 * resume and pause.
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
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.im.util.PreferenceUtils;
import com.lorvofen.wemeet.im.ui.AbstractImageLoadFragmentActivity;
import com.lorvofen.wemeet.story.core.entity.story.Feed;
import com.lorvofen.wemeet.story.widget.NoScrollViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * 全部故事详情页面
 *
 */
public class AllStoryDetailsActivity extends AbstractImageLoadFragmentActivity implements StoryDetailFragment.DetailCloseListener {
    private NoScrollViewPager viewPager;
    private StoryPagerAdapter adapter;
    /**
     * Same order as feeds: index i of this list is page i of the pager and feed i.
     */
    ArrayList<StoryDetailFragment> fragments = new ArrayList<StoryDetailFragment>();

    private List<Feed> feeds = new ArrayList<Feed>();
    private long friendId;
    private PowerManager.WakeLock wakeLock = null;
    private Dialog guideDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so the base class's onCreate already finds the
        // content view in place.
        setContentView(R.layout.meet_mystroy_details_activity);
        super.onCreate(savedInstanceState);
        setTitleText(getString(R.string.meet_chat_photo_album));

        viewPager = (NoScrollViewPager) findViewById(R.id.wemeet_map_stroage);

        // Keeps up to three pages on each side of the current one attached, so nearby fragments
        // keep their state while the user advances.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setCurrentItem(0, false);
        viewPager.setNoScroll(true);

        friendId = getIntent().getLongExtra("com.lorvofen.wemeet.extra.view.friend_info", 0);
        feeds = app.getStoryCore().getStoryFeedStore().getViewedFeeds(friendId);

        if (feeds.size() <= 0) {
            finish();
        }

        // total is the summed media length of every feed. With lengths 5, 3 and 7 it is 15, and
        // the loop below passes cur_time 0, 5 and 8 to the three fragments.
        int total = 0;
        for (Feed feed : feeds) {
            total += feed.getMedia().getTimeLength();
        }

        int current = 0;
        for (final Feed feed : feeds) {
            Bundle bundle = new Bundle();
            bundle.putString("feed_id", feed.getFeedId());
            bundle.putInt("total_time", total);
            bundle.putInt("cur_time", current);
            // FragmentPagerAdapter tags the fragments it adds as android:switcher:<pager
            // id>:<position>. After the activity is recreated, the restored fragment for this
            // position is reused with the arguments it already had, instead of a second one being
            // created.
            StoryDetailFragment fr = (StoryDetailFragment) getSupportFragmentManager().findFragmentByTag(
                    "android:switcher:" + viewPager.getId() + ":" + fragments.size());
            if (fr == null) {
                fr = new StoryDetailFragment();
                fr.setArguments(bundle);
            }
            fragments.add(fr);
            current += feed.getMedia().getTimeLength();
        }

        adapter = new StoryPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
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
        Logger.logInfo("allStory---> current position:" + fragments.get(viewPager.getCurrentItem()) + "-->" + fragments.get(viewPager.getCurrentItem()).getCurrentPage());
        // The guide is shown once: the flag only becomes true when GuideDialog is dismissed.
        boolean storyGuideShown = PreferenceUtils.getBooleanFlag(this, "story_guide", false);
        // Both the guide and the timer restart depend only on the first feed's media type, not on
        // the type of the current page.
        if (feeds.get(0).getMedia().getType() == 0) {
            if (!storyGuideShown) {
                fragments.get(viewPager.getCurrentItem()).stopProgressTimer();
                showGuideDialog();
            } else {
                // The timer is restarted only when the current fragment is on its page 0.
                if (fragments.get(viewPager.getCurrentItem()) != null && fragments.get(viewPager.getCurrentItem()).getCurrentPage() == 0) {
                    fragments.get(viewPager.getCurrentItem()).startProgressTimer();
                }
            }
        }
        // Runs on every resume; the null check in acquireWakeLock keeps locks from stacking when
        // no pause came in between.
        acquireWakeLock(this);
    }

    private class StoryPagerAdapter extends FragmentPagerAdapter {
        /**
         * A copy of the list passed in, so later changes to the activity's list are not seen by
         * the adapter.
         */
        private ArrayList<StoryDetailFragment> fragments = new ArrayList<StoryDetailFragment>();

        public StoryPagerAdapter(FragmentManager fm, ArrayList<StoryDetailFragment> frs) {
            super(fm);
            fragments.addAll(frs);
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


    private void goToNextPage() {
        // With three feeds, page 1 moves to page 2 and page 2 finishes the activity; the page
        // change is made without animation.
        if (viewPager.getCurrentItem() < feeds.size() - 1) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, false);
        } else {
            finish();
        }
    }

    @Override
    public void onDetailClosed() {
        goToNextPage();
    }

    /**
     * Acquired in onResume and held until onPause, so the screen stays bright while stories
     * play.
     */
    public void acquireWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness while held.
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My Tag");
            wakeLock.acquire();
        }
    }

    public void releaseWakeLock() {
        // Called from both onPause and onDestroy. Clearing the field after release makes the
        // second call do nothing and lets the next resume create a fresh lock.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    private void showGuideDialog() {
        guideDialog = new GuideDialog(this, R.style.Dialog);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.meet_camera_guide_dialog, null);

        guideDialog.setContentView(v);
        // Showing is skipped while the activity is finishing, but the rest of the setup still
        // runs.
        if (!isFinishing()) {
            guideDialog.show();
        }

        fragments.get(viewPager.getCurrentItem()).stopProgressTimer();
        // A back press cancels the dialog, and cancel ends in dismiss, so the overridden dismiss
        // below runs whether the dialog is closed this way or by the image click.
        guideDialog.setCancelable(true);
        ImageView camera_guide_two = (ImageView) v.findViewById(R.id.camera_guide_two);

        camera_guide_two.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (guideDialog != null) {
                    guideDialog.dismiss();
                }
            }
        });
    }

    private class GuideDialog extends Dialog {
        public GuideDialog(Context context, int theme) {
            super(context, theme);
        }

        /**
         * Every close of the guide records the flag so it is not shown again. It also restarts the
         * current fragment's timer when that fragment is on page 0, matching the condition in
         * onResume.
         */
        @Override
        public void dismiss() {
            PreferenceUtils.setBooleanFlag(AllStoryDetailsActivity.this, "story_guide", true);
            if (fragments.get(viewPager.getCurrentItem()) != null && fragments.get(viewPager.getCurrentItem()).getCurrentPage() == 0) {
                fragments.get(viewPager.getCurrentItem()).startProgressTimer();
            }
            super.dismiss();
        }
    }
}
