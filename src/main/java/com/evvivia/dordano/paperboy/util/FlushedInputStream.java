package com.evvivia.dordano.paperboy.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream whose {@link #skip(long)} skips the full count unless the end of the
 * stream is reached. BitmapFactory skips over parts of an image and fails to decode a
 * network stream whose skip() returns early with fewer bytes.
 */
public class FlushedInputStream extends FilterInputStream {

	public FlushedInputStream(final InputStream inputStream) {
		super(inputStream);
	}

	@Override
	public long skip(final long n) throws IOException {
		long totalBytesSkipped = 0L;
		while (totalBytesSkipped < n) {
			long bytesSkipped = in.skip(n - totalBytesSkipped);
			if (bytesSkipped == 0L) {
				if (read() < 0) {
					break; // reached the end of the stream
				}
				bytesSkipped = 1; // read one byte
			}
			totalBytesSkipped += bytesSkipped;
		}
		return totalBytesSkipped;
	}
}
