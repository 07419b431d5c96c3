/*
 * Tests the voice message path with a shadowed microphone that yields a 440 Hz sine at 8000
 * samples per second. record drives VoiceRecorder from a separate thread and returns the length
 * its listener reports, and readBack decodes the saved file into one array. The tests check a
 * 1.5-second recording's length and pitch, and the cut of an unpaced microphone at sixty seconds.
 * The last test builds a file by hand with AudioEncoder and OggFileWriter and plays it with
 * AudioPlayer. Each test writes its own voice.spx in a temporary folder, and the microphone source
 * is cleared after each.
 */
package com.lorvofen.wemeet.im.proto.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.lorvofen.wemeet.im.proto.audio.codec.AudioEncoder;
import com.lorvofen.wemeet.im.proto.audio.ogg.OggFileWriter;
import com.lorvofen.wemeet.im.proto.audio.sink.DecodedAudioSink;
import com.lorvofen.wemeet.im.proto.audio.sink.EncodedAudioSink;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Voice messages: what the microphone gives is Speex-encoded into an Ogg file that OggFileReader
 * decodes again, and AudioPlayer plays such a file to its end. Needs the native speex glue on
 * java.library.path.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VoiceMessageTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Set before each test inside the rule's folder, which JUnit deletes after the test.
	 */
	private String path;

	@Before
	public void setUp() {
		path = new File(folder.getRoot(), "voice.spx").getPath();
	}

	@After
	public void clearMicrophone() {
		// Clearing keeps one test's tone source from feeding the next test's microphone.
		ShadowAudioRecord.clearSource();
	}

	/** A microphone giving a 440 Hz tone (amplitude 8000), paced like a real one when asked. */
	private static ShadowAudioRecord.AudioRecordSource toneMicrophone(final boolean paced) {
		// Each source keeps its own running sample count, so successive reads continue the same
		// wave without a phase jump.
		return new ShadowAudioRecord.AudioRecordSource() {
			private long samples = 0;

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				tone(data, offset, size, samples);
				samples += size;
				if (paced) {
					try {
						Thread.sleep(size / 8); // 20 ms per 160 samples
					} catch (InterruptedException e) {
						// An interrupted sleep reports 0 samples read instead of throwing.
						return 0;
					}
				}
				// Every read claims to have filled the whole request.
				return size;
			}
		};
	}

	/**
	 * Writes size samples starting at sample index start, so starts of 0, 160, 320 give one
	 * continuous wave. 440 * (start + i) / 8000 is the number of cycles so far; sample 10, for
	 * example, is 0.55 cycles in.
	 */
	private static void tone(short[] data, int offset, int size, long start) {
		for (int i = 0; i < size; i++) {
			data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (start + i) / 8000));
		}
	}

	/** Records as the chat screen does, releases the button after millis; returns the seconds reported. */
	private int record(long millis) throws Exception {
		// The one-element arrays let the anonymous listener hand results to the test thread. The
		// value stays -1 unless onFinish arrives.
		final int[] seconds = {-1};
		final CountDownLatch recorded = new CountDownLatch(1);
		VoiceRecorder voiceRecorder = new VoiceRecorder();
		voiceRecorder.setListener(new AudioRecorder.RecorderListener() {
			@Override
			public void onError(int errorCode) {
				recorded.countDown();
			}

			@Override
			public void onFinish(String filePath, int bytes) {
				// The value passed as bytes is what the tests compare with whole seconds: 1 after
				// 1500 ms, 60 at the limit.
				seconds[0] = bytes;
				recorded.countDown();
			}

			@Override
			public void onCancel(String filePath, int bytes) {
				recorded.countDown();
			}

			@Override
			public void onProgress(int bytes, float level) {
			}

			@Override
			public void onStart() {
			}
		});
		voiceRecorder.startSource(path);
		// the thread first, then start(), which may come late
		new Thread(voiceRecorder).start();
		// The 100 ms gap makes start() reach a recorder whose thread is already running, the late
		// case the comment above describes.
		Thread.sleep(100);
		voiceRecorder.start();
		Thread.sleep(millis);
		// finish(false) stands for releasing the button. Idling the main looper for 500 ms then
		// runs any callbacks posted to it.
		voiceRecorder.finish(false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Error, finish and cancel all open the latch, but only finish sets the result. A failed
		// recording therefore returns -1 and fails the caller's assertion.
		assertTrue(recorded.await(10, TimeUnit.SECONDS));
		Thread.sleep(500); // the file writer closes the file on its own thread
		return seconds[0];
	}

	/** Reads the file back through OggFileReader; returns the decoded samples. */
	private short[] readBack() throws Exception {
		// The buffer holds 61 seconds at 8000 samples per second, 488000 shorts, so even the
		// 60-second limit fits.
		final short[] decoded = new short[8000 * 61];
		final int[] count = {0};
		final CountDownLatch done = new CountDownLatch(1);
		OggFileReader reader = new OggFileReader(new DecodedAudioSink() {
			@Override
			public void addChunk(short[] data, int length) {
				System.arraycopy(data, 0, decoded, count[0], length);
				count[0] += length;
			}

			@Override
			public void setPlaying(boolean play) {
				done.countDown();
			}
		}, path);
		reader.setRunning(true);
		// run() is called on the test thread, so decoding has finished before the latch is
		// checked.
		reader.run();
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// Only the filled prefix is copied, so the length is exactly the decoded count.
		short[] samples = new short[count[0]];
		System.arraycopy(decoded, 0, samples, 0, count[0]);
		return samples;
	}

	@Test
	public void recordedToneIsSavedAndReadBackAsTheSameTone() throws Exception {
		ShadowAudioRecord.setSource(toneMicrophone(true));
		// Holding for 1500 ms is reported as 1 second.
		assertEquals(1, record(1500));

		short[] decoded = readBack();
		// about 1.5 s, in whole 160-sample frames
		assertEquals(0, decoded.length % 160);
		// The length must be from 8000 up to 15999 samples, at least one second and under two.
		assertTrue("samples " + decoded.length, decoded.length >= 8000 && decoded.length < 16000);
		// the pitch survives: 440 Hz crosses zero 880 times a second
		int crossings = 0;
		// Skips the first 1001 samples, then compares 7000 neighbouring pairs, which is 0.875
		// seconds. At 880 crossings per second that gives 770, and up to 39 either way is
		// accepted.
		for (int i = 1001; i < 8001; i++) {
			if ((decoded[i - 1] < 0) != (decoded[i] < 0)) {
				crossings++;
			}
		}
		assertTrue("zero crossings " + crossings, Math.abs(crossings - 770) < 40);
	}

	@Test
	public void recordingStopsAtSixtySeconds() throws Exception {
		// a microphone faster than real time reaches the limit before the button is released
		ShadowAudioRecord.setSource(toneMicrophone(false));
		// 4000 ms of wall time with an unpaced microphone still reports only 60 seconds.
		assertEquals(60, record(4000));

		// 60 * 8000 = 480000 samples is exactly 3000 frames of 160, so the cut falls on a frame
		// boundary.
		assertEquals(60 * 8000, readBack().length);
	}

	@Test
	public void savedVoiceIsPlayedToTheEnd() throws Exception {
		// one second of tone, saved as the recorder saves it
		final OggFileWriter writer = new OggFileWriter(path);
		writer.setRunning(true);
		Thread writerThread = new Thread(writer);
		writerThread.start();
		// Encoded frames go straight to the writer, and the timestamp is ignored.
		AudioEncoder encoder = new AudioEncoder(new EncodedAudioSink() {
			@Override
			public void enqueueFrame(long timestamp, byte[] data, int length) {
				writer.writePacket(data, length);
			}
		});
		encoder.setRunning(true);
		Thread encoderThread = new Thread(encoder);
		encoderThread.start();
		short[] frame = new short[160];
		// 50 frames of 160 samples make 8000 samples, one second. A start of i * 160 keeps the
		// wave continuous across frames.
		for (int i = 0; i < 50; i++) {
			tone(frame, 0, 160, i * 160);
			encoder.encode(frame, 160);
		}
		// The encoder is stopped and joined before the writer is stopped, so every encoded frame
		// has been written before the writer ends. Each join waits at most 10 seconds.
		encoder.setRunning(false);
		encoderThread.join(10000);
		writer.setRunning(false);
		writerThread.join(10000);

		final int[] played = {0};
		final CountDownLatch finished = new CountDownLatch(1);
		AudioPlayer player = new AudioPlayer(RuntimeEnvironment.getApplication(), 1, new AudioPlayer.PlaybackListener() {
			@Override
			public void onStart(long totalTime, long startTime) {
			}

			@Override
			public void onProgress(long totalTime, long startTime, int bytes) {
				// Only the latest progress value is kept, and it is compared after the finish
				// callback.
				played[0] = bytes;
			}

			@Override
			public void onFinish(long totalTime, long startTime) {
				finished.countDown();
			}
		});
		player.playFile(path);
		new Thread(player).start();
		player.release();
		assertTrue(finished.await(10, TimeUnit.SECONDS));
		// 20 (ms) for each of the 50 frames
		assertEquals(1000, played[0]);
	}
}
