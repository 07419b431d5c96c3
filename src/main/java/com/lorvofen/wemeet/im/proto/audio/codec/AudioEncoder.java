package com.lorvofen.wemeet.im.proto.audio.codec;

import com.lorvofen.wemeet.im.proto.audio.sink.EncodedAudioSink;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.proto.audio.codec.Speex;

import java.util.LinkedList;
import java.util.List;

/**
 * Encodes the PCM frames AudioRecorder hands to encode() with Speex on its own thread and passes
 * each encoded frame to the sink; after setRunning(false) it encodes what is still queued and
 * closes the codec.
 */
public class AudioEncoder implements Runnable {

	private final Object lock = new Object();
	private boolean running = false;
	private final EncodedAudioSink sink;
	private final List<short[]> queue = new LinkedList<short[]>();
	private long samplesEncoded = 0;

	public AudioEncoder(EncodedAudioSink sink) {
		this.sink = sink;
	}

	public void setRunning(boolean run) {
		synchronized (lock) {
			this.running = run;
			lock.notify();
		}
	}

	public void encode(short[] data, int length) {
		// The frame is copied because the caller may reuse its buffer.
		short[] frame = new short[length];
		System.arraycopy(data, 0, frame, 0, length);
		synchronized (lock) {
			queue.add(frame);
			lock.notify();
		}
	}

	@Override
	public void run() {
		Speex speex = new Speex();
		speex.openCodec();
		byte[] encoded = new byte[256];
		try {
			while (true) {
				short[] frame;
				synchronized (lock) {
					while (queue.isEmpty() && running) {
						try {
							lock.wait();
						} catch (InterruptedException e) {
							running = false;
						}
					}
					if (queue.isEmpty()) {
						break;
					}
					frame = queue.remove(0);
				}
				// Encoding runs outside the lock, so encode() callers are not blocked.
				int size = speex.encode(frame, 0, encoded, frame.length);
				if (size > 0) {
					// The position passed is the sample count before this frame, so the third
					// 160-sample frame gets 320. The count grows even when a frame yields no
					// output, so positions keep following the input.
					sink.enqueueFrame(samplesEncoded, encoded, size);
				}
				samplesEncoded += frame.length;
			}
		} finally {
			speex.close();
			Logger.logDebug(">>>>>>>>>> encoder stopped, samples:" + samplesEncoded);
		}
	}
}
