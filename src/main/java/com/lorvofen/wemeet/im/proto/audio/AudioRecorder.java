/*
 * Captures microphone audio at 8000 Hz, mono, 16-bit PCM in 160-sample frames, computes a loudness
 * level per frame, and passes each frame to an AudioEncoder on its own thread, which delivers to
 * the EncodedAudioSink. run() calls setupRecorder and then startRecording on the same thread.
 * Reading is gated by two flags under lock and stops at maxSeconds of samples, on a read error or
 * when the flags are cleared. Afterwards the listener gets onCancel, onFinish or onError(8), and
 * then the AudioRecord is released and the encoder stopped.
 */
package com.lorvofen.wemeet.im.proto.audio;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.util.Log;

import com.lorvofen.wemeet.im.proto.audio.codec.AudioEncoder;
import com.lorvofen.wemeet.im.proto.audio.sink.EncodedAudioSink;
import com.lorvofen.wemeet.im.util.Logger;

import java.util.Random;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AudioRecorder implements Runnable {

	/**
	 * Static format settings, also read by AudioPlayer to configure playback.
	 */
	public static int sampleRate = 8000;
	public static int channelConfig = AudioFormat.CHANNEL_IN_MONO;
	public static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	public static int audioSource = MediaRecorder.AudioSource.MIC;
	private EncodedAudioSink sink;
	private AudioEncoder encoderSink;
	private AudioRecord audioRecord;
	private int bufferSize;
	private int maxSeconds = 60;
	private boolean recording = false;
	private boolean reading = false;
	private boolean cancelled = false;
	private short[] frameBuffer = null;
	private int samplesRead = 0;
	private RecorderListener listener;
	private int gain = 1;
	private double level = 0;
	private Random random = new Random();
	private double threshold = 200;
	private int levelIndex = 0;
	private float[] levelHistory = new float[3];
	private int readCount = 0;
	private final Object lock = new Object();
	private boolean noiseSuppressed = false;
	private String fileName;

	public AudioRecorder(EncodedAudioSink sink, int maxSeconds, RecorderListener listener, String filepath) {
		this.maxSeconds = maxSeconds;
		this.sink = sink;
		this.listener = listener;
		this.fileName = filepath;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setupRecorder() {
		// On any failure below, the record is stopped and released, audioRecord is set to null and
		// the listener gets onError(1).
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

		try { //取得record buffer size为3200bytes (1600 short)
			bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
			if (bufferSize < 3200) { // over 200ms
				bufferSize = 3200;
			}

			if (audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED) { //如果已被占用，则停止占用，重新 分配
				audioRecord.stop();
				audioRecord.release();
			}
			audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize);

			if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
				Log.d("WeMeet.AudioRecorder", "audio recorder UNINITIALIZED");
				// Throwing sends the uninitialized record into the shared cleanup in the catch
				// block.
				throw new Exception();
			}
            //音频AEC噪音抑制
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				if (AcousticEchoCanceler.isAvailable()){
					try {
						AcousticEchoCanceler aec = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
						if (aec != null && !aec.getEnabled()) {
							aec.setEnabled(true);
							Logger.logInfo("-------> enable system aec");
						}
					}catch (Exception e){
						e.printStackTrace();
					}
				}
				if (NoiseSuppressor.isAvailable()) {
					NoiseSuppressor noiseSuppressor = NoiseSuppressor.create(audioRecord.getAudioSessionId());
					if (noiseSuppressor != null && !noiseSuppressor.getEnabled()) {
						noiseSuppressor.setEnabled(true);
						// noiseSuppressed becomes true only when this code enabled the suppressor;
						// it decides later whether samples are shifted before encoding.
						noiseSuppressed = true;
						Logger.logInfo("-------> enable system noise suppressor");
					}
				}
			}
			encoderSink = new AudioEncoder(sink);
			Thread encoderThread = new Thread(encoderSink);
			// The encoder's running flag is set before its thread starts, so its loop is live when
			// the first frame arrives.
			encoderSink.setRunning(true);
			encoderThread.start();
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				if (audioRecord != null) {
					audioRecord.stop();
					audioRecord.release();
				}
			} catch (Exception xex) {
				ex.printStackTrace();
			}
			audioRecord = null;
			listener.onError(1);
		}
	}

	public void startRecording() {
		try {
			if (audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {

				Logger.logDebugTag("WeMeet.AudioRecorder", ">>>>>>>>>>>>>audio recorder start ");
				audioRecord.startRecording();

				if (listener != null) {
					listener.onStart();
				}

				// The outer loop runs while reading is true and waits for recording; the inner
				// loop reads frames until recording is cleared.
				while (this.reading) {
					synchronized (lock) {
						while (!this.recording && this.reading) {
							try {
								lock.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					frameBuffer = new short[160];
					while (this.recording) {
						
						// Each read requests 160 samples, which is 20 ms at 8000 Hz.
						readCount = audioRecord.read(frameBuffer, 0, 160);

						if (readCount == AudioRecord.ERROR_INVALID_OPERATION || readCount == AudioRecord.ERROR_BAD_VALUE) {
							listener.onError(2);
							break;
						}
						//超出指定时间，则不读
						if (samplesRead >= (maxSeconds * AudioRecorder.sampleRate)) {
							// setCancelled(false) marks the take as not cancelled and clears both
							// flags, so both loops exit and onFinish follows. With maxSeconds 60
							// the limit is 480000 samples.
							setCancelled(false);
							break;
						}
						// never read past the time limit
						if (readCount > (maxSeconds * AudioRecorder.sampleRate) - samplesRead) {
							// Clamps the last frame to the limit. For example, with 479900 samples
							// already read and 160 returned, only 100 are kept.
							readCount = (maxSeconds * AudioRecorder.sampleRate) - samplesRead;
						}

						float frameLevel = 0;
						for (int i = 0; i < readCount; i++) {
							samplesRead++;
							// Math.abs(short)/readCount is integer division before the cast, so
							// each term is truncated. A sample of 150 over 160 samples adds 0, and
							// one of 320 adds 2.
							frameLevel += (float) (Math.abs(frameBuffer[i]) / readCount);
						}
						// levelHistory is a ring of the last three frame levels; their sum is the
						// level passed to onProgress.
						levelHistory[(levelIndex++) % 3] = frameLevel;
						float totalLevel = 0;
						for (int i = 0; i < 3; i++) {
							totalLevel += levelHistory[i];
						}

						if (listener != null && samplesRead / sampleRate <= maxSeconds){
							listener.onProgress(samplesRead / sampleRate, totalLevel);
							Logger.logDebug(">>>>>>> read record size:"+(samplesRead / sampleRate));
						}
						// halve the samples unless the model name contains "HM"
						if (!noiseSuppressed) {
							shiftSamples(frameBuffer, 0, readCount, Build.MODEL.contains("HM") ? 0 : 1);
						}
						this.encoderSink.encode(frameBuffer, readCount);
					}
				}

				// samplesRead / sampleRate is integer division, so any take under 8000 samples
				// gives 0 seconds and, unless cancelled, onError(8).
				float currentSeconds = samplesRead / sampleRate;
				if (currentSeconds > maxSeconds) {
					currentSeconds = maxSeconds;
				}
				if (listener != null) {
					if (this.cancelled) {
						listener.onCancel(this.fileName, (int) currentSeconds);
					} else {
						if (currentSeconds <= 0) {
							listener.onError(8);
						} else {
							listener.onFinish(this.fileName, (int) currentSeconds);
						}
					}
				}
				//clear listener
				Logger.logDebugTag("WeMeet.AudioRecorder", ">>>>>>>>>>>>>audio recorder stoped ");
				// The listener is dropped after the final callback, so this recorder reports
				// nothing further.
				listener = null;
			}
			
			audioRecord.stop();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Runs on every exit path: the record is released and the encoder thread is told to
			// stop.
			try {
				if (audioRecord != null) {
					audioRecord.release();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (this.encoderSink != null) {
				this.encoderSink.setRunning(false);//set encoder stoped
			}
		}
	}

	/**
	 * Stores the cancel flag and clears both loop flags, ending the read loops.
	 */
	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
		setRecording(false);
		setReading(false);
	}

	/**
	 * Writes the reading field, which controls the outer loop, and wakes the wait.
	 */
	public void setRecording(boolean run) {
		synchronized (lock) {
			this.reading = run;
			lock.notify();
		}
	}

	/**
	 * Writes the recording field, which controls the inner read loop, and wakes the wait.
	 */
	public void setReading(boolean run) {
		synchronized (lock) {
			this.recording = run;
			lock.notify();
		}
	}

	@Override
	public void run() {
        setupRecorder();
        startRecording();
	}

	public interface RecorderListener {

		public void onError(int errorCode);

		public void onFinish(String filePath, int bytes);

		public void onCancel(String filePath, int bytes);

		public void onProgress(int bytes, float level);

		public void onStart();
	}

	/**
	 * Arithmetic right shift in place: bits 1 halves each sample (for example -3 becomes -2) and
	 * bits 0 leaves it unchanged.
	 */
	void shiftSamples(short[] buffer, int offset, int length, int bits) {
		for (int i = 0; i < length; i++) {
			buffer[i + offset] = (short) (buffer[i + offset] >> bits);
		}
	}

}
