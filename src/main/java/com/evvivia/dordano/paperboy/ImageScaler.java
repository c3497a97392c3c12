package com.evvivia.dordano.paperboy;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evvivia.dordano.paperboy.util.LogUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a compressed image scaled down to a maximum size, without decoding it at full
 * size first. Subclasses say where the image is read from.
 */
public abstract class ImageScaler {

    /**
     * Opens a new stream on the compressed image. Called once per decoding pass.
     */
    protected abstract InputStream openImageInputStream() throws FileNotFoundException;

    /**
     * Decodes the image so that its longer side is at most {@code maxSide} pixels.
     *
     * @return the scaled image, or null if the image cannot be decoded
     * @throws FileNotFoundException if the image cannot be opened
     */
    public Bitmap getScaledImage(int maxSide) throws FileNotFoundException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decode(bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            LogUtils.logWarn("Could not read the image size");
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize(Math.max(bounds.outWidth, bounds.outHeight), maxSide);
        if (LogUtils.isDebugLog()) {
            LogUtils.logDebug("Scaling " + bounds.outWidth + "x" + bounds.outHeight + " image to "
                    + maxSide + " pixels, sample size " + options.inSampleSize);
        }
        Bitmap decoded = decode(options);
        if (decoded == null) {
            LogUtils.logWarn("Could not decode the image");
            return null;
        }
        return scaleToFit(decoded, maxSide);
    }

    private Bitmap decode(BitmapFactory.Options options) throws FileNotFoundException {
        InputStream in = openImageInputStream();
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                LogUtils.logWarn("Could not close the image stream", e);
            }
        }
    }

    /**
     * The largest power of two by which a side of {@code longerSide} pixels can be
     * subsampled and still be at least {@code maxSide} pixels long.
     */
    private static int sampleSize(int longerSide, int maxSide) {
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
    private static Bitmap scaleToFit(Bitmap bitmap, int maxSide) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int longerSide = Math.max(width, height);
        if (longerSide <= maxSide) {
            return bitmap;
        }
        float scale = (float) maxSide / longerSide;
        int scaledWidth = Math.max(1, Math.round(width * scale));
        int scaledHeight = Math.max(1, Math.round(height * scale));
        return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
    }
}
