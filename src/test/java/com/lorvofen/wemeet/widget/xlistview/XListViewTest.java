package com.lorvofen.wemeet.widget.xlistview;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Paged lists (my fans, groups to join): one page is asked for at a time; once the screen says
 * there is no more, nothing is asked for until a refresh attaches the pull-up listener again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XListViewTest {

    /**
     * Counts onLoadMore calls. JUnit builds a new instance for each test, so this starts at 0.
     */
    private int loads;

    @Test
    public void loadsOnePageAtATimeUntilThereIsNoMore() {
        Application app = RuntimeEnvironment.getApplication();
        XListView list = new XListView(app, null);
        PullUpListener listener = new PullUpListener() {
            @Override
            public void onLoadMore() {
                loads++;
            }
        };
        list.setPullUpListener(listener);
        list.setAdapter(new ArrayAdapter<String>(app, android.R.layout.simple_list_item_1,
                new String[]{"a", "b", "c"}));

        // The second click comes while the first page is still loading, so it must not ask for
        // another.
        list.getFooterView().performClick();
        list.getFooterView().performClick();
        assertEquals("no second load while one runs", 1, loads);

        // Ending the running load lets the footer ask for the next page.
        list.stopLoadMore();
        list.getFooterView().performClick();
        assertEquals(2, loads);

        list.showNoMoreData();
        list.getFooterView().performClick();
        assertEquals("nothing after the last page", 2, loads);

        // Setting the listener again is what a refresh does, and it lifts the no-more state.
        list.setPullUpListener(listener);
        list.getFooterView().performClick();
        assertEquals(3, loads);
    }
}
