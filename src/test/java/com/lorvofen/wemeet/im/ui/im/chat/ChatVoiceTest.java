package com.lorvofen.wemeet.im.ui.im.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lorvofen.juweimi.packet.Message;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.chat.UserMessage;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.im.core.store.MessageDao;
import com.lorvofen.wemeet.im.proto.MediaMessage;
import com.lorvofen.wemeet.im.proto.audio.OggFileReader;
import com.lorvofen.wemeet.im.proto.audio.sink.DecodedAudioSink;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.support.Users;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import stubserver.BackendServer;

/**
 * A voice message held and recorded in the 1:1 chat is Speex-encoded, uploaded, and reaches the
 * friend as a voice file that decodes again. Needs the native speex glue on java.library.path.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatVoiceTest {

	@BeforeClass
	public static void startBackend() throws Exception {
		BackendServer.start();
	}

	@AfterClass
	public static void stopBackend() {
		BackendServer.stop();
	}

	@After
	public void clearMicrophone() {
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void recordedVoiceReachesTheFriendAndDecodes() throws Exception {
		// the microphone gives a 440 Hz tone at its own pace (20 ms per 160 samples), counting what it gave
		final AtomicLong fed = new AtomicLong();
		// The shadow source outlives the test unless cleared, hence clearMicrophone after each
		// test.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				long samples = fed.get();
				for (int i = 0; i < size; i++) {
					// 8000 samples a second at amplitude 8000. The phase continues across reads
					// because sample n is taken from the running total, e.g. sin(2π·440·n/8000).
					data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (samples + i) / 8000));
				}
				fed.addAndGet(size);
				try {
					// size/8 ms keeps real time at 8 kHz: 160 samples sleep 20 ms.
					Thread.sleep(size / 8);
				} catch (InterruptedException e) {
					return 0;
				}
				return size;
			}
		});
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User moon = Users.register(app, "13800000452", "Moon");
		User sun = Users.logIn(app, "13800000451", "Sun");
		Users.befriend(app, sun, moon);
		Users.befriend(app, moon, sun);
		ServiceController<WeMeetCoreService> core = Users.online(app);
		ChatActivity chat = ChatPhotoMediaTest.openChat(app, core, moon);
		ChatPhotoMediaTest.swipeToNormal(chat);
		chat.findViewById(R.id.wowo_chat_voice).performClick();
		View speak = chat.findViewById(R.id.wowo_press_chat_voice);
		long down = SystemClock.uptimeMillis();
		speak.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// held until the microphone has given 2.2 s of voice (two whole seconds and some)
		long held = System.currentTimeMillis() + 20000;
		// 17600 = 2.2 s × 8000 samples. The 20 s cap only bounds the wait; the assert below names
		// the count if it is reached.
		while (fed.get() < 17600 && System.currentTimeMillis() < held) {
			Thread.sleep(20);
		}
		assertTrue("samples fed " + fed.get(), fed.get() >= 17600);
		speak.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
		// the recorder stops half a second after the release
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

		// A tick of 0 leaves the looper clock where it is while polling.
		UserMessage sent = await(app, sun, moon, 2, 0);
		assertEquals(Message.Mode.audio.ordinal(), sent.getMode());
		// whole seconds of what the microphone gave until the recorder stopped
		int seconds = (int) (fed.get() / 8000);
		// Integer seconds floor, e.g. 17600 samples give 2. fed is read after the stop, so it
		// covers all the recorder took.
		assertEquals(seconds, MediaMessage.getMessage(sent.getMessage()).getRecordLength());

		core.destroy();
		app.login(moon);
		core = Users.online(app);
		// -1 takes the received copy whatever its status.
		UserMessage received = await(app, moon, sun, -1, 0);
		assertEquals(Message.Mode.audio.ordinal(), received.getMode());
		MediaMessage voice = MediaMessage.getMessage(received.getMessage());
		assertEquals(seconds, voice.getRecordLength());

		// the friend's copy decodes to the tone as fed, less at most the frames still in the encoder at the stop
		final int[] samples = {0};
		final CountDownLatch done = new CountDownLatch(1);
		OggFileReader reader = new OggFileReader(new DecodedAudioSink() {
			@Override
			public void addChunk(short[] data, int length) {
				samples[0] += length;
			}

			@Override
			public void setPlaying(boolean play) {
				done.countDown();
			}
		}, voice.getLocalPath());
		reader.setRunning(true);
		// run() is called directly, so decoding happens on this thread. The latch wait only bounds
		// a reader that never reports the end.
		reader.run();
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// The lower bound is two whole seconds, 16000 samples. The upper bound is everything fed.
		assertTrue("samples " + samples[0] + " of " + fed.get(), samples[0] >= 2 * 8000 && samples[0] <= fed.get());

		// unheard (red dot) in the friend's chat until a tap plays it to its end
		ChatActivity friendChat = ChatPhotoMediaTest.openChat(app, core, sun);
		assertNotNull(ChatMoreMediaTest.rowView(friendChat, R.id.wowo_voice_unlisten));
		ChatMoreMediaTest.rowView(friendChat, R.id.wowo_left_message_content).performClick();
		// The tap moves the friend's copy to status 2.
		assertEquals(2, await(app, moon, sun, 2, 0).getDeliveryStatus());
		assertNotNull(friendChat.chatAdapter.getAudioPlayer());
		// Waits up to 10 s for playback to end, idling the looper so the player can progress.
		for (long end = System.currentTimeMillis() + 10000; friendChat.chatAdapter.getAudioPlayer().isRunning()
				&& System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
		}
		assertFalse(friendChat.chatAdapter.getAudioPlayer().isRunning());
	}

	/**
	 * The newest message of the 1:1 chat once it has the given delivery status (any when -1),
	 * moving the main looper's clock on by tick ms a round.
	 */
	public static UserMessage await(WeMeetApplication app, User me, User friend, int status, long tick) throws InterruptedException {
		// Polls up to 20 s, reading a page of one row, which is the newest message. A status below
		// 0 accepts any. Timing out fails the asserts below instead of returning null.
		UserMessage message = null;
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper(tick, TimeUnit.MILLISECONDS);
			Cursor cursor = app.getCoreClient().getMessageDao().queryChatMessagesPage(me.getUid(), friend.getUid(), 0, 1, Long.MAX_VALUE);
			message = cursor.moveToNext() ? MessageDao.toUserMessage(cursor) : null;
			cursor.close();
			if (message != null && (status < 0 || message.getDeliveryStatus() == status)) {
				break;
			}
		}
		assertNotNull(message);
		if (status >= 0) {
			assertEquals(status, message.getDeliveryStatus());
		}
		return message;
	}
}
