/*
 * Checks that the phone contacts invite screen sends the event to a chosen contact by SMS. The
 * test registers the PhoneBook provider from PhoneContactListActivityTest as the contacts
 * authority and opens the screen with an event. It waits for the contact list to fill, then picks
 * one contact and confirms. The SMS intent started must go to that contact's number, and its body
 * must include the event's title and address.
 */
package com.lorvofen.wemeet.controller.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.ListView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.base.ui.account.PhoneContactListActivityTest;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.event.Event;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.support.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The event invite to phone contacts: the chosen contacts get the event by SMS. */
@RunWith(RobolectricTestRunner.class)
public class PublishToPhoneContactsTest {

	@Test
	public void chosenContactGetsTheInviteBySms() throws Exception {
		Users.freshStores();
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User me = new User();
		me.setUid(52001);
		me.setLogin_status(1);
		app.login(me);
		// the phone book the screen syncs into the contact store
		Robolectric.setupContentProvider(PhoneContactListActivityTest.PhoneBook.class, ContactsContract.AUTHORITY);
		Event picnic = new Event();
		picnic.setTitle("Picnic");
		picnic.setAddress("Park");
		// Category 7 is set but nothing below checks it.
		picnic.setCategory(7);

		// The event goes in as a Serializable under the event extra, the same key the form screens
		// use when publishing.
		PublishToPhoneContacts screen = Robolectric.buildActivity(PublishToPhoneContacts.class,
				new Intent().putExtra("com.lorvofen.wemeet.extra.event", picnic)).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.wowo_friends);
		// The synced contacts load asynchronously; wait until the list has four rows, two letter
		// rows and two contacts.
		for (long end = System.currentTimeMillis() + 10000; list.getCount() < 4
				&& System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
		}
		// M, Moon, S, Star
		assertEquals("Moon", ((User) list.getItemAtPosition(1)).getNickname());
		// Position 3 is Star in the order noted above. The SMS number asserted below therefore
		// belongs to Star's phone book entry.
		list.performItemClick(null, 3, 0);
		screen.findViewById(R.id.wowo_invite_sure).performClick();

		// The started SMS intent is read back through Users.nextStarted.
		Intent sms = Users.nextStarted(screen);
		assertNotNull(sms);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The smsto: URI holds the chosen contact's number as the test phone book supplies it.
		assertEquals("smsto:13900000112", sms.getDataString());
		// The body has to contain both the event title and the address given above.
		assertTrue(sms.getStringExtra("sms_body").contains("Picnic"));
		assertTrue(sms.getStringExtra("sms_body").contains("Park"));
	}
}
