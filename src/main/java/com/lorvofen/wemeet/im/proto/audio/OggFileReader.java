/*
 * Reads an Ogg file page by page, verifies each page's CRC, and hands Speex audio packets to an
 * AudioDecoder thread whose output goes to the DecodedAudioSink. The constructor already starts
 * the decoder. run() loops until running is cleared, the file ends, a checksum fails or a page is
 * rejected. The first packet must be an 80-byte Speex header, the second packet is skipped, and
 * every later segment is decoded. After the loop ends through EOF, a stop request or an exception,
 * the decoder is told to stop.
 */
package com.lorvofen.wemeet.im.proto.audio;

import com.lorvofen.wemeet.im.proto.audio.codec.AudioDecoder;
import com.lorvofen.wemeet.im.proto.audio.ogg.OggChecksum;
import com.lorvofen.wemeet.im.proto.audio.sink.DecodedAudioSink;
import com.lorvofen.wemeet.im.util.Logger;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class OggFileReader implements Runnable {

	private DecodedAudioSink sink;
	private AudioDecoder decoder;
	private boolean running = true;
	private String filePath;
	private int frameSize = 160;
	private final Object lock = new Object();

	public OggFileReader(DecodedAudioSink sink, String fileName) {
		this.sink = sink;
		this.filePath = fileName;
		startDecoder();
	}

	private void startDecoder() {
		decoder = new AudioDecoder(sink);
		Thread decoderThread = new Thread(decoder);
		// The decoder's running flag is set before its thread starts, so its loop is live when
		// decode is first called.
		decoder.setRunning(true);
		decoderThread.start();
	}

	public void setRunning(boolean run) {
		synchronized (lock) {
			this.running = run;
		}
	}

	@Override
	public void run() {
		RandomAccessFile file = null;

		// 2048 bytes covers the 27-byte fixed page header plus up to 255 segment-table bytes.
		byte[] header = new byte[2048];
		byte[] body = new byte[65536];

		try {
			file = new RandomAccessFile(filePath, "r");
			int packetPos = 0;

			try {
				while (true) {
					synchronized (lock) {
						if (!running) {
							break;
						}
					}

					// readFully throws EOFException at end of file; the catch below treats that as
					// normal completion.
					file.readFully(header, 0, 27);

					// The stored CRC is the little-endian int at offset 22. The value read at
					// offset 6 is discarded.
					int checksum = readIntLE(header, 22);
					readLongLE(header, 6);
		            
					// the page checksum is computed with its own field zeroed
					header[22] = 0;
					header[23] = 0;
					header[24] = 0;
					header[25] = 0;

					// The CRC runs over the 27-byte header and then continues over the segment
					// table and each segment body, in file order.
					int computedChecksum = OggChecksum.compute(0, header, 0, 27);

					// make sure its a 'OggS' string at the start
					if (!("OggS".equals(new String(header, 0, 4)))) {
						Logger.logError("missing ogg id!");
						return;
					}

					// The segment count is the unsigned byte at offset 26, from 0 to 255.
					int lenSegments = header[26] & 0xFF;
					file.readFully(header, 27, lenSegments);

					computedChecksum = OggChecksum.compute(computedChecksum, header, 27, lenSegments);
					for (int i = 0; i < lenSegments; i++) {
						int bytes = header[i + 27] & 0xFF;
						// A lacing value of 255 means a packet continues into the next segment;
						// the reader stops instead of joining such segments.
						if (bytes == 255) {
							Logger.logError("sorry, don't handle 255 sizes!");
							return;
						}
						file.readFully(body, 0, bytes);
						computedChecksum = OggChecksum.compute(computedChecksum, body, 0, bytes);
						// the first packet must be the Speex header, the second is skipped
						if (packetPos == 0) {
							if (isSpeexPayload(body, 0, bytes, true)) {
								++packetPos;
							}
						} else if( packetPos == 1){
								packetPos++;
						} else {
							// The decoder gets the fixed frameSize of 160 as the length, not the
							// segment's byte count.
							decoder.decode(body, frameSize);
							packetPos ++;
						}
					}
					if (computedChecksum != checksum) {
						// The IOException is caught by the outer handler, which ends reading.
						throw new IOException("Ogg CheckSums do not match");
					}

				}
			} catch (EOFException eofE) {
				// end of file reached
			} 
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (file != null) {
				try {
					file.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		decoder.setRunning(false);
	}

	private boolean isSpeexPayload(byte[] payload, int offset, int length, boolean checkOggS) throws Exception {
		// Returns true only for an 80-byte packet whose first eight bytes are "Speex   "; the
		// header fields are logged, and checkOggS does not change the result.
		if (length == 80) {
			if ("Speex   ".equals(new String(payload, offset, 8))) {

				Logger.logDebug(
								"mode=" + (payload[offset + 40] & 0xFF) + " sampleRate==" + readIntLE(payload, offset + 36) + " channels=" + readIntLE(payload, offset + 48) + "nframes=" + readIntLE(payload, offset + 64) + "framesize=" + readIntLE(payload, offset + 56)
				);
				if (checkOggS) {
					return true;
				}
				return true; // found Speex!
			}
		} else {
			Logger.logDebug("Oooops");
		}

		return false;
	}

	protected static int readIntLE(byte[] source, int offset) {
		// Assembles four bytes little-endian; the top byte is not masked, so its sign carries into
		// the int. For example, 01 00 00 00 gives 1.
		return (source[offset] & 0xFF) | ((source[offset + 1] & 0xFF) << 8) | ((source[offset + 2] & 0xFF) << 16) | (source[offset + 3] << 24);
	}

	protected static long readLongLE(byte[] source, int offset) {
		return (source[offset] & 0xFF) | ((source[offset + 1] & 0xFF) << 8) | ((source[offset + 2] & 0xFF) << 16) | ((source[offset + 3] & 0xFF) << 24) | ((source[offset + 4] & 0xFF) << 32) | ((source[offset + 5] & 0xFF) << 40) | ((source[offset + 6] & 0xFF) << 48) | (source[offset + 7] << 56);
	}
}
