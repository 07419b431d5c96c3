/*
 * Lets the user pick an event cover from the stored covers of category 2, read from
 * wowo_event_cover newest first by queryCovers. The details screen uses the same query. The loaded
 * list goes to both a thumbnail grid and the pager in a preview dialog, so grid positions match
 * pager pages. Tapping a thumbnail opens the full-width preview at that position; swiping changes
 * selectedCover, and ok hands that cover back in the "cover" extra with RESULT_OK. onCreate builds
 * the shared image options that both adapters use.
 */
package com.lorvofen.wemeet.controller.event;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.ImDatabaseHelper;
import com.lorvofen.wemeet.im.core.entity.event.Event;
import com.lorvofen.wemeet.im.ui.AbstractMyActivity;
import com.lorvofen.wemeet.im.core.entity.event.Cover;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.FixedViewPager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class EventNotificationCoverStoreActivity extends AbstractMyActivity {

	CoverGridAdapter gridAdapter;
	private CoverStoreTask storeTask;
	private CoverStoreTask refreshTask;
	Dialog previewDialog;
	private View dialogView;
	CoverStorePagerAdapter pagerAdapter;
	/**
	 * Becomes true once a load has delivered. Until then, onResume restarts a load that onPause
	 * cancelled.
	 */
	boolean coverLoaded = false;
	/**
	 * Static, and built in onCreate before the grid is set up, so every adapter draws with these
	 * options.
	 */
	static DisplayImageOptions displayOptions;
	static com.nostra13.universalimageloader.core.listener.ImageLoadingListener loadingListener = new CoverLoadingListener();
	private GridView coverGrid;
	private FixedViewPager dialogPager;
	Cover selectedCover;

	private void setupGrid() {
		gridAdapter = new CoverGridAdapter(this, this);
		coverGrid.setAdapter(gridAdapter);
		coverGrid.setOnItemClickListener(new CoverItemClickListener(this));

		loadCovers();
	}

	final void refreshCovers() {
		if (refreshTask != null)
			refreshTask.cancel(true);
		// Nothing is read without a network, even though the read itself uses only the local
		// store.
		if (NetUtils.isNetworkAvailable(this)) {
			refreshTask = new CoverStoreTask(this, this);
			refreshTask.execute(new Request().addParam("cid", Integer.valueOf(2))
					.addParam("refresh", true));
		}
	}

	private void setupPager() {
		// Set again each time because each dialog inflates a new pager view.
		dialogPager.setAdapter(pagerAdapter);
		dialogPager.setOnPageChangeListener(new StorePageChangeListener(this));
	}

	public void loadCovers() {
		if (storeTask != null)
			storeTask.cancel(true);
		storeTask = new CoverStoreTask(this, this);
		storeTask.execute(new Request().addParam("cid", 2).addParam(
				"refresh", false));
	}

	public void showCoverDialog(int position, Cover cover) {
		 // The dialog is shown before its content is set, because AlertDialog installs its own
		 // layout when it is first shown. The width is then widened to the display's full width.
		 previewDialog = new AlertDialog.Builder(this).create();
		 previewDialog.show();
		 dialogView = View.inflate(getApplicationContext(),
				 R.layout.layout_event_show_dialog, null);
		 previewDialog.getWindow().setContentView(dialogView);
			Display display = getWindowManager().getDefaultDisplay(); 
			WindowManager.LayoutParams params =  previewDialog.getWindow().getAttributes();   
			params.width = display.getWidth() ;    

			previewDialog.getWindow().setAttributes(params);
		TextView setok = (TextView) dialogView.findViewById(R.id.setok);
		dialogPager=(FixedViewPager) dialogView.findViewById(R.id.meet_coverstore_show);
		TextView cancle = (TextView) dialogView.findViewById(R.id.cancle);
		setok.setOnClickListener(new ConfirmClickListener(this));
		cancle.setOnClickListener(new CloseClickListener(this));
		setupPager();
		// selectedCover is preset because setCurrentItem may not report a page change when the
		// pager is already at that position, such as position 0.
		selectedCover = cover;
		dialogPager.setCurrentItem(position);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setContentView(R.layout.activity_notification_coverstore);
		super.onCreate(savedInstanceState);
		
		DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.imgdefault)
				.showImageForEmptyUri(R.drawable.imgdefault)
				.showImageOnFail(R.drawable.imgdefault).cacheInMemory(true)
				.cacheOnDisk(true);
		// On one device model, bitmaps are decoded as ARGB_4444, two bytes per pixel instead of
		// four.
		if (Build.MODEL.contains("ZTE U956"))
			optionsBuilder.bitmapConfig(Bitmap.Config.ARGB_4444);

		displayOptions = optionsBuilder.build();
		setTitleText(getString(R.string.meet_event_cover_notification));
		coverGrid = (GridView) findViewById(R.id.wemeet_notification_coverstore_gridview);
		// Created before setupGrid, because the load task writes covers into both adapters.
		pagerAdapter = new CoverStorePagerAdapter(this);
		setupGrid();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads only when the earlier load was cancelled before it delivered.
		if (!coverLoaded && storeTask != null && storeTask.isCancelled())
			loadCovers();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (storeTask != null)
			storeTask.cancel(true);
		if (refreshTask != null)
			refreshTask.cancel(true);
	}

	/**
	 * Reads the stored covers of one cover category ("cid"), newest first. The app's API has no
	 * cover list call, so a refresh reads the same store; covers reach it with the events they
	 * belong to.
	 */
	static class CoverStoreTask extends AsyncTask<Request, Void, List<Cover>> {
		private final Context context;
		private final EventNotificationCoverStoreActivity activity;

		CoverStoreTask(Context context, EventNotificationCoverStoreActivity activity) {
			this.context = context.getApplicationContext();
			this.activity = activity;
		}

		@Override
		protected List<Cover> doInBackground(Request... params) {
			return queryCovers(context, params[0].getIntParam("cid"));
		}

		@Override
		protected void onPostExecute(List<Cover> covers) {
			if (activity.isFinishing()) {
				return;
			}
			activity.coverLoaded = true;
			// Both adapters get the same list, so a grid position is also the pager page.
			activity.gridAdapter.setCovers(covers);
			activity.pagerAdapter.setCovers(covers);
		}
	}

	/** The stored covers of a category (wowo_event_cover), newest first. */
	static List<Cover> queryCovers(Context context, int category) {
		Cursor cursor = ImDatabaseHelper.getInstance(context).getReadableDb().getDatabase().rawQuery(
				"SELECT cover_id, cover_local_uri, cover_category, cover_url FROM wowo_event_cover"
						+ " WHERE cover_category = ? ORDER BY cover_dateline DESC",
				new String[] { String.valueOf(category) });
		List<Cover> covers = new ArrayList<Cover>();
		while (cursor.moveToNext()) {
			// A cover is built from cover_id, then filled from the other three columns in their
			// select order.
			Cover cover = new Cover(cursor.getString(0));
			cover.setLocalUri(cursor.getString(1));
			cover.setCategory(cursor.getInt(2));
			cover.setImageUrl(cursor.getString(3));
			covers.add(cover);
		}
		cursor.close();
		return covers;
	}

	/** Grid images need no reaction to their loading; failures show the default drawable. */
	static class CoverLoadingListener extends SimpleImageLoadingListener {
	}

	/** Thumbnails of the covers, three a row. */
	static class CoverGridAdapter extends BaseAdapter {
		private final Context context;
		private final EventNotificationCoverStoreActivity activity;
		private List<Cover> covers = new ArrayList<Cover>();

		CoverGridAdapter(Context context, EventNotificationCoverStoreActivity activity) {
			this.context = context;
			this.activity = activity;
		}

		void setCovers(List<Cover> covers) {
			this.covers = covers;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return covers.size();
		}

		@Override
		public Cover getItem(int position) {
			return covers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView view = (ImageView) convertView;
			if (view == null) {
				view = new ImageView(context);
				view.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// Cells are a third of the grid's width and two thirds of that in height: a width
				// of 720 gives 240, so the cell is 160 high. Before layout the width is 0, and the
				// height wraps its content.
				int size = parent.getWidth() / 3;
				view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
						size > 0 ? size * 2 / 3 : AbsListView.LayoutParams.WRAP_CONTENT));
			}
			Cover cover = covers.get(position);
			String url = cover.getLocalUri() != null && cover.getLocalUri().length() > 0
					? "file://" + cover.getLocalUri() : cover.getImageThumbUrl(activity.application);
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url, view,
					displayOptions, loadingListener);
			return view;
		}
	}

	/** A tapped cover opens the preview at its position. */
	static class CoverItemClickListener implements AdapterView.OnItemClickListener {
		private final EventNotificationCoverStoreActivity activity;

		CoverItemClickListener(EventNotificationCoverStoreActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The grid position doubles as the pager page, since both show the same list.
			activity.showCoverDialog(position, activity.gridAdapter.getItem(position));
		}
	}

	/** The previewed page is the cover that "ok" hands back. */
	static class StorePageChangeListener extends ViewPager.SimpleOnPageChangeListener {
		private final EventNotificationCoverStoreActivity activity;

		StorePageChangeListener(EventNotificationCoverStoreActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onPageSelected(int position) {
			// Keeps the returned cover in step with the page the user swiped to.
			activity.selectedCover = activity.pagerAdapter.covers.get(position);
		}
	}

	/** Hands the previewed cover back ("cover" extra) to the creating screen. */
	static class ConfirmClickListener implements View.OnClickListener {
		private final EventNotificationCoverStoreActivity activity;

		ConfirmClickListener(EventNotificationCoverStoreActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// The dialog is dismissed before finishing, so no open dialog is left on a closing
			// screen.
			activity.previewDialog.dismiss();
			activity.setResult(RESULT_OK, new Intent().putExtra("cover", activity.selectedCover));
			activity.finish();
		}
	}

	static class CloseClickListener implements View.OnClickListener {
		private final EventNotificationCoverStoreActivity activity;

		CloseClickListener(EventNotificationCoverStoreActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.previewDialog.dismiss();
		}
	}

	/** Full-size covers in the preview dialog. */
	static class CoverStorePagerAdapter extends PagerAdapter {
		private final EventNotificationCoverStoreActivity activity;
		List<Cover> covers = new ArrayList<Cover>();

		CoverStorePagerAdapter(EventNotificationCoverStoreActivity activity) {
			this.activity = activity;
		}

		void setCovers(List<Cover> covers) {
			this.covers = covers;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return covers.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Pages are built fresh and show the full cover image, unlike the grid's thumbnails.
			ImageView view = new ImageView(activity);
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(
					Event.getDisplayEventCover(activity.application, covers.get(position)), view,
					displayOptions, loadingListener);
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
