/*
 * Each test makes a family for the logged-in user through inviteScreen, which waits for
 * InviteGenActivity to show its code, then follows one sharing button into the screen it starts.
 * The SMS path installs a phone book provider, picks the contact row named "Star" and checks that
 * the SENDTO intent carries the code. The in-app path befriends two users both ways, invites Jon
 * from the friend list and replays the started core-service command. It then logs in as Jon and
 * polls his group system messages for the same code. row finds a list row by nickname, building
 * each row view from the adapter.
 */
package com.lorvofen.wemeet.im.ui.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.Start;
import com.lorvofen.wemeet.base.ui.account.PhoneContactListActivityTest;
import com.lorvofen.wemeet.im.core.api.GroupApi;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.support.Users;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import stubserver.BackendServer;

/** The family's invite code sent from its invite screen: by SMS to a phone contact, or to a friend in the app. */
@RunWith(RobolectricTestRunner.class)
public class InviteSendTest {

	@Before
	public void openFreshStores() {
		// Called before each test, so every test starts from the stores Users.freshStores sets up.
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
	public void codeIsTextedToAPhoneContact() throws Exception {
		// The provider class from the contacts-screen test is installed under the contacts
		// authority, so the contact list reads its rows.
		Robolectric.setupContentProvider(PhoneContactListActivityTest.PhoneBook.class, ContactsContract.AUTHORITY);
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		Users.logIn(app, "13800000381", "Ivy");
		Activity gen = inviteScreen(app);
		String code = ((TextView) gen.findViewById(R.id.code_number_editext)).getText().toString();
		gen.findViewById(R.id.share_to_addresslist_friend_out).performClick();
		// Start.open builds the activity that the invite screen started, from that intent.
		Activity contacts = Start.open(Shadows.shadowOf(gen).getNextStartedActivity());
		ListView list = (ListView) contacts.findViewById(R.id.wowo_friends);
		View star = null;
		// Rows may only arrive after the main looper runs, so they are re-read every 50 ms for up
		// to ten seconds. If Star never appears, star stays null and the click below fails.
		for (long end = System.currentTimeMillis() + 10000; star == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
			star = row(list, R.id.wowo_contacts_nickname, "Star");
		}
		list.performItemClick(star, 0, 0);
		contacts.findViewById(R.id.wowo_invite_sure).performClick();

		Intent sms = Shadows.shadowOf(contacts).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The number comes from the chosen contact and the body must contain the code shown on the
		// invite screen. The body is the failure message if it does not.
		assertEquals("smsto:13900000112", sms.getData().toString());
		assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").contains(code));
	}

	@Test
	public void codeReachesAFriendAsAGroupInvite() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User jon = Users.register(app, "13800000383", "Jon");
		User ivy = Users.logIn(app, "13800000382", "Ivy");
		// Friendship is set up in both directions, so each user is the other's friend before the
		// invite is sent.
		Users.befriend(app, ivy, jon);
		Users.befriend(app, jon, ivy);
		// The controller is kept so the invite command can be run through it and the service
		// destroyed before switching to Jon.
		ServiceController<WeMeetCoreService> core = Users.online(app);
		Activity gen = inviteScreen(app);
		String code = ((TextView) gen.findViewById(R.id.code_number_editext)).getText().toString();
		gen.findViewById(R.id.share_to_wemeet_friend_out).performClick();
		Activity friends = Start.open(Shadows.shadowOf(gen).getNextStartedActivity());
		ListView list = (ListView) friends.findViewById(R.id.wowo_friends);
		View row = null;
		for (long end = System.currentTimeMillis() + 10000; row == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
			row = row(list, R.id.wowo_friend_nickname, "Jon");
		}
		row.findViewById(R.id.wowo_friend_invite).performClick();
		// the host hands the started service its command
		Intent started = Shadows.shadowOf(app).getNextStartedService();
		// Other services may have been started earlier, so the queue of started intents is drained
		// until the one with the invite action. startCommand then runs it with flags 0 and start
		// id 2.
		while (!"com.lorvofen.wemeet.service.msg.invite.member".equals(started.getAction())) {
			started = Shadows.shadowOf(app).getNextStartedService();
		}
		core.withIntent(started).startCommand(0, 2);

		// Ivy's service is destroyed before Jon logs in and comes online with a new one, so the
		// invite can reach Jon's store only through his own session.
		core.destroy();
		app.login(jon);
		Users.online(app);
		// Jon's group system messages hold the invite with its code
		String invite = null;
		// Polls for up to fifteen seconds. Each round idles the main looper, queries the first
		// page of up to 20 of Jon's group system messages and reads the invitecode column of the
		// first row. The cursor is closed every round.
		for (long end = System.currentTimeMillis() + 15000; invite == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
			Cursor cursor = app.getCoreClient().getMessageDao().querySystemGroupMessages(jon.getUid(), 0, 20, 0);
			if (cursor.moveToFirst()) {
				invite = cursor.getString(cursor.getColumnIndex("invitecode"));
			}
			cursor.close();
		}
		assertEquals(code, invite);
	}

	/** The invite screen of a new family of the logged-in user, once its code is shown. */
	private static Activity inviteScreen(WeMeetApplication app) throws InterruptedException {
		// The family is made through the backend, given the current user as creator and saved
		// locally before the screen opens with its id and type 0.
		Group family = new GroupApi(app).createFamily("Nest");
		family.addCreator(app.getLoginUser());
		app.getCoreClient().getGroupDao().saveGroupWithMembers(family);
		Activity gen = Robolectric.buildActivity(InviteGenActivity.class, new Intent()
				.putExtra("com.lorvofen.wemeet.extra.group_id", family.getGid())
				.putExtra("com.lorvofen.wemeet.extra.group_type", 0)).setup().get();
		TextView codeView = (TextView) gen.findViewById(R.id.code_number_editext);
		// Waits ten seconds at most in 50 ms steps, then asserts a non-empty code so callers
		// always get a screen that shows one.
		for (long end = System.currentTimeMillis() + 10000; codeView.getText().length() == 0 && System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
		}
		assertTrue(codeView.getText().length() > 0);
		return gen;
	}

	private static View row(ListView list, int nameId, String name) {
		// getView is called with a null convertView, so every row is inflated again from the
		// adapter's current data. Rows without the nickname view are skipped, the first exact text
		// match wins, and null means no row matches yet.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView text = (TextView) row.findViewById(nameId);
			if (text != null && name.equals(text.getText().toString())) {
				return row;
			}
		}
		return null;
	}
}
