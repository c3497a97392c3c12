package com.dordano.livescanner.sdk.recognizers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evvivia.dordano.paperboy.search.Search;
import com.evvivia.dordano.paperboy.util.LogUtils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

/**
 * Reads QR codes, from camera preview frames and from JPEG pictures, with ZXing.
 * A code found gives a recognized QR code search whose url and title are the code's text;
 * no code gives a search that is not recognized.
 */
public class ZXingRecognizer implements Recognizer {

	/**
	 * Recognizes a QR code in a camera preview frame.
	 *
	 * @param nv21 the frame in NV21 (YCrCb 4:2:0), the luminance plane first
	 * @param width the frame width in pixels
	 * @param height the frame height in pixels
	 */
	public Search recognize(byte[] nv21, int width, int height) {
		LuminanceSource source = new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false);
		return decode(source, false);
	}

	/**
	 * Recognizes a QR code in a picture.
	 *
	 * @param jpeg the picture, JPEG (or any format BitmapFactory decodes)
	 * @throws IOException the picture cannot be decoded
	 */
	public Search recognize(byte[] jpeg) throws IOException {
		if (jpeg == null) {
			throw new IOException("No picture to read a QR code from");
		}
		Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		if (bitmap == null) {
			throw new IOException("Could not decode the picture (" + jpeg.length + " bytes)");
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		bitmap.recycle();
		return decode(new RGBLuminanceSource(width, height, pixels), true);
	}

	private Search decode(LuminanceSource source, boolean tryHarder) {
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		if (tryHarder) {
			hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		}
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		try {
			Result result = new QRCodeReader().decode(bitmap, hints);
			if (LogUtils.isDebugLog()) {
				LogUtils.logDebug("QR code found: " + result.getText());
			}
			return createQrcodeSearch(result.getText());
		} catch (ReaderException e) {
			// NotFoundException, ChecksumException or FormatException: no readable code
			Search search = new Search();
			search.setRecognized(false);
			return search;
		}
	}

	private Search createQrcodeSearch(String text) {
		Search search = new Search();
		search.setTitle(text);
		search.setUrl(text);
		search.setRecognized(true);
		search.setQrcode(true);
		return search;
	}
}
