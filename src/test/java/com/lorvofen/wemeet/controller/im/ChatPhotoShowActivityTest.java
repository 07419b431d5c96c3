/*
 * Checks the chat photo viewer without a backend, using a user logged in locally and photo
 * messages written straight into the message DAO. The viewer is built from an intent with a chatId
 * extra and, in the first test, a msgId that picks the starting photo, whose position then drives
 * the page label and the sender name. The second test starts an ImageLoader load for an unrelated
 * view, destroys the viewer, and checks that the load still completes.
 */
package com.lorvofen.wemeet.controller.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvofen.juweimi.packet.Message;
import com.lorvofen.juweimi.packet.RosterPacket;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.entity.account.Friend;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.chat.AbstractMessage;
import com.lorvofen.wemeet.im.core.entity.chat.UserMessage;
import com.lorvofen.wemeet.im.proto.MediaMessage;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.support.Users;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;

/** The older chat photo viewer: a chat's photos in a pager, opened at the tapped one, sender and place shown. */
@RunWith(RobolectricTestRunner.class)
public class ChatPhotoShowActivityTest {

	@Test
	public void opensAtTheTappedPhotoAndPages() {
		// Fresh stores mean only the two photo messages added below are found, so the count and
		// positions asserted later hold.
		Users.freshStores();
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User me = new User();
		me.setUid(54001);
		me.setLogin_status(1);
		app.login(me);
		Friend ann = new Friend();
		ann.setUid(54002);
		ann.setNickname("Ann");
		ann.setStatusType(RosterPacket.ItemType.both.ordinal());
		// Ann is synced as a mutual friend so the viewer can show a name for uid 54002.
		app.getCoreClient().getRosterStore().syncRoster(54001, Collections.singletonList(ann));
		for (int i = 1; i <= 2; i++) {
			// Each body points at its own path, /sdcard/p1.jpg and then /sdcard/p2.jpg, with both
			// size fields set to "10".
			String body = MediaMessage.getPhotoMessageBody("/sdcard/p" + i + ".jpg", "p" + i + ".jpg", "10", "10", "", "");
			// Timestamps of 1000 and 2000 ms order the photos, and the photo mode ordinal is what
			// lets getChatPhotoMessages return them.
			app.getCoreClient().getMessageDao().addChatMessage(54001, new UserMessage(0, 54001, 54002, body, 2,
					1000L * i, "photo-" + i, "", 0, 0, Message.Mode.photo.ordinal()));
		}
		List<AbstractMessage> photos = app.getCoreClient().getMessageDao().getChatPhotoMessages(54001, 54002);
		assertEquals(2, photos.size());

		// Opening at photos.get(1), the later photo, puts the pager on index 1 and the label at
		// index plus one over the count, "2 /2".
		ChatPhotoShowActivity screen = Robolectric.buildActivity(ChatPhotoShowActivity.class, new Intent()
				.putExtra("chatId", 54002).putExtra("msgId", photos.get(1).getId())).setup().get();
		TextView page = (TextView) screen.findViewById(R.id.wemeet_page);
		assertEquals("2 /2", page.getText().toString());
		ViewPager pager = (ViewPager) screen.findViewById(R.id.viewPager);
		assertEquals(1, pager.getCurrentItem());

		// The jump is made without smooth scrolling, and idling the main looper lets the page
		// change callback run before the label is read.
		pager.setCurrentItem(0, false);
		ShadowLooper.idleMainLooper();
		assertEquals("1 /2", page.getText().toString());
		// The name label shows Ann, the nickname synced into the roster for uid 54002.
		assertEquals("Ann", ((TextView) screen.findViewById(R.id.group_user_name)).getText().toString());
	}

	@Test
	public void closingLeavesTheNextScreensPictureLoading() throws Exception {
		Users.freshStores();
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User me = new User();
		me.setUid(54001);
		me.setLogin_status(1);
		app.login(me);
		String body = MediaMessage.getPhotoMessageBody("/sdcard/p1.jpg", "p1.jpg", "10", "10", "", "");
		app.getCoreClient().getMessageDao().addChatMessage(54001, new UserMessage(0, 54001, 54002, body, 2,
				1000L, "photo-1", "", 0, 0, Message.Mode.photo.ordinal()));
		// This viewer gets only a chatId and no msgId.
		ActivityController<ChatPhotoShowActivity> viewer = Robolectric.buildActivity(ChatPhotoShowActivity.class,
				new Intent().putExtra("chatId", 54002)).setup();

		// the next screen starts loading its picture, then the viewer closes
		File picture = new File(app.getCacheDir(), "next.jpg");
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// A one-element array lets the anonymous listener hand the loaded bitmap back to the test.
		final Bitmap[] shown = new Bitmap[1];
		ImageLoader.getInstance().displayImage("file://" + picture.getPath(), new ImageView(app), new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
				shown[0] = bitmap;
			}
		});
		// The viewer is torn down while the other load is still pending, which is the case this
		// test covers.
		viewer.pause().stop().destroy();
		// Polls for up to 5 s, idling the main looper every 20 ms so the loader's completion
		// callback, posted to the main thread, gets to run.
		for (long end = System.currentTimeMillis() + 5000; shown[0] == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
			ShadowLooper.idleMainLooper();
		}
		assertNotNull(shown[0]);
	}
}
