/*
 * Runs a four-page introductory guide in a ViewPager, with one indicator dot per page, and enables
 * the dot of the selected page. The last page carries a start button that opens
 * FirstInstallActivity, stores the isFirstIn flag in the app_experience_2 preferences and finishes
 * this activity. The dots are hidden once the pager reaches the last page. Analytics sessions are
 * reported on resume and pause.
 */
package com.lorvofen.wemeet.base.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.ui.FirstInstallActivity;
import com.lorvofen.wemeet.im.util.Logger;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends Activity {

    private ImageView startButton;
    private ViewPager pager;
    private List<View> pages;
    private View pageOne;
    private View pageTwo;
    private View pageThree;
    private View pageFour;
    private LinearLayout indicatorLayout;
    /**
     * Index of the dot currently enabled; selectIndicator compares against it to disable the old
     * dot.
     */
    private int currentPage;
    private ImageView[] indicators;
    private GuidePagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
    }

    public void setupViews() {
        // All four pages are inflated once and kept, so the adapter hands out the same views
        // instead of creating one per position.
        setContentView(R.layout.meet_activity_welcome);

        pager = (ViewPager) findViewById(R.id.wowo_launcher_pager);
        getLayoutInflater();
        LayoutInflater inflater = LayoutInflater.from(this);
        this.pageOne = inflater.inflate(
                R.layout.meet_layout_welcome_one, null);
        this.pageTwo = inflater.inflate(
                R.layout.meet_layout_welcome_two, null);
        this.pageThree = inflater.inflate(
                R.layout.meet_layout_welcome_three, null);
        this.pageFour = inflater.inflate(
                R.layout.meet_layout_welcome_four, null);

        // The start button is looked up inside the fourth page's own view, not the activity
        // layout.
        startButton = (ImageView) pageFour
                .findViewById(R.id.juweimi_welcome_experience);
        indicatorLayout = (LinearLayout) findViewById(R.id.juweimi_welcome_point);

        pages = new ArrayList<View>();
        pages.add(this.pageOne);
        pages.add(this.pageTwo);
        pages.add(this.pageThree);
        pages.add(this.pageFour);

        this.pagerAdapter = new GuidePagerAdapter(pages);
        this.pager.setAdapter(this.pagerAdapter);
        this.pagerAdapter.notifyDataSetChanged();

        // Must run after the pages list is filled, since the dot count comes from its size.
        setupIndicators();
        {

            startButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(WelcomeActivity.this,
                            FirstInstallActivity.class);
                    WelcomeActivity.this.startActivity(intent);
                    // 设置获取缓存
                    SharedPreferences sp = getSharedPreferences("app_experience_2", MODE_PRIVATE);
                    SharedPreferences.Editor edit = sp.edit();
                    // commit writes the flag synchronously before the activity finishes.
                    edit.putBoolean("isFirstIn", true);
                    edit.commit();
                    WelcomeActivity.this.finish();
                }
            });
            this.pager
                    .setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        public void onPageScrollStateChanged(int state) {
                        }

                        public void onPageScrolled(int position,
                                                   float positionOffset,
                                                   int positionOffsetPixels)
                        {
                            // position is the page at the left edge of the scroll, so dots stay
                            // visible while moving from the third page toward the fourth (position
                            // 2) and vanish once index 3 is reached.
                            if (position < 3) {
                                indicatorLayout.setVisibility(View.VISIBLE);
                            } else {
                                indicatorLayout.setVisibility(View.GONE);
                            }
                        }

                        public void onPageSelected(int position) {
                            selectIndicator(position);
                        }
                    });
        }
    }

    /**
     * Requires indicatorLayout to have at least as many ImageView children as there are pages.
     * Every dot is disabled in the loop, then the exit branch resets currentPage to 0 and enables
     * the first dot.
     */
    private void setupIndicators() {
        this.indicators = new ImageView[this.pages.size()];
        for (int i = 0;; i++) {
            if (i >= this.pages.size()) {
                this.currentPage = 0;
                this.indicators[this.currentPage].setEnabled(true);
                return;
            }
            this.indicators[i] = ((ImageView) this.indicatorLayout.getChildAt(i));
            this.indicators[i].setEnabled(false);
        }
    }

    /**
     * Ignores positions outside 0 to pages minus 1 and repeat selections. Example: moving from 0
     * to 2 enables dot 2, disables dot 0 and stores 2.
     */
    public void selectIndicator(int position) {
        if ((position < 0)
                || (position > -1 + this.pages.size())
                || (this.currentPage == position)) {
            return;
        }
        this.indicators[position].setEnabled(true);
        this.indicators[this.currentPage].setEnabled(false);
        this.currentPage = position;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the session start to the analytics agent; onPause reports its end.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.pager != null) {
            this.pager.setAdapter(null);
        }
    }

    /**
     * Serves the fixed list of prebuilt views. instantiateItem adds a position's view to the
     * container and returns the view itself as its key, which isViewFromObject checks by identity.
     * destroyItem removes that view again.
     */
    private class GuidePagerAdapter extends PagerAdapter {
        List<View> pages = new ArrayList<View>();

        public GuidePagerAdapter(List<View> pages) {
            this.pages = pages;
        }

        public int getCount() {
            return this.pages.size();
        }

        public void destroyItem(View container, int position,
                                Object object) {
            ((ViewPager) container).removeView(this.pages.get(position));
            Logger.logInfo("-->destroyItem");
        }

        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(this.pages.get(position), 0);
            return this.pages.get(position);
        }

        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
