/*
 * Checks the phone contact list using a fake contacts provider registered under the
 * ContactsContract authority. The provider returns the same two rows for any query: one number
 * belongs to a registered user and is written with +86, spaces and dashes, the other belongs to
 * nobody. The test opens the screen once and sees both contacts listed. It then runs the sync
 * service with the contact-sync action, polls the apply list until it has an entry or ten seconds
 * pass, and opens the screen again. On that second screen the registered contact's add button
 * starts friend verification with his uid, and a click on the other contact's row starts an SMS to
 * his number.
 */
package com.lorvofen.wemeet.base.ui.account;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.Start;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.service.WeMeetSyncService;
import com.lorvofen.wemeet.support.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** The phone book screen: contacts who use the app can be added, the others are invited by SMS. */
@RunWith(RobolectricTestRunner.class)
public class PhoneContactListActivityTest extends BackendTestCase {

	/** The device's phone book: one contact who has an account, one who has none. */
	public static class PhoneBook extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Returns the same two rows whatever the uri, projection or selection, with columns
			// named display_name and data1.
			MatrixCursor cursor = new MatrixCursor(new String[]{"display_name", "data1"});
			cursor.addRow(new Object[]{"Moon", "+86 138-0000-0111"});
			cursor.addRow(new Object[]{"Star", "13900000112"});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Finds a row by its shown name, building each row with no recycled view, and fails the test
	 * when no row matches.
	 */
	private static View row(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (name.equals(((TextView) row.findViewById(R.id.wowo_friendname)).getText().toString())) {
				return row;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	@Test
	public void appUserCanBeAddedOthersAreInvited() throws Exception {
		// This must come before the activity is built, so the screen's contact query reaches
		// PhoneBook.
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
		// Moon is registered under the digits of the first phone-book number, so the screen must
		// link the formatted +86 number to this account for the add button to show.
		User moon = Users.register(app, "13800000111", "Moon");
		Users.logIn(app, "13800000110", "Sun");

		PhoneContactListActivity contacts = Robolectric.buildActivity(PhoneContactListActivity.class).setup().get();
		Start.follow(contacts);
		ListView list = (ListView) contacts.findViewById(R.id.wowo_friends);
		// Both contacts are listed before any sync has run.
		assertEquals(2, list.getAdapter().getCount());

		// the contacts sync (started by the main screen) finds Moon's account
		Robolectric.buildService(WeMeetSyncService.class,
				new Intent("com.lorvofen.wemeet.service.sync.sync.contact")).create()
				.startCommand(0, 1);
		// Polls for up to ten seconds, idling the main looper each round, until the logged-in
		// user's apply list has a row; on timeout the loop ends without failing.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			ShadowLooper.idleMainLooper();
			Cursor c = app.getCoreClient().getApplyDao().getApplyList(app.getLoginUser().getUid());
			int n = c.getCount();
			c.close();
			if (n > 0) {
				break;
			}
		}
		// A new activity is built so that the list is read after the sync's results have been
		// stored.
		contacts = Robolectric.buildActivity(PhoneContactListActivity.class).setup().get();
		Start.follow(contacts);
		list = (ListView) contacts.findViewById(R.id.wowo_friends);

		View add = row(list, "Moon").findViewById(R.id.wowo_add_button);
		assertEquals(View.VISIBLE, add.getVisibility());
		add.performClick();
		Intent verify = Shadows.shadowOf(contacts).getNextStartedActivity();
		assertEquals(FriendVerifyActivity.class.getName(), verify.getComponent().getClassName());
		// The verify screen receives Moon's uid under the friend_info extra.
		assertEquals(moon.getUid(), verify.getLongExtra("com.lorvofen.wemeet.extra.view.friend_info", 0));

		View star = row(list, "Star");
		assertEquals(View.GONE, star.findViewById(R.id.wowo_add_button).getVisibility());
		// Clicking Star's row, which has no add button, starts an SMS intent whose data carries
		// the number as the phone book gives it.
		list.performItemClick(star, 0, 0);
		Intent sms = Shadows.shadowOf(contacts).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13900000112", sms.getData().toString());
	}
}
