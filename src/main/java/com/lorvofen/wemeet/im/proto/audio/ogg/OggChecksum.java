package com.lorvofen.wemeet.im.proto.audio.ogg;

/**
 * The CRC-32 of an Ogg page (polynomial 0x04c11db7, not reflected, starting from 0), computed over
 * the page with its checksum field zeroed; compute can be chained over the parts of a page.
 */
public class OggChecksum {

	private static final int[] TABLE = new int[256];

	static {
		for (int i = 0; i < 256; i++) {
			int r = i << 24;
			for (int j = 0; j < 8; j++) {
				r = (r & 0x80000000) != 0 ? (r << 1) ^ 0x04c11db7 : r << 1;
			}
			TABLE[i] = r;
		}
	}

	public static int compute(int crc, byte[] data, int offset, int length) {
		for (int i = offset; i < offset + length; i++) {
			// The top byte of crc, XORed with the data byte, picks the table entry; the & 0xFF
			// removes the sign of Java's byte. Start from 0, with the page's checksum field zero.
			crc = (crc << 8) ^ TABLE[((crc >>> 24) ^ data[i]) & 0xFF];
		}
		return crc;
	}
}
