/*
 * Checks invite codes end to end under Robolectric against a stub backend that is started once for
 * the class. Unlike the other tests in this package, it does not reset the local stores before
 * each test. The first test builds a family as one user and waits for the generate screen to show
 * a code. It then logs in a second, registered user, searches for the code, accepts the invite and
 * checks the membership in the local store. The second test saves an invite made through InviteApi
 * before opening the generate screen, then waits for its copy action to become clickable.
 */
package com.lorvofen.wemeet.im.ui.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.api.GroupApi;
import com.lorvofen.wemeet.im.core.api.InviteApi;
import com.lorvofen.wemeet.im.core.entity.account.User;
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
import org.robolectric.shadows.ShadowLooper;

import stubserver.BackendServer;

/** The family's creator generates an invite code; another user finds it and joins the family; a code already stored can be copied and reset. */
@RunWith(RobolectricTestRunner.class)
public class InviteCodeTest {

	@BeforeClass
	public static void startBackend() throws Exception {
		BackendServer.start();
	}

	@AfterClass
	public static void stopBackend() {
		BackendServer.stop();
	}

	@Test
	public void invitedUserJoinsByCode() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		// The joiner is registered first and kept as a User, so the test can switch to it later
		// with app.login.
		User joiner = Users.register(app, "13800000312", "Dan");
		Users.logIn(app, "13800000311", "Cat");
		Group family = new GroupApi(app).createFamily("Cats");
		family.addCreator(app.getLoginUser());
		app.getCoreClient().getGroupDao().saveGroupWithMembers(family);

		// Opening the generate screen is the only step that produces the code. The loop idles the
		// main looper every 50 ms until the code view has text or ten seconds pass.
		Activity gen = Robolectric.buildActivity(InviteGenActivity.class, new Intent()
				.putExtra("com.lorvofen.wemeet.extra.group_id", family.getGid())
				.putExtra("com.lorvofen.wemeet.extra.group_type", 0)).setup().get();
		TextView codeView = (TextView) gen.findViewById(R.id.code_number_editext);
		for (long end = System.currentTimeMillis() + 10000; codeView.getText().length() == 0 && System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
		}
		String code = codeView.getText().toString();
		// A six-character code is expected; if the text is still empty after the timeout, the test
		// fails here.
		assertEquals(6, code.length());

		// The user is switched before the search, so the search and the accept act as the joiner
		// and not as the creator.
		app.login(joiner);
		Activity search = Robolectric.buildActivity(SearchInviteCode.class).setup().get();
		((EditText) search.findViewById(R.id.meet_main_search_invite_code)).setText(code);
		search.findViewById(R.id.wemeet_search_invite_code).performClick();
		// The intent started by the search screen is fed unchanged to InviteInfoActivity, so the
		// extras it carries are all the info screen receives.
		Intent info = Users.nextStarted(search);
		assertNotNull(info);

		Activity invite = Robolectric.buildActivity(InviteInfoActivity.class, info).setup().get();
		invite.findViewById(R.id.invite_accept).performClick();
		Intent opened = Users.nextStarted(invite);
		assertNotNull(opened);
		assertEquals(GroupActivity.class.getName(), opened.getComponent().getClassName());
		// After the invite is accepted, the joiner's uid and the family's gid must find a member
		// row in the local store.
		assertNotNull(app.getCoreClient().getGroupDao().getMember(joiner.getUid(), family.getGid()));
	}

	@Test
	public void storedCodeCanBeCopiedAndReset() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		Users.logIn(app, "13800000313", "Cid");
		Group family = new GroupApi(app).createFamily("Dens");
		family.addCreator(app.getLoginUser());
		app.getCoreClient().getGroupDao().saveGroupWithMembers(family);
		// The invite is created on the backend with the arguments shown and saved locally before
		// the screen opens.
		app.getCoreClient().getInviteDao().saveInviteCode(new InviteApi(app).createInvite(family.getGid(), 0, 0, 864000));

		// Unlike in the first test, no group type extra is passed here.
		Activity gen = Robolectric.buildActivity(InviteGenActivity.class, new Intent()
				.putExtra("com.lorvofen.wemeet.extra.group_id", family.getGid())).setup().get();
		View copy = gen.findViewById(R.id.copy_number_out);
		// The wait ends when the copy view becomes clickable or after ten seconds; the reset view
		// is checked only after that.
		for (long end = System.currentTimeMillis() + 10000; !copy.isClickable() && System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
		}
		assertTrue(copy.isClickable());
		assertTrue(gen.findViewById(R.id.wowo_reset_code_two).isEnabled());
	}
}
