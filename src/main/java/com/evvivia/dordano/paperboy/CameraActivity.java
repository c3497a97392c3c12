/*
 * Shows a full-screen camera preview under a web content overlay and takes one JPEG picture. The
 * picture goes back to the caller either written to the EXTRA_OUTPUT URI or as inline bytes in the
 * result intent. startCamera opens and configures the camera each time the preview surface reports
 * a size, and onPause releases it; any resume after the first restarts the activity through
 * reload. Picture taking runs doFocus, then an autofocus callback, then takePicture, while
 * pictureTakingInProgress and pictureRequested block repeat requests. A background thread loads
 * the shutter sound and starts an orientation listener, whose last reading sets the JPEG rotation.
 */
package com.evvivia.dordano.paperboy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Display;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.evvivia.dordano.paperboy.util.LogUtils;
import com.evvivia.dordano.paperboy.util.PictureUtils;
import com.evvivia.dordano.paperboy.util.Utils;
import com.evvivia.dordano.paperboy.webviews.ContentWebView;
import com.dordano.livescanner.sdk.camera.CameraManager;
import com.calbera.shortcut.unbound.PaperboyApplication;
import com.calbera.shortcut.unbound.R;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

public class CameraActivity extends Activity implements SurfaceHolder.Callback {
	public static final String ACTION_IMAGE_CAPTURE = "com.evvivia.dordano.paperboy.action.IMAGE_CAPTURE";
	protected SurfaceView surfaceView;
	protected CameraManager cameraManager;
	/**
	 * True when the camera has been started.
	 */
	protected boolean cameraStarted;

	/**
	 * Opened in startCamera and set back to null by stopCamera; it is usable only while
	 * cameraStarted is true.
	 */
	protected Camera camera;

	/**
	 * Sound to play when taking a picture. Is null if it could not be loaded from resources.
	 */
	protected MediaPlayer clickSound;
	private View mWebLayout;
	private ContentWebView contentWebView;
	/**
	 * Last device orientation in degrees, written by the orientation listener; configureRotation
	 * adds 90 to it when the camera starts. It stays ORIENTATION_UNKNOWN until the listener
	 * reports a reading.
	 */
	protected int lastOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
	/**
	 * Display size read in the first onResume; startCamera uses it as the target when choosing the
	 * preview size.
	 */
	private int screenWidth;
	private int screenHeight;
	protected OrientationEventListener orientationListener;
	/**
	 * True only until the first onResume; every later resume reloads the activity instead of
	 * reusing the existing setup.
	 */
	private boolean startingUp = true;
	private static final int MIN_FRAME_WIDTH = 320;
	private static final int MIN_FRAME_HEIGHT = 240;
	private static final int MAX_FRAME_WIDTH = 800;
    private static final int MAX_FRAME_HEIGHT = 600;
    private int previewWidth;
    private int previewHeight;
    /**
     * Preview size last chosen by configurePreviewSize.
     */
    private Point cameraResolution;

	/**
	 * Set by doFocus while a focus or capture cycle runs; cancelFocus clears it and aborts a
	 * pending autofocus.
	 */
	boolean pictureTakingInProgress;

	/** Set once a picture is requested: the camera takes one picture at a time. */
	private boolean pictureRequested;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFormat(PixelFormat.TRANSPARENT);
        
        // Inflated without a parent so that it can be added below as a second, full-screen content
        // view.
        mWebLayout = getLayoutInflater().inflate(R.layout.content_page, null);
        
        WindowManager w = (WindowManager) getSystemService(WINDOW_SERVICE);
        int width = Utils.getScreenResolution(w).x;
        int height = Utils.getScreenResolution(w).y;
        
        setContentView(R.layout.camera);
        
        // Adding the web layout after setContentView stacks it over the camera layout, sized to
        // the screen resolution measured above.
        addContentView(mWebLayout, new ViewGroup.LayoutParams(width, height));
        
        surfaceView = (SurfaceView) findViewById(R.id.camerasurface);
        surfaceView.getHolder().addCallback(this);
        // Camera previews on older Android versions need a push-buffer surface.
        surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
     
        mWebLayout.bringToFront();
        
        contentWebView = new ContentWebView((WebView) mWebLayout.findViewById(R.id.content_webview), this);
        contentWebView.loadPage();
        
        
        ImageButton infoButton = (ImageButton) findViewById(R.id.info_button);
        infoButton.setImageResource(R.drawable.ibuttonstates);
        infoButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// Toggles the web overlay between shown and hidden.
				if(contentWebView.isShown()){
					contentWebView.hide();
				}
				else{
					contentWebView.show();
				}
			}
		});
        

        ImageButton button = (ImageButton) findViewById(R.id.take_picture_button);
  	  	button.setOnClickListener(new OnClickListener() {
  	  		public void onClick(final View v) {
  	  		  doFocusAndTakePicture();
  	  		}
      	});
  	  	
        ImageButton changeModeButton = (ImageButton) findViewById(R.id.change_mode_button);
  	  	changeModeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Records the scanner mode in the app preferences before switching to
				// ScanActivity.
				SharedPreferences settings = getSharedPreferences(PaperboyApplication.PREFS_NAME, MODE_PRIVATE);
			    SharedPreferences.Editor editor = settings.edit();
			    editor.putString("mode", "scanner");
			    editor.commit();
				
				final Intent intent = new Intent(CameraActivity.this, ScanActivity.class);
				 intent.setPackage(CameraActivity.this.getApplication().getPackageName());
				 startActivity(intent);
				 // The zero transition disables the switch animation, and finishing keeps this
				 // activity off the back stack.
				 overridePendingTransition(0, 0);
				 CameraActivity.this.finish();
			}
		});

  	  	// Hides the instructions after a while
  	  	Thread tutorialThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// The 9000 ms delay runs off the UI thread, and the hide is posted back to it
					// because views may only be changed there. An interrupt skips the rest of the
					// wait and hides the instructions at once.
					Thread.sleep(9000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				runOnUiThread( new Runnable() {
					
					@Override
					public void run() {
						findViewById(R.id.take_picture_instructions).setVisibility(View.GONE);
						
					}
				});
			}
		});
        tutorialThread.start();
        // Loads the click sound and creates the orientation listener in the background.
        new InitializeCameraThread().start();
        
    }
    
    /**
     * Restarts this activity with its own intent and no transition animation, so all of onCreate
     * runs again with a fresh camera setup.
     */
    public void reload() {
    	Intent intent = getIntent();
    	overridePendingTransition(0, 0);
    	intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	finish();
    	overridePendingTransition(0, 0);
    	startActivity(intent);
    }
    
    @Override
    protected void onDestroy() {
    	if (LogUtils.isDebugLog()) LogUtils.logDebug("onDestroy");
    	// clickSound is null if its loading thread has not assigned it yet.
    	if (clickSound != null) {
    		clickSound.release();
    	}
    	
    	super.onDestroy();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Only the first resume sets up the screen; later ones go through reload.
    	if (!startingUp) {
    		reload();
    	}
    	else{
    		startingUp = false;
    		LogUtils.logDebug("onResume zup");
    		WindowManager w = (WindowManager) getSystemService(WINDOW_SERVICE);
    		Display d = w.getDefaultDisplay();
    		screenWidth = d.getWidth();
    		screenHeight = d.getHeight();
    		
    		if (LogUtils.isDebugLog()) LogUtils.logDebug("onResume");
    		
    		showAllViews();
    		
    		if (orientationListener != null) {
    			// The listener is created on InitializeCameraThread and may still be null here;
    			// that thread enables it itself once created.
    			orientationListener.enable();
    		}
    	}
    }

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (LogUtils.isDebugLog()) LogUtils.logDebug("CameraActivity surfaceCreated");
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (LogUtils.isDebugLog()) LogUtils.logDebug("CameraActivity surfaceDestroyed");
		
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (LogUtils.isDebugLog()) LogUtils.logDebug(
		    "CameraActivity surfaceChanged: cameraStarted=" + cameraStarted  +
	        ", width=" + width +
	        ", height=" + height + 
	        ", holder surface=" + holder.getSurface() +
	        ", holder surface frame=" + holder.getSurfaceFrame());
		
		// Each size change reopens the camera, because startCamera stops a running camera first.
		startCamera(holder, width, height);
		
	}

	private void startCamera(SurfaceHolder holder, int width, int height) {
		if (LogUtils.isDebugLog()) LogUtils.logDebug("startCamera() cameraStarted=" + cameraStarted);
		
		if (cameraStarted) {
			stopCamera();
		}

		// Camera.open() with no argument opens the first back-facing camera.
		camera = Camera.open();
		cameraStarted = true; // from here on stopCamera releases it
		
		Parameters parameters = camera.getParameters();
		// The preview size is picked from the screen size stored in onResume, not from the width
		// and height passed in.
		configurePreviewSize(screenWidth, screenHeight, parameters);
		configureFrameRate(parameters);
		configureFlashMode(parameters);
		configureFocusMode(parameters);
		configureRotation(parameters, camera);
		configureJPEGQuality(parameters);
		configurePictureSize(parameters);
		// The configure methods only edit the parameters object, and this single call applies them
		// all.
		camera.setParameters(parameters);
		
		// The preview display has to be attached before startPreview.
		setPreviewDisplay(holder);
		camera.startPreview();
		
		camera.setErrorCallback(new android.hardware.Camera.ErrorCallback() {
			public void onError(final int error, final android.hardware.Camera camera) {
				// When the media server dies, the camera is released and reopened on the same
				// surface holder.
				if(android.hardware.Camera.CAMERA_ERROR_SERVER_DIED == error){
					LogUtils.logWarn("Camera server died, restarting camera");
					CameraActivity.this.stopCamera();
					CameraActivity.this.startCamera(surfaceView.getHolder(), previewWidth, previewHeight);
				}
			}
		});
	}
    
    /**
     * Picks the supported picture size whose width is closest to 800, stopping at an exact match.
     * On a tie the earlier size wins because the comparison is strict: with widths 640, 1024 and
     * 960 the distances are 160, 224 and 160, so 640 is kept. With no supported-size list the
     * current picture size is left unchanged.
     */
    protected void configurePictureSize(final Parameters parameters) {
		/*
		 * Adjust size for the pictures
		 */
		final int PICTURE_WIDTH = 800;
		Size optimalSize = parameters.getPictureSize();
		final List<Size> supportedSizes = parameters.getSupportedPictureSizes();
		if(supportedSizes != null){
			int distance = Integer.MAX_VALUE;
			
			for (final Size size2 : supportedSizes) {
				if(size2.width == PICTURE_WIDTH){
					optimalSize = size2;
					break;
				}
				if(Math.abs(size2.width - PICTURE_WIDTH) < distance){
					distance = Math.abs(size2.width - PICTURE_WIDTH);
					optimalSize = size2;
				}
			}
			
	        parameters.setPictureSize(optimalSize.width, optimalSize.height);
		}
	}
    
    protected void configureJPEGQuality(final Parameters parameters) {
    	parameters.setJpegQuality(PaperboyApplication.UPLOADED_JPG_QUALITY);
    }

	/**
	 * The JPEG rotation is the last orientation plus 90, rounded by PictureUtils.roundOrientation.
	 * The preview is turned 90 degrees only when the display is in its natural rotation; other
	 * rotations keep the camera's default display orientation.
	 */
	protected void configureRotation(final Parameters parameters, final Camera mCamera) {
		parameters.setRotation(PictureUtils.roundOrientation(lastOrientation + 90));
        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		/*
		 * Tries to set correct camera display orientation
		 */
    	if(display.getRotation() == Surface.ROTATION_0){
        	mCamera.setDisplayOrientation(90);
    	}
	}

	protected void configureFocusMode(final Parameters parameters) {
		// Auto focus is set only when listed as supported; doFocus later reads the focus mode to
		// decide whether to call autoFocus.
		if(isSupported(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getSupportedFocusModes())){
			LogUtils.logInfo("Device supports auto focus, enabling it");
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}
	}

	protected void configureFlashMode(final Parameters parameters) {
		if(isSupported(Camera.Parameters.FLASH_MODE_AUTO, parameters.getSupportedFlashModes())){
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
		}
		
	}

	protected void configureFrameRate(final Parameters parameters) {
		// Select the maximum frame rate
		final List<Integer> frameRates = parameters.getSupportedPreviewFrameRates();
		if (frameRates != null) {
			// Uses the highest frame rate the camera lists.
			final Integer max = Collections.max(frameRates);
			parameters.setPreviewFrameRate(max);
		}
	}

	/**
	 * Starts from the requested size and replaces it with the closest supported preview size when
	 * the camera lists any. The result stays in previewWidth and previewHeight, which the error
	 * callback reuses on restart.
	 */
	protected void configurePreviewSize(int width, int height, final Parameters parameters) {
		previewWidth = width;
		previewHeight = height;
		
		final List<Size> sizes = parameters.getSupportedPreviewSizes();
		if(sizes != null){
			final Size optimalSize = getOptimalPreviewSize(sizes, previewWidth, previewHeight);
			if(optimalSize != null){
				previewWidth = optimalSize.width;
				previewHeight = optimalSize.height;
			}
		}
		
		if (LogUtils.isDebugLog()) {
			LogUtils.logDebug("surface size: " + width + "/" + height + ", image size: " + previewWidth + "/" + previewHeight);
		}
		parameters.setPreviewSize(previewWidth, previewHeight);
		
		cameraResolution = new Point(previewWidth, previewHeight);
	}

	private boolean isSupported(final String key, final List<String> supportedValues) {
		// A null list counts as unsupported.
		return supportedValues != null && supportedValues.indexOf(key) >= 0;
	}
	

	/**
	 * Does nothing when the camera is not started, so the calls from onPause, startCamera and the
	 * error callback do not double-release it. A pending autofocus is cancelled before the preview
	 * stops and the camera is released.
	 */
	protected void stopCamera() {
		if (LogUtils.isDebugLog()) LogUtils.logDebug("stopCamera");
		if (cameraStarted) {
			cancelFocus();
			camera.stopPreview();
			camera.release();
			camera = null;
			cameraStarted = false;
		}
	}

	/**
	 * Erlaubt das Setzen eines SurfaceHolders für die Liveview der Kamera.
	 */
	private void setPreviewDisplay(SurfaceHolder holder) {
		// On any failure the camera is released before the error is rethrown unchecked, so it is
		// not left open.
		try {
			camera.setPreviewDisplay(holder);
		} catch (Throwable ex) {
			stopCamera();
			LogUtils.logError("setPreviewDisplay failed", ex);
			throw new RuntimeException("setPreviewDisplay failed", ex);
		}
	}
	
	/**
	 * Works in two passes. First, among sizes whose width/height ratio is within 0.1 of the target
	 * ratio, it picks the one whose height is nearest the target height. If none match the ratio,
	 * it picks the nearest height among all sizes. For example, for 1280x720 from 640x480, 960x540
	 * and 1280x720, 640x480 (ratio 1.33) is skipped, and 1280x720 (height difference 0) beats
	 * 960x540 (difference 180).
	 */
	private Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
	    final double ASPECT_TOLERANCE = 0.1;
	    double targetRatio = (double) w / h;
	    if (sizes == null) return null;

	    Size optimalSize = null;
	    double minDiff = Double.MAX_VALUE;

	    int targetHeight = h;
	    
	    // Try to find an size match aspect ratio and size
	    for (final Size size : sizes) {
	        final double ratio = (double) size.width / size.height;
	        if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
	        if (Math.abs(size.height - targetHeight) < minDiff) {
	            optimalSize = size;
	            minDiff = Math.abs(size.height - targetHeight);
	        }
	    }

	    // Cannot find the one match the aspect ratio, ignore the requirement
	    if (optimalSize == null) {
	    	minDiff = Double.MAX_VALUE;
	        for (final Size size : sizes) {
	            if (Math.abs(size.height - targetHeight) < minDiff) {
	                optimalSize = size;
	                minDiff = Math.abs(size.height - targetHeight);
	            }
	        }
	    }
	    
	    return optimalSize;
	}
	@Override
    protected void onPause() {
    	super.onPause();
    	if (LogUtils.isDebugLog()) LogUtils.logDebug("CameraActivity onPause: cameraStarted=" + cameraStarted);
    	
		// The camera is released on every pause; the next resume reloads the activity and opens it
		// again.
		stopCamera();
    	
    	if (orientationListener != null) {
    		orientationListener.disable();
    	}
    }
    
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    	boolean handled = true;
    	
        // While the camera is closed, every key gets the default handling.
        if (!cameraStarted) {
        	handled = super.onKeyDown(keyCode, event);
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
        	// The center key focuses first and then shoots, while the camera key below shoots
        	// without focusing.
        	doFocusAndTakePicture();
        }
        else if (keyCode == KeyEvent.KEYCODE_FOCUS) {
            // Start auto focus but do not take a picture after it is complete.
        	doFocusAndWaitForConfirmation();
        }
        else if (keyCode == KeyEvent.KEYCODE_CAMERA) {
        	takePicture();
        }
        else {
        	handled = super.onKeyDown(keyCode, event);
        }
        
        return handled;
    }
    
    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
    	boolean handled;
    	if (!cameraStarted) {
    		handled = super.onKeyUp(keyCode, event);
    	}
    	else if (keyCode == KeyEvent.KEYCODE_FOCUS) {
    		// Releasing the focus key ends the focus cycle and clears pictureTakingInProgress, so
    		// a new cycle can start.
    		cancelFocus();
    		handled = true;
    	}
    	else {
    		handled = super.onKeyUp(keyCode, event);
    	}
    	return handled;
    }

	private void cancelFocus() {
		// Acts only while a cycle runs, so the camera is called only then.
		if (pictureTakingInProgress) {
			if (LogUtils.isDebugLog()) {
				LogUtils.logDebug("Cancelling focus");
	    	}
	    	camera.cancelAutoFocus();
	    	pictureTakingInProgress = false;
		}
	}
    
    /**
     * The default callback takes the picture once focusing ends, whether or not focus succeeded.
     */
    class AutoFocusCallback implements Camera.AutoFocusCallback {
	    public void onAutoFocus(final boolean success, final Camera cam) {
	        takePicture();
	    }
    }
    
    /**
     * Starts one focus and capture cycle and drops any request made while one is running. When the
     * camera is not in auto focus mode, the callback runs at once with success false, so the
     * picture is taken without focusing.
     */
    private void doFocus(final AutoFocusCallback callback) {
    	if (pictureTakingInProgress) {
    		if (LogUtils.isDebugLog()) {
    			LogUtils.logDebug("Cancelling picure taking, as it is already in progress");
    		}
    		return;
    	}
    	pictureTakingInProgress = true;
    	
    	if (Camera.Parameters.FOCUS_MODE_AUTO.equals(camera.getParameters().getFocusMode())) {
            camera.autoFocus(callback);
        }
        else {
            callback.onAutoFocus(false, camera);
        }
    }
    
    private void doFocusAndWaitForConfirmation() {
    	// The empty onAutoFocus ends focusing without a picture; pictureTakingInProgress stays set
    	// until the focus key is released.
    	doFocus(new AutoFocusCallback() {
			@Override
			public void onAutoFocus(final boolean success, final Camera camera) {
			}
		});
    }

    private void doFocusAndTakePicture() {
    	doFocus(new AutoFocusCallback());
    }

	/**
	 * pictureRequested is never cleared in this class, so each activity instance takes at most one
	 * picture, and its callback then finishes the activity.
	 */
	private void takePicture() {
		if (pictureRequested) {
			return;
		}
		pictureRequested = true;
    	hideAllViews();
        // The views are hidden above; no raw callback is passed, so only the JPEG callback
        // receives data.
        camera.takePicture(new ShutterSound(), null, new CameraPictureCallback());
    }

    /**
     * With EXTRA_OUTPUT in the calling intent, the JPEG bytes are written there and RESULT_OK is
     * returned without data; without it they return in a "data" extra. On an IOException the error
     * is logged and no result is set. The activity finishes in every case.
     */
    class CameraPictureCallback implements Camera.PictureCallback {
	    public void onPictureTaken(final byte[] data, final Camera cam) {
	    	final Uri rawImageURI = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
	        if (rawImageURI != null) {
	        	try {
	        		final OutputStream outputStream = getContentResolver().openOutputStream(rawImageURI);
	        		try {
	        			outputStream.write(data);
	        	    } 
	        		finally {
	        	        // Closed in finally, so the stream is closed even if the write throws.
	        	        outputStream.close();
	        	    }
	        		
	        		setResult(RESULT_OK);
	        	} 
	        	catch (IOException e) {
	        		LogUtils.logError("Could not save full sized image to " + rawImageURI, e);
	        	}
	        } 
	        else {
	            setResult(
	                RESULT_OK,
	                new Intent("inline-data").putExtra("data", data));
	        }
	        CameraActivity.this.finish();
	    }
    }
    
    class ShutterSound implements Camera.ShutterCallback {
        /**
         * Rewinds first so the sound plays from the start on every shutter.
         */
        public void onShutter() {
        	if (clickSound != null) {
        		clickSound.seekTo(0);
        		clickSound.start();
        	}
        }
    }
    
    /**
     * Prepares the click sound from a raw resource and creates the orientation listener off the UI
     * thread. An exception while loading the sound is logged, and the listener is still created.
     */
    final class InitializeCameraThread extends Thread {

		@Override
		public void run() {
			try {
				clickSound = new MediaPlayer();
				final AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.camera_click);
				if (clickSound != null) {
					clickSound.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					clickSound.setAudioStreamType(AudioManager.STREAM_SYSTEM);
					clickSound.prepare();
				}
				afd.close();
			} 
			catch (Exception e) {
				LogUtils.logWarn("Could not create click sound", e);
			}

			orientationListener = new DordanoCameraOrientationEventListener(CameraActivity.this);
			orientationListener.enable();
		}
	}
    
    /**
     * Tracks the last known device orientation.
     */
    class DordanoCameraOrientationEventListener extends OrientationEventListener {
		
		public DordanoCameraOrientationEventListener(final Context context) {
			super(context);
		}

		@Override
		public void onOrientationChanged(final int orientation) {
			// Drops unknown readings and repeats; each new reading goes into lastOrientation,
			// which configureRotation uses the next time the camera starts.
			if (orientation == lastOrientation || orientation == ORIENTATION_UNKNOWN) {
				return;
			}
			lastOrientation = orientation;

			final int roundedOrientation = PictureUtils.roundOrientation(orientation);
			if (LogUtils.isDebugLog()) {
				LogUtils.logDebug("onOrientationChanged:" + orientation + ", rounded: " + roundedOrientation);
			}
			
			int imageRotation = 0;
			if (roundedOrientation == 0) {
				imageRotation = 270;
			}
			else if (roundedOrientation == 90) {
				imageRotation = 180;
			}
			else if (roundedOrientation == 180) {
				imageRotation = 90;
			}
			else {
				imageRotation = 0;
			}
			final Matrix myMatrix = new Matrix();
			myMatrix.postRotate(imageRotation);
		}
	}
	
	/**
	 * Decodes a drawable resource and returns a filtered copy rotated by the given matrix. The
	 * bounds use the original bitmap's width and height, not the rotated ones.
	 */
	Drawable rotateDrawable(int drawableID, Matrix matrix) {
		
		Bitmap originalBitmap = BitmapFactory.decodeResource(getResources(),
																		 drawableID);
		Bitmap rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0,
				originalBitmap.getWidth(), originalBitmap.getHeight(),
				matrix, true);
		BitmapDrawable drawable = new BitmapDrawable(rotatedBitmap);
		drawable.setBounds(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight());
		
		return drawable;
		
	}
	
	/**
	 * Brings back the views that hideAllViews removes; the instructions are brought to the front
	 * to draw above their siblings.
	 */
	private void showAllViews(){
		View instructions = findViewById(R.id.take_picture_instructions);
		instructions.setVisibility(View.VISIBLE);
		instructions.bringToFront();
		findViewById(R.id.camera_view).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Called just before the capture.
	 */
	private void hideAllViews(){
		findViewById(R.id.take_picture_instructions).setVisibility(View.GONE);
		findViewById(R.id.camera_view).setVisibility(View.GONE);
	}
}
