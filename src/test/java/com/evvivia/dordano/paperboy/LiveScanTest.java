/*
 * Drives ScanActivity's live scanner by feeding NV21 preview frames into the shadowed camera. It
 * watches the paused flag, the animation, the instructions and the activity finally started,
 * against the ServiceStub service run by the rule. setUp gives the location manager a last known
 * GPS fix, and startScanning waits until the scanner holds a location, so results carry latitude
 * 45.07. The tests expect one frame in flight at a time, pauses while the picture moves or after a
 * miss, and QR codes decoded without a service query.
 */
package com.evvivia.dordano.paperboy;

import static com.evvivia.dordano.paperboy.TestSupport.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.calbera.shortcut.unbound.PaperboyApplication;
import com.calbera.shortcut.unbound.R;
import com.evvivia.dordano.paperboy.search.Search;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Arrays;

import servicestub.ServiceStub;

/** Job 7: the live scanner turns preview frames into QR or service results, pausing as it should. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveScanTest {

	/**
	 * The rule runs the service for each test and records the queries it receives.
	 */
	@Rule
	public final TestSupport.Service stub = TestSupport.service();
	private ActivityController<ScanActivity> controller;
	private ScanActivity scan;

	@Before
	public void setUp() throws Exception {
		// This fix is checked later, both on the saved search and in the second query sent to the
		// service.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(45.07);
		here.setLongitude(7.69);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		TestSupport.bindLocationService();
	}

	@Test
	public void recognizesWhatTheCameraSeesAndPausesMeanwhile() throws Exception {
		startScanning();
		assertTrue(shadowOf(camera()).isPreviewing());
		assertTrue(animating());

		feed(photo(stub.unknownJpeg())); // asked in the background; the camera then moves to the wine
		feed(photo(stub.itemJpeg(ServiceStub.WINE)));
		// The wine frame differs strongly from the unknown one, so the scanner counts the camera
		// as moving and pauses; the next identical frame clears the pause.
		assertTrue(scan.paused);
		feed(photo(stub.itemJpeg(ServiceStub.WINE)));
		assertFalse(scan.paused);
		// The unknown picture's answer arrives later and starts the not-recognized pause: the mode
		// text changes, the instructions show and the animation stops.
		TestSupport.waitUntil(() -> scan.paused);
		assertEquals(scan.getString(R.string.LiveScannerItemNotRecognizedText),
				((TextView) scan.findViewById(R.id.modename)).getText().toString());
		assertEquals(View.VISIBLE, scan.findViewById(R.id.take_picture_instructions).getVisibility());
		assertFalse(animating());

		feed(photo(stub.itemJpeg(ServiceStub.WINE))); // still in the not-recognized pause
		// Advancing the main looper two seconds ends the not-recognized pause, so the next frame
		// is sent and the animation resumes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		feed(photo(stub.itemJpeg(ServiceStub.WINE)));
		assertTrue(animating());
		TestSupport.waitUntil(() -> scan.isFinishing());
		Intent result = shadowOf(scan).getNextStartedActivity();
		assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
		// The started result's search_result_id points at a saved search with the service's wine
		// title and the fix's latitude. The vibration lasts VIBRATE_TIME_MILLIS.
		Search saved = TestSupport.history().fetchSearch(result.getLongExtra("search_result_id", -1));
		assertEquals(stub.item(ServiceStub.WINE).title, saved.getTitle());
		assertEquals(45.07, saved.getLatitude(), 1e-6);
		Vibrator vibrator = (Vibrator) scan.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(PaperboyApplication.VIBRATE_TIME_MILLIS, shadowOf(vibrator).getMilliseconds());
		// Only two queries arrive, for the unknown picture and the wine. Frames dropped or fed
		// during a pause never reach the service.
		assertEquals(2, stub.queries().size());
		assertEquals("45.07", stub.queries().get(1).latitude);

		// A new activity is used because the previous one finished. For the book, the scanner
		// opens ResultsListActivity instead of ResultActivity.
		startScanning();
		feed(photo(stub.itemJpeg(ServiceStub.BOOK)));
		TestSupport.waitUntil(() -> scan.isFinishing());
		assertEquals(ResultsListActivity.class.getName(),
				shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void infoAndModeButtonsAndLeavingTheScreen() throws Exception {
		startScanning();
		Camera first = camera();
		WebView page = (WebView) scan.findViewById(R.id.content_webview);
		// Opening the info page loads a local asset, releases the camera and stops the animation.
		// Closing it and firing the surface change again brings back a previewing camera.
		scan.findViewById(R.id.info_button).performClick();
		assertEquals(View.VISIBLE, page.getVisibility());
		assertEquals("file:///android_asset/supported_content/index_en.html", shadowOf(page).getLastLoadedUrl());
		assertTrue(shadowOf(first).isReleased());
		assertNull(camera());
		assertFalse(animating());
		scan.findViewById(R.id.info_button).performClick();
		assertEquals(View.GONE, page.getVisibility());
		TestSupport.surfaceChanged(scan);
		assertTrue(shadowOf(camera()).isPreviewing());
		assertTrue(animating());

		// Switching mode stores "camera" in MyPrefsFile and starts the SEARCH action, finishing
		// the scanner.
		scan.findViewById(R.id.change_mode_button).performClick();
		assertEquals("camera", scan.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).getString("mode", null));
		assertEquals("com.evvivia.dordano.paperboy.action.SEARCH", shadowOf(scan).getNextStartedActivity().getAction());
		assertTrue(scan.isFinishing());
		// The camera is read before pausing because camera() reads the current field, which can be
		// null after a release, as the info step showed.
		Camera second = camera();
		controller.pause();
		assertTrue(shadowOf(second).isReleased());
		assertFalse(animating());
	}

	/** Rules: the motion threshold, one request at a time, QR codes read before asking the service. */
	@Test
	public void checksMotionTakesOneFrameAtATimeAndReadsQrCodesFirst() throws Exception {
		startScanning();
		// The same unknown frame is reused. brighter raises only the luma plane, giving the motion
		// check a uniform brightness change of 12 or 36.
		byte[] unknown = photo(stub.unknownJpeg());
		feed(unknown); // in flight until the main looper runs again: the frames below are dropped
		feed(brighter(unknown, 12));
		assertFalse(scan.paused); // a small change: held still
		feed(brighter(unknown, 36));
		assertTrue(scan.paused); // a strong change: moving
		feed(brighter(unknown, 36));
		assertFalse(scan.paused);
		TestSupport.waitUntil(() -> scan.paused);
		// Only the first frame reached the service, and its miss caused the pause.
		assertEquals(1, stub.queries().size());

		// Two seconds end that pause before the QR frames are fed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Camera.Size size = camera().getParameters().getPreviewSize();
		// The code is drawn at the preview size, so each matrix cell maps to one luma byte.
		BitMatrix code = new QRCodeWriter().encode("http://qr.example/menu", BarcodeFormat.QR_CODE,
				size.width, size.height);
		// An NV21 frame holds width*height luma bytes followed by width*height/2 chroma bytes;
		// 640x480 gives 307,200 + 153,600 = 460,800. Chroma is filled with 128, luma with 0 for
		// set cells and 255 otherwise.
		byte[] qr = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(qr, (byte) 128);
		for (int i = 0; i < size.width * size.height; i++) {
			// Pixel i lies at column i % width and row i / width.
			qr[i] = (byte) (code.get(i % size.width, i / size.width) ? 0 : 255);
		}
		feed(qr); // moving from the last frame
		feed(qr);
		TestSupport.waitUntil(() -> scan.isFinishing());
		Intent next = shadowOf(scan).getNextStartedActivity();
		assertEquals(QrResultActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("http://qr.example/menu", next.getStringExtra("url"));
		// The count stays at 1, so the QR code was read without asking the service.
		assertEquals(1, stub.queries().size());
	}

	private void startScanning() throws Exception {
		// setup runs the activity up to resume. The surface change then starts the preview, and
		// the wait holds until the scanner's location field is filled, which happens
		// asynchronously.
		controller = Robolectric.buildActivity(ScanActivity.class).setup();
		scan = controller.get();
		TestSupport.surfaceChanged(scan);
		TestSupport.waitUntil(() -> field(field(scan, "dordanoScanner"), "location") != null);
	}

	private boolean animating() {
		// The scanner counts as animating only when the view is visible and its layout has an
		// animation attached; a hidden view or a cleared animation both mean stopped.
		return scan.animationView.getVisibility() == View.VISIBLE
				&& scan.animationView.findViewById(R.id.animation_layout).getAnimation() != null;
	}

	private Camera camera() throws Exception {
		// Follows three private fields, scanner to camera manager to camera; the result is null
		// after a release, as the info test asserts.
		return (Camera) field(field(field(scan, "dordanoScanner"), "cameraManager"), "camera");
	}

	private byte[] photo(byte[] jpeg) throws Exception {
		// Converts a JPEG into an NV21 frame at the current preview size, so it needs an open
		// camera.
		Camera.Size size = camera().getParameters().getPreviewSize();
		return ServiceStub.nv21(jpeg, size.width, size.height);
	}

	/**
	 * Raises the first two-thirds of the bytes, the luma plane, by the given amount and clamps at
	 * 255; 250 + 12 gives 255. The & 255 reads each byte as unsigned, and chroma is left
	 * unchanged.
	 */
	private static byte[] brighter(byte[] nv21, int by) {
		byte[] frame = nv21.clone();
		for (int i = 0; i < frame.length * 2 / 3; i++) {
			frame[i] = (byte) Math.min(255, (frame[i] & 255) + by);
		}
		return frame;
	}

	private void feed(byte[] nv21) throws Exception {
		// Delivers the frame through the preview callback the scanner registered on the current
		// camera.
		shadowOf(camera()).invokePreviewCallback(nv21);
	}
}
