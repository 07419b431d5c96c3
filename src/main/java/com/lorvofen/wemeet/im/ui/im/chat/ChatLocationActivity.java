/*
 * Shows a map with one marker at the location passed in the intent extras geo_lat, geo_lon and
 * geo_address. The activity also acts as the map's location source for the user's own position.
 * onCreate reads the extras, builds the map settings and the marker, then centres the camera on
 * the marker. The suppressLocation flag ties focusMarker to the location flow. focusMarker sets
 * it, and activate clears it. While it is set, fixes from the location manager are not passed on
 * to the map.
 */
package com.lorvofen.wemeet.im.ui.im.chat;

import android.app.Activity;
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
import com.lorvofen.wemeet.utils.NetUtils;

public class ChatLocationActivity extends Activity implements
        AMapLocationListener, AMap.InfoWindowAdapter, LocationSource {


    private AMap map;
    private MapView mapView;

    private LatLonPoint point;
    private String address;

    private LatLng latLng;
    private Marker marker;

    private LocationSource.OnLocationChangedListener locationListener;
    private LocationManagerProxy locationManager;
    /**
     * Set by focusMarker and cleared by activate; while true, onLocationChanged drops incoming
     * fixes.
     */
    private boolean suppressLocation = false;

    private TextView backButton, locationButton;

    private UiSettings uiSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setContentView(R.layout.meet_chat_activity_chat_map_location_activity);
        super.onCreate(savedInstanceState);
        mapView = (MapView) findViewById(R.id.wemeet_chat_map);

        backButton = (TextView) findViewById(R.id.wowo_about_back);
        locationButton = (TextView) findViewById(R.id.wowo_chat_location);

        backButton.setText(getString(R.string.meet_map_title));

        mapView.onCreate(savedInstanceState);
        // Missing extras default to 0, which puts the marker at latitude 0, longitude 0.
        point = new LatLonPoint(getIntent().getDoubleExtra("geo_lat", 0f),
                getIntent().getDoubleExtra("geo_lon", 0f));
        address = getIntent().getStringExtra("geo_address");

        latLng = new LatLng(point.getLatitude(), point.getLongitude());

        // initMap must run before focusMarker, because it creates the map and the marker that
        // focusMarker uses.
        initMap();
        bindButtons();
        focusMarker();
    }

    private void focusMarker() {
        // Stops forwarding location fixes so the camera stays on the marker.
        suppressLocation = true;
        marker.setTitle(address);
        marker.setPosition(latLng);
        marker.showInfoWindow();
        // The bounds hold a single point, so the camera centres on the marker with 10 px of
        // padding.
        LatLngBounds latLngBounds = new LatLngBounds.Builder().include(latLng).build();
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 10));
    }

    private void bindButtons() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-centres on the marker and turns off forwarding of the user's location again.
                ChatLocationActivity.this.focusMarker();
            }
        });
    }

    /**
     * 初始化AMap对象
     */
    private void initMap() {
        map = mapView.getMap();
        uiSettings = map.getUiSettings();
        map.setOnCameraChangeListener(new com.amap.api.maps2d.AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
            }

            @Override
            public void onCameraChange(CameraPosition position) {
            }
        });
        setupMapUi();

    }

    private void setupMapUi() {
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_my_location));
        map.setMyLocationStyle(myLocationStyle);
        // With this activity as location source, the map calls activate to start locating and
        // deactivate to stop.
        map.setLocationSource(this);

        uiSettings.setZoomControlsEnabled(true);//显示缩放按钮
        uiSettings.setZoomGesturesEnabled(true);//支持缩放手势控制
        uiSettings.setCompassEnabled(false);//不显示指南针
        uiSettings.setMyLocationButtonEnabled(true);//显示定位层并且可点击
        uiSettings.setScaleControlsEnabled(true);//显示比例尺
        uiSettings.setAllGesturesEnabled(true);//设置允许所有手势
        map.setMyLocationEnabled(true);//可触发定位并显示当前位置

        // The marker is created with no title or position; focusMarker fills both in.
        marker = map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_default)));
        map.setInfoWindowAdapter(this);
        // This animated zoom is issued before the moveCamera call in focusMarker.
        map.animateCamera(CameraUpdateFactory.zoomTo(18));
    }

    /**
     * These android.location callbacks do nothing; only the AMapLocation overload forwards fixes.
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
        if (locationListener != null && location != null) {
           if (!suppressLocation) locationListener.onLocationChanged(location);
        }
    }

    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        this.locationListener = listener;
        suppressLocation = false;
        locationManager = LocationManagerProxy.getInstance(this);
        if (NetUtils.isNetworkAvailable(this)) {
            // Uses "lbs" when a network is available and "gps" otherwise, requesting updates every
            // 2000 ms or 10 m of movement.
            locationManager.requestLocationUpdates(
                    "lbs", 2000, 10, this);
        } else {
            locationManager.requestLocationUpdates(
                    "gps", 2000, 10, this);
        }
    }

    /**
     * 停止定位
     */
    @Override
    public void deactivate() {
        // Dropping the listener stops forwarding even if a fix arrives before the updates are
        // removed.
        locationListener = null;
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager.destory();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MapView needs these lifecycle calls forwarded from the activity.
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        // Location updates stop whenever the activity is paused.
        deactivate();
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

    @Override
    public View getInfoContents(Marker marker) {
        // Returning null from both adapter methods leaves the map to draw its default info window
        // with the marker title.
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

}
