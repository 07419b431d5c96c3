package com.lorvofen.wemeet.im.proto.audio.codec;

import com.lorvofen.wemeet.im.proto.audio.sink.DecodedAudioSink;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.proto.audio.codec.Speex;

import java.util.LinkedList;
import java.util.List;

/**
 * Decodes the Speex packets OggFileReader hands to decode() on its own thread, one 160-sample
 * frame per packet, and passes the PCM to the sink; after setRunning(false) it decodes what is
 * still queued, closes the codec and tells the sink it has no more.
 */
public class AudioDecoder implements Runnable {

	private static final int FRAME_SIZE = 160;

	private final Object lock = new Object();
	private boolean running = false;
	private final DecodedAudioSink sink;
	private final List<byte[]> queue = new LinkedList<byte[]>();

	public AudioDecoder(DecodedAudioSink sink) {
		this.sink = sink;
	}

	public void setRunning(boolean run) {
		synchronized (lock) {
			this.running = run;
			lock.notify();
		}
	}

	public void decode(byte[] data, int size) {
		// The packet is copied because the caller may reuse its buffer. A size larger than the
		// array is clipped to the array's length.
		byte[] packet = new byte[Math.min(size, data.length)];
		System.arraycopy(data, 0, packet, 0, packet.length);
		synchronized (lock) {
			queue.add(packet);
			lock.notify();
		}
	}

	@Override
	public void run() {
		Speex speex = new Speex();
		speex.openCodec();
		short[] pcm = new short[FRAME_SIZE];
		try {
			while (true) {
				byte[] packet;
				synchronized (lock) {
					// This waits only while the queue is empty and the decoder is running. After
					// setRunning(false) the loop still drains the queue and leaves only once it is
					// empty. An interrupt counts as a stop.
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
					packet = queue.remove(0);
				}
				// Decoding runs outside the lock, so decode() callers are not blocked meanwhile.
				int samples = speex.decode(packet, pcm, packet.length);
				if (samples > 0) {
					sink.addChunk(pcm, samples);
				}
			}
		} finally {
			speex.close();
			Logger.logDebug(">>>>>>>>>> decoder stopped");
			// This is in finally so the sink hears that playback ended even if decoding throws.
			sink.setPlaying(false);
		}
	}
}
