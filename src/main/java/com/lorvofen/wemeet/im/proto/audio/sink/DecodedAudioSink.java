package com.lorvofen.wemeet.im.proto.audio.sink;

/**
 * Receives decoded 16-bit PCM chunks (AudioDecoder hands each frame here) and is told when the
 * decoder has no more to give.
 */
public interface DecodedAudioSink {

	void addChunk(short[] data, int length);

	/**
	 * How the sink is told that the decoder has no more to give.
	 */
	void setPlaying(boolean play);
}
