/*
 * Exercises the family QR card screen under Robolectric, with one stub backend per class and fresh
 * local stores for each test. newFamily logs a user in and saves a backend-created family with
 * that user as creator. openCard launches the card for that family and polls the main looper until
 * the loading view is gone. One test decodes the drawn bitmap with ZXing and parses the text with
 * Param. Another saves the card from the more-dialog and checks the copy in the message directory.
 * A third launches the screen with no extras and expects it to finish.
 */
package com.lorvofen.wemeet.im.ui.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.api.GroupApi;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.core.entity.qrcode.Param;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.support.Users;
import com.lorvofen.wemeet.utils.FileUtils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubserver.BackendServer;

/** The family's QR card: generated in the background, it reads back as the family's group card; saving copies it to the pictures; with no group the screen closes. */
@RunWith(RobolectricTestRunner.class)
public class GroupQRCardActivityTest {

	@Before
	public void openFreshStores() {
		Users.freshStores();
	}

	@BeforeClass
	public static void startBackend() throws Exception {
		BackendServer.start();
	}

	@AfterClass
	public static void stopBackend() {
		BackendServer.stop();
	}

	@Test
	public void cardCodesTheFamilyAsGroupCard() throws Exception {
		Group family = newFamily("13800000331", "Cara");
		Activity card = openCard(family);
		View loading = card.findViewById(R.id.wowo_qrcard_loading);
		// openCard stops waiting after ten seconds even if loading is still visible, so this
		// assertion is what fails on a timeout.
		assertEquals(View.GONE, loading.getVisibility());
		BitmapDrawable drawn = (BitmapDrawable) card.findViewById(R.id.wowo_group_qrcard).getBackground();
		Bitmap qr = drawn.getBitmap();
		// getPixels fills a row-major ARGB array whose stride equals the width, which is the
		// layout RGBLuminanceSource reads. A 300 by 300 bitmap, for example, gives 90000 ints.
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		// HybridBinarizer turns the luminance into black and white before QRCodeReader decodes it;
		// decode throws if it finds no code, which fails the test.
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
		// The decoded text must parse back into a Param whose type marks a group card, whose
		// result is the family's gid as a decimal string and whose group type is 0.
		Param param = Param.parse(text);
		assertNotNull(param);
		assertEquals(Param.TYPE_GROUP_CARD, param.getType());
		assertEquals(String.valueOf(family.getGid()), param.getResult());
		assertEquals(0, param.getGtype());
	}

	@Test
	public void savedCardIsCopiedToPictures() throws Exception {
		Activity card = openCard(newFamily("13800000332", "Cody"));
		// The more button opens a dialog, and its save row is found inside the latest dialog's
		// decor view.
		card.findViewById(R.id.wemeet_group_qrcard_more).performClick();
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(R.id.wowo_dialog_save_qrcard).performClick();
		// The expected toast is the success string formatted with the message directory's path, so
		// the test also fixes where the copy is written.
		String saved = RuntimeEnvironment.getApplication().getString(R.string.meet_chat_group_qrcard_image_savesucceed,
				new File(FileUtils.getMsgDir()).getPath());
		// The loop treats the save as asynchronous. It idles the main looper every 50 ms until
		// that toast appears or ten seconds pass, and the assertion after it reports a timeout.
		for (long end = System.currentTimeMillis() + 10000; !saved.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
		}

		assertEquals(saved, ShadowToast.getTextOfLatestToast());
		// Exactly one file is expected in the message directory. BitmapFactory returns null for a
		// file it cannot decode, so the copy must be a readable image.
		File[] copies = new File(FileUtils.getMsgDir()).listFiles();
		assertEquals(1, copies.length);
		assertNotNull(BitmapFactory.decodeFile(copies[0].getPath()));
	}

	@Test
	public void cardWithoutGroupCloses() {
		// Only create() runs, with an empty intent, so the screen must call finish during onCreate
		// for isFinishing to be true here.
		assertTrue(Robolectric.buildActivity(GroupQRCardActivity.class, new Intent()).create().get().isFinishing());
	}

	/**
	 * The family is built the same way as in the other screen tests and is returned so the caller
	 * can compare its gid with the decoded card.
	 */
	private static Group newFamily(String telephone, String nickname) {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		Users.logIn(app, telephone, nickname);
		Group family = new GroupApi(app).createFamily("Nest");
		family.addCreator(app.getLoginUser());
		app.getCoreClient().getGroupDao().saveGroupWithMembers(family);
		return family;
	}

	/** Opens the family's card and waits until it is drawn. */
	private static Activity openCard(Group family) throws InterruptedException {
		// After setup() the card is drawn in the background. The loop drains the main looper every
		// 50 ms until loading is GONE or ten seconds pass, and the card is returned either way.
		Activity card = Robolectric.buildActivity(GroupQRCardActivity.class,
				new Intent().putExtra("com.lorvofen.wemeet.extra.group_id", family.getGid())).setup().get();
		View loading = card.findViewById(R.id.wowo_qrcard_loading);
		for (long end = System.currentTimeMillis() + 10000; loading.getVisibility() != View.GONE && System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
		}
		return card;
	}
}
