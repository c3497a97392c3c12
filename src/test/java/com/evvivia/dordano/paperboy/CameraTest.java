package com.evvivia.dordano.paperboy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceView;
import android.view.View;

import com.calbera.shortcut.unbound.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.nio.file.Files;

/** Job 4: CameraActivity's preview, picture, mode and info buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraTest.JpegCamera.class)
public class CameraTest {

	static final byte[] JPEG = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 };

	/** The camera as a device gives it: the JPEG callback gets the picture (Robolectric's gives an empty array). */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		@Implementation
		@Override
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
				Camera.PictureCallback jpeg) {
			jpeg.onPictureTaken(JPEG, null);
		}
	}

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
		ShadowCamera device = shadowOf(camera.camera);
		assertTrue(device.isPreviewing());
		assertEquals(((SurfaceView) camera.findViewById(R.id.camerasurface)).getHolder(), device.getPreviewDisplay());

		View page = camera.findViewById(R.id.content_webview);
		camera.findViewById(R.id.info_button).performClick();
		assertEquals(View.VISIBLE, page.getVisibility());
		camera.findViewById(R.id.info_button).performClick();
		assertEquals(View.GONE, page.getVisibility());

		camera.findViewById(R.id.take_picture_button).performClick();
		assertTrue(device.hasRequestedAutoFocus());
		device.invokeAutoFocusCallback(true, camera.camera);
		assertArrayEquals(JPEG, Files.readAllBytes(picture.toPath()));
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		assertTrue(camera.isFinishing());

		camera = startCamera(Uri.fromFile(picture));
		camera.findViewById(R.id.change_mode_button).performClick();
		assertEquals("scanner", camera.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).getString("mode", null));
		assertEquals(ScanActivity.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
		assertTrue(camera.isFinishing());
	}
}
