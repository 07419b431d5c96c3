/*
 * Lets the user pick a place on a 2D AMap map. onCreate reads chat_type, from_uid and target_id
 * from the launching intent, then sets up the POI list, the map and the click listeners in that
 * order. The activity is the map's LocationSource. The first fix after each activate is kept in
 * lastLocation, and searchTips later uses its city code to scope input tips. One layout has two
 * states: enterSearchMode hides the map, nearby panel and OK button and shows the keyword box and
 * tips list, and exitSearchMode undoes this. Lifecycle calls are passed on to the MapView, and
 * onPause stops location updates and cancels any running geocode tasks.
 */
package com.lorvofen.wemeet.controller.support;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.poisearch.PoiSearch;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.controller.AbstractMyFragmentActivity;
import com.lorvofen.wemeet.core.entity.net.Request;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.MoreListView;
import com.lorvofen.wemeet.widget.ToastUtils;

import java.util.List;

public class LocationMapChooserActivity extends AbstractMyFragmentActivity
	implements AMapLocationListener, LocationSource {

	private MapView mapView;

	MoreListView poiListView;

	private ListView tipsListView;

	private ImageView searchButton;

	private RelativeLayout mapRootLayout;

	private TextView backView;

	EditText searchEdit;

	private RelativeLayout nearbyLayout;

	private TextView okButton;

	AMap aMap;

	TipsResultAdapter tipsAdapter;

	PoiResultAdapter poiAdapter;

	private UiSettings uiSettings;

	/**
	 * Holds the first fix received after activate. While it is null, searchTips sends an empty
	 * city code.
	 */
	AMapLocation lastLocation;

	String keyword;

	int searchMode = 1;

	String pendingKeyword = null;

	/**
	 * True while the search screen is shown. onKeyDown uses it to choose whether Back leaves
	 * search mode or closes the activity.
	 */
	boolean inSearchMode = false;

	private OnLocationChangedListener locationListener;
	private LocationManagerProxy locationManager;
	/**
	 * Reset by activate and set by the first accepted fix, so each activation passes one location
	 * to the map and ignores later fixes.
	 */
	private boolean locationDelivered = false;

	PoiSearch poiSearch;
	GeocodeSearch geocodeSearch;

	private TextView nodataView;
	TextView loadingView;

	ReverseGeocodeTask reverseGeocodeTask;

	private boolean searchFlag = false;

	int searchType = 1;

	GeocodeAddress geocodeAddress;

	Intent resultIntent = null;// 返回到调用放的intent

	List pois;

	LatLonPoint latLonPoint;

	private final int reserved = 0;

	/*************************** 启动value ********************************/
	private int chatType = 0;// 聊天类型

	/**
	 * Like chatType and targetId, read from the launching intent in onCreate and left at 0 when
	 * the extra or the intent is missing.
	 */
	private int fromUid = 0;

	private int targetId = 0;

	/**
	 * Only one reverse-geocode task is tracked. reverseGeocode replaces it and onPause cancels it.
	 */
	private GeocodeTask geocodeTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_map_share_activity);

		mapView = (MapView) findViewById(R.id.wemeet_map);
		poiListView = (MoreListView) findViewById(R.id.wemeet_location);
		searchButton = (ImageView) findViewById(R.id.wowo_search);
		mapRootLayout = (RelativeLayout) findViewById(R.id.wemeet_map_root);
		backView = (TextView) findViewById(R.id.wowo_about_back);
		searchEdit = (EditText) findViewById(R.id.wemeet_search_keyword);

		tipsListView = (ListView) findViewById(R.id.wemeet_location_list);
		nodataView = (TextView) findViewById(R.id.wemeet_location_nodata);
		loadingView = (TextView) findViewById(R.id.wemeet_location_loading);
		nearbyLayout = (RelativeLayout) findViewById(R.id.wemeet_nearby);
		okButton = (TextView) findViewById(R.id.wemeet_ok_btn);

		backView.setText(R.string.meet_map_title);

		mapView.onCreate(savedInstanceState); // 此方法必须重写

		Intent intent = getIntent();
		if (intent != null) {
			chatType = intent.getIntExtra("chat_type", 0);

			fromUid = intent.getIntExtra("from_uid", 0);

			targetId = intent.getIntExtra("target_id", 0);
		}

		initPoiList();
		initMap();
		setListeners();
	}

	/**
	 * Requests cancellation of any previous GeocodeTask, then starts a new one with the LatLng
	 * under the "geo" parameter, so the field always refers to the latest lookup.
	 */
	private void reverseGeocode(LatLng latLng) {
		if (geocodeTask != null) {
			geocodeTask.cancel(true);
		}
		geocodeTask = new GeocodeTask(this, this);
		geocodeTask.execute(new Request().addParam("geo", latLng));
	}

	final void enterSearchMode() {
		inSearchMode = true;
		nearbyLayout.setVisibility(View.GONE);
		mapRootLayout.setVisibility(View.GONE);
		searchEdit.setVisibility(View.VISIBLE);
		tipsListView.setVisibility(View.VISIBLE);
		nodataView.setVisibility(View.GONE);
		okButton.setVisibility(View.GONE);

		// With the OK button hidden, the search icon is re-anchored to the parent's right edge
		// with a 10 px right margin. Here -1 is RelativeLayout.TRUE for these verb rules.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
		params.addRule(RelativeLayout.CENTER_VERTICAL, -1);
		params.setMargins(0, 0, 10, 0);
		searchButton.setLayoutParams(params);

		tipsListView.setVisibility(View.VISIBLE);
		// A new TipsResultAdapter and item listener are installed each time search mode is
		// entered.
		initTipsList();
	}

	final void exitSearchMode() {
		inSearchMode = false;
		searchEdit.setVisibility(View.GONE);
		nearbyLayout.setVisibility(View.VISIBLE);
		mapRootLayout.setVisibility(View.VISIBLE);
		tipsListView.setVisibility(View.GONE);
		okButton.setVisibility(View.VISIBLE);
		nodataView.setVisibility(View.GONE);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// On the map screen the icon sits just left of the OK button, which is visible again,
		// undoing the anchor set in enterSearchMode.
		params.addRule(RelativeLayout.LEFT_OF, R.id.wemeet_ok_btn);
		params.addRule(RelativeLayout.CENTER_VERTICAL, -1);
		params.setMargins(0, 0, 10, 0);
		searchButton.setLayoutParams(params);
	}

	/**
	 * 注册监听
	 */
	private void setListeners() {
		backView.setOnClickListener(new BackClickListener2(this));
		searchButton.setOnClickListener(new SearchClickListener(this));
		okButton.setOnClickListener(new OkClickListener(this));
	}

	/**
	 * 初始化ListView
	 */
	private void initPoiList() {
		poiAdapter = new PoiResultAdapter(this);

		poiListView.setAdapter(poiAdapter);

		poiListView.setOnItemClickListener(new PoiItemClickListener(this));
	}

	/**
	 * 初始化AMap对象
	 */
	private void initMap() {
		aMap = mapView.getMap();

		uiSettings = aMap.getUiSettings();

		aMap.setOnCameraChangeListener(new CameraChangeListener(this));

		setupMapSettings();
	}

	/**
	 * Sets the my-location icon and registers this activity as the location source before
	 * my-location is turned on, so the map has a source to activate. It then zooms the camera to
	 * level 18 and creates the geocode and POI search clients.
	 */
	private void setupMapSettings() {
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_my_location));// 设置小蓝点的图标
		aMap.setMyLocationStyle(myLocationStyle);

		aMap.setLocationSource(this);// 设置定位监听

		uiSettings.setZoomControlsEnabled(true);// 放大缩小按钮
		uiSettings.setZoomGesturesEnabled(true);
		uiSettings.setCompassEnabled(false);
		uiSettings.setMyLocationButtonEnabled(true); // 显示默认的定位按钮
		uiSettings.setScaleControlsEnabled(true);// 控制比例尺控件是否显示
		uiSettings.setAllGesturesEnabled(true);// 所有手势控制

		aMap.setMyLocationEnabled(true);// 设置为true表示启动显示定位蓝点，false表示隐藏定位蓝点并不进行定位，默认是false。

		aMap.animateCamera(CameraUpdateFactory.zoomTo(18));

		geocodeSearch = new GeocodeSearch(this);
		poiSearch = new PoiSearch(this, null);
	}

	/**
	 * 初始化输入提示列表
	 */
	private void initTipsList() {
		tipsAdapter = new TipsResultAdapter(this);

		tipsListView.setAdapter(tipsAdapter);

		tipsListView.setOnItemClickListener(new TipsItemClickListener(this));
	}

	final void showTipsList() {
		tipsListView.setVisibility(View.VISIBLE);
		nodataView.setVisibility(View.GONE);
	}

	final void showNoData() {
		tipsListView.setVisibility(View.GONE);
		nodataView.setText(R.string.wowo_nodata_location);
		nodataView.setVisibility(View.VISIBLE);
	}

	/**
	 * Requests input tips for the current keyword, limited to lastLocation's city code when a fix
	 * exists and to an empty city otherwise. Results come back through InputTipsListener, and an
	 * AMapException is only printed.
	 */
	final void searchTips() {
		Logger.b("--->search keyword:" + keyword + "-->" + searchType + "-->"
				+ searchFlag);
		Inputtips inputTips = new Inputtips(this, new InputTipsListener(this));
		try {
			if (lastLocation != null) {
				inputTips.requestInputtips(keyword, lastLocation.getCityCode());
			} else {
				inputTips.requestInputtips(keyword, "");
			}
		} catch (AMapException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called by the map with its listener, and resets locationDelivered so the next fix is passed
	 * on. When NetUtils.a(this) is true, updates come from the "lbs" provider. Otherwise a
	 * network-error toast is shown and "gps" is used. Both calls pass 2000 ms and 10 m as the
	 * minimum time and distance.
	 */
	@Override
	public void activate(OnLocationChangedListener listener) {
		locationListener = listener;
		locationDelivered = false;
		locationManager = LocationManagerProxy.getInstance(this);
		if (NetUtils.a(this)) {
			locationManager.requestLocationUpdates("lbs",
					2000, 10, this);
		} else {
			ToastUtils.a(this, R.string.wowo_net_error, 0).show();

			locationManager.requestLocationUpdates("gps",
					2000, 10, this);
		}
	}

	/**
	 * Does nothing when the decor view has not been created yet or has no window token, because
	 * hideSoftInputFromWindow needs that token.
	 */
	public void hideKeyboard() {
		View view = this.getWindow().peekDecorView();
		if (view != null) {
			InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			IBinder token = view.getWindowToken();
			if (token != null) {
				inputmanger.hideSoftInputFromWindow(token, 0);
			}
		}
	}

	@Override
	public void deactivate() {
		// The listener is cleared first, so a fix that arrives late fails the null check in
		// onLocationChanged. The proxy is then unregistered and destroyed. onPause also calls this
		// method.
		locationListener = null;
		if (locationManager != null) {
			locationManager.removeUpdates(this);
			locationManager.destory();
		}
	}

	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onLocationChanged(AMapLocation location) {
		// Only the first non-null fix after activate is stored and used to draw the my-location
		// dot. For example, if fixes arrive at 0 s and 2 s, only the 0 s fix reaches the map.
		if (locationListener != null && location != null && !locationDelivered) {
			lastLocation = location;
			locationListener.onLocationChanged(location);// 显示系统小蓝点
			locationDelivered = true;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back first hides the keyboard. In search mode it returns to the map screen and the
		// method returns false. Otherwise the activity finishes with RESULT_CANCELED and an empty
		// intent.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			hideKeyboard();
			if (!inSearchMode) {
				resultIntent = new Intent();
				setResult(RESULT_CANCELED, resultIntent);
				finish();
				result = true;
			} else {
				exitSearchMode();
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		// Location updates stop whenever the activity pauses, and both background geocode tasks
		// are asked to cancel so no result is pending while paused.
		deactivate();
		if (geocodeTask != null) {
			geocodeTask.cancel(true);
		}
		if (reverseGeocodeTask != null) {
			reverseGeocodeTask.cancel(true);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
