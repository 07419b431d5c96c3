/*
 * Checks the follow list screen against a roster synced straight into the store for a logged-in
 * user. The test syncs four entries with different relation types, opens the activity and lets
 * Start.follow finish its pending work. It then turns every adapter row into a string: a letter
 * header becomes [X], and a person becomes the nickname followed by * when the mutual mark is
 * visible. The expected string shows that the entry of type none is left out, the A section comes
 * before the M section, and only both-type entries carry the mark.
 */
package com.lorvofen.wemeet.base.ui.account;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvofen.juweimi.packet.RosterPacket;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.Start;
import com.lorvofen.wemeet.im.core.entity.account.Friend;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.ui.im.MyFollowContactsActivity;
import com.lorvofen.wemeet.support.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The follow list: everyone I follow, by letter, with the mutual-follow mark on friends only. */
@RunWith(RobolectricTestRunner.class)
public class MyFollowContactsActivityTest extends BackendTestCase {

	/**
	 * Stores the relation as the ordinal of RosterPacket.ItemType, so the stored status depends on
	 * the enum's declaration order.
	 */
	private static Friend entry(long uid, String nickname, String letter, RosterPacket.ItemType type) {
		Friend f = new Friend();
		f.setUid(uid);
		f.setNickname(nickname);
		f.setLetter(letter);
		f.setStatusType(type.ordinal());
		return f;
	}

	@Test
	public void followedUsersAreListedByLetterAndFriendsAreMarked() throws Exception {
		User sun = Users.logIn(app, "13800000113", "Sun");
		app.getCoreClient().getRosterStore().syncRoster(sun.getUid(), Arrays.asList(
				entry(900001, "Moon", "M", RosterPacket.ItemType.both),
				entry(900002, "Mars", "M", RosterPacket.ItemType.from),
				entry(900003, "Anna", "A", RosterPacket.ItemType.both),
				entry(900004, "Nobody", "N", RosterPacket.ItemType.none)));

		MyFollowContactsActivity follows = Robolectric.buildActivity(MyFollowContactsActivity.class).setup().get();
		Start.follow(follows);
		ListView list = (ListView) follows.findViewById(R.id.wowo_friends);
		StringBuilder shown = new StringBuilder();
		// Each row is built with a null convertView, so every call inflates a fresh view instead
		// of reusing one.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView letter = (TextView) row.findViewById(R.id.wowo_letter);
			// A row that has a letter view is read as a section header; any other row is read as a
			// person row.
			if (letter != null) {
				shown.append('[').append(letter.getText()).append(']');
			} else {
				TextView name = (TextView) row.findViewById(R.id.wowo_nickname);
				boolean mutual = row.findViewById(R.id.juweimi_friend_double_concern).getVisibility() == View.VISIBLE;
				shown.append(name.getText()).append(mutual ? "*" : "").append(' ');
			}
		}
		// Of the four synced entries, Nobody (type none) is missing, Mars (type from) has no star,
		// and Moon and Anna (type both) have one; the trailing space comes from the last person
		// row.
		assertEquals("[A]Anna* [M]Moon* Mars ", shown.toString());
	}
}
