/*
 * Checks under Robolectric that the running application is WeMeetApplication and that its static
 * settings match its resources: the app name, the server port from the integer resource, and an
 * HTTP API host on the loopback address.
 */
package com.lorvofen.wemeet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorvofen.wemeet.preference.WeMeetApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The manifest's application class starts in its host and reads its settings from the resources. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {

	@Test
	public void applicationStartsWithItsSettings() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof WeMeetApplication);
		assertEquals("WeMeet", RuntimeEnvironment.getApplication().getString(R.string.app_name));
		assertEquals(RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.serverPort),
				WeMeetApplication.serverPort);
		assertTrue(WeMeetApplication.apiHttpHost.startsWith("http://127.0.0.1:"));
	}
}
