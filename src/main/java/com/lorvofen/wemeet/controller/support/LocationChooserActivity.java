/*
 * Lets the user choose a location either from the map or by keyword search, and the screen
 * switches between these two modes through showSearchMode and showMapMode. In map mode the map
 * shows the user's position, and searchNearby runs a GeocodeTask2 for a point to fill the nearby
 * list, which uses NearbyAdapter. In search mode the keyword input and the tips list replace the
 * map, and searchKeyword asks Inputtips for suggestions. The listener, adapter and task classes
 * are built with this activity, which leaves several fields package-private, such as keyword,
 * location, tips, pageNo and result. The back key first leaves search mode and only then cancels
 * the screen.
 */
package com.lorvofen.wemeet.controller.support;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.lorvofen.wemeet.core.entity.net.Request;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.MoreListView;
import com.lorvofen.wemeet.widget.ToastUtils;

import java.util.List;

public class LocationChooserActivity extends Activity implements
        LocationSource, AMapLocationListener {
    AMap aMap;
    private MapView mapView;
    private UiSettings uiSettings;
    private LocationSource.OnLocationChangedListener locationListener;
    private LocationManagerProxy locationManager;
    LatLonPoint point;
    private RelativeLayout mapRoot;
    /**
     * Set to true after the first fix is passed to the map. Later fixes are ignored until activate
     * resets it.
     */
    private boolean located = false;
    private boolean locating = false;
    String keyword;
    TipsAdapter tipsAdapter;
    NearbyAdapter nearbyAdapter;
    private ListView tipsList;
    EditText keywordInput;
    /**
     * Holds the intent given to setResult when the user backs out of map mode.
     */
    Intent result = null;
    int pageNo = 1;
    private TextView backButton;
    private ImageView searchButton;
    private TextView okButton;
    private RelativeLayout nearbyLayout;
    PoiSearch poiSearch;
    SearchTask searchTask;
    private GeocodeTask2 geocodeTask;
    /**
     * Cancels any geocode task still running before a new one is built, so only the latest point
     * produces nearby results.
     */
    final void searchNearby(LatLng latLng) {
        if (geocodeTask != null) {
            geocodeTask.cancel(true);
        }
        geocodeTask = new GeocodeTask2(this, this);
        geocodeTask.execute(new Request().addParam("geo", latLng));
    }
    private TextView emptyView;
    TextView loadingView;
    /**
     * The first fix received, whose city code limits keyword tips. It stays null until a fix
     * arrives.
     */
    AMapLocation location;
    int page = 1;
    MoreListView resultList;
    String city = null;
    GeocodeAddress address;
    GeocodeSearch geocodeSearch;
    /**
     * Decides what the back key does: leave search mode, or close the screen.
     */
    boolean searchMode = false;
    private final int initialValue = 0;
    /**
     * Hides the map, the nearby list, the empty view and the ok button, and shows the keyword
     * input and the tips list.
     */
    final void showSearchMode() {
        searchMode = true;
        nearbyLayout.setVisibility(View.GONE);
        mapRoot.setVisibility(View.GONE);
        keywordInput.setVisibility(View.VISIBLE);
        tipsList.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        okButton.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The value -1 is RelativeLayout.TRUE, the value used for rules that take no anchor view.
        // With no ok button, the search icon sits at the right edge with a right margin of 10
        // pixels.
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        params.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        params.setMargins(0, 0, 10, 0);
        searchButton.setLayoutParams(params);
        tipsList.setVisibility(View.VISIBLE);
        // A new TipsAdapter and click listener are attached each time search mode is entered.
        initTipsList();
    }
    /**
     * Reverses showSearchMode, but the tips adapter is left in place.
     */
    final void showMapMode() {
        searchMode = false;
        keywordInput.setVisibility(View.GONE);
        nearbyLayout.setVisibility(View.VISIBLE);
        mapRoot.setVisibility(View.VISIBLE);
        tipsList.setVisibility(View.GONE);
        okButton.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // In map mode the search icon sits to the left of the ok button.
        params.addRule(RelativeLayout.LEFT_OF, R.id.wemeet_ok_btn);
        params.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        params.setMargins(0, 0, 10, 0);
        searchButton.setLayoutParams(params);
    }
    private void bindListeners() {
        backButton.setOnClickListener(new NearbyClickListener(this));
        searchButton.setOnClickListener(new SearchClickListener2(this));
        okButton.setOnClickListener(new OkClickListener2(this));
    }
    private void initList() {
        nearbyAdapter = new NearbyAdapter(this);
        resultList.setAdapter(nearbyAdapter);
        resultList.setOnItemClickListener(new NearbyItemClickListener(this));
    }
    private void initMap() {
        aMap = mapView.getMap();
        uiSettings = aMap.getUiSettings();
        aMap.setOnCameraChangeListener(new LocationCameraChangeListener(this));
        initMyLocation();
    }
    private void initMyLocation() {
        MyLocationStyle locationStyle = new MyLocationStyle();
        locationStyle.myLocationIcon(BitmapDescriptorFactory
                .fromResource(R.drawable.marker_my_location));
        aMap.setMyLocationStyle(locationStyle);
        aMap.setLocationSource(this);
        uiSettings.setZoomControlsEnabled(true);
        uiSettings.setZoomGesturesEnabled(true);
        uiSettings.setCompassEnabled(false);
        uiSettings.setMyLocationButtonEnabled(true);
        uiSettings.setScaleControlsEnabled(true);
        uiSettings.setAllGesturesEnabled(true);
        aMap.setMyLocationEnabled(true);
        aMap.animateCamera(CameraUpdateFactory.zoomTo(18));
        // Both search clients are created here, so initMap has to run before any search uses them.
        geocodeSearch = new GeocodeSearch(this);
        poiSearch = new PoiSearch(this, null);
    }
    private void initTipsList() {
        tipsAdapter = new TipsAdapter(this);
        tipsList.setAdapter(tipsAdapter);
        tipsList.setOnItemClickListener(new TipsItemClickListener2(this));
    }
    List tips;
    /**
     * showTips and showNoData switch between the tips list and the empty-state text, which is set
     * to the no-location message.
     */
    final void showTips() {
        tipsList.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }
    final void showNoData() {
        tipsList.setVisibility(View.GONE);
        emptyView.setText(R.string.wowo_nodata_location);
        emptyView.setVisibility(View.VISIBLE);
    }
    /**
     * Results arrive in TipsSearchListener. The city code of the stored fix narrows the search,
     * and without a fix the city is an empty string. If an AMapException is thrown, it is printed
     * and that search produces no tips.
     */
    final void searchKeyword() {
        Logger.debug("--->search keyword:" + keyword + "-->" + pageNo + "-->" + locating);
        Inputtips task = new Inputtips(this, new TipsSearchListener(this));
        try {
            if (location != null) {
                task.requestInputtips(keyword, location.getCityCode());
            } else {
                task.requestInputtips(keyword, "");
            }
        } catch (AMapException e) {
            e.printStackTrace();
        }
    }
    /**
     * Does nothing if the decor view has not been created yet or has no window token.
     */
    public void hideKeyboard() {
        Window window = LocationChooserActivity.this.getWindow();
        View view = window.peekDecorView();
        if (view != null) {
            IBinder token = view.getWindowToken();
            if (token != null) {
                InputMethodManager inputMgr = (InputMethodManager) this.getSystemService(this.INPUT_METHOD_SERVICE);
                inputMgr.hideSoftInputFromWindow(token, 0);
            }
        }
    }
    @Override
    public void activate(
            LocationSource.OnLocationChangedListener listener) {
        locationListener = listener;
        // Resetting located lets the next fix be stored and forwarded once more.
        located = false;
        locationManager = LocationManagerProxy.getInstance(this);
        if (NetUtils.isNetworkAvailable(this)) {
            locationManager.requestLocationUpdates(
                    "lbs", 2000, 10, this);
        } else {
            // Without a connection, a network-error toast is shown and GPS is used instead. Both
            // providers ask for updates at most every 2000 ms or every 10 m.
            ToastUtils.makeText(LocationChooserActivity.this, R.string.wowo_net_error, Toast.LENGTH_SHORT).show();
            locationManager.requestLocationUpdates("gps",
                    2000, 10, this);
        }
    }
    @Override
    public void deactivate() {
        locationListener = null;
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager.destory();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_map_activity);
        mapView = (MapView) findViewById(R.id.wemeet_map);
        resultList = (MoreListView) findViewById(R.id.wemeet_location);
        searchButton = (ImageView) findViewById(R.id.wowo_search);
        mapRoot = (RelativeLayout) findViewById(R.id.wemeet_map_root);
        backButton = (TextView) findViewById(R.id.wowo_about_back);
        keywordInput = (EditText) findViewById(R.id.wemeet_search_keyword);
        tipsList = (ListView) findViewById(R.id.wemeet_location_list);
        emptyView = (TextView) findViewById(R.id.wemeet_location_nodata);
        loadingView = (TextView) findViewById(R.id.wemeet_location_loading);
        nearbyLayout = (RelativeLayout) findViewById(R.id.wemeet_nearby);
        okButton = (TextView) findViewById(R.id.wemeet_ok_btn);
        backButton.setText(R.string.meet_map_title);
        // The map view has to receive onCreate before initMap calls getMap on it.
        mapView.onCreate(savedInstanceState);
        // initList and initMap must run before bindListeners, whose listeners use the list, the
        // map and the search clients.
        initList();
        initMap();
        bindListeners();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent evt) {
        // This local variable hides the field of the same name. The field is set through
        // this.result.
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            hideKeyboard();
            if (!searchMode) {
                // Leaving map mode by back returns an empty intent with RESULT_CANCELED and
                // reports the key as handled.
                this.result = new Intent();
                setResult(RESULT_CANCELED, this.result);
                finish();
                result = true;
            } else {
                // show map view
                this.showMapMode();
            }
        } else {
            // Keys other than back get the normal Activity handling.
            result = super.onKeyDown(keyCode, evt);
        }
        return result;
    }
    @Override
    public void onLocationChanged(Location location) {
    }
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // Only the first fix after activate is stored and sent to the map, so the camera is not
        // pulled back while the user pans.
        if (locationListener != null && amapLocation != null && !located) {
            // store the location detail
            this.location = amapLocation;
            locationListener.onLocationChanged(amapLocation);
            located = true;
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        // Location updates stop, and any running geocode or search task is cancelled, on every
        // pause.
        deactivate();
        if (geocodeTask != null) {
            geocodeTask.cancel(true);
        }
        if (searchTask != null) {
            searchTask.cancel(true);
        }
    }
    @Override
    public void onProviderDisabled(String arg0) {
    }
    @Override
    public void onProviderEnabled(String arg0) {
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
    public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
    }
}
