/*
 * Lets the user pick a place on an AMap map and hands it back to the caller as Intent extras
 * (poi_city, poi_province, poi_snippet, poi_title, geo_lat, geo_lon). While cameraFollow is set,
 * each finished camera move starts a PoiTask. The task reverse-geocodes the map centre and
 * searches nearby POIs off the UI thread, then fills the list through PoiAdapter. Tapping a row
 * stores that row in resultIntent and moves the camera without searching again. The search button
 * switches to a search mode where Inputtips fills TipAdapter. Picking a tip runs TipSearchTask,
 * which leaves its hit in the shared geocodeAddress field, sets searchState to 2 and moves the
 * camera, so the next PoiTask puts that place in the first row.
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
import android.view.Window;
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
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.widget.MoreListView;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the map's own LocationSource: the map calls activate/deactivate, and AMap location
 * fixes come back through onLocationChanged(AMapLocation), which passes at most one fix per
 * activation to the map.
 */
public class LocationChooserActivity extends Activity implements
        AMapLocationListener, LocationSource {
    /**
     * Caches the row's views in the row's tag, so getView does not call findViewById again when a
     * row is recycled.
     */
    private static class PoiHolder {
        public TextView titleView, addressView;
        public ImageView iconView;
    }

    /**
     * Backs the nearby-place list. items belongs to the adapter; setItems copies the given entries
     * into it, so later changes to the caller's list do not reach the adapter.
     */
    private static class PoiAdapter extends BaseAdapter {
        private List<PoiEntry> items = new ArrayList<PoiEntry>();
        private Context context;

        public PoiAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * With replace true the old rows are dropped first; with false the new rows are appended.
         * For example, 3 rows plus setItems(list of 2, false) gives 5 rows.
         */
        public void setItems(List<PoiEntry> items, boolean replace) {
            if (replace) {
                this.items.clear();
            }
            this.items.addAll(items);

            notifyDataSetChanged();
        }

        /**
         * Walks the list with a running index, so the entry at position is flagged and every other
         * entry is cleared. A position outside the list clears them all. It does not redraw, so
         * the caller must call notifyDataSetChanged to update the check icon.
         */
        public void markSelected(int position) {
            int index = 0;
            for (PoiEntry item : items) {
                if (index++ == position) {
                    item.setSelected(true);
                } else {
                    item.setSelected(false);
                }
            }
        }

        public PoiEntry getPoi(int position) {
            return items.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getPoi(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PoiHolder holder;
            if (convertView == null) {
                holder = new PoiHolder();
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.meet_layout_location_item, null);
                holder.titleView = (TextView) convertView
                        .findViewById(R.id.location_title);
                holder.addressView = (TextView) convertView
                        .findViewById(R.id.location_address);
                holder.iconView = (ImageView) convertView
                        .findViewById(R.id.current_location_img);
                convertView.setTag(holder);
            } else {
                holder = (PoiHolder) convertView.getTag();
            }
            // Hidden first because a recycled row may still show the icon of the row it last
            // displayed; only a selected entry turns it back on below.
            holder.iconView.setVisibility(View.GONE);
            PoiEntry item = getPoi(position);
            if (item != null && item.getTitle() != null) {
                // The nearby row gets a fixed string as its title. Both kinds of row fall back to
                // the title when the snippet is null or empty: snippet "" and title "Main St" show
                // "Main St" as the address.
                if (item.isNearby()) {
                    holder.titleView.setText(R.string.meet_map_nearby);
                    holder.addressView.setText(item.getSnippet() != null
                            && !item.getSnippet().equals("") ? item
                            .getSnippet() : item.getTitle());
                } else {
                    holder.titleView.setText(String.valueOf(item.getTitle()));
                    holder.addressView
                            .setText(item.getSnippet() != null
                                    && !item.getSnippet().equals("") ? item
                                    .getSnippet() : item.getTitle());
                }

                if (item.isSelected()) {
                    holder.iconView.setVisibility(View.VISIBLE);
                }
            }
            // The click listener in initPoiList reads the entry from this tag on the tapped view,
            // not from the adapter.
            convertView.setTag(R.id.location_poi_id, item);
            return convertView;
        }

    }

    /**
     * One list row. nearby marks the row built from the geocoded centre or the chosen tip, and
     * selected drives the check icon. Only selected can change after construction.
     */
    private static class PoiEntry {

        private String snippet, province, city, title;
        private boolean selected, nearby;
        private LatLonPoint point;

        public PoiEntry(boolean nearby, boolean selected, LatLonPoint point,
                String title, String snippet, String province, String city) {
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

        public boolean isNearby() {
            return nearby;
        }

        public String getSnippet() {
            return snippet;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public String getProvince() {
            return province;
        }

        public String getCity() {
            return city;
        }

        public LatLonPoint getPoint() {
            return point;
        }

    }

    /**
     * Backs the search-mode list of input tips, using the same row layout as the place list but
     * without the icon.
     */
    private static class TipAdapter extends BaseAdapter {
        private List<Tip> tips = new ArrayList<Tip>();
        private Context context;

        public TipAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return tips.size();
        }

        /**
         * Unlike PoiAdapter.setItems this does not notify, so callers must call
         * notifyDataSetChanged themselves, as requestTips does.
         */
        public void setTips(List<Tip> items, boolean replace) {
            if (replace) {
                tips.clear();
            }
            tips.addAll(items);
        }

        public Tip getTip(int position) {
            return tips.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getTip(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * A tip with a null name keeps whatever text the recycled view last showed, but it is
         * still tagged below, so it can be tapped.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TipHolder holder;
            if (convertView == null) {
                holder = new TipHolder();
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.meet_layout_location_item, null);
                holder.titleView = (TextView) convertView
                        .findViewById(R.id.location_title);
                holder.addressView = (TextView) convertView
                        .findViewById(R.id.location_address);
                convertView.setTag(holder);
            } else {
                holder = (TipHolder) convertView.getTag();
            }

            Tip tip = getTip(position);
            if (tip != null && tip.getName() != null) {

                holder.titleView.setText(tip.getName());
                holder.addressView.setText(tip.getDistrict());
            }
            // Read back by the tip click listener in initTipList to get the tapped Tip.
            convertView.setTag(R.id.location_search_poi_id, tip);
            return convertView;
        }

    }

    /**
     * Set after the first fix of an activation has been passed to the map; later fixes are dropped
     * until activate resets it.
     */
    private boolean locationFixed = false;
    private boolean searchPending = false;
    /**
     * First fix of the current activation. Its city code scopes POI and tip searches; before any
     * fix it is null and a fixed fallback code or "" is used instead.
     */
    private AMapLocation currentLocation;
    private LocationManagerProxy locationManager;
    private OnLocationChangedListener locationListener;
    private MoreListView poiListView;
    private EditText searchInput;
    private TextView backButton, loadingView;
    private TextView okButton;
    private TextView noDataView;
    private ListView tipListView;
    private RelativeLayout mapContainer, nearbyLayout;
    private MapView mapView;
    private ImageView searchButton;
    private AMap aMap;
    private UiSettings uiSettings;
    private List<PoiEntry> poiList;
    private int pageNum = 1;
    private PoiAdapter poiAdapter;
    private TipAdapter tipAdapter;
    private PoiSearch poiSearch;
    private GeocodeSearch geocodeSearch;
    private LatLonPoint lastSearchPoint;
    private PoiTask poiTask;
    private TipSearchTask tipSearchTask;
    /**
     * The pending answer for the caller. It is null until a row is tapped or a PoiTask returns a
     * nearby row; while null, OK reports RESULT_CANCELED.
     */
    private Intent resultIntent = null;
    private String searchKeyword;
    /**
     * When true, a finished camera move starts a nearby search. A list tap clears it, so moving
     * the camera to the tapped row keeps the current list; a map touch or a found tip sets it
     * again.
     */
    private boolean cameraFollow = true;
    private final int initialValue = 0;
    /**
     * Written on the TipSearchTask worker thread and read by TipSearchTask.onResponse and by the
     * next PoiTask as the place for its first row.
     */
    private GeocodeAddress geocodeAddress;
    /**
     * 2 tells the next PoiTask to build its first row from geocodeAddress; PoiTask sets it back to
     * 1 once it has done that.
     */
    private int searchState = 1;
    /**
     * Name of the last tapped tip, used as the title of the row PoiTask builds from
     * geocodeAddress.
     */
    private String selectedTipName = null;
    /**
     * Picks which set of views is shown, and what the back button, Back key and search button do.
     */
    private boolean searchMode = false;

    /**
     * mapView.onCreate gets the saved state before initMap calls getMap. initPoiList runs before
     * initMap, so poiAdapter already exists when a camera callback starts a PoiTask.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.meet_chat_activity_map_activity);

        mapView = (MapView) findViewById(R.id.wemeet_map);
        poiListView = (MoreListView) findViewById(R.id.wemeet_location);
        searchButton = (ImageView) findViewById(R.id.wowo_search);
        mapContainer = (RelativeLayout) findViewById(R.id.wemeet_map_root);
        backButton = (TextView) findViewById(R.id.wowo_about_back);
        searchInput = (EditText) findViewById(R.id.wemeet_search_keyword);
        tipListView = (ListView) findViewById(R.id.wemeet_location_list);
        noDataView = (TextView) findViewById(R.id.wemeet_location_nodata);
        loadingView = (TextView) findViewById(R.id.wemeet_location_loading);
        nearbyLayout = (RelativeLayout) findViewById(R.id.wemeet_nearby);
        okButton = (TextView) findViewById(R.id.wemeet_ok_btn);

        backButton.setText(R.string.meet_map_title);

        mapView.onCreate(savedInstanceState);
        initPoiList();
        initMap();
        bindListeners();

    }

    /**
     * Hides the map and nearby list and shows the input and the tip list. The search button is
     * moved to the parent's right edge because the OK button it is normally placed beside is
     * hidden here. A fresh TipAdapter is created on each entry, which drops earlier tips.
     */
    private void enterSearchMode() {
        searchMode = true;
        nearbyLayout.setVisibility(View.GONE);
        mapContainer.setVisibility(View.GONE);
        searchInput.setVisibility(View.VISIBLE);
        tipListView.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.GONE);
        okButton.setVisibility(View.GONE);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        lp.setMargins(0, 0, 10, 0);
        searchButton.setLayoutParams(lp);
        tipListView.setVisibility(View.VISIBLE);
        initTipList();

    }

    /**
     * Reverses enterSearchMode and puts the search button back to the left of the OK button. The
     * typed keyword and the tip list are left as they are.
     */
    private void exitSearchMode() {
        searchMode = false;
        searchInput.setVisibility(View.GONE);
        nearbyLayout.setVisibility(View.VISIBLE);
        mapContainer.setVisibility(View.VISIBLE);
        tipListView.setVisibility(View.GONE);
        okButton.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.LEFT_OF, R.id.wemeet_ok_btn);
        lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        lp.setMargins(0, 0, 10, 0);
        searchButton.setLayoutParams(lp);

    }

    private void bindListeners() {
        // Inside search mode, back only returns to the map. Outside it, back ends the screen with
        // RESULT_CANCELED and an empty Intent, whatever was selected.
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();
                if (!searchMode) {
                    resultIntent = new Intent();
                    setResult(RESULT_CANCELED, resultIntent);
                    finish();
                } else {
                    exitSearchMode();
                }
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {

            // One button does two jobs: the first press opens search mode, and later presses read
            // the typed text and request tips for it.
            @Override
            public void onClick(View v) {
                if (searchMode) {
                    hideKeyboard();
                    pageNum = 1;
                    searchKeyword = searchInput.getText().toString();
                    requestTips();
                } else {
                    enterSearchMode();
                }
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Returns whichever resultIntent was set last: a tapped row, or the nearby row
                // from the latest PoiTask.
                if (resultIntent != null) {

                    setResult(RESULT_OK, resultIntent);
                } else {
                    resultIntent = new Intent();
                    setResult(RESULT_CANCELED, resultIntent);
                }
                finish();
            }
        });
    }

    private void initPoiList() {
        poiAdapter = new PoiAdapter(this);
        poiListView.setAdapter(poiAdapter);
        poiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Cleared before the camera move below, so the move to the tapped place does not
                // start a new search that would replace the list.
                cameraFollow = false;
                // Cancels a running search so its late result cannot replace the list or overwrite
                // the choice made here.
                if (poiTask != null) {
                    poiTask.cancel(true);
                }
                PoiEntry entry = (PoiEntry) view
                        .getTag(R.id.location_poi_id);
                resultIntent = new Intent();
                resultIntent.putExtra("poi_city", entry.getCity());
                resultIntent.putExtra("poi_province", entry.getProvince());
                resultIntent.putExtra("poi_snippet", entry.getSnippet());
                resultIntent.putExtra("poi_title", entry.getTitle());
                resultIntent.putExtra("geo_lat", entry.getPoint()
                        .getLatitude());
                resultIntent.putExtra("geo_lon", entry.getPoint()
                        .getLongitude());
                // Bounds holding just the chosen point, which the camera is moved to with 10
                // pixels of padding.
                LatLngBounds bounds = new LatLngBounds.Builder()
                        .include(
                                new LatLng(entry.getPoint().getLatitude(),
                                        entry.getPoint().getLongitude()))
                        .build();
                aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));
                // markSelected does not redraw, so notifyDataSetChanged is needed for the check
                // icon to move to the tapped row.
                poiAdapter.markSelected(position);
                poiAdapter.notifyDataSetChanged();

            }
        });

    }

    /**
     * Finds the address at a map point and the POIs around it. Both lookups are blocking library
     * calls made inside sendRequest; the outcome comes back as a Response, which onResponse
     * applies to the views.
     */
    private class PoiTask extends RequestDialogTask {

        public PoiTask(Context context) {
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
        protected Response sendRequest(Request req) {
            // The "geo" value is the LatLng that searchAt put into the request.
            LatLng location = (LatLng) req.getObjectParam("geo");
            lastSearchPoint = new LatLonPoint(location.latitude,
                    location.longitude);
            // Reverse-geocode within 300 metres of the point, in AMap coordinates. On an
            // AMapException regeocode stays null, and the search continues without a nearby row
            // unless a tip result is waiting.
            RegeocodeQuery query = new RegeocodeQuery(lastSearchPoint, 300,
                    GeocodeSearch.AMAP);
            RegeocodeAddress regeocode;
            try {
                regeocode = geocodeSearch.getFromLocation(query);
            } catch (AMapException e) {
                e.printStackTrace();
                regeocode = null;
            }
            PoiEntry poi = null;
            // A tip search that just finished takes priority. Its place becomes the first row,
            // titled with the tapped tip's name, or with the formatted address when there is no
            // name. searchState goes back to 1, so searches after this one use reverse geocoding
            // again.
            if (searchState == 2 && geocodeAddress != null) {
                searchState = 1;
                poi = new PoiEntry(true, true, geocodeAddress.getLatLonPoint(),
                        selectedTipName != null ? selectedTipName
                                : geocodeAddress.getFormatAddress(),
                        geocodeAddress.getFormatAddress(),
                        geocodeAddress.getProvince(), geocodeAddress.getCity());
            } else if (regeocode != null) {
                poi = new PoiEntry(true, true, query.getPoint(),
                        regeocode.getFormatAddress(),
                        regeocode.getFormatAddress(),
                        regeocode.getProvince(), regeocode.getCity());
            }

            // A local Intent, not the field. It travels in the response and is copied to the field
            // on the UI thread in onResponse.
            Intent resultIntent = null;
            if (poi != null) {
                resultIntent = new Intent();
                resultIntent.putExtra("poi_city", poi.getCity());
                resultIntent.putExtra("poi_province", poi.getProvince());
                resultIntent.putExtra("poi_snippet", poi.getSnippet());
                resultIntent.putExtra("poi_title", poi.getTitle());
                resultIntent.putExtra("geo_lat", poi.getPoint().getLatitude());
                resultIntent.putExtra("geo_lon", poi.getPoint().getLongitude());
            }
            // poiList is rebuilt on the worker thread and read in onResponse; the nearby row,
            // when present, is always first, followed by up to 20 POIs within 500 metres of the
            // searched point.
            List<PoiEntry> poiList = new ArrayList<PoiEntry>();
            if (poi != null) {
                poiList.add(poi);
            }
            PoiSearch.Query poiQuery = new PoiSearch.Query("", "",
                    currentLocation != null ? currentLocation.getCityCode()
                            : "010");// 第一个参数表示搜索字符串，第二个参数表示poi搜索类型，第三个参数表示poi搜索区域（空字符串代表全国）
            poiQuery.setPageSize(20);// 设置每页最多返回多少条poiitem
            poiQuery.setPageNum(1);// 设置查询页码
            poiSearch.setQuery(poiQuery);
            // The POI search is limited to 500 metres around the same point that was
            // reverse-geocoded.
            poiSearch.setBound(new PoiSearch.SearchBound(query.getPoint(), 500));
            PoiResult result = null;
            // Any failure leaves result null. For example, if reverse geocoding succeeds but
            // searchPOI throws, poiList holds just the nearby row, yet onResponse shows the error
            // text because result is null.
            try {
                result = poiSearch.searchPOI();
                if (result != null) {
                    for (PoiItem item : result.getPois()) {
                        poi = new PoiEntry(false, false,
                                item.getLatLonPoint(), item.getTitle(),
                                item.getSnippet(), item.getProvinceName(),
                                item.getCityName());
                        poiList.add(poi);
                    }
                }
            } catch (AMapException e) {
                e.printStackTrace();
            }
            catch (Exception e){
                e.printStackTrace();
            }
            // The response carries three values: the raw PoiResult, whose presence decides success
            // in onResponse, the rows, and the candidate Intent.
            return new Response.Builder().getResponse()
                    .addParam("result", result).addParam("list", poiList)
                    .addParam("intent", resultIntent);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            poiListView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        }

        @Override
        protected void onResponse(Response result) {
            super.onResponse(result);
            poiListView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            PoiResult pois = (PoiResult) result.getObjectParam("result");
            poiList = (List<PoiEntry>) result.getObjectParam("list");
            Intent intent = (Intent) result.getObjectParam("intent");
            if (intent != null) {
                resultIntent = intent;
            }
            if (pois != null) {

                // On success the rows replace the old list, and it scrolls back to the top so the
                // nearby row is visible.
                poiAdapter.setItems(poiList, true);
                poiAdapter.notifyDataSetChanged();
                poiListView.setSelectionFromTop(0, 0);
            } else {
                // On failure the adapter keeps its old rows and the error text is shown. The
                // poiList field has already been replaced above.
                loadingView.setText(R.string.meet_location_error);
                loadingView.setVisibility(View.VISIBLE);
            }

        }

        @Override
        protected void onPostExecute(Object result) {
            // Routes completion straight to onResponse so the list and loading views are updated
            // on the UI thread.
            onResponse((Response) result);
        }

    }

    /**
     * Cancels the previous search so only the newest camera position fills the list. Each search
     * builds a new task instead of reusing one.
     */
    private void searchAt(LatLng location) {
        if (poiTask != null) {
            poiTask.cancel(true);
        }
        poiTask = new PoiTask(this);
        poiTask.execute(new Request()
                .addParam("geo", location));
    }

    /**
     * 初始化地图
     */
    private void initMap() {
        aMap = mapView.getMap();
        uiSettings = aMap.getUiSettings();
        // Any touch on the map turns following back on, so panning after a row tap resumes nearby
        // searches.
        aMap.setOnMapTouchListener(new AMap.OnMapTouchListener() {
            @Override
            public void onTouch(MotionEvent event) {
                cameraFollow = true;
            }
        });
        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {

            @Override
            public void onCameraChangeFinish(CameraPosition position) {
                if (cameraFollow) {
                    searchAt(position.target);
                }
            }

            @Override
            public void onCameraChange(CameraPosition position) {
            }
        });
        configureMap();
    }

    /**
     * 设置一些amap的属性
     */
    private void configureMap() {
        MyLocationStyle style = new MyLocationStyle();
        style.myLocationIcon(BitmapDescriptorFactory
                .fromResource(R.drawable.marker_my_location));
        // 设置小蓝点的图标
        aMap.setMyLocationStyle(style);
        // Makes the map call this activity's activate/deactivate once setMyLocationEnabled(true)
        // below turns on the my-location layer.
        aMap.setLocationSource(this);// 设置定位监听
        uiSettings.setZoomControlsEnabled(true);
        uiSettings.setZoomGesturesEnabled(true);
        uiSettings.setCompassEnabled(false);
        // 设置定位按钮是否显示
        uiSettings.setMyLocationButtonEnabled(true);
        // 设置比例尺是否显示
        uiSettings.setScaleControlsEnabled(true);

        uiSettings.setAllGesturesEnabled(true);

        aMap.setMyLocationEnabled(true);
        aMap.animateCamera(CameraUpdateFactory.zoomTo(18));
        // Both searchers are shared by PoiTask and TipSearchTask and are called synchronously
        // inside their sendRequest.
        geocodeSearch = new GeocodeSearch(this);
        poiSearch = new PoiSearch(this, null);
    }

    /**
     * The platform Location callbacks do nothing; fixes arrive through the AMapLocation overload
     * below.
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
    public void onLocationChanged(AMapLocation location) {
        // Only the first fix after activate is stored and shown. Later fixes are ignored until the
        // next activate, so currentLocation and the location dot keep the first fix.
        if (locationListener != null && location != null && !locationFixed) {
            currentLocation = location;
            locationListener.onLocationChanged(location);
            locationFixed = true;
        }
    }

    @Override
    public void activate(OnLocationChangedListener listener) {
        // Resets locationFixed, so each activation, such as the one after the screen resumes,
        // takes one new fix.
        this.locationListener = listener;
        locationFixed = false;
        locationManager = LocationManagerProxy.getInstance(this);
        // Uses the "lbs" provider when a network is available. Otherwise it shows a toast and uses
        // "gps". In both cases updates are asked for every 2000 ms or 10 metres.
        if (NetUtils.isNetworkAvailable(this)) {
            locationManager.requestLocationUpdates("lbs", 2000, 10, this);
        } else {
            CachedToast.showToastResId(this, R.string.meet_net_error, Toast.LENGTH_SHORT).show();
            locationManager.requestLocationUpdates(
                    "gps", 2000, 10, this);
        }

    }

    @Override
    public void deactivate() {
        // The listener is cleared first, so a fix that arrives late fails the null check in
        // onLocationChanged; then updates are stopped and the manager is released.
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
        // Besides pausing the map, this stops location updates and cancels both searches, so none
        // of them keeps running once the screen is paused.
        super.onPause();
        mapView.onPause();
        deactivate();
        if (poiTask != null) {
            poiTask.cancel(true);
        }
        if (tipSearchTask != null) {
            tipSearchTask.cancel(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // MapView requires its lifecycle calls to be passed on, including saving its state with
        // the activity's state.
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    /**
     * Turns a tapped tip into a map position. It geocodes the tip's name within the tip's adcode
     * and falls back to a keyword POI search. The answer is left in geocodeAddress, and onResponse
     * moves the map to it.
     */
    private class TipSearchTask extends RequestDialogTask {

        public TipSearchTask(Context context) {
            super(context);
            setShowOnStart(true);
        }

        @Override
        protected Response sendRequest(Request req) {
            Logger.logInfo("---> to search keyword:"
                    + req.getStringParam("keyword"));
            GeocodeQuery query = new GeocodeQuery(req.getStringParam("keyword"),
                    req.getStringParam("adcode"));
            List<GeocodeAddress> geocodeAddressList;
            geocodeAddress = null;
            try {
                geocodeAddressList = geocodeSearch
                        .getFromLocationName(query);
            } catch (AMapException e) {
                e.printStackTrace();
                geocodeAddressList = null;
            }
            if (geocodeAddressList != null) {
                // Takes the first geocode hit and stops; an empty list leaves geocodeAddress null.
                for (GeocodeAddress address : geocodeAddressList) {
                    geocodeAddress = address;
                    Logger.logInfo("--->address:" + address.getFormatAddress());
                    break;
                }
            }
            // geocodeAddress is cleared at the start of each search, so this POI fallback runs
            // whenever the geocoder returns nothing.
            if (geocodeAddress == null) {
                PoiSearch.Query poiQuery = new PoiSearch.Query(
                        req.getStringParam("keyword"),
                        "",
                        currentLocation != null ? currentLocation.getCityCode()
                                : "010");// 第一个参数表示搜索字符串，第二个参数表示poi搜索类型，第三个参数表示poi搜索区域（空字符串代表全国）
                poiQuery.setPageSize(20);// 设置每页最多返回多少条poiitem
                poiQuery.setPageNum(1);// 设置查询页码
                poiSearch.setQuery(poiQuery);
                PoiResult result = null;
                try {
                    result = poiSearch.searchPOI();
                } catch (AMapException e) {
                    e.printStackTrace();
                }
                // The fallback takes the first POI and sets only its point on a new
                // GeocodeAddress. No results, or an exception, leave geocodeAddress null.
                if (result != null) {
                    if (result.getPois().size() > 0) {
                        PoiItem poi = result.getPois().get(0);
                        geocodeAddress = new GeocodeAddress();
                        geocodeAddress.setLatLonPoint(poi.getLatLonPoint());
                    }
                }
            }
            // The real result travels through the geocodeAddress field, not the response, which
            // onResponse reads.
            return super.sendRequest(req);
        }

        @Override
        protected void onResponse(Response object) {
            super.onResponse(object);
            if (geocodeAddress != null) {
                searchState = 2;
                cameraFollow = true;
                exitSearchMode();
                LatLngBounds bounds = new LatLngBounds.Builder()
                        .include(
                                new LatLng(geocodeAddress.getLatLonPoint()
                                        .getLatitude(), geocodeAddress
                                        .getLatLonPoint().getLongitude()))
                        .build();
                aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));
            } else {
                CachedToast.showToastResId(LocationChooserActivity.this, R.string.meet_map_query_error, Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        protected void onPostExecute(Object result) {
            onResponse((Response) result);
        }

    }

    /**
     * Each tap records the tip's name as the title for the next nearby row and cancels any tip
     * lookup still running, so only the newest tap moves the map.
     */
    private void initTipList() {
        tipAdapter = new TipAdapter(this);
        tipListView.setAdapter(tipAdapter);
        tipListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {

                Tip tip = (Tip) view
                        .getTag(R.id.location_search_poi_id);
                selectedTipName = tip.getName();
                if (tipSearchTask != null) {
                    tipSearchTask.cancel(true);
                }
                tipSearchTask = new TipSearchTask(LocationChooserActivity.this);
                tipSearchTask.execute(new Request().addParam("keyword",
                        selectedTipName).addParam("adcode",
                        tip.getAdcode()));

            }
        });

    }

    /**
     * Shows the tip list and hides the no-data text.
     */
    private void showTipResults() {
        tipListView.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.GONE);
    }

    /**
     * Replaces the tip list with the no-data text.
     */
    private void showNoResults() {
        tipListView.setVisibility(View.GONE);
        noDataView.setText(R.string.meet_moment_nodata_location);
        noDataView.setVisibility(View.VISIBLE);
    }

    /**
     * Asks for input tips for the current keyword. The answer arrives later in the listener, not
     * as a return value. Tips are scoped to the current city code, or to "" before the first fix.
     */
    private void requestTips() {
        Logger.logInfo("--->search keyword:" + searchKeyword + "-->"
                + pageNum + "-->" + searchPending);

        Inputtips inputtips = new Inputtips(this,
                new Inputtips.InputtipsListener() {

                    @Override
                    public void onGetInputtips(List list, int rCode) {

                        // rCode 0 with tips replaces the list. rCode 0 with no tips, or any other
                        // code, shows the no-data text. If requestInputtips throws, the exception
                        // is only printed and the previous list stays on screen.
                        if (rCode == 0) {// 正确返回
                            // 解析result获取提示语
                            List<Tip> tips = new ArrayList<Tip>();
                            for (int i = 0; i < list.size(); i++) {
                                tips.add((Tip) list.get(i));
                            }
                            if (tips.size() > 0) {
                                tipAdapter.setTips(tips, true);
                                tipAdapter.notifyDataSetChanged();
                                showTipResults();
                            } else {
                                showNoResults();
                            }

                        } else {
                            showNoResults();

                        }

                    }
                });
        try {
            if (currentLocation != null) {
                inputtips.requestInputtips(searchKeyword,
                        currentLocation.getCityCode());
            } else {
                inputtips.requestInputtips(searchKeyword, "");
            }
        } catch (AMapException e) {
            e.printStackTrace();
        }

    }

    /**
     * peekDecorView returns null until the window's decor exists, and the token check makes sure
     * the view is attached before the input method is asked to hide the keyboard.
     */
    public void hideKeyboard() {

        // 隐藏软键盘
        Window wwindow = getWindow();
        View wView = wwindow.peekDecorView();
        if (wView != null && wView.getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(wView.getWindowToken(), 0);
        }

    }

    /**
     * Back behaves like the on-screen back button: in search mode it returns to the map; otherwise
     * it ends the screen with RESULT_CANCELED. Every other key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            hideKeyboard();
            if (!searchMode) {
                result = true;
                resultIntent = new Intent();
                setResult(RESULT_CANCELED, resultIntent);
                finish();
            } else {
                exitSearchMode();
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Tip rows use the same layout as place rows, but only the two text views are cached; the icon
     * keeps its visibility from the layout.
     */
    private static class TipHolder {
        public TextView titleView, addressView;
    }

}
