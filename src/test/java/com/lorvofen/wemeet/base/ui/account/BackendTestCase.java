package com.lorvofen.wemeet.base.ui.account;

import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.support.Users;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import stubserver.BackendServer;

/** The backend replacement runs for each test class; each test has the app of its own host. */
public abstract class BackendTestCase {

	protected static BackendServer server;
	protected WeMeetApplication app;

	@BeforeClass
	public static void startBackend() throws Exception {
		// Kept so that subclasses can reach the stub's ports, such as its stream port.
		server = BackendServer.start();
	}

	@AfterClass
	public static void stopBackend() {
		BackendServer.stop();
	}

	@Before
	public void takeApplication() {
		app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		// Each test starts from its own stores instead of what earlier tests left behind.
		Users.freshStores();
	}
}
