/*
 * Records voice into an Ogg file. An AudioRecorder thread captures and encodes audio, enqueueFrame
 * receives the encoded packets into a synchronized queue, and run() moves them to an OggFileWriter
 * thread. The expected order is setListener, then startSource (which creates the writer and sets
 * running), then running this on a thread; start, finish and stop toggle running and ready.
 * finish(false) delays the stop by 500 ms through a Handler. At the end the writer is stopped and
 * the recorder is told whether the take was cancelled.
 */
package com.lorvofen.wemeet.im.proto.audio;

import android.os.Handler;

import com.lorvofen.wemeet.im.proto.audio.ogg.OggFileWriter;
import com.lorvofen.wemeet.im.proto.audio.sink.EncodedAudioSink;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class VoiceRecorder implements EncodedAudioSink, Runnable {

	/**
	 * new Handler() binds to the Looper of the thread that initializes this class, so that thread
	 * must have one.
	 */
	private static Handler handler = new Handler();
	private final Object lock = new Object();
	private volatile boolean running;
	private volatile boolean ready;
	private List<QueuedFrame> queue;
	private QueuedFrame currentFrame;
	private AudioRecorder.RecorderListener listener;
	private String filePath;
	private OggFileWriter fileSource;

	private AudioRecorder recorder = null;

	private boolean enabled = false;

	private int timeoutSeconds = 60;


	public VoiceRecorder() {
		this.queue = Collections.synchronizedList(new LinkedList<QueuedFrame>());
	}

	@Override
	public void run() {
		this.queue.clear();
		// The recorder thread is started from within run(), using the listener and path already
		// set.
		startRecorder();
		while (isRunning()) { // main logic
			synchronized (lock) {
				while (!ready && isRunning()) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
						throw new IllegalStateException("Wait() interrupted!", e);
					}
				}
			}
			if(recorder!=null && isRunning()){
				// setReading(true) sets the recorder's recording field, which starts its inner
				// read loop.
				recorder.setReading(true);
			}
			// Frames are forwarded while ready holds, polling every 10 ms when the queue is empty.
			while (isReady()) {
				if(queue.size() > 0){
					dispatchFrame();
				} else {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			// After ready is cleared, frames already queued are flushed to the file before the
			// recorder is paused or stopped.
			while(queue.size() > 0){
				dispatchFrame();
			}
			if(isRunning()){
				// While still running, the recorder's read loop is paused and this loop waits for
				// ready again.
				recorder.setReading(false);
			}
		}
		fileSource.setRunning(false);
		// enabled is passed as the cancel flag: true makes the recorder report onCancel, and false
		// makes it report onFinish.
		recorder.setCancelled(enabled);
	}

	private void startRecorder() {
		recorder = new AudioRecorder(this, this.timeoutSeconds, this.listener, this.filePath);
		// setRecording(true) sets the recorder's reading field before its thread starts, so its
		// outer loop is live.
		recorder.setRecording(true);
		new Thread(recorder).start();
	}

	private void dispatchFrame() {
		if (queue.size() > 0) {
			currentFrame = queue.remove(0);
		}
		fileSource.writePacket(currentFrame.data, currentFrame.length);
	}

	@Override
	public void enqueueFrame(long timestamp, byte[] data, int length) {
		synchronized (lock) {
			QueuedFrame frame = new QueuedFrame();
			frame.timestamp = timestamp;
			frame.length = length;

			// Each frame's buffer is a fixed 256 bytes, so a length above 256 makes
			// System.arraycopy throw.
			System.arraycopy(data, 0, frame.data, 0, length);
			this.queue.add(frame);
		}
	}

	public boolean isRunning() {
		synchronized (lock) {
			return running;
		}
	}

	public void setRunning(boolean run) {
		synchronized (lock) {
			this.running = run;
			lock.notify();
		}
	}

	public void setReady(boolean ready) {
		synchronized (lock) {
			this.ready = ready;
			lock.notify();
		}
	}

	private static class QueuedFrame {

		private long timestamp;
		private byte[] data = new byte[256];
		private int length;
	}

	/**
	 * Whether releasing the record button sends (true) or cancels (false) the recording; finish()
	 * settles it on release.
	 */
	public void setSendOnRelease(boolean send) {
		// enabled holds the inverse: sending stores false, which later tells the recorder the take
		// was not cancelled.
		this.enabled = !send;
	}

	public void setListener(AudioRecorder.RecorderListener listener) {
		this.listener = listener;
	}

	public void stop() {
		setRunning(false);
		setReady(false);
	}

	public void start() {
		setRunning(true);
		setReady(true);
	}

	public void finish(boolean canceld) {
		// The value stored here is what run() passes to recorder.setCancelled when it ends.
		this.enabled = canceld;
		if(!canceld){
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					setRunning(false);
					setReady(false);
				}
			},500L); // let the remaining data settle
		}else{
			// A cancel clears both flags at once, with no delay.
			setRunning(false);
			setReady(false);
		}
	}

	public void startSource(String fileName){
		if(fileName != null){
			this.filePath = fileName;
			fileSource = new OggFileWriter(fileName);
			Thread sourcethread = new Thread(fileSource);
			// The writer's running flag is set before its thread starts.
			fileSource.setRunning(true);
			sourcethread.start();
			// running from here on, so run() started before start() waits for ready instead of
			// ending at once (which reported an empty recording, error 8)
			setRunning(true);
		}
	}

	public boolean isReady() {
		synchronized (lock) {
			return ready;
		}
	}
}
