/*
 * Lets the user pick a place on a map and returns it to the caller as Intent extras. Whenever the
 * map camera settles while regeocodeEnabled is set, a RegeocodeTask reverse-geocodes the map
 * centre and fills the list with one "nearby" entry followed by nearby POIs. Tapping a row or
 * getting a reverse-geocode result stores resultIntent, which the OK button returns with
 * RESULT_OK. Search mode replaces the map with input tips; tapping a tip runs a KeywordSearchTask
 * that moves the camera and sets searchState to 2, so the next reverse-geocode describes the
 * searched place. The regeocodeEnabled, searchState and foundAddress fields carry state between
 * the click handlers, map callbacks and both tasks.
 */
package com.lorvofen.wemeet.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.Tip;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.ui.AbstractMyFragmentActivity;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.im.widget.MoreListView;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own LocationSource, so the map's my-location layer calls activate and
 * deactivate here, and its own AMapLocationListener, so location fixes arrive in
 * onLocationChanged(AMapLocation).
 */
public class LocationMapChooserActivity extends AbstractMyFragmentActivity
        implements AMapLocationListener, LocationSource {
    private LatLonPoint lastPoint;
    /**
     * Holds at most one live reverse-geocode; every place that starts a new one or selects a row
     * cancels the old one first, so only the latest result reaches the list.
     */
    private RegeocodeTask regeocodeTask;
    private KeywordSearchTask searchTask;
    /**
     * Result of the last keyword search: either the first geocode hit or a bare GeocodeAddress
     * that carries only a POI's point. RegeocodeTask reads it only while searchState is 2.
     */
    private GeocodeAddress foundAddress;
    /**
     * Name of the tapped tip, used as the title of the nearby entry built from foundAddress.
     */
    private String selectedKeyword = null;
    /**
     * Decides what back does: true returns to the map view, false cancels and closes the activity.
     */
    private boolean inSearchMode = false;
    /**
     * Reset by activate; once set, later fixes are ignored until the source is activated again.
     */
    private boolean locationReceived = false;
    /**
     * The one fix passed to the map; its city code scopes POI searches and input tips.
     */
    private AMapLocation lastLocation;
    private boolean searching = false;
    private String keyword;
    private int chatType;
    private long fromUid;
    private int targetId;
    private int pageIndex = 1;

    private PoiAdapter nearbyAdapter;
    private TipAdapter searchTipAdapter;

    private TextView noDataView;
    private TextView loadingView;

    /**
     * Stays null until a row is tapped or a reverse-geocode yields an entry; the OK button returns
     * RESULT_OK only when it is non-null.
     */
    private Intent resultIntent = null;
    private RelativeLayout mapRoot;
    private MoreListView poiListView;
    private ListView searchListView;
    private EditText searchEdit;
    private TextView okButton;
    private UiSettings uiSettings;
    private MapView mapView;
    private TextView backView;
    private ImageView searchButton;
    private List<PoiEntry> nearbyList;
    private RelativeLayout nearbyLayout;
    private final int initialFlag = 0;
    /**
     * When true, the end of a camera move starts a reverse-geocode. It is cleared by tapping a
     * POI, so centring on that POI does not replace the list, and set again by a map touch or a
     * keyword hit.
     */
    private boolean regeocodeEnabled = true;
    /**
     * 1 means a camera stop is described by reverse geocoding; 2 means the next RegeocodeTask uses
     * foundAddress instead and then sets it back to 1.
     */
    private int searchState = 1;

    /**
     * Set by activate and cleared by deactivate; onLocationChanged forwards a fix only while it is
     * non-null.
     */
    private LocationSource.OnLocationChangedListener locationListener;
    private LocationManagerProxy locationManager;
    private AMap aMap;

    private PoiSearch poiSearch;
    private GeocodeSearch geocodeSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.meet_chat_activity_map_share_activity);
        mapView = (MapView) findViewById(R.id.wemeet_map);
        poiListView = (MoreListView) findViewById(R.id.wemeet_location);
        searchButton = (ImageView) findViewById(R.id.wowo_search);
        mapRoot = (RelativeLayout) findViewById(R.id.wemeet_map_root);
        backView = (TextView) findViewById(R.id.wowo_about_back);
        searchEdit = (EditText) findViewById(R.id.wemeet_search_keyword);
        searchListView = (ListView) findViewById(R.id.wemeet_location_list);
        noDataView = (TextView) findViewById(R.id.wemeet_location_nodata);
        loadingView = (TextView) findViewById(R.id.wemeet_location_loading);
        nearbyLayout = (RelativeLayout) findViewById(R.id.wemeet_nearby);
        okButton = (TextView) findViewById(R.id.wemeet_ok_btn);

        backView.setText(R.string.meet_map_title);

        // Forwards the saved state to the MapView before setupMap calls getMap, as the map
        // library's lifecycle requires.
        mapView.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            // Missing extras, or a null intent, leave these at 0.
            chatType = intent.getIntExtra("chat_type", 0);
            fromUid = intent.getLongExtra("from_uid", 0);
            targetId = intent.getIntExtra("target_id", 0);
        }

        // The POI adapter is created before the map is set up, so a camera stop during setup
        // already finds nearbyAdapter in place.
        setupPoiList();
        setupMap();
        setupClickListeners();
    }

    private void showSearchMode() {
        inSearchMode = true;
        nearbyLayout.setVisibility(View.GONE);
        mapRoot.setVisibility(View.GONE);
        searchEdit.setVisibility(View.VISIBLE);
        searchListView.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.GONE);
        okButton.setVisibility(View.GONE);
        // The OK button is hidden in this mode, so the search button is pinned to the parent's
        // right edge instead of being laid out relative to the OK button.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        params.setMargins(0, 0, 10, 0);
        searchButton.setLayoutParams(params);

        searchListView.setVisibility(View.VISIBLE);

        // Each entry into search mode installs a new, empty TipAdapter, so tips from an earlier
        // search are not shown again.
        setupSearchList();
    }

    private void showMapMode() {
        inSearchMode = false;
        searchEdit.setVisibility(View.GONE);
        nearbyLayout.setVisibility(View.VISIBLE);
        mapRoot.setVisibility(View.VISIBLE);
        searchListView.setVisibility(View.GONE);
        okButton.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.GONE);
        // Puts the search button back to the left of the now visible OK button.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.LEFT_OF, R.id.wemeet_ok_btn);
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        params.setMargins(0, 0, 10, 0);
        searchButton.setLayoutParams(params);
    }

    private void setupClickListeners() {
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In search mode back only returns to the map; otherwise it closes with
                // RESULT_CANCELED and an empty Intent.
                hideKeyboard();
                if (!inSearchMode) {
                    resultIntent = new Intent();
                    setResult(Activity.RESULT_CANCELED, resultIntent);
                    finish();
                } else {
                    showMapMode();
                }
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first press opens search mode; a press while already in it reads the typed
                // keyword and requests input tips.
                if (inSearchMode) {
                    hideKeyboard();
                    pageIndex = 1;
                    keyword = searchEdit.getText().toString();
                    requestInputTips();
                } else {
                    showSearchMode();
                }
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-null resultIntent holds the extras of the last tapped row or the last
                // reverse-geocode result; otherwise the activity closes as cancelled.
                if (resultIntent != null) {
                    Logger.logInfo("--->" + resultIntent.getDoubleExtra("geo_lat", 0));
                    Logger.logInfo("--->" + resultIntent.getDoubleExtra("geo_lon", 0));
                    setResult(Activity.RESULT_OK, resultIntent);
                } else {
                    resultIntent = new Intent();
                    setResult(Activity.RESULT_CANCELED, resultIntent);
                }
                finish();
            }
        });
    }

    private void setupPoiList() {
        nearbyAdapter = new PoiAdapter(this);
        poiListView.setAdapter(nearbyAdapter);
        poiListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Disables camera-driven lookups so centring on the chosen POI does not start a
                // new reverse-geocode that would rebuild the list, and cancels any pending one so
                // its onResponse cannot overwrite resultIntent.
                regeocodeEnabled = false;
                if (regeocodeTask != null) {
                    regeocodeTask.cancel(true);
                }
                // The entry comes from the tag that PoiAdapter.getView stores on each row, not
                // from the adapter position.
                PoiEntry poiEntry = (PoiEntry) view.getTag(R.id.location_poi_id);
                resultIntent = new Intent();
                resultIntent.putExtra("poi_city", poiEntry.getCity());
                resultIntent.putExtra("poi_province", poiEntry.getProvince());
                resultIntent.putExtra("poi_snippet", poiEntry.getSnippet());
                resultIntent.putExtra("poi_title", poiEntry.getTitle());
                resultIntent.putExtra("geo_lat", poiEntry.getPoint().getLatitude());
                resultIntent.putExtra("geo_lon", poiEntry.getPoint().getLongitude());

                // A bounds built from a single point centres the camera on that point, with 10
                // pixels of padding.
                LatLngBounds bounds = new LatLngBounds.Builder()
                        .include(new LatLng(poiEntry.getPoint().getLatitude(), poiEntry.getPoint().getLongitude()))
                        .build();
                aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));

                // Marks only this position as selected, so the marker icon appears on that row
                // alone after the refresh.
                nearbyAdapter.setSelected(position);
                nearbyAdapter.notifyDataSetChanged();
        }
        });
    }

    private void requestRegeocode(LatLng target) {
        // Cancels the previous lookup so only the most recent camera target fills the list.
        if (regeocodeTask != null) {
            regeocodeTask.cancel(true);
        }
        regeocodeTask = new RegeocodeTask(this);
        // The camera target travels to the background thread as the "geo" parameter, which
        // sendRequest reads back as a LatLng.
        Request request = new Request().addParam("geo", target);
        regeocodeTask.execute(request);
    }

    private void setupMap() {
        aMap = mapView.getMap();
        uiSettings = aMap.getUiSettings();

        aMap.setOnMapTouchListener(new AMap.OnMapTouchListener() {
            @Override
            public void onTouch(MotionEvent motionEvent) {
                // Any touch by the user re-arms the lookup that tapping a POI turned off.
                regeocodeEnabled = true;
            }
        });

        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                // Runs for every finished camera move, including the initial zoom and the moves
                // made after a row tap or a keyword hit. Whether a lookup starts depends only on
                // regeocodeEnabled.
                if (regeocodeEnabled) {
                    requestRegeocode(cameraPosition.target);
                }
            }
        });
        configureMap();
    }

    private void configureMap() {
        // 自定义系统定位蓝点
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.
                fromResource(R.drawable.marker_my_location));// 设置小蓝点的图标

        aMap.setMyLocationStyle(myLocationStyle);
        // setMyLocationEnabled(true) below makes the map call activate on this source, which
        // starts location updates.
        aMap.setLocationSource(this);// 设置定位监听

        uiSettings.setZoomControlsEnabled(true);
        uiSettings.setZoomGesturesEnabled(true);
        uiSettings.setCompassEnabled(false);
        uiSettings.setMyLocationButtonEnabled(true);
        uiSettings.setScaleControlsEnabled(true);
        uiSettings.setAllGesturesEnabled(true);
        aMap.setMyLocationEnabled(true);// 是否可触发定位并显示定位层
        // regeocodeEnabled starts true, so when this zoom animation ends the first reverse-geocode
        // of the centre begins.
        aMap.animateCamera(CameraUpdateFactory.zoomTo(18f));

        // Created once and shared by both background tasks; each task sets its own query on
        // poiSearch before searching.
        geocodeSearch = new GeocodeSearch(this);
        poiSearch = new PoiSearch(this, null);
    }

    /**
     * The plain Android LocationListener callbacks are left empty; fixes are handled only through
     * the AMapLocation overload below.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Only the first fix after each activate is passed to the map's my-location layer and kept
        // as lastLocation; later updates every 2 seconds are dropped.
        if (locationListener != null && aMapLocation != null && !locationReceived) {
            lastLocation = aMapLocation;
            locationListener.onLocationChanged(aMapLocation);
            locationReceived = true;
        }
    }

    @Override
    public void activate(OnLocationChangedListener listener) {
        locationListener = listener;
        locationReceived = false;
        // Requests updates every 2000 ms or 10 m of movement, using the "lbs" provider when the
        // network is up. Without a network it shows an error toast and falls back to "gps".
        locationManager = LocationManagerProxy.getInstance(this);
        if (NetUtils.isNetworkAvailable(this)) {
            locationManager.requestLocationUpdates("lbs", 2000, 10, this);
        } else {
            CachedToast.showToastResId(this, R.string.meet_net_error, Toast.LENGTH_SHORT).show();
            locationManager.requestLocationUpdates("gps", 2000, 10, this);
        }
    }

    @Override
    public void deactivate() {
        // Clearing the listener first makes any fix that arrives during teardown be ignored by
        // onLocationChanged.
        locationListener = null;
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager.destory();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        // Stops location updates and cancels both tasks, so no result is applied while the
        // activity is paused.
        deactivate();
        if (regeocodeTask != null) {
            regeocodeTask.cancel(true);
        }
        if (searchTask != null) {
            searchTask.cancel(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    /**
     * Caches the row views so a recycled row skips findViewById; it is stored as the row's default
     * tag.
     */
    private static class PoiViewHolder {
        public TextView titleView;
        public TextView addressView;
        public ImageView markerView;
    }

    private static class TipViewHolder {
        public TextView titleView;
        public TextView addressView;
    }

    /**
     * Backs the nearby list; each entry carries its own selected flag, which getView turns into
     * the marker icon.
     */
    private static class PoiAdapter extends BaseAdapter {
        private List<PoiEntry> poiItems = new ArrayList<>();

        private Context context;

        public PoiAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return poiItems.size();
        }

        @Override
        public Object getItem(int position) {
            return getEntry(position);
        }

        /**
         * With clear set to true the list is replaced; otherwise items are appended without
         * removing duplicates. It notifies observers itself.
         */
        public void setItems(List<PoiEntry> items, boolean clear) {
            if (clear) {
                poiItems.clear();
            }
            poiItems.addAll(items);
            notifyDataSetChanged();
        }

        /**
         * Counts positions while iterating; an index outside the list, such as -1, leaves every
         * entry unselected.
         */
        public void setSelected(int selected) {
            int i = 0;
            for (PoiEntry item : poiItems) {
                if (i++ == selected) {
                    item.setSelected(true);
                } else {
                    item.setSelected(false);
                }
            }
        }

        public PoiEntry getEntry(int position) {
            return poiItems.get(position);
        }

        /**
         * Rows are identified through the location_poi_id tag rather than an id, so every id is 0.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PoiViewHolder holder;
            if (convertView == null) {
                holder = new PoiViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.meet_layout_location_item, null);
                holder.titleView = (TextView) convertView
                        .findViewById(R.id.location_title);
                holder.addressView = (TextView) convertView
                        .findViewById(R.id.location_address);
                holder.markerView = (ImageView) convertView
                        .findViewById(R.id.current_location_img);
                convertView.setTag(holder);
            } else {
                holder = (PoiViewHolder) convertView.getTag();
            }
            // The marker is hidden first because a recycled row may still show the previous row's
            // marker; only a selected entry shows it again.
            holder.markerView.setVisibility(View.GONE);
            PoiEntry items = getEntry(position);
            if (items != null && items.getTitle() != null) {
                // The nearby entry gets a fixed title string. Every row falls back to the title
                // when the snippet is null or empty, so an entry with title "X" and snippet ""
                // shows "X" on both lines, or only in the address line for the nearby row.
                if (items.isNearby()) {
                    holder.titleView.setText(R.string.meet_map_nearby);
                    holder.addressView.setText(items.getSnippet() != null && !items.getSnippet().equals("") ? items.getSnippet() : items.getTitle());
                } else {
                    holder.titleView.setText(String.valueOf(items.getTitle()));
                    holder.addressView.setText(items.getSnippet() != null && !items.getSnippet().equals("") ? items.getSnippet() : items.getTitle());
                }
                if (items.isSelected()) {
                    holder.markerView.setVisibility(View.VISIBLE);
                }
            }
            // Stores the entry under a separate key, which the list's click handler reads back.
            convertView.setTag(R.id.location_poi_id, items);
            return convertView;
        }
    }

    /**
     * One list row. nearby marks the entry built from a geocode or reverse-geocode result, which
     * is always placed first; selected drives the marker icon.
     */
    private static class PoiEntry {
        private String snippet;
        private LatLonPoint point;
        private String title;
        private String city;
        private String province;
        private boolean selected;
        private boolean nearby;

        public PoiEntry(boolean nearby, boolean selected, LatLonPoint point, String title, String snippet,
                        String province, String city) {
            this.nearby = nearby;
            this.selected = selected;
            this.point = point;
            this.snippet = snippet;
            this.title = title;
            this.province = province;
            this.city = city;
        }

        public boolean isSelected() {
            return selected;
        }

        public String getTitle() {
            return title;
        }

        public String getCity() {
            return city;
        }

        public boolean isNearby() {
            return nearby;
        }

        public String getProvince() {
            return province;
        }

        public String getSnippet() {
            return snippet;
        }

        public LatLonPoint getPoint() {
            return point;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    /**
     * Backs the search list; unlike PoiAdapter, setTips does not notify, so callers must call
     * notifyDataSetChanged.
     */
    private static class TipAdapter extends BaseAdapter {
        private List<Tip> tips = new ArrayList<>();

        private Context context;

        public TipAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return tips.size();
        }

        @Override
        public Object getItem(int position) {
            return getTip(position);
        }

        public void setTips(List<Tip> items, boolean clear) {
            if (clear) {
                tips.clear();
            }
            tips.addAll(items);
        }

        public Tip getTip(int position) {
            return tips.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TipViewHolder holder;
            if (convertView == null) {
                holder = new TipViewHolder();
                // Tip rows reuse the location row layout, with the district shown on the second
                // line and no marker.
                convertView = LayoutInflater.from(context).inflate(R.layout.meet_layout_location_item, null);
                holder.titleView = (TextView) convertView
                        .findViewById(R.id.location_title);
                holder.addressView = (TextView) convertView
                        .findViewById(R.id.location_address);
                convertView.setTag(holder);
            } else {
                holder = (TipViewHolder) convertView.getTag();
            }
            Tip items = getTip(position);
            if (items != null && items.getName() != null) {
                holder.titleView.setText(items.getName());
                holder.addressView.setText(items.getDistrict());
            }
            // The click handler in setupSearchList reads the tip back from this tag.
            convertView.setTag(R.id.location_search_poi_id, items);
            return convertView;
        }
    }

    /**
     * Runs on the background thread. It reverse-geocodes the map centre within 300 m and searches
     * POIs within 500 m; onResponse then fills nearbyList and resultIntent, so a cancelled
     * lookup changes neither.
     */
    private class RegeocodeTask extends RequestDialogTask {

        public RegeocodeTask(Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingView.setText(R.string.meet_map_loading);
            poiListView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Response sendRequest(Request request) {
            LatLng latlng = (LatLng) request.getObjectParam("geo");
            // lastPoint is assigned on the background thread along with the local point.
            LatLonPoint point = lastPoint = new LatLonPoint(latlng.latitude, latlng.longitude);

            RegeocodeQuery query = new RegeocodeQuery(point, 300, GeocodeSearch.AMAP);
            RegeocodeAddress regeocodeAddress;
            // A failed lookup leaves regeocodeAddress null, so only a pending keyword hit can
            // still produce the nearby entry.
            try {
                regeocodeAddress = geocodeSearch.getFromLocation(query);
            } catch (AMapException e) {
                e.printStackTrace();
                regeocodeAddress = null;
            }
            PoiEntry nearbyEntry = null;
            // After a keyword hit, the searched address wins over the reverse-geocoded centre, and
            // searchState is reset so later pans use reverse geocoding again. Example: tapping a
            // tip named "X" that resolved only through the POI fallback gives title "X" and a null
            // snippet, so the row shows "X" twice.
            if (searchState == 2 && foundAddress != null) {
                searchState = 1;
                nearbyEntry = new PoiEntry(true, true, foundAddress.getLatLonPoint(),
                        selectedKeyword != null ? selectedKeyword : foundAddress.getFormatAddress(),
                        foundAddress.getFormatAddress(),
                        foundAddress.getProvince(), foundAddress.getCity());
            } else if (regeocodeAddress != null) {
                // Uses the queried centre point rather than a point from the address, so the
                // returned coordinates are exactly where the camera stopped.
                nearbyEntry = new PoiEntry(true, true, query.getPoint(), regeocodeAddress.getFormatAddress(),
                        regeocodeAddress.getFormatAddress(), regeocodeAddress.getProvince(), regeocodeAddress.getCity());
            }
            // This local Intent is only carried in the Response; the field of the same name is
            // changed on the UI thread in onResponse.
            Intent resultIntent = null;
            if (nearbyEntry != null) {
                resultIntent = new Intent();
                resultIntent.putExtra("poi_city", nearbyEntry.getCity());
                resultIntent.putExtra("poi_province", nearbyEntry.getProvince());
                resultIntent.putExtra("poi_snippet", nearbyEntry.getSnippet());
                resultIntent.putExtra("poi_title", nearbyEntry.getTitle());
                resultIntent.putExtra("geo_lat", nearbyEntry.getPoint().getLatitude());
                resultIntent.putExtra("geo_lon", nearbyEntry.getPoint().getLongitude());
            }

            // The nearby entry goes first, so it is always row 0 when it exists; POIs follow in
            // the order the search returned them.
            List<PoiEntry> nearbyList = new ArrayList<>();
            if (nearbyEntry != null) {
                nearbyList.add(nearbyEntry);
            }

            // Uses an empty keyword and type, so any POI inside the bound matches, in the city of
            // the last fix or a fixed fallback code; only the first page of 20 is read.
            PoiSearch.Query poiQuery = new PoiSearch.Query("", "", lastLocation != null ? lastLocation.getCityCode() : "010");
            poiQuery.setPageSize(20);
            poiQuery.setPageNum(1);

            poiSearch.setQuery(poiQuery);
            poiSearch.setBound(new PoiSearch.SearchBound(query.getPoint(), 500));
            PoiResult poiResult = null;
            try {
                // If searchPOI throws, poiResult stays null and onResponse shows the error text.
                // If the loop throws, poiResult is already set and the list keeps the entries
                // added so far.
                poiResult = poiSearch.searchPOI();
                if (poiResult != null) {
                    ArrayList<PoiItem> items = poiResult.getPois();
                    for (PoiItem item : items) {
                        PoiEntry entry = new PoiEntry(false, false, item.getLatLonPoint(), item.getTitle(),
                                item.getSnippet(), item.getProvinceName(), item.getCityName());
                        nearbyList.add(entry);
                    }
                }
            } catch (AMapException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The keys "result", "list" and "intent" are the ones onResponse reads back.
            return new Response.Builder().getResponse().addParam("result", poiResult)
                    .addParam("list", nearbyList).addParam("intent", resultIntent);
        }

        @Override
        protected void onCancelled() {
            // Restores the list view so a cancelled lookup does not leave the loading text on
            // screen.
            super.onCancelled();
            poiListView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            PoiResult result = (PoiResult) response.getObjectParam("result");
            // The field takes the new list even when the POI search failed, though the adapter is
            // refreshed only on success.
            nearbyList = (List<PoiEntry>) response.getObjectParam("list");
            Intent intent = (Intent) response.getObjectParam("intent");
            // A null Intent, produced when neither a keyword hit nor a reverse-geocode gave an
            // entry, keeps the previous selection.
            if (intent != null) {
                resultIntent = intent;
            }
            poiListView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            // Without a POI result the old rows stay in the adapter but remain hidden behind the
            // location error text.
            if (result != null) {
                nearbyAdapter.setItems(nearbyList, true);
                nearbyAdapter.notifyDataSetChanged();
                poiListView.setSelectionFromTop(0, 0);
            } else {
                loadingView.setText(R.string.meet_location_error);
                loadingView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Hands the Response straight to onResponse.
         */
        @Override
        protected void onPostExecute(Object o) {
            onResponse((Response) o);
        }
    }

    private void setupSearchList() {
        searchTipAdapter = new TipAdapter(this);
        searchListView.setAdapter(searchTipAdapter);
        searchListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped tip comes from the tag that TipAdapter.getView stores on the row.
                Tip tip = (Tip) view.getTag(R.id.location_search_poi_id);

                selectedKeyword = tip.getName();
                // Only the most recent tap is searched; an earlier search still running is
                // cancelled.
                if (searchTask != null) {
                    searchTask.cancel(true);
                }
                searchTask = new KeywordSearchTask(LocationMapChooserActivity.this);
                // The tip's area code limits the geocode in KeywordSearchTask.sendRequest.
                searchTask.execute(new Request().addParam("keyword", selectedKeyword).addParam("adcode", tip.getAdcode()));
            }
        });
    }

    private void showSearchResults() {
        searchListView.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.GONE);
    }

    private void showNoData() {
        // Swaps the tip list for the no-data text; showSearchResults does the reverse.
        searchListView.setVisibility(View.GONE);
        noDataView.setText(R.string.meet_moment_nodata_location);
        noDataView.setVisibility(View.VISIBLE);
    }

    private void requestInputTips() {
        Logger.logInfo("--->search keyword:" + keyword + "-->" + pageIndex + "-->" + searching);
        Inputtips inputTips = new Inputtips(this, new Inputtips.InputtipsListener() {
            @Override
            public void onGetInputtips(List list, int rCode) {
                // Any result code other than 0, or an empty list, ends in showNoData; otherwise
                // the tips replace the previous ones.
                if (rCode == 0) {
                    List<Tip> tips = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                        tips.add((Tip) list.get(i));
                    }
                    if (tips.size() > 0) {
                        searchTipAdapter.setTips(tips, true);
                        searchTipAdapter.notifyDataSetChanged();
                        showSearchResults();
                        return;
                    }
                }
                showNoData();
            }
        });

        try {
            if (lastLocation != null) {
                // Tips are scoped to the city of the last fix; without a fix the city argument is
                // left empty.
                inputTips.requestInputtips(keyword, lastLocation.getCityCode());
            } else {
                inputTips.requestInputtips(keyword, "");
            }
        } catch (AMapException e) {
            // A failure here is only printed; the listener is not called, so the screen keeps its
            // current state.
            e.printStackTrace();
        }
    }

    public void hideKeyboard() {
        // peekDecorView can be null before the window is built, and the token is null while the
        // view is detached; in either case nothing is hidden.
        View view = getWindow().peekDecorView();
        if (view != null && view.getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // Back behaves like the title back view: in search mode it returns to the map and reports
        // the key as not handled; otherwise it closes as cancelled and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            hideKeyboard();
            if (!inSearchMode) {
                resultIntent = new Intent();
                setResult(Activity.RESULT_CANCELED, resultIntent);
                finish();
                ret = true;
            } else {
                showMapMode();
            }
        } else {
            // Keys other than back get the default handling.
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * Resolves a tapped tip to a point on the background thread, storing it in foundAddress;
     * onResponse then moves the map there.
     */
    private class KeywordSearchTask extends RequestDialogTask {
        public KeywordSearchTask(Context context) {
            super(context);
            setShowOnStart(true);
        }

        @Override
        protected Response sendRequest(Request request) {
            Logger.logInfo("---> to search keyword:" + request.getStringParam("keyword"));
            // The geocode is limited to the area code of the tapped tip, and the address of an
            // earlier search is cleared so the POI fallback below runs when nothing is found.
            GeocodeQuery query = new GeocodeQuery(request.getStringParam("keyword"),
                    request.getStringParam("adcode"));
            List<GeocodeAddress> addressList;
            foundAddress = null;
            try {
                addressList = geocodeSearch.getFromLocationName(query);
            } catch (AMapException e) {
                e.printStackTrace();
                addressList = null;
            }

            // Only the first geocode result is kept.
            if (addressList != null) {
                for (GeocodeAddress address : addressList) {
                    foundAddress = address;
                    break;
                }
            }

            // poi search
            if (foundAddress == null) {
                // Fallback keyword POI search in the city of the last fix, or the fixed fallback
                // code. Only the first hit's point is kept, so the GeocodeAddress built from it
                // has no formatted address, province or city.
                PoiSearch.Query poiQuery = new PoiSearch.Query(request.getStringParam("keyword"), "",
                        lastLocation != null ? lastLocation.getCityCode() : "010");
                poiQuery.setPageSize(20);
                poiQuery.setPageNum(1);
                poiSearch.setQuery(poiQuery);
                PoiResult result;
                try {
                    result = poiSearch.searchPOI();
                } catch (AMapException e) {
                    e.printStackTrace();
                    result = null;
                }

                if (result != null && result.getPois().size() > 0) {
                    PoiItem item = result.getPois().get(0);
                    foundAddress = new GeocodeAddress();
                    foundAddress.setLatLonPoint(item.getLatLonPoint());
                }
            }

            // The outcome travels in the foundAddress field, not in the returned Response;
            // onResponse reads the field.
            return super.sendRequest(request);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            if (foundAddress != null) {
                // Marks the hit for the reverse-geocode that follows the camera move, and turns
                // that lookup back on.
                searchState = 2;
                regeocodeEnabled = true;
                // Switches back to the map before moving the camera. That move ends in
                // onCameraChangeFinish, whose RegeocodeTask then builds the nearby entry from
                // foundAddress.
                showMapMode();
                LatLngBounds bounds = new LatLngBounds.Builder()
                        .include(new LatLng(foundAddress.getLatLonPoint().getLatitude(), foundAddress.getLatLonPoint().getLongitude()))
                        .build();
                aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));
            } else {
                // Neither the geocode nor the POI fallback found the keyword, so the user stays in
                // search mode with an error toast.
                CachedToast.showToastResId(LocationMapChooserActivity.this, R.string.meet_map_query_error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            // As in RegeocodeTask, the finished Response goes straight to onResponse.
            onResponse((Response) o);
        }
    }
}
