/*
 * Exercises the profile editor through three paths, each starting from a user logged in by the
 * @Before method under one fixed telephone number. Each test clicks an entry on the profile, opens
 * or answers the activity that entry starts, and then calls Start.follow so queued work finishes
 * before any assertion runs. Results are checked where they apply: the in-memory login user, the
 * backend as read back through UserApi, and the logged-in account row of the account DAO. Activity
 * results are fed back by hand through the Robolectric shadow, so the intent passed to
 * receiveResult must be the one the profile started.
 */
package com.lorvofen.wemeet.base.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.Start;
import com.lorvofen.wemeet.im.core.api.UserApi;
import com.lorvofen.wemeet.support.Users;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import eu.janmuller.android.simplecropimage.CropImage;

/** Editing my profile: nickname, avatar and district reach the backend and the saved login user. */
@RunWith(RobolectricTestRunner.class)
public class PersonalInfoActivityTest extends BackendTestCase {

	private static final String TELEPHONE = "13800000101";

	@Before
	public void logIn() {
		Users.logIn(app, TELEPHONE, "Sun");
	}

	@Test
	public void nicknameIsSavedOnTheBackendAndShownOnTheProfile() throws Exception {
		Activity profile = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
		profile.findViewById(R.id.wowo_set_user_nickname).performClick();
		// Start.open turns the intent the profile started into a running activity, the nickname
		// editor.
		Activity nickname = Start.open(Shadows.shadowOf(profile).getNextStartedActivity());
		((EditText) nickname.findViewById(R.id.wowo_changeusername)).setText("Moon");
		nickname.findViewById(R.id.wowo_change_submit).performClick();
		// The assertions below run only after the submit's pending work has been driven to its
		// end.
		Start.follow(nickname);

		assertTrue(nickname.isFinishing());
		assertEquals("Moon", app.getLoginUser().getNickname());
		assertEquals("Moon", new UserApi(app).getUserInfo(app.getLoginUser().getUid()).getNickname());
		assertEquals("Moon", app.getCoreClient().getAccountDao().findLoggedInAccount().getNickname());
	}

	@Test
	public void avatarPickedFromTheAlbumIsCroppedAndUploaded() throws Exception {
		// A real 64x64 blue PNG is written to the cache dir, so the album result carries a file
		// URI that points at an existing image.
		File picture = new File(app.getCacheDir(), "album.png");
		Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		FileOutputStream out = new FileOutputStream(picture);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		PersonalInfoActivity profile = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
		profile.findViewById(R.id.wowo_user_headimg).performClick();
		// The avatar click shows a dialog, and its album choice starts the pick intent read on the
		// next line.
		ShadowDialog.getLatestDialog().findViewById(R.id.iv_userinfo_choosepic).performClick();
		Intent pick = Shadows.shadowOf(profile).getNextStartedActivity();
		// Answering the pick with the file URI makes the profile start the crop activity that is
		// checked below.
		Shadows.shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		Intent crop = Shadows.shadowOf(profile).getNextStartedActivity();
		assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
		// An empty OK intent is enough to end the crop step; Start.follow then waits for the
		// upload work.
		Shadows.shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent());
		Start.follow(profile);

		String avatar = app.getLoginUser().getAvatar();
		// The exact avatar value is not fixed here. The test checks that it is non-empty and that
		// it matches what the backend returns.
		assertTrue(avatar != null && avatar.length() > 0);
		assertEquals(avatar, new UserApi(app).getUserInfo(app.getLoginUser().getUid()).getAvatar());
	}

	@Test
	public void districtChosenInTheListIsSentAndShown() throws Exception {
		PersonalInfoActivity profile = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
		profile.findViewById(R.id.wowo_set_user_address).performClick();
		Intent pick = Shadows.shadowOf(profile).getNextStartedActivity();
		Activity chooser = Start.open(pick);
		android.widget.ListView list = (android.widget.ListView) chooser.findViewById(R.id.district_list);
		// The chooser takes two picks. After the first, the list is looked up again and its first
		// row clicked, and only then does the chooser finish.
		list.performItemClick(list, 0, list.getAdapter().getItemId(0));
		list = (android.widget.ListView) chooser.findViewById(R.id.district_list);
		list.performItemClick(list, 0, list.getAdapter().getItemId(0));
		assertTrue(chooser.isFinishing());
		// The chooser's own result code and intent are passed to the profile by hand, as an answer
		// to the pick intent it started.
		Shadows.shadowOf(profile).receiveResult(pick, Shadows.shadowOf(chooser).getResultCode(),
				Shadows.shadowOf(chooser).getResultIntent());
		Start.follow(profile);

		// The expected city and district id come from the chooser's result intent, so the test
		// holds whatever the first entries of the district list are.
		String city = Shadows.shadowOf(chooser).getResultIntent().getStringExtra("city");
		assertEquals(city, app.getLoginUser().getCity());
		assertTrue(((TextView) profile.findViewById(R.id.wowo_user_address)).getText().toString().contains(city));
		assertEquals(Shadows.shadowOf(chooser).getResultIntent().getIntExtra("district_id", 0),
				new UserApi(app).getUserInfo(app.getLoginUser().getUid()).getDistrictId());
	}
}
