/*
 * Plays back decoded 16-bit mono PCM through a streaming AudioTrack on its own thread. playFile
 * starts an OggFileReader, which feeds decoded frames back through addChunk into a synchronized
 * queue. run() waits on lock until dataReady or finished is set, then drains the queue into the
 * track while running holds, reporting start, progress and finish to the PlaybackListener. The
 * three flags are written only through setters that notify lock, and release() sets all three so
 * run() can proceed. When the outer loop ends, the track is stopped and released and audio focus
 * is abandoned.
 */
package com.lorvofen.wemeet.im.proto.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.lorvofen.wemeet.im.proto.audio.sink.DecodedAudioSink;
import com.lorvofen.wemeet.im.util.Logger;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AudioPlayer implements DecodedAudioSink, Runnable {

	/**
	 * Monitor that run() waits on; every flag setter changes its flag under this lock and calls
	 * notify so the wait rechecks its condition.
	 */
	private final Object lock = new Object();
	private volatile boolean finished = false;
	private volatile boolean playing = false;
	private int bytesWritten = 0;
	private long startTime = 0;
	private long totalTime = 0;
	private OggFileReader fileReader;

	private final String tag = AudioPlayer.class.getSimpleName();

	private Context context;
	private final AudioManager audioManager;

	/**
	 * Written by addChunk on the decoding side and drained from the head by writeChunks, so chunks
	 * play in arrival order.
	 */
	private List<AudioChunk> chunks;

	private AudioTrack audioTrack;
	private AudioChunk currentChunk;
	private volatile boolean running; // ready pipline
	private volatile boolean dataReady; // can produce data

	private PlaybackListener listener;
	private int minBufferSize;


	public AudioPlayer(Context context, long duration, PlaybackListener listener) {
		super();
		this.context = context;
		this.totalTime = duration;
		// startTime takes the same value as totalTime, and both are passed unchanged to every
		// listener callback.
		this.startTime = duration;

		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		this.listener = listener;

		this.chunks = Collections.synchronizedList(new LinkedList<AudioChunk>());
	}

	@Override
	public void run() {
		// The track is created and put into play state before any data arrives, so the first
		// written chunk is heard at once.
		initTrack();
		while (!finished) {
			synchronized (lock) {
				// The condition is rechecked after each wake-up; the wait ends as soon as either
				// dataReady or finished is true.
				while (!dataReady && !finished) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			bytesWritten = 0;
			if (listener != null) {
				listener.onStart(totalTime, startTime);
			}
			// Polls the queue every 100 ms while running is true; stopPlayback clears running,
			// which ends this loop.
			while (isRunning()) {
				Logger.logDebug(">>>>>>>>>>>>>>> current data size:" + chunks.size());
				if (chunks.size() > 0) {
					writeChunks();
				} else {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Logger.logDebug(">>>>>>>>>> play state:" + playing + ">>>>" + chunks.size());
				// When not playing and chunks remain, nothing happens and the loop polls again. In
				// every other case, including an empty queue after a drain, stopPlayback sets
				// finished and clears running and dataReady, so both loops end.
				if (!playing && chunks.size() > 0) { // don't playing

				} else {
					stopPlayback();
				}
			}
		}
		Logger.logDebug(">>>>>>>>>>>>>>> audiotrack play end");
		if (listener != null) {
			listener.onFinish(totalTime, startTime);
		}
		try {
			// stop() and release() are only called on a track that reached STATE_INITIALIZED.
			if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
				audioTrack.stop();
				audioTrack.release();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		audioManager.abandonAudioFocus(focusListener);
	}

	/**
	 * Drains every queued chunk in one pass. Locking on the class object serializes drains across
	 * all AudioPlayer instances. In stream mode AudioTrack.write blocks until the data is queued,
	 * which paces this loop to the playback rate.
	 */
	private void writeChunks() {
		try {
			synchronized (AudioPlayer.class) {
				while (chunks.size() > 0) {
					currentChunk = chunks.remove(0);
					audioTrack.write(currentChunk.data, 0, currentChunk.length);
					// The counter grows by a fixed 20 per chunk, whatever its length, so
					// onProgress receives a value proportional to the number of chunks written.
					bytesWritten += 20;
					if (listener != null) {
						listener.onProgress(totalTime, startTime, bytesWritten);
					} 
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setPlaying(boolean play) {
		synchronized (lock) {
			this.playing = play;
		}
	}

	/**
	 * The OggFileReader constructor already starts the decoder thread. A null name starts nothing.
	 */
	public void playFile(String fileName) {
		if (fileName != null) {
			this.fileReader = new OggFileReader(this, fileName);
			new Thread(fileReader).start();
			// Running is set after the reader thread starts; the reader starts out running.
			fileReader.setRunning(true);
		}
	}

	public void stopPlayback() {
		Logger.logInfo("---> stop audio playback...");
		// Flags are toggled only on the first stop, but the queue is cleared on every call.
		if (!finished) {
			setFinished(true);
			setRunning(false);
			setDataReady(false);
		}
		synchronized (lock) {
			this.chunks.clear();
		}
	}

	/**
	 * Re-arms playback by setting all three flags, which wakes run() from its wait and lets the
	 * inner loop start.
	 */
	public void release() {
		setFinished(false);
		setRunning(true);
		setDataReady(true);
	}

	public void setFinished(boolean finished) {
		synchronized (lock) {
			this.finished = finished;
			lock.notify();
		}
	}

	public void setDataReady(boolean dataReady) {
		synchronized (lock) {
			this.dataReady = dataReady;
			lock.notify();
		}
	}

	public void setRunning(boolean ready) {
		synchronized (lock) {
			this.running = ready;
			lock.notify();
		}
	}

	public boolean isRunning() {
		synchronized (lock) {
			return running;
		}
	}

	public void initTrack() {
		try {
			if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
				audioTrack.stop();
				audioTrack.release();
			}
			// Uses the recorder's static rate and encoding so playback matches the recorded
			// format. The size is floored at 320 bytes, and the track gets twice that.
			minBufferSize = AudioTrack.getMinBufferSize(AudioRecorder.sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioRecorder.audioFormat);

			if (minBufferSize < 320) {
				minBufferSize = 320;
			}
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, AudioRecorder.sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioRecorder.audioFormat, minBufferSize * 2, AudioTrack.MODE_STREAM);

			audioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
			// Focus is requested as transient with ducking; focusListener ignores every focus
			// change.
			audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
			audioTrack.play();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void addChunk(short[] data, int length) {
		AudioChunk chunk = new AudioChunk();
		chunk.length = length;
		System.arraycopy(data, 0, chunk.data, 0, length);
		this.chunks.add(chunk);
	}


	private static class AudioChunk {

		private short[] data = new short[320];
		private int length;
	}

	public interface PlaybackListener {

		void onStart(long totalTime, long startTime);

		void onProgress(long totalTime, long startTime, int bytes);

		void onFinish(long totalTime, long startTime);
	}

	private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
		}
	};
}
