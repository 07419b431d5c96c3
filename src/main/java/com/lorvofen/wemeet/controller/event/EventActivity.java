package com.lorvofen.wemeet.controller.event;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.ui.AbstractMyFragmentActivity;

import java.util.ArrayList;

public class EventActivity extends AbstractMyFragmentActivity {

	private TabHost tabHost;
	private ViewPager viewPager;
	private EventTabsAdapter pagerAdapter;
	private LayoutInflater inflater;
	private ArrayList tabViews = new ArrayList();

	private TabWidget tabWidget;
	
	ImageView createButton;
	TextView cancelButton;
	PopupWindow popupWindow;
	int selectedTab = 0;
	
	/**
	 * Shows a full-screen, focusable popup of event types under the anchor. The empty
	 * BitmapDrawable background lets touches outside the popup and the back key dismiss it.
	 */
	private void showCreateEventPopup(View anchor){
		
		View create_event = LayoutInflater.from(this).inflate(R.layout.layout_create_event, null);
		
		popupWindow = new PopupWindow(create_event, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		
	
		//创建日程部分
		TextView customEvent,notifyEvent,meetingEvent,sportEvent,movieEvent,musicEvent,partyEvent,travelEvent;
		customEvent = (TextView) create_event.findViewById(R.id.event_custom);
		notifyEvent = (TextView) create_event.findViewById(R.id.event_notification);
		meetingEvent = (TextView) create_event.findViewById(R.id.event_metting);
		sportEvent = (TextView) create_event.findViewById(R.id.event_sport);
		movieEvent = (TextView) create_event.findViewById(R.id.event_movie);
		musicEvent = (TextView) create_event.findViewById(R.id.event_music);
		partyEvent = (TextView) create_event.findViewById(R.id.event_party);
		travelEvent = (TextView) create_event.findViewById(R.id.event_travel);
		
		LinearLayout   alphaLayout;
		alphaLayout = (LinearLayout) create_event.findViewById(R.id.event_popup_alpha);
		
		// The anchor's screen position is read here, but placement is left to showAsDropDown.
		int[] loc1 = new int[2];
		anchor.getLocationOnScreen(loc1);
		popupWindow.showAsDropDown(anchor);
		
		//按键消失监听
		alphaLayout.setOnClickListener(new PopupBackgroundClickListener(this)); 
		
		//日程项点击事件定义
		customEvent.setOnClickListener(new CustomEventClickListener(this));
		
		notifyEvent.setOnClickListener(new NotificationClickListener(this));
		
		meetingEvent.setOnClickListener(new MeetingClickListener(this));
		
		sportEvent.setOnClickListener(new SportClickListener(this));

		movieEvent.setOnClickListener(new MovieClickListener(this));

		musicEvent.setOnClickListener(new MusicClickListener(this));

		partyEvent.setOnClickListener(new PartyClickListener(this));

		travelEvent.setOnClickListener(new TravelClickListener(this));
	}
	
	private View createTabIndicator(String title) {
		
		View view = inflater.inflate(R.layout.layout_tabwidget_item_two, null);
		TextView text = (TextView) view.findViewById(R.id.wowo_title);
		text.setText(title);
		tabViews.add(view);
		return view;
	}
	
	private void updateTabSelection() {
		// Only the selected tab's title is colored; other tabs keep whatever color they had.
		// selectedTab must be a valid index (0 or 1) or getChildAt returns null.
		TextView tabTitle = (TextView) tabWidget.getChildAt(selectedTab).findViewById(R.id.wowo_title);
		tabTitle.setTextColor(Color.parseColor("#f18e1d"));
		tabHost.setCurrentTab(selectedTab);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, as in CustomEventActivity.
		setContentView(R.layout.activity_event);
		super.onCreate(savedInstanceState);
		
		
		inflater = LayoutInflater.from(this);
		setTitleText(getString(R.string.meet_event));
		
		createButton= (ImageView) findViewById(R.id.meet_creat_event);
		cancelButton = (TextView) findViewById(R.id.meet_creat_eventcancle);

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabWidget = (TabWidget) findViewById(android.R.id.tabs);
		tabHost.setup();

		viewPager = (ViewPager) findViewById(R.id.wowo_pager);
		// A limit of 2 keeps both tab fragments alive while swiping.
		viewPager.setOffscreenPageLimit(2);
		pagerAdapter = new EventTabsAdapter(this, this, tabHost, viewPager);
		View tab0=createTabIndicator(getString(R.string.meet_event_mycreate));
		pagerAdapter.addTab(tabHost.newTabSpec("start_event").setIndicator(tab0), CreateEventFragment.class, null);
		View tab2=createTabIndicator(getString(R.string.meet_event_myjoin));
		pagerAdapter.addTab(tabHost.newTabSpec("join_event").setIndicator(tab2), JoinEventFragment.class, null);
		
		
		if (null != savedInstanceState) {
			// The restored tab is overridden in onResume by selectedTab, which comes from the
			// intent extra and defaults to 0.
			tabHost.setCurrentTabByTag(savedInstanceState.getString("event_list_tab"));
		}
		selectedTab = getIntent().getIntExtra("com.lorvofen.wemeet.extra.selectedMainPage", 0);
		// 创建活动按钮监听
		createButton.setOnClickListener(new CreateButtonClickListener(this));
	
	}

	@Override
	protected void onDestroy() {
	
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		updateTabSelection();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("event_list_tab", tabHost.getCurrentTabTag());
	}
}
