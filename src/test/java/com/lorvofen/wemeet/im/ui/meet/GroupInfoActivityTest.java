/*
 * Walks the family avatar flow of GroupInfoActivity. A 64 by 64 green PNG is written to the cache
 * directory to act as the picked image. The test clicks the avatar row, picks the picture option
 * in the dialog, answers the started pick with the file's URI, requires a CropImage activity next
 * and answers it with an empty OK. Start.follow then carries the screen's remaining work through.
 * After that, the stored avatar must be non-empty and equal to the one the backend returns.
 */
package com.lorvofen.wemeet.im.ui.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.Start;
import com.lorvofen.wemeet.im.core.api.GroupApi;
import com.lorvofen.wemeet.im.core.api.SearchApi;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.support.Users;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import eu.janmuller.android.simplecropimage.CropImage;
import stubserver.BackendServer;

/** The family's creator picks, crops and uploads a new family avatar. */
@RunWith(RobolectricTestRunner.class)
public class GroupInfoActivityTest {

	@BeforeClass
	public static void startBackend() throws Exception {
		BackendServer.start();
	}

	@AfterClass
	public static void stopBackend() {
		BackendServer.stop();
	}

	@Test
	public void pickedAvatarBecomesTheFamilyAvatar() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		Users.logIn(app, "13800000351", "Fay");
		Group family = new GroupApi(app).createFamily("Hive");
		family.addCreator(app.getLoginUser());
		app.getCoreClient().getGroupDao().saveGroupWithMembers(family);
		File picture = new File(app.getCacheDir(), "album.png");
		// A real encoded PNG, so anything that opens the picked file finds a valid image.
		Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.GREEN);
		FileOutputStream out = new FileOutputStream(picture);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		Activity info = Robolectric.buildActivity(GroupInfoActivity.class,
				new Intent().putExtra("com.lorvofen.wemeet.extra.group_id", family.getGid())).setup().get();
		info.findViewById(R.id.wowo_set_group_avatar).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.iv_userinfo_choosepic).performClick();
		Intent pick = Shadows.shadowOf(info).getNextStartedActivity();
		// The pick is answered with a file URI in the result's data, the way a picker returns its
		// choice.
		Shadows.shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		Intent crop = Shadows.shadowOf(info).getNextStartedActivity();
		assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
		// The crop's OK result carries an empty intent.
		Shadows.shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent());
		Start.follow(info);

		// The avatar is read from the local store after Start.follow returns.
		String avatar = app.getCoreClient().getGroupDao().getGroup(family.getGid()).getAvatar();
		assertTrue(avatar != null && avatar.length() > 0);
		// The same value must come back from the backend's group info.
		assertEquals(avatar, new SearchApi(app).getGroupInfo(family.getGid(), 0).getAvatar());
	}
}
