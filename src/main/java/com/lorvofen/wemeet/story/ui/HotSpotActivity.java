/*
 * Plays the system feeds for a friend and the logged-in user in sequence, one HotSpotFragment per
 * feed in a pager. onCreate builds the fragments with each feed's id, the summed media length of
 * all feeds and the length before that feed. When a fragment calls onStoryEnd, the activity
 * advances to the next page or finishes after the last. Each resume starts the current fragment's
 * progress timer and takes a screen wake lock that pause releases. Registered touch listeners see
 * every touch event before the normal dispatch.
 */
package com.lorvofen.wemeet.story.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.MotionEvent;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.ui.AbstractFragmentActivity;
import com.lorvofen.wemeet.story.core.entity.story.Feed;
import com.lorvofen.wemeet.story.widget.NoScrollViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * 红点页面
 *
 */
public class HotSpotActivity extends AbstractFragmentActivity implements HotSpotFragment.StoryEndListener {
    private NoScrollViewPager viewPager;
    private HotSpotPagerAdapter adapter;
    /**
     * Same order as feeds: index i is page i of the pager.
     */
    ArrayList<HotSpotFragment> fragments = new ArrayList<HotSpotFragment>();

    private PowerManager.WakeLock wakeLock = null;
    private List<Feed> feeds = new ArrayList<Feed>();
    private long friendId;

    public interface TouchListener {
        public boolean handleTouch(MotionEvent m);
    }

    /**
     * Filled through addTouchListener and walked on every touch event.
     */
    private ArrayList<TouchListener> touchListeners = new ArrayList<TouchListener>(10);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.meet_mystroy_details_activity);
        // The layout is set before super.onCreate, so the base class's onCreate already finds the
        // content view.
        super.onCreate(savedInstanceState);

        viewPager = (NoScrollViewPager) findViewById(R.id.wemeet_map_stroage);

        viewPager.setOffscreenPageLimit(3);
        viewPager.setCurrentItem(0, false);
        viewPager.setNoScroll(true);

        friendId = getIntent().getLongExtra("com.lorvofen.wemeet.extra.view.friend_info", 0);
        // These feeds are looked up by both the friend id and the logged-in user's uid.
        feeds = app.getStoryCore().getStoryFeedStore().getSystemFeeds(friendId, app.getLoginUser().getUid());

        if (feeds.size() <= 0) {
            finish();
        }

        // Lengths 4 and 6 give a total of 10, and the loop below passes cur_time 0 and 4.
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
            // Uses FragmentPagerAdapter's own tag for this position, so a fragment restored after
            // recreation is reused with its existing arguments.
            HotSpotFragment fr = (HotSpotFragment) getSupportFragmentManager().findFragmentByTag(
                    "android:switcher:" + viewPager.getId() + ":" + fragments.size());
            if (fr == null) {
                fr = new HotSpotFragment();
                fr.setArguments(bundle);
            }
            fragments.add(fr);
            current += feed.getMedia().getTimeLength();
        }

        // The adapter keeps its own copy of the fragment list.
        adapter = new HotSpotPagerAdapter(getSupportFragmentManager(), fragments);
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
        // There is no guide on this screen: the timer starts on every resume, whatever page the
        // fragment is on.
        if (fragments.get(viewPager.getCurrentItem()) != null) {
            fragments.get(viewPager.getCurrentItem()).startProgressTimer();
        }
        acquireWakeLock(this);
    }

    private class HotSpotPagerAdapter extends FragmentPagerAdapter {
        private ArrayList<HotSpotFragment> fragments = new ArrayList<HotSpotFragment>();

        public HotSpotPagerAdapter(FragmentManager fm, ArrayList<HotSpotFragment> frs) {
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
        // With two feeds, page 0 moves to page 1 without animation, and the end of page 1 finishes
        // the activity.
        if (viewPager.getCurrentItem() < feeds.size() - 1) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, false);
        } else {
            finish();
        }
    }

    @Override
    public void onStoryEnd() {
        goToNextPage();
    }

    /**
     * Acquired on resume and held until onPause; a second resume without a pause does not
     * acquire again.
     */
    public void acquireWakeLock(Context context) {
        // The null check keeps a second resume without a pause from taking another lock;
        // SCREEN_BRIGHT_WAKE_LOCK keeps the screen on and bright.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My Tag");
            wakeLock.acquire();
        }
    }

    public void releaseWakeLock() {
        // Runs on both pause and destroy; clearing the field makes the second call do nothing and
        // lets the next resume create a new lock.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each listener's boolean result is ignored and the event always goes on to the normal
        // dispatch, so listeners can observe touches but not consume them.
        for (TouchListener l : touchListeners) {
            l.handleTouch(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    public void addTouchListener(TouchListener l) {
        touchListeners.add(l);
    }
}
