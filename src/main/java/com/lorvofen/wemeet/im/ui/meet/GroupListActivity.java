/*
 * Shows the user's groups on two pages, the organization list and the family list, with a TabHost
 * strip kept in step with a ViewPager by the inner adapter, which listens to both. onCreate adds
 * the tabs through the adapter so tab index and page index match. The tab index taken from an
 * intent extra is applied and highlighted in onResume. The create button opens a dialog whose two
 * rows start GroupCreateActivity with group type 0 for a family or 1 for an organization.
 */
package com.lorvofen.wemeet.im.ui.meet;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.ui.AbstractMyFragmentActivity;
import com.lorvofen.wemeet.IntentHelper.IntentBuilder;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.util.ArrayList;

/**
 * 群组列表
 */
public class GroupListActivity extends AbstractMyFragmentActivity {
    private TabHost tabHost;
    private ViewPager viewPager;
    private TabWidget tabWidget;
    private FragmentTabAdapter tabAdapter;
    /**
     * TabWidget上面的View,目前使用自定义View作为TabWidget的选项卡
     */
    private ArrayList<View> tabViews = new ArrayList<View>();

    private LayoutInflater inflater;
    private int currentTabIndex = 0;
    private TextView createButton;//群组新建
    private AlertDialog createDialog;
    private View dialogView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.meet_activity_group_list);
        super.onCreate(savedInstanceState);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        inflater = LayoutInflater.from(this);
        setTitleText("\u7fa4\u7ec4");

        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabWidget = (TabWidget) findViewById(android.R.id.tabs);
        createButton = (TextView) findViewById(R.id.wowo_new_build);
        tabHost.setup();// 需要setup tabs
        viewPager = (ViewPager) findViewById(R.id.wowo_pager);
        // With only two pages, a limit of 2 keeps both fragments alive while the user switches
        // between them.
        viewPager.setOffscreenPageLimit(2);

        // The constructor makes the adapter the pager's adapter and the listener of both the tab
        // host and the pager, so it has to come after tabHost.setup().
        tabAdapter = new FragmentTabAdapter(this, tabHost, viewPager);

        // The order of addTab calls fixes the indices: the organization list is tab and page 0,
        // and the family list is tab and page 1. currentTabIndex and the selectedMainPage extra
        // rely on this order.
        tabAdapter.addTab(
                tabHost.newTabSpec("organize_list").setIndicator(createTabIndicator(getString(R.string.meet_chat_group))),
                OrganizeListActivity.OrganizeListFragment.class, null);
        tabAdapter.addTab(
                tabHost.newTabSpec("family_list").setIndicator(createTabIndicator(getString(R.string.meet_chat_group_famliy))),
                FamilyListActivity.FamilyListFragment.class, null);


        // restore active tab
        if (savedInstanceState != null) {
            // Restores the tag saved in onSaveInstanceState. The tab change also moves the pager
            // through onTabChanged.
            tabHost.setCurrentTabByTag(savedInstanceState.getString("group_list_tab"));
        }
        //设置当前TAB
        currentTabIndex = getIntent().getIntExtra("com.lorvofen.wemeet.extra.selectedMainPage", 0);

        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCreateDialog();
            }
        });


    }

    /**
     * 设置tabwidget 被选中的状态
     */
    private void highlightSelectedTab() {
        ((TextView) tabWidget.getChildAt(currentTabIndex).findViewById(R.id.wowo_title)).setTextColor(Color.parseColor("#6fcb47"));
        // The title of tab currentTabIndex is colored on the line above, so the index has to name
        // an existing tab, 0 or 1. Switching the tab also moves the pager through onTabChanged.
        // Other titles keep the color onPageSelected last gave them.
        tabHost.setCurrentTab(currentTabIndex);
    }

    /**
     * Creates the tab widget indicator view
     *
     * @param name the tab widget name
     */
    private View createTabIndicator(String name) {
        // Each call inflates a new indicator and appends it to tabViews, so tabViews follows the
        // tab order.
        View indicatorView = inflater.inflate(R.layout.meet_layout_tabwidget_item_two, null);
        ((TextView) indicatorView.findViewById(R.id.wowo_title)).setText(name);
        tabViews.add(indicatorView);
        return indicatorView;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The tag is saved, not the index, and onCreate looks it up again with setCurrentTabByTag.
        outState.putString("group_list_tab", tabHost.getCurrentTabTag());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the tab chosen by the extra or last set by onTabChanged is
        // shown and colored again.
        highlightSelectedTab();
    }

    /**
     * Tab clicks reach onTabChanged, which moves the pager, and swipes reach onPageSelected, which
     * moves the tab and recolors the titles. tabInfos holds one entry per tab, in the TabHost's
     * tab order.
     */
    private class FragmentTabAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener {
        private final Context context;
        private final TabHost tabHost;
        private final ViewPager viewPager;
        private final ArrayList<TabInfo> tabInfos = new ArrayList<TabInfo>();

        public FragmentTabAdapter(FragmentActivity activity, TabHost tabHost, ViewPager viewPager) {
            super(activity.getSupportFragmentManager());
            this.context = activity;
            this.tabHost = tabHost;
            this.viewPager = viewPager;
            this.tabHost.setOnTabChangedListener(this);
            this.viewPager.setAdapter(this);
            this.viewPager.setOnPageChangeListener(this);
        }

        public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
            // TabHost needs content for each tab, so it gets an empty view; the pager shows the
            // real page.
            tabSpec.setContent(new DummyTabContentFactory(context));
            String tag = tabSpec.getTag();

            TabInfo tabInfo = new TabInfo(tag, clss, args);
            tabInfos.add(tabInfo);
            tabHost.addTab(tabSpec);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return tabInfos.size();
        }

        @Override
        public Fragment getItem(int position) {
            TabInfo tabInfo = tabInfos.get(position);
            // Builds the fragment from the stored class name and arguments, which are null for
            // both tabs added in onCreate.
            return Fragment.instantiate(context, tabInfo.contentClass.getName(), tabInfo.args);
        }

        @Override
        public void onTabChanged(String tabId) {
            int position = tabHost.getCurrentTab();
            viewPager.setCurrentItem(position);
            currentTabIndex = position;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            TabWidget widget = tabHost.getTabWidget();
            int oldFocusability = widget.getDescendantFocusability();
            // Blocking focus on the strip's children while the tab switches keeps a swipe from
            // moving focus into the strip. The previous setting is restored right after.
            widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            // This fires onTabChanged, which points the pager at the page it is already on.
            tabHost.setCurrentTab(position);
            widget.setDescendantFocusability(oldFocusability);
            // Recolors every title. For example, after a swipe to page 1, tab 1 gets #6fcb47 and
            // tab 0 gets #444444.
            for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
                TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(R.id.wowo_title);
                if (tabHost.getCurrentTab() == i) {
                    tv.setTextColor(Color.parseColor("#6fcb47"));
                } else {
                    tv.setTextColor(Color.parseColor("#444444"));
                }
            }


        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        private final class TabInfo {
            private final String tag;
            private final Class<?> contentClass;
            private final Bundle args;

            TabInfo(String tag, Class<?> contentClass, Bundle args) {
                this.tag = tag;
                this.contentClass = contentClass;
                this.args = args;
            }
        }

        private class DummyTabContentFactory implements TabHost.TabContentFactory {
            private final Context context;

            public DummyTabContentFactory(Context context) {
                this.context = context;
            }

            @Override
            public View createTabContent(String tag) {
                View v = new View(context);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }
        }
    }

    /**
     * Builds a new dialog on each call. The two rows are looked up on the dialog only after
     * show(), once its content view is in place. Each row starts GroupCreateActivity with its
     * group type and then dismisses the dialog.
     */
    public void showCreateDialog() {
        dialogView = LayoutInflater.from(this).inflate(R.layout.meet_chat_layout_newfamliy_organize_dialog, null);
        createDialog = new AlertDialog.Builder(this).
                setView(dialogView).create();
        createDialog.show();
        createDialog.setCanceledOnTouchOutside(true);
        RelativeLayout familyLayout = (RelativeLayout) createDialog.findViewById(R.id.meet_newcreate_family);
        RelativeLayout organizeLayout = (RelativeLayout) createDialog.findViewById(R.id.meet_newcreate_organize);
        familyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent createIntent = new IntentBuilder(GroupListActivity.this, GroupCreateActivity.class).withGroupType(0).build();
                startActivity(createIntent);
                createDialog.dismiss();
            }
        });
        organizeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent createIntent = new IntentBuilder(GroupListActivity.this, GroupCreateActivity.class).withGroupType(1).build();
                startActivity(createIntent);
                createDialog.dismiss();
            }
        });
    }


}
