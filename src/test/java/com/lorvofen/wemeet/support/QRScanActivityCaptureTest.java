/*
 * Robolectric tests check that the QR scan screen decodes a card from a camera preview frame and
 * starts the matching screen. scan() draws the card's text as a QR code into the luminance part of
 * a frame buffer and sizes the shadow camera's preview to match. It also gives the scan beep media
 * info, builds the activity and passes the frame straight to its preview callback. The started
 * intent is then read back. A user card holding a registered uid opens the add-friend page, and
 * cards whose text is not a number open the browser.
 */
package com.lorvofen.wemeet.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lorvofen.wemeet.base.ui.account.SearchFriendAddActivity;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.qrcode.Param;
import com.lorvofen.wemeet.preference.WeMeetApplication;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;

import stubserver.BackendServer;

/** A user's QR card seen by the camera preview opens that user's page for adding them as a friend. */
@RunWith(RobolectricTestRunner.class)
public class QRScanActivityCaptureTest {

	@BeforeClass
	public static void startBackend() throws Exception {
		BackendServer.start();
	}

	@AfterClass
	public static void stopBackend() {
		BackendServer.stop();
	}

	@Test
	public void scannedUserCardOpensAddFriendPage() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		// Moon is registered only to get a real uid; Sun, who logs in next, is the one scanning.
		User moon = Users.register(app, "13800000321", "Moon");
		Users.logIn(app, "13800000322", "Sun");
		Param card = new Param();
		card.setType(Param.TYPE_USER_CARD);
		// The card carries the uid as decimal text.
		card.setResult(String.valueOf(moon.getUid()));

		Intent opened = scan(card);
		assertNotNull(opened);
		assertEquals(SearchFriendAddActivity.class.getName(), opened.getComponent().getClassName());
	}

	@Test
	public void userCardWithoutNumberOpensAsLink() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		Users.logIn(app, "13800000323", "Star");
		Param card = new Param();
		card.setType(Param.TYPE_USER_CARD);
		card.setResult("moon");

		// the card's text is no uid, so it is handled as the plain link it is
		Intent opened = scan(card);
		assertNotNull(opened);
		assertEquals(BrowserActivity.class.getName(), opened.getComponent().getClassName());
		// The browser gets the card's whole text as its data, unchanged.
		assertEquals(card.toString(), opened.getDataString());
	}

	@Test
	public void groupCardWithoutNumberOpensAsLink() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		Users.logIn(app, "13800000324", "Comet");
		Param card = new Param();
		card.setType(Param.TYPE_GROUP_CARD);
		card.setResult("moon");

		// the group card's text is no group id, so it is handled as the plain link it is
		Intent opened = scan(card);
		assertNotNull(opened);
		assertEquals(BrowserActivity.class.getName(), opened.getComponent().getClassName());
	}

	/** Shows the card to the scanner as a QR code in a preview frame; returns the screen it opens. */
	private static Intent scan(Param card) throws Exception {
		// a landscape 640x480 preview frame (its Y plane) with the card in the middle of the viewfinder
		int width = 640, height = 480;
		// The buffer is 640 * 480 * 3 / 2 = 460800 bytes: 307200 luminance bytes followed by
		// 153600 chroma bytes, which are left at zero.
		byte[] frame = new byte[width * height * 3 / 2];
		// Only the luminance bytes are set to white (255), giving the code a light background.
		Arrays.fill(frame, 0, width * height, (byte) 255);
		// The matrix is 240x240, and get(x, y) is true for each dark module.
		BitMatrix qr = new QRCodeWriter().encode(card.toString(), BarcodeFormat.QR_CODE, 240, 240);
		for (int y = 0; y < 240; y++) {
			for (int x = 0; x < 240; x++) {
				if (qr.get(x, y)) {
					// Dark modules become luminance 0, placed in columns 250 to 489 and rows 150
					// to 389, inside the 640x480 frame.
					frame[(150 + y) * width + 250 + x] = 0;
				}
			}
		}
		// The callback is handed this camera, so its preview size is set to the frame buffer's
		// dimensions.
		Camera camera = Camera.open();
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPreviewSize(width, height);
		camera.setParameters(parameters);

		// the host plays the scan beep (raw/beep.wav) as a 0.2 s sound
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		QRScanActivityCapture scan = Robolectric.buildActivity(QRScanActivityCapture.class).setup().get();
		// The frame goes directly to the activity's callback field; no real preview delivery is
		// involved.
		scan.previewCallback.onPreviewFrame(frame, camera);

		return Users.nextStarted(scan);
	}
}
