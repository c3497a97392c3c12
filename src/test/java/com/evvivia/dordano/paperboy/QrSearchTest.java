package com.evvivia.dordano.paperboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.calbera.shortcut.unbound.R;
import com.evvivia.dordano.paperboy.db.DatabaseAdapterDecorator;
import com.evvivia.dordano.paperboy.search.Search;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** Jobs 5 and 18: a picture holding a QR code, taken where the user is, opens the code's link. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrSearchTest {

	private static final String LINK = "http://example.org/qr-poster";

	@Test
	public void pictureWithQrCodeOpensItsLinkAndIsKeptWithTheLocation() throws Exception {
		TestSupport.bindLocationService();
		Context app = RuntimeEnvironment.getApplication();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(45.46);
		here.setLongitude(9.19);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

		final Activity search = TestSupport.launch(new Intent(SearchActivity.ACTION_SEARCH));
		Intent camera = shadowOf(search).getNextStartedActivity();
		assertEquals("com.evvivia.dordano.paperboy.action.IMAGE_CAPTURE", camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

		// The camera: a landscape picture of a QR code, larger than the app uploads.
		BitMatrix code = new QRCodeWriter().encode(LINK, BarcodeFormat.QR_CODE, 1200, 900);
		int[] pixels = new int[1200 * 900];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = code.get(i % 1200, i / 1200) ? 0xff000000 : 0xffffffff;
		}
		Bitmap picture = Bitmap.createBitmap(pixels, 1200, 900, Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(new File(output.getPath()));
		picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(search).receiveResult(camera, Activity.RESULT_OK, null);

		TestSupport.waitUntil(() -> shadowOf(search).peekNextStartedActivity() != null);
		Intent next = shadowOf(search).getNextStartedActivity();
		assertEquals(QrResultActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(LINK, next.getStringExtra("url"));
		assertTrue(search.isFinishing());

		// Scaled to the upload size and turned upright.
		Bitmap preview = ((BitmapDrawable) ((ImageView) search.findViewById(R.id.upload_image)).getDrawable())
				.getBitmap();
		assertEquals(600, preview.getWidth());
		assertEquals(800, preview.getHeight());

		DatabaseAdapterDecorator db = TestSupport.history();
		db.open();
		Cursor all = db.fetchAllSearchResults();
		assertEquals(1, all.getCount());
		all.moveToFirst();
		Search kept = db.fetchSearch(all.getLong(0));
		all.close();
		db.close();
		assertTrue(kept.isRecognized());
		assertFalse(kept.isPending());
		assertEquals(LINK, kept.getUrl());
		Bitmap thumbnail = BitmapFactory.decodeResource(app.getResources(), R.drawable.barcode_thumnbail);
		Bitmap keptImage = BitmapFactory.decodeByteArray(kept.getImage(), 0, kept.getImage().length);
		assertEquals(thumbnail.getWidth(), keptImage.getWidth());
		assertEquals(45.46, kept.getLatitude(), 1e-9);
		assertEquals(9.19, kept.getLongitude(), 1e-9);
	}
}
