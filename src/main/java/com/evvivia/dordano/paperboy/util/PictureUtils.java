package com.evvivia.dordano.paperboy.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Picture helpers for the history thumbnails and the camera.
 */
public final class PictureUtils {

	private PictureUtils() {
	}

	/**
	 * Decodes a JPEG into a thumbnail whose longer side is at most {@code size} pixels.
	 *
	 * @return the thumbnail, or null if there is no picture or it cannot be decoded
	 */
	public static Bitmap generateThumbnail(final byte[] jpeg, final int size) {
		if (jpeg == null || jpeg.length == 0) {
			return null;
		}
		final BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			return null;
		}

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize(Math.max(bounds.outWidth, bounds.outHeight), size);
		final Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
		if (decoded == null) {
			return null;
		}
		return scaleToFit(decoded, size);
	}

	/**
	 * Rounds an orientation in degrees to the nearest of 0, 90, 180 and 270.
	 */
	public static int roundOrientation(final int degrees) {
		final int normalized = ((degrees % 360) + 360) % 360;
		return ((normalized + 45) / 90 * 90) % 360;
	}

	/**
	 * The largest power of two by which a side of {@code longerSide} pixels can be
	 * subsampled and still be at least {@code maxSide} pixels long.
	 */
	public static int sampleSize(final int longerSide, final int maxSide) {
		int sampleSize = 1;
		while (maxSide > 0 && longerSide / (sampleSize * 2) >= maxSide) {
			sampleSize *= 2;
		}
		return sampleSize;
	}

	/**
	 * Scales a bitmap down so that its longer side is at most {@code maxSide} pixels.
	 * Returns the bitmap itself if it is small enough.
	 */
	public static Bitmap scaleToFit(final Bitmap bitmap, final int maxSide) {
		final int width = bitmap.getWidth();
		final int height = bitmap.getHeight();
		final int longerSide = Math.max(width, height);
		if (longerSide <= maxSide) {
			return bitmap;
		}
		final float scale = (float) maxSide / longerSide;
		final int scaledWidth = Math.max(1, Math.round(width * scale));
		final int scaledHeight = Math.max(1, Math.round(height * scale));
		return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
	}
}
