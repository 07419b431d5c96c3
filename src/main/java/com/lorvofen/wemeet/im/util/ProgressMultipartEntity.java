/*
 * Wraps the stream the multipart body is written to in a counter, so each write call reports the
 * running byte count and the body's total length to the listener.
 */
package com.lorvofen.wemeet.im.util;

import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A multipart body that reports, while it is written out, how many bytes have gone and how many
 * there are in all.
 */
public class ProgressMultipartEntity extends MultipartEntity {

	public interface ProgressListener {
		void onProgress(long progress, long maxCount);
	}

	private final ProgressListener listener;

	public ProgressMultipartEntity(ProgressListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		// The total is read once before writing starts and is passed unchanged with every report.
		super.writeTo(new CountingOutputStream(outstream, getContentLength(), listener));
	}

	private static class CountingOutputStream extends FilterOutputStream {
		private final long total;
		private final ProgressListener listener;
		/**
		 * Starts at zero for each writeTo, since every call makes a new counting stream.
		 */
		private long transferred;

		CountingOutputStream(OutputStream out, long total, ProgressListener listener) {
			super(out);
			this.total = total;
			this.listener = listener;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// The bytes are written before the count grows, so a failed write throws without
			// reporting them.
			out.write(b, off, len);
			transferred += len;
			if (listener != null) {
				listener.onProgress(transferred, total);
			}
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			transferred++;
			if (listener != null) {
				listener.onProgress(transferred, total);
			}
		}
	}
}
