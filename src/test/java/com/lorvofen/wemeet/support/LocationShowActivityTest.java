/*
 * Opens the place viewer with latitude, longitude and address extras while the map library is
 * offline, idles the main looper, and reads back the markers on the map screen. Exactly one marker
 * must carry the address as its title, sit at the given coordinates and have its info window open.
 */
package com.lorvofen.wemeet.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.MapsInitializer;
import com.amap.api.maps2d.model.Marker;
import com.lorvofen.wemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** Viewing a sent place: the map marks it with its address. */
@RunWith(RobolectricTestRunner.class)
public class LocationShowActivityTest {

	@Test
	public void placeIsMarkedWithItsAddress() {
		MapsInitializer.setNetworkEnable(false); // the map library stays off the network here
		LocationShowActivity screen = Robolectric.buildActivity(LocationShowActivity.class, new Intent()
				.putExtra("geo_lat", 31.2304).putExtra("geo_lon", 121.4737).putExtra("geo_address", "People's Square")).setup().get();
		ShadowLooper.idleMainLooper();

		// The list covers the markers on the map screen, so a count of one also shows that no
		// other marker was added.
		List<Marker> markers = ((MapView) screen.findViewById(R.id.wemeet_map)).getMap().getMapScreenMarkers();
		assertEquals(1, markers.size());
		Marker place = markers.get(0);
		assertEquals("People's Square", place.getTitle());
		assertEquals(31.2304, place.getPosition().latitude, 1e-6);
		assertEquals(121.4737, place.getPosition().longitude, 1e-6);
		assertTrue(place.isInfoWindowShown());
	}
}
