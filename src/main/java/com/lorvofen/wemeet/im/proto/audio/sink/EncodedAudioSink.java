package com.lorvofen.wemeet.im.proto.audio.sink;

/**
 * Receives the encoded Speex frames of a recording (AudioEncoder hands each one here).
 */
public interface EncodedAudioSink {

	/**
	 * Called once for each encoded frame of the recording.
	 */
	void enqueueFrame(long timestamp, byte[] data, int length);
}
