/*
 * Runs the place chooser with no network: AMap's map is kept offline, HTTP and HTTPS traffic is
 * sent through proxies at a local port, and both location permissions are granted. The network and
 * GPS providers are enabled with the same last-known fix. The chooser is built with chat extras
 * and the main looper is idled. The map's own location must then match the fix, and the OK button
 * must finish the activity with a cancelled result.
 */
package com.lorvofen.wemeet.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.MapsInitializer;
import com.lorvofen.wemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * Picking a place to send, offline (the place search is AMap's cloud): the device's fix becomes
 * the map's own position, and OK before any place is picked sends nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationMapChooserActivityTest {

	@Test
	public void deviceFixIsShownAndNothingPickedSendsNothing() {
		MapsInitializer.setNetworkEnable(false); // the map library stays off the network here
		// and the search SDK's cloud calls go to a closed port on this machine
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "9");
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "9");
		Application app = RuntimeEnvironment.getApplication();
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		ShadowLocationManager device = Shadows.shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		// The same fix is set on both providers, so the check holds whichever provider the chooser
		// reads.
		for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
			device.setProviderEnabled(provider, true);
			Location fix = new Location(provider);
			fix.setLatitude(31.2304);
			fix.setLongitude(121.4737);
			fix.setTime(System.currentTimeMillis());
			device.setLastKnownLocation(provider, fix);
		}

		Activity chooser = Robolectric.buildActivity(LocationMapChooserActivity.class, new Intent()
				.putExtra("chat_type", 1).putExtra("from_uid", 7L).putExtra("target_id", 8)).setup().get();
		// Runs the work the chooser posted while starting, before the map's location is read.
		ShadowLooper.idleMainLooper();

		Location mine = ((MapView) chooser.findViewById(R.id.wemeet_map)).getMap().getMyLocation();
		assertNotNull(mine);
		// A tolerance of 1e-6 degrees allows for floating-point conversion as the fix passes into
		// the map.
		assertEquals(31.2304, mine.getLatitude(), 1e-6);
		assertEquals(121.4737, mine.getLongitude(), 1e-6);

		chooser.findViewById(R.id.wemeet_ok_btn).performClick();
		ShadowActivity shadow = Shadows.shadowOf(chooser);
		assertTrue(chooser.isFinishing());
		// A cancelled result with no geo_lat extra shows that pressing OK with nothing picked
		// returns no place.
		assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
		assertFalse(shadow.getResultIntent().hasExtra("geo_lat"));
	}
}
