/*
 * Logs a user in directly on the application, with fresh stores and no backend, and opens the
 * older mine screen. The test checks that the nickname and username fill the two account labels,
 * and that a click on the header starts the my-info activity.
 */
package com.lorvofen.wemeet.controller.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.support.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The older "mine" screen: my name and account, which open my info. */
@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {

	@Test
	public void showsMeAndOpensMyInfo() throws Exception {
		Users.freshStores();
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User me = new User();
		me.setUid(55001);
		me.setNickname("Eve");
		me.setUsername("eve55");
		// The user is built by hand; only uid, nickname, username and a login status of 1 are set
		// before login.
		me.setLogin_status(1);
		app.login(me);

		MyActivity screen = Robolectric.buildActivity(MyActivity.class).setup().get();
		assertEquals("Eve", ((TextView) screen.findViewById(R.id.account_info_name)).getText().toString());
		assertEquals("eve55", ((TextView) screen.findViewById(R.id.account_info_account)).getText().toString());
		screen.findViewById(R.id.account_info_header).performClick();
		// The intent the header click started is taken from the screen, and the non-null check
		// comes before its component is read.
		Intent opened = Users.nextStarted(screen);
		assertNotNull(opened);
		assertEquals(MyInfoActivity.class.getName(), opened.getComponent().getClassName());
	}
}
