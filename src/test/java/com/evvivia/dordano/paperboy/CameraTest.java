/*
 * Drives CameraActivity through Robolectric with its Camera shadow replaced by JpegCamera, so a
 * taken picture hands back fixed bytes. startCamera launches the image-capture intent and fires
 * the surface change that starts the preview. The first test walks through the info page, a
 * capture saved to a file, the switch to scanner mode and a capture to a path that cannot be
 * written, using a fresh activity for each case because each one finishes. The second test reads a
 * vertical label's private line list and checks its line breaking against the screen height.
 */
package com.evvivia.dordano.paperboy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calbera.shortcut.unbound.R;
import com.evvivia.dordano.paperboy.view.VerticalLabelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Job 4: CameraActivity's preview, picture, mode and info buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraTest.JpegCamera.class)
public class CameraTest {

	/**
	 * Bytes the JpegCamera shadow returns as the picture; the first test compares the saved file
	 * with them byte for byte.
	 */
	static final byte[] JPEG = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 };

	/** The camera as a device gives it: the JPEG callback gets the picture (Robolectric's gives an empty array). */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		/**
		 * Skips the shutter and raw callbacks and calls the JPEG callback at once, so the
		 * activity's save-and-finish path runs inside takePicture itself.
		 */
		@Implementation
		@Override
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
				Camera.PictureCallback jpeg) {
			jpeg.onPictureTaken(JPEG, null);
		}
	}

	/**
	 * The surface change is fired by hand after launch, and callers expect the preview to be
	 * running once this returns. The output URI may be null, as the label test passes.
	 */
	static CameraActivity startCamera(Uri output) throws Exception {
		CameraActivity camera = (CameraActivity) TestSupport.launch(
				new Intent(CameraActivity.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output));
		TestSupport.surfaceChanged(camera);
		return camera;
	}

	@Test
	public void previewPictureInfoAndModeButtons() throws Exception {
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.jpg");
		CameraActivity camera = startCamera(Uri.fromFile(picture));
		// The shadow of the activity's camera field records the preview, autofocus and display
		// calls that the checks below read.
		ShadowCamera device = shadowOf(camera.camera);
		assertTrue(device.isPreviewing());
		assertEquals(((SurfaceView) camera.findViewById(R.id.camerasurface)).getHolder(), device.getPreviewDisplay());

		WebView page = (WebView) camera.findViewById(R.id.content_webview);
		camera.findViewById(R.id.info_button).performClick();
		assertEquals(View.VISIBLE, page.getVisibility());
		// Robolectric loads no page, so the test calls the client's onPageFinished itself and
		// checks that the activity then injects a javascript: URL into the page.
		WebViewClient pageClient = shadowOf(page).getWebViewClient();
		pageClient.onPageFinished(page, page.getUrl());
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:window.dordano = ")); // to the loaded page
		assertTrue(pageClient.shouldOverrideUrlLoading(page, "shortcut://goto/supportedpublications"));
		assertEquals("http://service.example/works_with", shadowOf(page).getLastLoadedUrl());
		camera.findViewById(R.id.info_button).performClick();
		assertEquals(View.GONE, page.getVisibility());

		// The button only requests autofocus. The picture is taken when the test invokes the
		// autofocus callback with success true, which writes the bytes to the EXTRA_OUTPUT file
		// and finishes with RESULT_OK.
		camera.findViewById(R.id.take_picture_button).performClick();
		assertTrue(device.hasRequestedAutoFocus());
		device.invokeAutoFocusCallback(true, camera.camera);
		assertArrayEquals(JPEG, Files.readAllBytes(picture.toPath()));
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		assertTrue(camera.isFinishing());

		camera = startCamera(Uri.fromFile(picture));
		// Switching mode stores "scanner" under the key mode in MyPrefsFile and hands over to
		// ScanActivity.
		camera.findViewById(R.id.change_mode_button).performClick();
		assertEquals("scanner", camera.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).getString("mode", null));
		assertEquals(ScanActivity.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
		assertTrue(camera.isFinishing());

		// The missing subdirectory is never created, so writing fails. The activity still
		// finishes, but without RESULT_OK.
		camera = startCamera(Uri.fromFile(new File(picture.getParentFile(), "missing/picture.jpg")));
		camera.findViewById(R.id.take_picture_button).performClick();
		shadowOf(camera.camera).invokeAutoFocusCallback(true, camera.camera);
		assertNotEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode()); // the picture could not be written
		assertTrue(camera.isFinishing());
	}

	/** The instructions' vertical labels fill each line up to the screen's height, also on a dense screen. */
	@Test
	@Config(qualifiers = "xhdpi")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void instructionLabelsBreakTheirTextIntoLinesThatFitTheScreen() throws Exception {
		// A null output URI is enough because no picture is taken. Native graphics mode makes
		// Paint.measureText return real widths, which the checks below depend on.
		CameraActivity camera = startCamera(null);
		// The label under test is the second child of the instructions group.
		VerticalLabelView label = (VerticalLabelView) ((ViewGroup) camera.findViewById(R.id.take_picture_instructions))
				.getChildAt(1);
		// The sentence ends in a space, so the three copies stay separated and the joined lines
		// must equal the input exactly, spaces included.
		String text = "Hold the camera steady over the whole page in good light and wait for the click ";
		label.setText(text + text + text);
		@SuppressWarnings("unchecked")
		List<String> lines = (List<String>) TestSupport.field(label, "text_lines");
		Paint paint = new Paint();
		paint.setTextSize(label.getTextSize());
		// The screen height is the limit because the label draws its text vertically.
		int screenHeight = camera.getResources().getDisplayMetrics().heightPixels;
		// More than two lines shows the text really was broken.
		assertTrue(lines.size() > 2);
		assertEquals(text + text + text, String.join("", lines));
		for (int i = 0; i < lines.size(); i++) {
			assertTrue(paint.measureText(lines.get(i)) <= screenHeight);
			// This checks the breaking is greedy: line i plus the next line's first word and its
			// space must exceed the height, so no line stops early.
			if (i + 1 < lines.size()) { // the next line's first word would not have fitted
				assertTrue(paint.measureText(lines.get(i) + lines.get(i + 1).split(" ")[0] + " ") > screenHeight);
			}
		}
	}
}
