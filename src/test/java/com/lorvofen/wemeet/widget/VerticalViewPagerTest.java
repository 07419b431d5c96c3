/*
 * Robolectric tests check how drags behave on a two-page VerticalSlideViewPager laid out at
 * 600x1200 px. setUp gives the pager an adapter over two plain views, measures and lays it out,
 * and registers listeners. Those listeners record over-scroll, scroll start and finish, and page
 * selection as strings in events. drag() and touch() build a slow gesture from MotionEvents and
 * share the time field for their timestamps. Each test checks the recorded events and the current
 * item. The plain Application config keeps the app's own application class from starting.
 */
package com.lorvofen.wemeet.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lorvofen.wemeet.base.widget.VerticalSlideViewPager;
import com.lorvofen.wemeet.base.widget.VerticalViewPager;
import com.lorvofen.wemeet.base.widget.WidgetPagerAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The story pages: the media page above the details page; pulling the media page down past the
 * top closes the story, pulling it up far enough shows the details.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VerticalViewPagerTest {

    private VerticalSlideViewPager pager;
    /**
     * Listeners append in firing order, but the tests only check whether an entry is present.
     */
    private final List<String> events = new ArrayList<String>();
    /**
     * This holds the event time for the next touch; drag() advances it between events so touch()
     * can stamp each one.
     */
    private long time;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        final List<View> pages = new ArrayList<View>();
        pages.add(new View(app));
        pages.add(new View(app));
        pager = new VerticalSlideViewPager(app);
        // Destroying goes by position and removes that page's view, which pairs with
        // instantiateView adding pages.get(position).
        pager.setAdapter(new WidgetPagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateView(View container, int position) {
                ((ViewGroup) container).addView(pages.get(position), 0);
                return pages.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(pages.get(position));
            }
        });
        // Exact specs make each page 1200 px tall, and the drag distances in the tests are
        // measured against that height.
        pager.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        // Layout must happen before any touch, so the pages have positions when drags are handled.
        pager.layout(0, 0, 600, 1200);
        pager.setOnOverScrollListener(new VerticalViewPager.OnOverScrollListener() {
            @Override
            public void onOverScrollTop() {
                events.add("top");
            }

            @Override
            public void onOverScrollBottom() {
                events.add("bottom");
            }
        });
        pager.setScrollListener(new VerticalViewPager.ScrollListener() {
            @Override
            public void onScrollStarted() {
                events.add("started");
            }

            @Override
            public void onScrollFinished() {
                events.add("finished");
            }
        });
        pager.addOnPageChangeListener(new VerticalViewPager.PageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                events.add("selected " + position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /** A slow drag from y0 to y1 (no fling), then the finger is lifted. */
    private void drag(float y0, float y1) {
        // Every event of one gesture shares this down time, as MotionEvent expects.
        long down = SystemClock.uptimeMillis();
        time = down;
        touch(down, MotionEvent.ACTION_DOWN, y0);
        // The drag uses 20 moves 100 ms apart; drag(1100, 300), for example, moves 40 px per step.
        int steps = 20;
        for (int i = 1; i <= steps; i++) {
            time += 100;
            touch(down, MotionEvent.ACTION_MOVE, y0 + (y1 - y0) * i / steps);
        }
        // A 500 ms pause at y1 with a repeated move brings the speed to near zero before the lift,
        // so no fling is seen.
        time += 500;
        touch(down, MotionEvent.ACTION_MOVE, y1);
        time += 100;
        touch(down, MotionEvent.ACTION_UP, y1);
    }

    private void touch(long down, int action, float y) {
        // x is fixed at 300, the middle of the 600 px width, and meta state is 0.
        MotionEvent event = MotionEvent.obtain(down, time, action, 300, y, 0);
        // Dispatching through the view runs the pager's own intercept and touch handling.
        pager.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void pullingTheFirstPageDownPastTheEdgeClosesTheStory() {
        // This is a 600 px pull downward on page 0, which has no page above it, so it over-scrolls
        // the top.
        drag(100, 700);
        assertTrue(events.toString(), events.contains("started"));
        assertTrue(events.toString(), events.contains("top"));
        assertTrue(events.toString(), events.contains("finished"));
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void shortPullOrDisabledPagerKeepsTheStory() {
        // A 150 px downward pull must not raise the top over-scroll event.
        drag(100, 250);
        assertTrue(events.toString(), !events.contains("top"));

        // With scrolling turned off, even a 1000 px upward pull leaves page 0 showing.
        pager.setCanScroll(false);
        drag(1100, 100);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void pullingUpPastHalfShowsTheDetails() {
        // The 800 px upward pull passes half the 1200 px page height (600 px), so the pager
        // settles on page 1.
        drag(1100, 300);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(events.toString(), events.contains("selected 1"));
        // Page 1 is the last page, but reaching it this way does not report a bottom over-scroll.
        assertTrue(events.toString(), !events.contains("bottom"));
    }
}
