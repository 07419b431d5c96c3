/*
 * Shows stored cover pictures as one swipeable page per cover category, with a horizontal strip of
 * radio-button tabs kept in step with the pager, and returns the tapped cover to the caller.
 * onCreate reads the categories and, for each one, creates a tab whose tag is its index and a
 * CoverCategoryPage at that same index in coverItems. CoverPagerAdapter turns each page into a
 * CoverPageFragment that carries the category id. Checking a tab moves the pager to the tag's
 * position and scrolls the tab strip. A tap in a fragment's grid sets RESULT_OK with the cover and
 * finishes the activity.
 */
package com.lorvofen.wemeet.controller.event;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.entity.event.Cover;
import com.lorvofen.wemeet.im.core.entity.event.Event;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.utils.ImageLoader;
import com.lorvofen.wemeet.im.ui.AbstractImageLoadFragmentActivity;
import com.lorvofen.wemeet.core.cache.CoverCategoryCache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * 封面
 */
public class WeMeetCoverStoreActivity extends AbstractImageLoadFragmentActivity  implements OnCheckedChangeListener{
	
	/**
	 * Strip that holds tabsRadioGroup; onCheckedChanged scrolls it so the checked tab moves toward
	 * the middle of the screen.
	 */
	private HorizontalScrollView scrollView;
	

	/** 选项卡 */
	RadioGroup tabsRadioGroup;
	/** 主界面区域 */
	private ViewPager viewPager;
	
	/**
	 * Raw list of CoverCategoryPage, index-aligned with the tab tags; this same list object is
	 * handed to CoverPagerAdapter.
	 */
	ArrayList coverItems = new ArrayList();
	
	
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The previously checked tab also reports here when it is unchecked; only the newly
		// checked one acts.
		if (isChecked) {
			// The tag was set from the loop counter in onCreate, so it is this tab's page index.
			int position = (Integer) buttonView.getTag();
			viewPager.setCurrentItem(position);
			// 滚动选项卡栏，使选中的选项卡靠近屏幕中间
			Display display = getWindowManager().getDefaultDisplay();
			DisplayMetrics dm = new DisplayMetrics();
			display.getMetrics(dm);
			int screenWidth = dm.widthPixels / 2;
			int scroll = scrollView.getScrollX() / 2;
			int left = buttonView.getLeft() - scroll;
			// Worked case: widthPixels 1080 gives 540; with scrollX 200 (halved to 100) and a tab
			// left of 900, left is 800, so the strip scrolls right by 260.
			scrollView.smoothScrollBy(left - screenWidth, 0);
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_wemeet_map_storage);
		super.onCreate(savedInstanceState);
		setTitleText(getString(R.string.meet_photo_album));
		scrollView = (HorizontalScrollView) findViewById(R.id.scrollview);
		tabsRadioGroup = (RadioGroup) findViewById(R.id.tabs_radio_group);
		Map<Integer, Object> tabTopCommentsTypes = CoverCategoryCache.getCategories(this);
		Iterator<Entry<Integer, Object>> it = tabTopCommentsTypes.entrySet().iterator();
		int i = 0;
		while (it.hasNext()) {
			@SuppressWarnings("unchecked")
			Map<String, Object> comment = (Map<String, Object>) it.next().getValue();
			RadioButton radioButton = (RadioButton) (LayoutInflater.from(this).inflate(R.layout.layout_radio_cover, null));
			
			// Only the first tab gets the fixed id, so the later check(R.id.cover_radio_id)
			// selects the first category.
			if (i == 0) {
				radioButton.setId(R.id.cover_radio_id);
			}
			// Post-increment: the tag is the count before this tab, so tags run 0, 1, 2 in
			// iteration order, matching each item's position in coverItems.
			radioButton.setTag(i ++);
			int padding = getResources().getDimensionPixelSize(R.dimen.meet_margin_four);
			int paddingTop = getResources().getDimensionPixelSize(R.dimen.meet_margin_one);
			radioButton.setPadding(padding, paddingTop, padding, paddingTop);
			radioButton.setText((String) comment.get("cate_name"));
			radioButton.setOnCheckedChangeListener(this);
			
			CoverCategoryPage item = new CoverCategoryPage(comment);
			coverItems.add(item);
			tabsRadioGroup.addView(radioButton);
		}
		viewPager = (ViewPager) findViewById(R.id.wemeet_map_stroage);
		// The page limit equals the category count, so a page's fragment is kept once created
		// instead of being destroyed when it goes off screen.
		viewPager.setOffscreenPageLimit(tabTopCommentsTypes.size());
		viewPager.setAdapter(new CoverPagerAdapter(WeMeetCoverStoreActivity.this, getSupportFragmentManager(), coverItems));
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {  
			// 这个方法会在屏幕滚动过程中不断被调用  
			@Override  
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {   
	        }  
	  
	        // 定义当 ViewPager 页面发生改变时的效果，参数 position 为新的页面的 position     
			@Override
			public void onPageSelected(int position) {
			}  
			// 当前所滚动的状态发生改变时，如从第一页滚动到第二页，会依次有这三个状态：1-->2-->0
			@Override	
			public void onPageScrollStateChanged(int state) { 
				
			}  
		}); 
		// This must come after viewPager is assigned: checking fires onCheckedChanged, which calls
		// viewPager.setCurrentItem.
		tabsRadioGroup.check(R.id.cover_radio_id);
		viewPager.setCurrentItem(0);
		viewPager.post(new Runnable() {
			@Override
			public void run() {
			}
		});
	}


	/** One tab of the store: a cover category as stored (cate_id, cate_name, ...). */
	static class CoverCategoryPage {
		/**
		 * Holds the category map from the cache itself, not a copy; getCategoryId reads cate_id
		 * from it.
		 */
		final Map<String, Object> category;

		CoverCategoryPage(Map<String, Object> category) {
			this.category = category;
		}

		int getCategoryId() {
			// Unboxing throws NullPointerException when cate_id is absent, and the cast throws
			// ClassCastException when the value isn't an Integer.
			return (Integer) category.get("cate_id");
		}
	}

	/** One page of covers a category, in the order of the tabs. */
	static class CoverPagerAdapter extends FragmentPagerAdapter {
		private final List<CoverCategoryPage> pages;

		@SuppressWarnings("unchecked")
		CoverPagerAdapter(Context context, FragmentManager fm, ArrayList pages) {
			super(fm);
			// Holds the activity's coverItems list itself, so getCount follows that list's size.
			this.pages = pages;
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter calls this only when no fragment exists yet for the position.
			return CoverPageFragment.newInstance(pages.get(position).getCategoryId());
		}

		@Override
		public int getCount() {
			return pages.size();
		}
	}

	/** The stored covers of one category in a grid; a tapped cover goes back as the "cover" extra. */
	public static class CoverPageFragment extends Fragment {

		static CoverPageFragment newInstance(int category) {
			CoverPageFragment fragment = new CoverPageFragment();
			Bundle args = new Bundle();
			// Stored as arguments so the category is still there when the framework recreates the
			// fragment through its no-argument constructor.
			args.putInt("category", category);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			final FragmentActivity activity = getActivity();
			final List<Cover> covers = EventNotificationCoverStoreActivity.queryCovers(activity,
					getArguments().getInt("category"));
			GridView grid = new GridView(activity);
			grid.setNumColumns(3);
			grid.setAdapter(new BaseAdapter() {
				@Override
				public int getCount() {
					return covers.size();
				}

				@Override
				public Object getItem(int position) {
					return covers.get(position);
				}

				@Override
				public long getItemId(int position) {
					return position;
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// Reuses a recycled cell; every cell this adapter creates is an ImageView, so
					// the cast holds.
					ImageView view = convertView != null ? (ImageView) convertView : new ImageView(activity);
					view.setScaleType(ImageView.ScaleType.CENTER_CROP);
					ImageLoader.display(Event.getDisplayEventCover(WeMeetApplication.from(activity),
							covers.get(position)), view);
					return view;
				}
			});
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The position indexes the same covers list that fed the grid.
					activity.setResult(Activity.RESULT_OK, new Intent().putExtra("cover", covers.get(position)));
					activity.finish();
				}
			});
			return grid;
		}
	}
}
