package com.dordano.livescanner.sdk.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.evvivia.dordano.paperboy.util.LogUtils;

import java.io.IOException;
import java.util.List;

/**
 * Opens and configures the camera, shows its preview on a SurfaceView and hands the
 * preview frames (NV21) to a {@link PreviewListener}.
 */
public class CameraManager implements SurfaceHolder.Callback {

	/** Largest preview frame taken, in the camera's (landscape) orientation. */
	private static final int MAX_PREVIEW_WIDTH = 800;
	private static final int MAX_PREVIEW_HEIGHT = 600;

	/** Orientation of the back camera's sensor on the devices the app runs on. */
	private static final int SENSOR_ORIENTATION = 90;

	/**
	 * Receives the preview frames and the camera's errors, on the thread that started the
	 * camera.
	 */
	public interface PreviewListener {
		void onPreviewFrame(byte[] nv21, int width, int height);

		void onCameraError(Exception e);
	}

	private final Context context;
	private Camera camera;
	private SurfaceHolder holder;
	private PreviewListener listener;
	private boolean previewing;
	private int previewWidth;
	private int previewHeight;

	public CameraManager(Context context) {
		this.context = context;
	}

	/**
	 * Opens the camera and starts its preview on the surface view, now if its surface is
	 * there, else as soon as it is.
	 *
	 * @throws RuntimeException the camera cannot be opened or configured
	 */
	public void start(SurfaceView surfaceView, PreviewListener previewListener) {
		if (camera != null) {
			stop();
		}
		listener = previewListener;
		camera = Camera.open();
		if (camera == null) {
			throw new IllegalStateException("The device has no back-facing camera");
		}
		try {
			configure(camera);
		} catch (RuntimeException e) {
			release();
			throw e;
		}
		camera.setPreviewCallback(new Camera.PreviewCallback() {
			public void onPreviewFrame(byte[] data, Camera cam) {
				if (data != null && listener != null) {
					listener.onPreviewFrame(data, previewWidth, previewHeight);
				}
			}
		});
		camera.setErrorCallback(new Camera.ErrorCallback() {
			public void onError(int error, Camera cam) {
				LogUtils.logWarn("Camera error " + error);
				if (listener != null) {
					listener.onCameraError(new IllegalStateException("Camera error " + error));
				}
			}
		});

		holder = surfaceView.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		Surface surface = holder.getSurface();
		if (surface != null && surface.isValid()) {
			startPreview(holder);
		}
	}

	/**
	 * Stops the preview and releases the camera.
	 */
	public void stop() {
		if (holder != null) {
			holder.removeCallback(this);
			holder = null;
		}
		release();
		listener = null;
	}

	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		if (LogUtils.isDebugLog()) {
			LogUtils.logDebug("CameraManager surfaceCreated");
		}
	}

	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
		if (LogUtils.isDebugLog()) {
			LogUtils.logDebug("CameraManager surfaceChanged: " + width + "x" + height + ", previewing=" + previewing);
		}
		if (camera != null && !previewing) {
			startPreview(surfaceHolder);
		}
	}

	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		if (LogUtils.isDebugLog()) {
			LogUtils.logDebug("CameraManager surfaceDestroyed");
		}
		if (camera != null && previewing) {
			camera.stopPreview();
			previewing = false;
		}
	}

	private void startPreview(SurfaceHolder surfaceHolder) {
		try {
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
			previewing = true;
		} catch (IOException e) {
			LogUtils.logError("Could not show the camera preview", e);
			if (listener != null) {
				listener.onCameraError(e);
			}
		}
	}

	private void release() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			if (previewing) {
				camera.stopPreview();
				previewing = false;
			}
			camera.release();
			camera = null;
		}
	}

	private void configure(Camera cam) {
		Parameters parameters = cam.getParameters();
		Size size = choosePreviewSize(parameters.getSupportedPreviewSizes());
		if (size != null) {
			parameters.setPreviewSize(size.width, size.height);
		}
		parameters.setPreviewFormat(ImageFormat.NV21);
		List<String> focusModes = parameters.getSupportedFocusModes();
		if (focusModes != null && focusModes.contains(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		} else if (focusModes != null && focusModes.contains(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
			parameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		}
		cam.setParameters(parameters);

		// read back what the camera accepted: the frames come in that size
		Size accepted = cam.getParameters().getPreviewSize();
		previewWidth = accepted.width;
		previewHeight = accepted.height;
		cam.setDisplayOrientation(getDisplayOrientation());
		if (LogUtils.isDebugLog()) {
			LogUtils.logDebug("Camera preview " + previewWidth + "x" + previewHeight);
		}
	}

	/**
	 * The largest supported preview size within MAX_PREVIEW_WIDTH x MAX_PREVIEW_HEIGHT, or
	 * the smallest if none fits; null if the camera lists none.
	 */
	private Size choosePreviewSize(List<Size> sizes) {
		if (sizes == null) {
			return null;
		}
		Size best = null;
		Size smallest = null;
		for (Size size : sizes) {
			int pixels = size.width * size.height;
			if (smallest == null || pixels < smallest.width * smallest.height) {
				smallest = size;
			}
			if (size.width <= MAX_PREVIEW_WIDTH && size.height <= MAX_PREVIEW_HEIGHT
					&& (best == null || pixels > best.width * best.height)) {
				best = size;
			}
		}
		return best != null ? best : smallest;
	}

	/**
	 * The rotation that shows the sensor's picture upright on the display as it is turned now.
	 */
	private int getDisplayOrientation() {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		int degrees;
		switch (windowManager.getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		default:
			degrees = 0;
			break;
		}
		return (SENSOR_ORIENTATION - degrees + 360) % 360;
	}
}
