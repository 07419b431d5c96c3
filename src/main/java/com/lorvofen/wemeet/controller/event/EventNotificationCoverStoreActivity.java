package com.lorvofen.wemeet.controller.event;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.ui.AbstractMyActivity;
import com.lorvofen.wemeet.im.core.entity.event.Cover;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.FixedViewPager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * Lets the user browse stored covers in a grid and preview them in a dialog pager.
 */
public class EventNotificationCoverStoreActivity extends AbstractMyActivity {

	CoverGridAdapter gridAdapter;
	private CoverStoreTask storeTask;
	private CoverStoreTask refreshTask;
	Dialog dialog3;
	private View dialogView;
	CoverStorePagerAdapter pagerAdapter;
	boolean coverLoaded = false;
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
		if (NetUtils.isNetworkAvailable(this)) {
			refreshTask = new CoverStoreTask(this, this);
			// A refresh runs only when the network is available; the cached load in loadCovers
			// always runs.
			refreshTask.execute(new Request().addParam("cid", Integer.valueOf(2))
					.addParam("refresh", true));
		}
	}

	private void setupPager() {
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

	/**
	 * Builds the preview dialog at the full display width and opens the pager at the tapped
	 * position.
	 */
	public void showCoverDialog(int position, Cover cover) {
		 dialog3 = new AlertDialog.Builder(this).create();
		 dialog3.show();
		 dialogView = View.inflate(getApplicationContext(),
				 R.layout.layout_event_show_dialog, null);
		 dialog3.getWindow().setContentView(dialogView);
			Display display = getWindowManager().getDefaultDisplay(); 
			WindowManager.LayoutParams params =  dialog3.getWindow().getAttributes();   
			// The width is applied after show(), once the dialog window exists.
			params.width = display.getWidth() ;    

			dialog3.getWindow().setAttributes(params);
		TextView setok = (TextView) dialogView.findViewById(R.id.setok);
		dialogPager=(FixedViewPager) dialogView.findViewById(R.id.meet_coverstore_show);
		TextView cancle = (TextView) dialogView.findViewById(R.id.cancle);
		setok.setOnClickListener(new ConfirmClickListener(this));
		cancle.setOnClickListener(new CloseClickListener(this));
		setupPager();
		selectedCover = cover;
		dialogPager.setCurrentItem(position);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setContentView(R.layout.activity_notification_coverstore);
		super.onCreate(savedInstanceState);
		
		// Every placeholder image uses the same default drawable.
		DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.imgdefault)
				.showImageForEmptyUri(R.drawable.imgdefault)
				.showImageOnFail(R.drawable.imgdefault).cacheInMemory(true)
				.cacheOnDisk(true);
		// On this device model the images are decoded as ARGB_4444, which uses half the memory per
		// pixel of ARGB_8888.
		if (Build.MODEL.contains("ZTE U956"))
			optionsBuilder.bitmapConfig(Bitmap.Config.ARGB_4444);

		// displayOptions is static and is rebuilt each time the activity is created.
		displayOptions = optionsBuilder.build();
		setTitleText(getString(R.string.meet_event_cover_notification));
		coverGrid = (GridView) findViewById(R.id.wemeet_notification_coverstore_gridview);
		pagerAdapter = new CoverStorePagerAdapter(this);
		setupGrid();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (storeTask != null)
			storeTask.cancel(true);
		if (refreshTask != null)
			refreshTask.cancel(true);
	}
}
