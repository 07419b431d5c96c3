/*
 * Hosts two event list tabs, created and joined events, kept in step with a swipeable pager, plus
 * a popup that opens a creation screen for one of eight event types. EventTabsAdapter owns the
 * link between tabs and pages: it registers itself as the tab listener, the pager adapter and the
 * page listener, and builds each page's fragment from a stored class and arguments. selectedTab is
 * shared state: the intent sets it on create, tab changes update it, and onResume applies it. Each
 * popup type has a small listener subclass that passes its screen and category number to
 * openCreateScreen.
 */
package com.lorvofen.wemeet.controller.event;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
	/**
	 * Tab indicator views, kept in the order they were added.
	 */
	private ArrayList tabViews = new ArrayList();

	private TabWidget tabWidget;
	
	ImageView createButton;
	TextView cancelButton;
	PopupWindow popupWindow;
	/**
	 * Index of the tab to show; updateTabSelection applies it on every resume.
	 */
	int selectedTab = 0;
	
	/**
	 * Builds a new full-screen popup below the anchor on each call. Being focusable and
	 * outside-touchable with a background drawable lets outside taps and Back close it.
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
		
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		// Shown before its listeners are set; each tap reaches the activity through popupWindow or
		// openCreateScreen.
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
	
	/**
	 * Inflates a tab label and records it in tabViews; it needs inflater, which onCreate sets
	 * first.
	 */
	private View createTabIndicator(String title) {
		
		View view = inflater.inflate(R.layout.layout_tabwidget_item_two, null);
		TextView text = (TextView) view.findViewById(R.id.wowo_title);
		text.setText(title);
		tabViews.add(view);
		return view;
	}
	
	/**
	 * Colours the chosen title orange and selects the tab. Selecting the tab also turns the pager
	 * through EventTabsAdapter.onTabChanged.
	 */
	private void updateTabSelection() {
		TextView tabTitle = (TextView) tabWidget.getChildAt(selectedTab).findViewById(R.id.wowo_title);
		tabTitle.setTextColor(Color.parseColor("#f18e1d"));
		tabHost.setCurrentTab(selectedTab);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_event);
		super.onCreate(savedInstanceState);
		
		
		inflater = LayoutInflater.from(this);
		setTitleText(getString(R.string.meet_event));
		
		createButton= (ImageView) findViewById(R.id.meet_creat_event);
		cancelButton = (TextView) findViewById(R.id.meet_creat_eventcancle);

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabWidget = (TabWidget) findViewById(android.R.id.tabs);
		// setup() must run before tabs are added, because the host is found by id rather than
		// supplied by a TabActivity.
		tabHost.setup();

		viewPager = (ViewPager) findViewById(R.id.wowo_pager);
		// Keeps up to two pages on either side alive, so both tab fragments stay created.
		viewPager.setOffscreenPageLimit(2);
		pagerAdapter = new EventTabsAdapter(this, this, tabHost, viewPager);
		// Tabs are added in order, so index 0 is created events and 1 is joined events, matching
		// the values of selectedTab.
		View myCreateTab=createTabIndicator(getString(R.string.meet_event_mycreate));
		pagerAdapter.addTab(tabHost.newTabSpec("start_event").setIndicator(myCreateTab), CreateEventFragment.class, null);
		View myJoinTab=createTabIndicator(getString(R.string.meet_event_myjoin));
		pagerAdapter.addTab(tabHost.newTabSpec("join_event").setIndicator(myJoinTab), JoinEventFragment.class, null);
		
		
		// Restoring the saved tag updates selectedTab through onTabChanged, but the intent value
		// read next replaces it and is applied in onResume.
		if (null != savedInstanceState) {
			tabHost.setCurrentTabByTag(savedInstanceState.getString("event_list_tab"));
		}
		// Defaults to 0, the created-events tab.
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
		// Saves the current tag, "start_event" or "join_event", for onCreate to restore.
		outState.putString("event_list_tab", tabHost.getCurrentTabTag());
	}

	/**
	 * Opens an event creation screen for the category (1 custom, 2 notification, 3 meeting,
	 * 4 sport, 5 movie, 6 music, 7 party, 8 travel: the order of the popup and the movie and music
	 * screens' own categories), closing the popup.
	 */
	final void openCreateScreen(Class screen, int category) {
		// Relies on popupWindow having been created, so it is reached only from the popup's items.
		popupWindow.dismiss();
		Intent intent = new Intent(this, screen);
		intent.putExtra("com.lorvofen.wemeet.extra.event_category_id", category);
		if (screen == CommonEventActivity.class) {
			// The common screen's pages: 1 meeting, 2 sport, 3 party, 4 travel.
			int page = category == 3 ? 1 : category == 4 ? 2 : category == 7 ? 3 : 4;
			// For example, sport (4) opens page 2, while travel (8) reaches the final fallback,
			// page 4.
			intent.putExtra("com.lorvofen.wemeet.extra.functionPage", page);
		}
		startActivity(intent);
	}

	/**
	 * Keeps the tab host and the pager on the same page: a tapped tab turns the pager, a swipe
	 * selects the tab and colours the selected title.
	 */
	private static class EventTabsAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener,
			TabHost.OnTabChangeListener {
		private final Context context;
		private final EventActivity activity;
		private final TabHost tabHost;
		private final ViewPager viewPager;
		/**
		 * Fragment classes and their arguments, kept in parallel by index.
		 */
		private final ArrayList<Class> tabs = new ArrayList<Class>();
		private final ArrayList<Bundle> args = new ArrayList<Bundle>();

		/**
		 * Registers itself with both widgets, so creating it completes the wiring; tabs are added
		 * afterwards through addTab.
		 */
		EventTabsAdapter(FragmentActivity context, EventActivity activity, TabHost tabHost, ViewPager viewPager) {
			super(context.getSupportFragmentManager());
			this.context = context;
			this.activity = activity;
			this.tabHost = tabHost;
			this.viewPager = viewPager;
			tabHost.setOnTabChangedListener(this);
			viewPager.setAdapter(this);
			viewPager.setOnPageChangeListener(this);
		}

		void addTab(TabHost.TabSpec tabSpec, Class fragment, Bundle arguments) {
			// TabHost needs content for every tab, so each gets an empty view while the pager
			// shows the real pages.
			tabSpec.setContent(new TabHost.TabContentFactory() {
				@Override
				public View createTabContent(String tag) {
					return new View(context);
				}
			});
			tabs.add(fragment);
			args.add(arguments);
			tabHost.addTab(tabSpec);
			// Tells the pager its page count has grown.
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return tabs.size();
		}

		@Override
		public Fragment getItem(int position) {
			// Builds a fresh fragment from the stored class name and arguments. The pager calls
			// this only for a position that has no fragment yet.
			return Fragment.instantiate(context, tabs.get(position).getName(), args.get(position));
		}

		@Override
		public void onTabChanged(String tabId) {
			// Records the tab in the activity's selectedTab so the next onResume selects it again.
			activity.selectedTab = tabHost.getCurrentTab();
			viewPager.setCurrentItem(activity.selectedTab);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Setting the tab calls onTabChanged, which asks the pager for this same page and so
			// changes nothing.
			tabHost.setCurrentTab(position);
			TabWidget widget = tabHost.getTabWidget();
			// Recolours every title: the selected one orange and the rest grey.
			for (int i = 0; i < widget.getChildCount(); i++) {
				((TextView) widget.getChildAt(i).findViewById(R.id.wowo_title))
						.setTextColor(Color.parseColor(i == position ? "#f18e1d" : "#444444"));
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	/**
	 * The create button shows the event type popup under the title bar.
	 */
	private static class CreateButtonClickListener implements OnClickListener {
		private final EventActivity activity;

		CreateButtonClickListener(EventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.showCreateEventPopup(v);
		}
	}

	/**
	 * A tap on the dimmed area around the types closes the popup.
	 */
	private static class PopupBackgroundClickListener implements OnClickListener {
		private final EventActivity activity;

		PopupBackgroundClickListener(EventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.popupWindow.dismiss();
		}
	}

	/**
	 * Opens the creation screen of one event type.
	 */
	private static class CreateScreenClickListener implements OnClickListener {
		private final EventActivity activity;
		private final Class screen;
		private final int category;

		CreateScreenClickListener(EventActivity activity, Class screen, int category) {
			this.activity = activity;
			this.screen = screen;
			this.category = category;
		}

		@Override
		public void onClick(View v) {
			activity.openCreateScreen(screen, category);
		}
	}

	/** Custom event. */
	private static class CustomEventClickListener extends CreateScreenClickListener {
		CustomEventClickListener(EventActivity activity) {
			super(activity, CustomEventActivity.class, 1);
		}
	}

	/** Event notification. */
	private static class NotificationClickListener extends CreateScreenClickListener {
		NotificationClickListener(EventActivity activity) {
			super(activity, NotificationEventActivity.class, 2);
		}
	}

	/** Meeting. */
	private static class MeetingClickListener extends CreateScreenClickListener {
		MeetingClickListener(EventActivity activity) {
			super(activity, CommonEventActivity.class, 3);
		}
	}

	/** Sport. */
	private static class SportClickListener extends CreateScreenClickListener {
		SportClickListener(EventActivity activity) {
			super(activity, CommonEventActivity.class, 4);
		}
	}

	/** Movie. */
	private static class MovieClickListener extends CreateScreenClickListener {
		MovieClickListener(EventActivity activity) {
			super(activity, MovieEventActivity.class, 5);
		}
	}

	/** Music. */
	private static class MusicClickListener extends CreateScreenClickListener {
		MusicClickListener(EventActivity activity) {
			super(activity, MusicEventActivity.class, 6);
		}
	}

	/** Party. */
	private static class PartyClickListener extends CreateScreenClickListener {
		PartyClickListener(EventActivity activity) {
			super(activity, CommonEventActivity.class, 7);
		}
	}

	/** Travel. */
	private static class TravelClickListener extends CreateScreenClickListener {
		TravelClickListener(EventActivity activity) {
			super(activity, CommonEventActivity.class, 8);
		}
	}
}
