package com.dordano.livescanner.sdk;

import android.app.Activity;
import android.location.Location;
import android.os.SystemClock;
import android.view.SurfaceView;

import com.dordano.livescanner.sdk.camera.CameraManager;
import com.dordano.livescanner.sdk.recognizers.ZXingRecognizer;
import com.evvivia.dordano.paperboy.db.DatabaseAdapter;
import com.evvivia.dordano.paperboy.db.DatabaseAdapterDecorator;
import com.evvivia.dordano.paperboy.db.SimpleDatabaseAdapter;
import com.evvivia.dordano.paperboy.search.ImageRecognizer;
import com.evvivia.dordano.paperboy.search.Search;
import com.evvivia.dordano.paperboy.util.LogUtils;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The live scanner: takes the camera's preview frames, looks for a QR code in them and
 * otherwise asks the recognition service, and tells its {@link KEventListener} what came
 * out, on the UI thread.
 * <p>
 * Frames are taken only while the camera holds still: a frame that differs too much from
 * the one before pauses the recognition ({@link #METHOD_MOVING}) until the frames settle.
 * One frame is recognized at a time, on a worker thread; frames arriving meanwhile are
 * dropped. A frame nothing is recognized in pauses the recognition
 * ({@link #METHOD_NOT_RECOGNIZED}) for a while, so the user can see it, before the next
 * frame is taken (while the camera moves, the moving pause stands for it). A recognition
 * ends the scanning: the scanner takes no more frames until
 * it is started again.
 */
public class DordanoScanner {

	/** Method id of the pause while the camera moves. */
	public static final String METHOD_MOVING = "moving";

	/** Method id of the pause after a frame nothing was recognized in. */
	public static final String METHOD_NOT_RECOGNIZED = "not recognized";

	/** Luminance samples per row and per column of a frame, for the motion check. */
	private static final int MOTION_GRID_SIZE = 16;

	/**
	 * Mean absolute difference of the sampled luminance (0-255) between two frames above
	 * which the camera is taken to be moving.
	 */
	private static final int MOTION_THRESHOLD = 18;

	/** How long the recognition pauses after a frame was not recognized. */
	private static final long NOT_RECOGNIZED_PAUSE_MILLIS = 1500;

	/** How long the scanner waits after an error (e.g. service unreachable) before the next frame. */
	private static final long ERROR_RETRY_DELAY_MILLIS = 3000;

	/**
	 * The worker thread reads this field through Recognition. Every other field below is used on
	 * the UI thread only.
	 */
	private final Activity activity;
	private final CameraManager cameraManager;
	private final ZXingRecognizer zxingRecognizer = new ZXingRecognizer();
	private KEventListener listener;
	private Location location;

	// The state below is read and written on the UI thread only.
	private boolean running;
	private boolean recognizing;
	private boolean recognized;
	/** Why the recognition is paused (a METHOD_ id), null while it is not. */
	private String pausedFor;
	/** Uptime before which no frame is taken. */
	private long nextFrameTime;
	private int[] previousGrid;
	private ExecutorService worker;
	private ImageRecognizer imageRecognizer;
	/** Counts the starts: a worker's result for an earlier start is dropped. */
	private volatile int session;

	public DordanoScanner(Activity activity) {
		this.activity = activity;
		this.cameraManager = new CameraManager(activity);
	}

	public void setKEventListener(KEventListener listener) {
		this.listener = listener;
	}

	/**
	 * @param location where the searches are made, may be null
	 */
	public void setLocation(Location location) {
		this.location = location;
	}

	/**
	 * Starts the camera preview on the surface view and the recognition of its frames.
	 *
	 * @param location where the searches are made, may be null
	 */
	public void start(SurfaceView surfaceView, Location location) {
		// A second start first stops the camera, cancels any request and shuts down the previous
		// worker, so only one of each is ever live.
		if (running) {
			stop();
		}
		this.location = location;
		// A new session number makes any result still coming from a worker of the previous start
		// stale. onRecognized and onRecognitionFailed drop stale results.
		session++;
		recognizing = false;
		recognized = false;
		pausedFor = null;
		nextFrameTime = 0;
		previousGrid = null;
		// stop() cancels and drops the recognizer and shuts down the worker, so each start needs
		// new ones.
		imageRecognizer = new ImageRecognizer();
		worker = Executors.newSingleThreadExecutor();
		// This is set before the camera starts so that onFrame accepts its frames. If starting the
		// camera throws, stop() clears it again.
		running = true;
		try {
			cameraManager.start(surfaceView, new CameraManager.PreviewListener() {
				public void onPreviewFrame(byte[] nv21, int width, int height) {
					onFrame(nv21, width, height);
				}

				public void onCameraError(Exception e) {
					notifyError(e);
				}
			});
		} catch (RuntimeException e) {
			LogUtils.logError("Could not start the camera", e);
			stop();
			notifyError(e);
			return;
		}
		notifyInfo("Scanner started");
	}

	/**
	 * Stops the camera and the recognition, cancelling a request in flight.
	 */
	public void stop() {
		running = false;
		// Raising the session here makes a result that is already posted but not yet run count as
		// stale.
		session++;
		cameraManager.stop();
		if (imageRecognizer != null) {
			imageRecognizer.cancelRequest();
			imageRecognizer = null;
		}
		if (worker != null) {
			// shutdownNow interrupts a recognition that is running. Any failure this causes
			// reaches onRecognitionFailed only as a stale session and is dropped.
			worker.shutdownNow();
			worker = null;
		}
		recognizing = false;
	}

	/** A preview frame, on the UI thread. */
	private void onFrame(byte[] nv21, int width, int height) {
		// After a recognition, frames are ignored until start() is called again.
		if (!running || recognized) {
			return;
		}
		// NV21 stores the luminance plane first, width * height bytes. isMoving reads only that
		// plane. For example, 640x480 needs at least 307200 bytes, while a full NV21 frame is
		// 460800.
		if (width <= 0 || height <= 0 || nv21.length < width * height) {
			LogUtils.logWarn("Preview frame of " + nv21.length + " bytes is too short for " + width + "x" + height);
			return;
		}
		// Motion is checked before the in-flight and delay checks. This keeps previousGrid
		// following every frame, even while a request runs or a pause lasts.
		if (isMoving(nv21, width, height)) {
			// Only the first moving frame notifies a pause. If the not-recognized pause already
			// stands, motion starts no second pause.
			if (pausedFor == null) {
				pausedFor = METHOD_MOVING;
				notifyPause(METHOD_MOVING);
			}
			return;
		}
		if (METHOD_MOVING.equals(pausedFor)) {
			pausedFor = null;
			notifyContinue(METHOD_MOVING);
		}
		// Frames that arrive during a request or before nextFrameTime are dropped, not queued.
		if (recognizing || SystemClock.uptimeMillis() < nextFrameTime) {
			return;
		}
		// The not-recognized pause ends only when a frame is actually taken, which means after the
		// delay and with the camera still.
		if (METHOD_NOT_RECOGNIZED.equals(pausedFor)) {
			pausedFor = null;
			notifyContinue(METHOD_NOT_RECOGNIZED);
		}
		recognizing = true;
		// The task captures the location and session as they are now. A later start or setLocation
		// does not change this request.
		worker.execute(new Recognition(nv21, width, height, location, imageRecognizer, session));
	}

	/**
	 * Compares a coarse grid of the frame's luminance with the previous frame's, and keeps
	 * it for the next.
	 */
	private boolean isMoving(byte[] nv21, int width, int height) {
		int[] grid = new int[MOTION_GRID_SIZE * MOTION_GRID_SIZE];
		for (int row = 0; row < MOTION_GRID_SIZE; row++) {
			// Samples are taken at cell centres. For height 480, row 0 reads y = 1 * 480 / 32 = 15
			// and row 15 reads y = 31 * 480 / 32 = 465. For width 640, x runs from 20 to 620.
			int y = (2 * row + 1) * height / (2 * MOTION_GRID_SIZE);
			for (int column = 0; column < MOTION_GRID_SIZE; column++) {
				int x = (2 * column + 1) * width / (2 * MOTION_GRID_SIZE);
				// The mask turns Java's signed byte into 0-255.
				grid[row * MOTION_GRID_SIZE + column] = nv21[y * width + x] & 0xff;
			}
		}
		int[] previous = previousGrid;
		// The grid is stored before the comparison, so the first frame after a start only seeds it
		// and never counts as moving.
		previousGrid = grid;
		if (previous == null) {
			return false;
		}
		long difference = 0;
		for (int i = 0; i < grid.length; i++) {
			difference += Math.abs(grid[i] - previous[i]);
		}
		// The mean uses integer division and must exceed 18. Brightening every sample by 12 gives
		// 12 (still). A change of 24 gives 24 (moving).
		return difference / grid.length > MOTION_THRESHOLD;
	}

	/** The worker's result, on the UI thread. */
	private void onRecognized(int recognitionSession, Search search) {
		// A result from a stopped or earlier start is dropped. stop() and start() have already
		// reset recognizing.
		if (!running || recognitionSession != session) {
			return;
		}
		recognizing = false;
		KEvent event = new KEvent(search);
		if (search.isRecognized()) {
			// This ends the scanning. onFrame takes no frames until the next start().
			recognized = true;
			notifyInfo("Recognized: " + search.getTitle());
			if (listener != null) {
				listener.onImageRecognized(event);
			}
		} else {
			// A miss delays the next frame by 1500 ms. The first frame taken after that lifts the
			// pause.
			nextFrameTime = SystemClock.uptimeMillis() + NOT_RECOGNIZED_PAUSE_MILLIS;
			if (listener != null) {
				listener.onImageNotRecognized(event);
			}
			if (pausedFor == null) { // a moving pause stays until the camera holds still
				pausedFor = METHOD_NOT_RECOGNIZED;
				notifyPause(METHOD_NOT_RECOGNIZED);
			}
		}
	}

	/** The worker's failure, on the UI thread. */
	private void onRecognitionFailed(int recognitionSession, Exception e) {
		if (!running || recognitionSession != session) {
			return;
		}
		recognizing = false;
		// An error delays the next frame by 3000 ms. Unlike a miss, it raises no pause.
		nextFrameTime = SystemClock.uptimeMillis() + ERROR_RETRY_DELAY_MILLIS;
		notifyError(e);
	}

	private void notifyPause(String method) {
		if (listener != null) {
			listener.onPauseDordanoRecognition(method);
		}
	}

	private void notifyContinue(String method) {
		if (listener != null) {
			listener.onContinueDordanoRecognition(method);
		}
	}

	private void notifyError(Exception e) {
		if (listener != null) {
			listener.onError(e);
		}
	}

	private void notifyInfo(final String message) {
		if (LogUtils.isDebugLog()) {
			LogUtils.logDebug("DordanoScanner: " + message);
		}
		if (listener != null) {
			listener.onInfo(message);
		}
	}

	/**
	 * Recognizes one frame on the worker: a QR code, else the recognition service. A
	 * recognized service result is saved in the history, since the result screens load it
	 * by its id.
	 */
	private class Recognition implements Runnable {
		private final byte[] nv21;
		private final int width;
		private final int height;
		private final Location frameLocation;
		private final ImageRecognizer serverRecognizer;
		private final int recognitionSession;
		/**
		 * This is taken when the frame is submitted on the UI thread, not when the result comes
		 * back.
		 */
		private final Date searchTime = new Date();

		Recognition(byte[] nv21, int width, int height, Location frameLocation,
				ImageRecognizer serverRecognizer, int recognitionSession) {
			this.nv21 = nv21;
			this.width = width;
			this.height = height;
			this.frameLocation = frameLocation;
			this.serverRecognizer = serverRecognizer;
			this.recognitionSession = recognitionSession;
		}

		public void run() {
			try {
				// A QR code is read on the device, so a frame that holds one never reaches the
				// recognition service.
				Search search = zxingRecognizer.recognize(nv21, width, height);
				if (!search.isRecognized()) {
					postInfo("No QR code, asking the recognition service");
					// The recognizer is given each frame's own location before the service query.
					serverRecognizer.setLocation(frameLocation);
					search = serverRecognizer.recognize(nv21, width, height);
				}
				search.setSearchTime(searchTime);
				if (frameLocation != null) {
					search.setLatitude(frameLocation.getLatitude());
					search.setLongitude(frameLocation.getLongitude());
				}
				// Only service results are saved; QR results are not. A result from an earlier
				// start is not saved either.
				if (search.isRecognized() && !search.isQrcode() && recognitionSession == session) {
					save(search);
				}
				post(search);
			} catch (final Exception e) {
				// A failure after a stop or restart is not logged, but it is still posted.
				// onRecognitionFailed drops it.
				if (recognitionSession == session) {
					LogUtils.logWarn("Recognition failed", e);
				}
				activity.runOnUiThread(new Runnable() {
					public void run() {
						onRecognitionFailed(recognitionSession, e);
					}
				});
			}
		}

		private void save(Search search) {
			// The database is opened for this one insert and closed even if the insert throws.
			DatabaseAdapter database = new DatabaseAdapterDecorator(new SimpleDatabaseAdapter(activity));
			database.open();
			try {
				database.insertSearch(search);
			} finally {
				database.close();
			}
			if (LogUtils.isDebugLog()) {
				LogUtils.logDebug("Saved recognized search " + search.getId());
			}
		}

		private void post(final Search search) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					onRecognized(recognitionSession, search);
				}
			});
		}

		private void postInfo(final String message) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// The info reaches the listener only while the same scan is still running.
					if (running && recognitionSession == session) {
						notifyInfo(message);
					}
				}
			});
		}
	}
}
