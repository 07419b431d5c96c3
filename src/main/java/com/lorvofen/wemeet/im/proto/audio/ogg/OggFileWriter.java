package com.lorvofen.wemeet.im.proto.audio.ogg;

import com.lorvofen.wemeet.im.util.Logger;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

/**
 * Writes the Speex packets handed to writePacket as an Ogg file on its own thread: a page with the
 * 80-byte Speex header (8000 Hz narrowband, mono, one 160-sample frame per packet), a page with
 * the comment packet, then pages of up to 50 audio packets; the last page carries the end flag.
 * It finishes the file once setRunning(false) is called and the queued packets are written.
 */
public class OggFileWriter implements Runnable {

	private static final int SAMPLE_RATE = 8000;
	private static final int FRAME_SIZE = 160;
	private static final int PACKETS_PER_PAGE = 50;
	private static final int SERIAL = 0x5745;

	private final Object lock = new Object();
	private boolean running = false;
	private final String fileName;
	private final List<byte[]> queue = new LinkedList<byte[]>();

	private OutputStream out;
	private int pageNumber = 0;
	private long granulePosition = 0;

	public OggFileWriter(String fileName) {
		this.fileName = fileName;
	}

	public void setRunning(boolean run) {
		synchronized (lock) {
			this.running = run;
			lock.notify();
		}
	}

	public void writePacket(byte[] data, int length) {
		byte[] packet = new byte[length];
		System.arraycopy(data, 0, packet, 0, length);
		synchronized (lock) {
			queue.add(packet);
			lock.notify();
		}
	}

	@Override
	public void run() {
		List<byte[]> page = new LinkedList<byte[]>();
		try {
			out = new BufferedOutputStream(new FileOutputStream(fileName));
			// The header page carries flag 0x02 (beginning of stream). Both header pages have
			// granule 0.
			writePage(single(speexHeader()), 0x02, 0);
			writePage(single(speexComment()), 0x00, 0);
			while (true) {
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
					page.add(queue.remove(0));
				}
				// The granule counts every packet taken, including those still waiting in page, so
				// each page gets the end position of its last packet. The first full page gives 50
				// × 160 = 8000, one second at 8000 Hz.
				granulePosition += FRAME_SIZE;
				if (page.size() == PACKETS_PER_PAGE) {
					writePage(page, 0x00, granulePosition);
					page.clear();
				}
			}
			// the last page, possibly without packets, ends the stream
			writePage(page, 0x04, granulePosition);
		} catch (IOException e) {
			Logger.logError("ogg write failed: " + fileName);
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static List<byte[]> single(byte[] packet) {
		List<byte[]> packets = new LinkedList<byte[]>();
		packets.add(packet);
		return packets;
	}

	private void writePage(List<byte[]> packets, int flags, long granule) throws IOException {
		int segments = 0;
		int bodyLength = 0;
		for (byte[] packet : packets) {
			// A packet takes length/255 + 1 lacing values, so a 255-byte packet needs two (255,
			// then 0). A page has at most 255 segments; 50 packets shorter than 255 bytes use 50
			// of them.
			segments += packet.length / 255 + 1;
			bodyLength += packet.length;
		}
		byte[] page = new byte[27 + segments + bodyLength];
		page[0] = 'O';
		page[1] = 'g';
		page[2] = 'g';
		page[3] = 'S';
		page[4] = 0; // version
		page[5] = (byte) flags;
		writeLongLE(page, 6, granule);
		writeIntLE(page, 14, SERIAL);
		// Page sequence numbers start at 0 and rise by one per page, header pages included.
		writeIntLE(page, 18, pageNumber++);
		page[26] = (byte) segments;
		int lacing = 27;
		int body = 27 + segments;
		for (byte[] packet : packets) {
			// lacing values: 255 for each full segment, then the rest (0 when the length is a
			// multiple of 255)
			for (int left = packet.length; ; left -= 255) {
				page[lacing++] = (byte) Math.min(left, 255);
				if (left < 255) {
					break;
				}
			}
			System.arraycopy(packet, 0, page, body, packet.length);
			body += packet.length;
		}
		// Bytes 22 to 25 are still zero from the allocation when the checksum is computed over the
		// whole page, and only then are they filled in.
		writeIntLE(page, 22, OggChecksum.compute(0, page, 0, page.length));
		out.write(page);
	}

	private static byte[] speexHeader() {
		byte[] header = new byte[80];
		writeString(header, 0, "Speex   ");
		writeString(header, 8, "1.2");
		writeIntLE(header, 28, 1); // header version
		writeIntLE(header, 32, 80); // header size
		writeIntLE(header, 36, SAMPLE_RATE);
		writeIntLE(header, 40, 0); // narrowband mode
		writeIntLE(header, 44, 4); // mode bitstream version
		writeIntLE(header, 48, 1); // channels
		writeIntLE(header, 52, -1); // bitrate unknown
		writeIntLE(header, 56, FRAME_SIZE);
		writeIntLE(header, 60, 0); // no vbr
		writeIntLE(header, 64, 1); // frames per packet
		writeIntLE(header, 68, 0); // extra headers
		return header;
	}

	private static byte[] speexComment() {
		String vendor = "WeMeet";
		// The layout is vendor length, vendor string, then a user comment count of 0: 4 + 6 + 4 =
		// 14 bytes for "WeMeet".
		byte[] comment = new byte[4 + vendor.length() + 4];
		writeIntLE(comment, 0, vendor.length());
		writeString(comment, 4, vendor);
		writeIntLE(comment, 4 + vendor.length(), 0); // no user comments
		return comment;
	}

	private static void writeString(byte[] target, int offset, String value) {
		for (int i = 0; i < value.length(); i++) {
			// Each char is cast to one byte, so only ASCII text is written correctly.
			target[offset + i] = (byte) value.charAt(i);
		}
	}

	private static void writeIntLE(byte[] target, int offset, int value) {
		for (int i = 0; i < 4; i++) {
			// Little-endian: the low byte goes first.
			target[offset + i] = (byte) (value >>> (8 * i));
		}
	}

	private static void writeLongLE(byte[] target, int offset, long value) {
		for (int i = 0; i < 8; i++) {
			target[offset + i] = (byte) (value >>> (8 * i));
		}
	}
}
