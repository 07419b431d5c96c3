/*
 * Shows one fixed target point, taken from the geo_lat, geo_lon and geo_address extras, on an AMap
 * 2D map next to the user's own position. onCreate creates the map view, and initMap with
 * initMyLocation sets up the controls and registers this activity as location source and info
 * window adapter. showTargetMarker moves the single marker and the camera to the target. As
 * location listener, activate starts updates, onLocationChanged passes each fix on to the map and
 * deactivate stops updates on pause. The suppressLocation flag, set when the target is shown and
 * cleared in activate, decides whether fixes reach the map.
 */
package com.lorvofen.wemeet.controller.support;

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

public class LocationActivity extends AbstractMyFragmentActivity implements
        LocationSource, AMapLocationListener, AMap.InfoWindowAdapter {
    private AMap aMap;
    private MapView mapView;
    private UiSettings uiSettings;
    private LocationSource.OnLocationChangedListener locationListener;
    private LocationManagerProxy locationManager;
    private LatLonPoint point;
    private String address;
    /**
     * While true, location fixes are not forwarded to the map.
     */
    private boolean suppressLocation = false;
    private Marker marker;
    private LatLng latLng;
    private TextView backButton;
    private TextView locateButton;
    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }
    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }
    final void showTargetMarker() {
        // From here on, fixes are no longer passed to the map until activate runs again.
        suppressLocation = true;
        // The address extra may be absent, and then the title is null.
        marker.setTitle(address);
        marker.setPosition(latLng);
        marker.showInfoWindow();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // The bounds hold a single point, so the camera centres on the target, with 10 pixels of
        // padding.
        LatLngBounds bounds = builder.include(latLng).build();
        aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));
    }
    private void bindListeners() {
        // The back text closes the screen, and the location text moves the map back to the target.
        backButton.setOnClickListener(new LocateClickListener(this));
        locateButton.setOnClickListener(new TargetClickListener(this));
    }
    private void initMap() {
        aMap = mapView.getMap();
        uiSettings = aMap.getUiSettings();
        aMap.setOnCameraChangeListener(new MapCameraChangeListener(this));
        initMyLocation();
    }
    private void initMyLocation() {
        MyLocationStyle locationStyle = new MyLocationStyle();
        locationStyle.myLocationIcon(BitmapDescriptorFactory
                .fromResource(R.drawable.marker_my_location));
        aMap.setMyLocationStyle(locationStyle);
        // With this activity as location source, the map itself calls activate and deactivate.
        aMap.setLocationSource(this);
        uiSettings.setZoomControlsEnabled(true);
        uiSettings.setZoomGesturesEnabled(true);
        uiSettings.setCompassEnabled(false);
        uiSettings.setMyLocationButtonEnabled(true);
        uiSettings.setScaleControlsEnabled(true);
        uiSettings.setAllGesturesEnabled(true);
        // Turning on the my-location layer makes the map call activate with its listener.
        aMap.setMyLocationEnabled(true);
        // A single marker is created with no position. showTargetMarker places it later, so
        // initMap must run before that method.
        marker = aMap
                .addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.marker_default)));
        aMap.setInfoWindowAdapter(this);
        aMap.animateCamera(CameraUpdateFactory.zoomTo(18));
    }
    @Override
    public void activate(
            LocationSource.OnLocationChangedListener listener) {
        locationListener = listener;
        // Each activation clears the suppression, so new fixes reach the map until the target is
        // shown again.
        suppressLocation = false;
        locationManager = LocationManagerProxy.getInstance(this);
        // The network provider is used when a connection exists, otherwise GPS. Both request
        // updates at most every 2000 ms or every 10 m of movement.
        if (NetUtils.isNetworkAvailable(this)) {
            locationManager.requestLocationUpdates(
                    "lbs", 2000, 10, this);
        } else {
            locationManager.requestLocationUpdates("gps",
                    2000, 10, this);
        }
    }
    @Override
    public void deactivate() {
        // Clearing the listener stops onLocationChanged from forwarding fixes, even if one is
        // still on its way.
        locationListener = null;
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager.destory();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_map_location_activity);
        mapView = (MapView) findViewById(R.id.wemeet_map);
        backButton = (TextView) findViewById(R.id.wowo_about_back);
        locateButton = (TextView) findViewById(R.id.wowo_event_location);
        backButton.setText(getString(R.string.meet_map_title));
        // A MapView must receive the activity's lifecycle calls. This one, and those in onResume,
        // onPause, onDestroy and onSaveInstanceState, pass them on.
        mapView.onCreate(savedInstanceState);
        // If the coordinate extras are missing, they default to 0, so the target becomes latitude
        // 0, longitude 0.
        point = new LatLonPoint(getIntent().getDoubleExtra("geo_lat", 0), getIntent().getDoubleExtra("geo_lon", 0));
        address = getIntent().getStringExtra("geo_address");
        latLng = new LatLng(point.getLatitude(), point.getLongitude());
        // The order matters: initMap creates the marker that showTargetMarker then moves.
        initMap();
        bindListeners();
        showTargetMarker();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }
    @Override
    public void onLocationChanged(Location location) {
    }
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // A fix is forwarded only while the map is listening and suppression is off.
        if (locationListener != null && amapLocation != null && !suppressLocation) {
            locationListener.onLocationChanged(amapLocation);
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        // Location updates stop on every pause.
        deactivate();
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

    /**
     * The title's back text closes the screen.
     */
    static class LocateClickListener implements View.OnClickListener {
        private final LocationActivity activity;

        LocateClickListener(LocationActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.finish();
        }
    }

    /**
     * Moves the map back to the target point.
     */
    static class TargetClickListener implements View.OnClickListener {
        private final LocationActivity activity;

        TargetClickListener(LocationActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.showTargetMarker();
        }
    }

    /**
     * Camera moves need no handling on this screen.
     */
    static class MapCameraChangeListener implements AMap.OnCameraChangeListener {
        private final LocationActivity activity;

        MapCameraChangeListener(LocationActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onCameraChange(CameraPosition position) {
        }

        @Override
        public void onCameraChangeFinish(CameraPosition position) {
        }
    }
}
