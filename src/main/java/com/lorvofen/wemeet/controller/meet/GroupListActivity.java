/*
 * Lists the user's groups in two tabs, organize first at index 0 and family at index 1.
 * GroupPagerAdapter keeps the TabHost and the ViewPager together. The new-build button opens a
 * dialog for choosing between creating a family and creating an organize group.
 */
package com.lorvofen.wemeet.controller.meet;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.controller.AbstractMyFragmentActivity;

import java.util.ArrayList;

public class GroupListActivity extends AbstractMyFragmentActivity {
	private LayoutInflater inflater;
	private GroupPagerAdapter pagerAdapter;
	private TextView newBuildButton;
	int selectedTab = 0;
	private ViewPager viewPager;
	AlertDialog newGroupDialog;
	private View dialogView;
	private TabHost tabHost;
	private TabWidget tabWidget;
	private ArrayList tabViews = new ArrayList();

	/**
	 * Inflates one tab indicator with the given title and keeps it in tabViews. onCreate calls it
	 * once per tab.
	 */
	private View createTabView(String title) {
		View tabView = inflater
				.inflate(R.layout.layout_tabwidget_item_two, null);
		((TextView) tabView.findViewById(R.id.wowo_title)).setText(title);
		this.tabViews.add(tabView);
		return tabView;
	}

	/**
	 * Colours the title of the tab at selectedTab and switches to that tab. Indicator children
	 * follow addTab order, so selectedTab must be 0 or 1.
	 */
	private void selectTab() {
		((TextView) this.tabWidget.getChildAt(this.selectedTab)
				.findViewById(R.id.wowo_title))
				.setTextColor(Color.parseColor("#f18e1d"));
		this.tabHost.setCurrentTab(this.selectedTab);
	}

	public void showNewGroupDialog() {
		dialogView = LayoutInflater.from(GroupListActivity.this).inflate(
				R.layout.layout_newfamliy_organize_dialog, null);
		newGroupDialog = new AlertDialog.Builder(GroupListActivity.this)
				.setView(dialogView).create();
		newGroupDialog.show();
		// The dialog can be closed by tapping outside it. Its two rows are looked up after show()
		// because the dialog's views exist only then.
		newGroupDialog.setCanceledOnTouchOutside(true);
		RelativeLayout newFamilyLayout = (RelativeLayout) newGroupDialog
				.findViewById(R.id.meet_newcreate_family);
		RelativeLayout newOrganizeLayout = (RelativeLayout) newGroupDialog
				.findViewById(R.id.meet_newcreate_organize);
		newFamilyLayout.setOnClickListener(new NewFamilyListener(this));
		newOrganizeLayout.setOnClickListener(new NewOrganizeListener(this));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_group_list);
		super.onCreate(savedInstanceState);
		inflater = LayoutInflater.from(this);
		setTitleText(R.string.group);
		tabHost = ((TabHost) findViewById(android.R.id.tabhost));
		tabWidget = ((TabWidget) findViewById(android.R.id.tabs));
		newBuildButton = ((TextView) findViewById(R.id.wowo_new_build));
		tabHost.setup();
		this.viewPager = ((ViewPager) findViewById(R.id.wowo_pager));
		// A limit of 2 keeps both fragment pages alive while the other one is shown.
		this.viewPager.setOffscreenPageLimit(2);
		this.pagerAdapter = new GroupPagerAdapter(this, this, this.tabHost,
				this.viewPager);

		this.pagerAdapter.addTab(
				this.tabHost
						.newTabSpec("organize_list")
						.setIndicator(
								createTabView(getString(R.string.group_organize))),
				OrganizeListFragment.class, null);
		this.pagerAdapter.addTab(
				this.tabHost
						.newTabSpec("family_list")
						.setIndicator(
								createTabView(getString(R.string.group_famliy))),
				FamilyListFragment.class, null);

		// A saved tag restores the tab here, but onResume then switches to selectedTab taken from
		// the intent.
		if (savedInstanceState != null) {
			tabHost.setCurrentTabByTag(savedInstanceState.getString("group_list_tab"));
		}
		// Defaults to 0, the organize tab.
		this.selectedTab = getIntent().getIntExtra(
				"com.lorvofen.wemeet.extra.selectedMainPage", 0);

		newBuildButton.setOnClickListener(new NewBuildListener(this));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		selectTab();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the current tab's tag, organize_list or family_list.
		outState.putString("group_list_tab", this.tabHost.getCurrentTabTag());
	}
}
