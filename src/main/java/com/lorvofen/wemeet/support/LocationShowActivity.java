/*
 * Shows one place, given as latitude, longitude and address in the intent extras, on an AMap 2D
 * map with a marker whose info window carries the address. The activity also acts as the map's
 * LocationSource, so it can draw the device's own position. onCreate builds the map, creates the
 * marker, wires up the two text views and then centres the map on the place. AMap location updates
 * reach onLocationChanged(AMapLocation) and are forwarded to the map's listener only while
 * suppressLocation is false; moveToEventLocation sets the flag and activate clears it. MapView
 * lifecycle calls are forwarded from the matching activity callbacks.
 */
package com.lorvofen.wemeet.support;

import android.location.Location;
import android.os.Bundle;
import android.view.View;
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
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.ui.AbstractMyFragmentActivity;
import com.lorvofen.wemeet.utils.NetUtils;

public class LocationShowActivity extends AbstractMyFragmentActivity implements AMapLocationListener, AMap.InfoWindowAdapter, LocationSource {

    private MapView mapView;
    private AMap aMap;
    private UiSettings uiSettings;

    private TextView backView;

    private TextView locationView;

    private OnLocationChangedListener listener;

    private LocationManagerProxy locationManager;
    private String address;
    private LatLonPoint point;
    private Marker marker;
    private LatLng latLng;

    /**
     * Blocks forwarding of device fixes once the view has been centred on the given place, so the
     * blue dot does not update until the map activates this location source again.
     */
    private boolean suppressLocation = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.meet_chat_activity_map_location_activity);
        mapView = (MapView) findViewById(R.id.wemeet_map);
        backView = (TextView) findViewById(R.id.wowo_about_back);
        locationView = (TextView) findViewById(R.id.wowo_event_location);
        backView.setText(getString(R.string.meet_map_title));

        // MapView needs its own onCreate, fed the saved state, before initMap calls getMap.
        mapView.onCreate(savedInstanceState);


        // Missing extras default to 0, so without coordinates the marker lands at latitude 0,
        // longitude 0, and a missing address leaves the marker title null.
        point = new LatLonPoint(getIntent().getDoubleExtra("geo_lat", 0), getIntent().getDoubleExtra("geo_lon", 0));
        address = getIntent().getStringExtra("geo_address");
        latLng = new LatLng(point.getLatitude(), point.getLongitude());

        // initMap must run before moveToEventLocation, because configureMap creates the marker
        // that moveToEventLocation moves.
        initMap();
        bindClickListeners();

        moveToEventLocation();


    }

    private void moveToEventLocation() {
        // Set first, so that fixes arriving while the camera moves are not forwarded. This runs at
        // start-up and again on every tap of locationView.
        suppressLocation = true;
        marker.setTitle(address);
        marker.setPosition(latLng);
        marker.showInfoWindow();
        // A bounds built from a single point has equal corners, so newLatLngBounds with 10 px
        // padding centres the camera on latLng.
        LatLngBounds bounds = new LatLngBounds.Builder().include(latLng).build();
        aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));
    }

    private void bindClickListeners() {
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LocationShowActivity.this.finish();
            }
        });
        locationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveToEventLocation();
            }
        });
    }

    private void initMap() {

        aMap = mapView.getMap();
        uiSettings = aMap.getUiSettings();
        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {

            }
        });

        configureMap();


    }

    private void configureMap() {

        MyLocationStyle style = new MyLocationStyle();
        style.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_my_location));
        aMap.setMyLocationStyle(style);

        // Registering this activity as the location source and then enabling the my-location layer
        // below makes the map call activate with its listener.
        aMap.setLocationSource(this);
        uiSettings.setZoomControlsEnabled(true);
        uiSettings.setZoomGesturesEnabled(true);
        uiSettings.setCompassEnabled(false);
        uiSettings.setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
        uiSettings.setScaleControlsEnabled(true);// 设置是否显示比例尺控件
        uiSettings.setAllGesturesEnabled(true);
        aMap.setMyLocationEnabled(true);

        // The marker starts with no position or title; moveToEventLocation supplies both.
        marker = aMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_default)));

        // Because both adapter methods return null, the map falls back to its default info window,
        // which shows the title set in moveToEventLocation.
        aMap.setInfoWindowAdapter(this);


        aMap.animateCamera(CameraUpdateFactory.zoomTo(18));

    }

    /**
     * This plain Location overload and the three provider callbacks below do nothing; only the
     * AMapLocation overload forwards fixes to the map.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public View getInfoWindow(Marker marker) {


        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {

        return null;
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        // Forwarding needs both a listener from activate and a non-null fix. After deactivate the
        // listener is null, so late fixes are dropped.
        if (listener != null && location != null && !suppressLocation) {
            listener.onLocationChanged(location);// 显示系统小蓝点
        }
    }

    @Override
    public void activate(OnLocationChangedListener listener) {
        this.listener = listener;
        // Clearing the flag here lets fixes through again whenever the map reactivates this
        // source, even after moveToEventLocation has suppressed them.
        suppressLocation = false;
        locationManager = LocationManagerProxy.getInstance(this);
        // network positioning when a connection is available, GPS otherwise
        if (NetUtils.isNetworkAvailable(this)) {
            // Updates are requested at most every 2000 ms and after at least 10 m of movement,
            // with this activity as the callback.
            locationManager.requestLocationUpdates(
                    "lbs", 2000, 10, this);
        } else {
            locationManager.requestLocationUpdates(
                    "gps", 2000, 10, this);
        }
    }

    @Override
    public void deactivate() {
        listener = null;
        if (locationManager != null) {
            // Stops updates before releasing the proxy. This runs both when the map deactivates
            // the source and from onPause.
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
        // Deactivating on pause stops location requests while the screen is hidden.
        deactivate();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Lets MapView write its own state into the bundle that onCreate later passes back to
        // mapView.onCreate.
        mapView.onSaveInstanceState(bundle);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }
}
