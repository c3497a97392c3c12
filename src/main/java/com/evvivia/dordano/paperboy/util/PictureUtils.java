package com.evvivia.dordano.paperboy.util;

import android.graphics.Bitmap;

import com.evvivia.dordano.paperboy.ByteArrayImage;

import java.io.FileNotFoundException;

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
		try {
			return new ByteArrayImage(jpeg).getScaledImage(size);
		} catch (FileNotFoundException e) {
			return null; // a byte array is always there
		}
	}

	/**
	 * Rounds an orientation in degrees to the nearest of 0, 90, 180 and 270.
	 */
	public static int roundOrientation(final int degrees) {
		final int normalized = ((degrees % 360) + 360) % 360;
		return ((normalized + 45) / 90 * 90) % 360;
	}
}
