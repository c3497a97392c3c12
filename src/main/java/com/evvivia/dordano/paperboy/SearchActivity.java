/*
 * Takes a picture through this application's camera, turns it into a stored search, runs
 * recognition on it, then opens a result screen or a no-match web page. For a new search,
 * ACTION_SEARCH calls startCamera, which writes to a temp file, and onActivityResult starts
 * SearchTask. The task scales and rotates the picture, saves a pending Search to the database,
 * then queries the QR decoder and after it the image recognizer. ACTION_SEND and saved state carry
 * a search id that restoreSearchTask uses to resume a persisted search from the database. Saving
 * state cancels the running task and stores its id, so onResume or onRestoreInstanceState can
 * restart it.
 */
package com.evvivia.dordano.paperboy;

import static com.evvivia.dordano.paperboy.util.LogUtils.isDebugLog;
import static com.evvivia.dordano.paperboy.util.LogUtils.logDebug;
import static com.evvivia.dordano.paperboy.util.LogUtils.logError;
import static com.evvivia.dordano.paperboy.util.LogUtils.logInfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evvivia.dordano.paperboy.db.DatabaseAdapterDecorator;
import com.evvivia.dordano.paperboy.db.SimpleDatabaseAdapter;
import com.evvivia.dordano.paperboy.location.LocationServiceConnection;
import com.evvivia.dordano.paperboy.location.LocationUpdateService;
import com.evvivia.dordano.paperboy.search.ImageRecognizer;
import com.evvivia.dordano.paperboy.search.Search;
import com.evvivia.dordano.paperboy.util.Utils;
import com.evvivia.dordano.paperboy.webviews.ContentWebView;
import com.dordano.livescanner.sdk.recognizers.ZXingRecognizer;
import com.calbera.shortcut.unbound.PaperboyApplication;
import com.calbera.shortcut.unbound.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

/**
 * Activity used to perform image recognition once a picture has been taken.
 */
public class SearchActivity extends Activity {

    /**
     * Intent "action" when this activity is launch to perform a new search
     */
    public static final String ACTION_SEARCH = "com.evvivia.dordano.paperboy.action.SEARCH";

    /**
     * Intent "action" when this activity is launch to resume an existing search
     */
    public static final String ACTION_SEND = "com.evvivia.dordano.paperboy.action.SEND";

    /**
     * Saved state holding the id of the search to resume
     */
    public static final String STATE_SEARCH_ID = "search_id";

    /**
     * Saved state to keep track of picture file URI
     */
    public static final String STATE_CAMERA_RESULT = "camera_result";

    /**
     * Prefix of the temporary file holding the camera result
     */
    public static final String TMP_FILE_PREFIX = PaperboyApplication.APP_SHORT_NAME;

    /** Dialog to show when uploading image failed */
    public static final int DIALOG_IMAGE_UPLOAD_ERROR = 102;

    /**
     * Request code for the camera activity; onActivityResult only acts on results carrying this
     * code.
     */
    public static final int PICTURE_REQUEST = 1;

    private byte[] liveImage = null;

    private DatabaseAdapterDecorator databaseAdapter = new DatabaseAdapterDecorator(new SimpleDatabaseAdapter(this));

    /** Running search task, if any */
    private SearchTask searchTask;

    /** Uri of the jpg taken by the camera, uncompressed */
    private Uri rawCameraResult;

    /**
     * Bound in onCreate when the GPS preference is on and unbound in onDestroy;
     * createAndSaveNewSearch reads the current location through it.
     */
    protected LocationServiceConnection serviceConnection = new LocationServiceConnection();

    /**
     * Remember if location service was actually started so that we don't cause
     * errors when unbinding
     */
    protected boolean locationServiceStarted;

    /**
     * Created while the activity is constructed, so posted work runs on the main thread;
     * showPreview needs it because SearchTask calls it from its background thread.
     */
    private Handler handler = new Handler();

    private SharedPreferences preferences;

    /**
     * State waiting for onResume to apply, set from the launch intent for ACTION_SEND or by
     * onSaveInstanceState, and cleared once restored so it is applied only once.
     */
    private Bundle savedState;

    protected Location location;

    protected LayoutInflater inflater;

    protected int screenWidth;

    protected int screenHeight;

    /**
     * Displays the progressbar and the "searching for product" text during
     * search.
     */
    protected ProgressBar searchingProgress;

    /**
     * Displays the "searching for product" text during search.
     */
    protected TextView searchingText;

    protected Point framingResolution;

    protected Rect framingRect;

    protected View mWebLayout;

    /** Webview shown when no match was found. */
    public ContentWebView contentWebView;

    protected SurfaceView surfaceView;

    protected SurfaceHolder surfaceHolder;

    /** Integer value representing the width of the webview. */
    int webViewWidth;

    /** Integer value representing the height of the webview. */
    int webViewHeight;

    /** Byte array containing the image used for image recognition. */
    protected byte[] rawImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        screenWidth = Utils.getScreenResolution(windowManager).x;
        screenHeight = Utils.getScreenResolution(windowManager).y;
        // The web view size is 70% of the screen, truncated: a 480 by 800 screen gives 336 by 560.
        webViewWidth = (int) (screenWidth * 0.7);
        webViewHeight = (int) (screenHeight * 0.7);
        inflater = getLayoutInflater();

        // Actually displays the webview.
        mWebLayout = inflater.inflate(R.layout.content_page, null);
        // The content page is laid over the upload layout at full screen size; openNoMatch shows
        // it later when nothing matched.
        getWindow().addContentView(mWebLayout, new ViewGroup.LayoutParams(screenWidth, screenHeight));
        contentWebView = new ContentWebView((WebView) mWebLayout.findViewById(R.id.content_webview), this);
        contentWebView.loadPage();

        searchingProgress = (ProgressBar) findViewById(R.id.progress_indeterminate);
        searchingText = (TextView) findViewById(R.id.progress_text);

        // The service is bound only when the GPS preference is on, which defaults to true;
        // locationServiceStarted records this so onDestroy unbinds only what was bound.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(SettingsActivity.ENABLE_GPS_MODE, SettingsActivity.DEFAULT_ENABLE_GPS_MODE)) {
            if (isDebugLog()) {
                logDebug("binding LocationUpdateService");
            }
            bindService(new Intent(this, LocationUpdateService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            locationServiceStarted = true;
        }

        // Only a fresh launch reads the intent; after recreation onRestoreInstanceState supplies
        // the state, so the camera is not started again.
        if (savedInstanceState == null) {
            if (ACTION_SEND.equals(getIntent().getAction())) {
                // Perform upload of an existing paperboy.db.Search
                // Returned object will be null in case of errors
                Log.d("SEARCH_ACTIVITY", "ACTION_SEND");
                long searchId = getIntent().getLongExtra(SearchActivity.STATE_SEARCH_ID, 0L);
                logInfo("Creating " + getClass().getSimpleName() + " to execute search " + searchId);
                // The id is not used here; it is parked in savedState so that onResume passes it
                // to restoreSearchTask.
                savedState = new Bundle();
                savedState.putLong(STATE_SEARCH_ID, searchId);
            } else if (ACTION_SEARCH.equals(getIntent().getAction())) {
                Log.d("SEARCH_ACTIVITY", "ACTION_SEARCH");
                logInfo("Creating " + getClass().getSimpleName() + " to take new picture");
                // Launch the camera
                startCamera();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The progress bar and text are shown on every resume and hidden only by openNoMatch.
        searchingProgress.setVisibility(View.VISIBLE);
        searchingText.setVisibility(View.VISIBLE);

        if (savedState != null) {
            // Resume previous state
            // Only restore if the state was preserved
            restoreLocalState(savedState);
            // Prevent from restoring twice
            savedState = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running task is cancelled before the activity goes away; the id it returns is
        // discarded here.
        cancelSearchTaskAndReturnSearchId();
        if (locationServiceStarted) {
            logDebug("Unbinding LocationUpdateService");
            unbindService(serviceConnection);
            locationServiceStarted = false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The camera file Uri is stored so the file can be found after recreation, and
        // saveSearchTask cancels any running task and stores its search id.
        saveCameraResult(outState);
        saveSearchTask(outState);
        // Keeping outState in savedState makes onResume restore it when the activity comes back
        // without being recreated, which restarts the task that saveSearchTask just cancelled.
        savedState = outState;
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // This runs before onResume, so clearing savedState below stops onResume from applying the
        // same state again.
        super.onRestoreInstanceState(savedInstanceState);

        // Resume previous state
        restoreLocalState(savedInstanceState);
        // Prevent from restoring twice
        savedState = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back cancels a running search and finishes the activity; the event is still passed on to
        // the superclass handler.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancelSearchTaskAndReturnSearchId();
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change forces portrait orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Process the camera result
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result codes other than cancelled or OK are ignored. On cancel the temp file is removed
        // before finishing; on OK a task is started with no search, so it scales the picture from
        // rawCameraResult.
        if (requestCode == SearchActivity.PICTURE_REQUEST) {
            if (resultCode == Activity.RESULT_CANCELED) {
                if (isDebugLog()) {
                    logDebug("Camera activity cancelled");
                }
                deleteRawCameraResult();
                finish();
            }
            if (resultCode == Activity.RESULT_OK) {
                searchTask = (SearchTask) new SearchTask().execute();
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Both confirming and cancelling the upload error dialog finish the activity.
        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        };

        if (id == SearchActivity.DIALOG_IMAGE_UPLOAD_ERROR) {
            dialog = Utils.createErrorDialog(this, R.string.error_uploading, onClickListener);
            dialog.setTitle(R.string.error_title);
            ((AlertDialog) dialog).setIcon(android.R.drawable.ic_dialog_alert);
            ((AlertDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface dialogInterface) {
                    finish();
                }
            });
        } else {
            // Other ids fall back to the platform default.
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Does nothing when no file is recorded; a failed delete is only logged, and the field is
     * cleared either way, so a second call does nothing.
     */
    private void deleteRawCameraResult() {
        if (rawCameraResult != null) {
            if (isDebugLog()) {
                logDebug("Removing full sized camera result from " + rawCameraResult);
            }
            File file = new File(rawCameraResult.getPath());
            if (!file.delete()) {
                logInfo("Could not delete file" + rawCameraResult.getPath());
            }
            rawCameraResult = null;
        }
    }

    /**
     * Creates a temporary file to be used to get a full sized picture from the
     * camera and keeps its Uri in {@link #rawCameraResult}.
     */
    private boolean createCameraResult() {
        // Returns true only when the temp file was created; on IOException it logs, shows a toast
        // and leaves rawCameraResult unchanged.
        boolean result = false;

        try {
            // createTempFile with a null suffix uses ".tmp" and places the file in the default
            // temporary-file directory.
            rawCameraResult = Uri.fromFile(File.createTempFile(TMP_FILE_PREFIX, null));
            result = true;
        } catch (IOException e) {
            logError("Could not create temp file", e);
            Toast.makeText(this, R.string.error_unexpected, Toast.LENGTH_SHORT).show();
        }

        return result;
    }

    /**
     * Invoke the camera activity of this application to take a picture. Some
     * parameters are passed in the Intent so that SearchActivity is resumed
     * once the picture has been taken.
     * <p>
     * Picture will be saved at the file specified by {@link #rawCameraResult}.
     */
    public void startCamera() {
        // When the temp file cannot be created no camera is launched, and the activity stays on
        // its progress screen.
        if (createCameraResult()) {
            Intent in = new Intent(CameraActivity.ACTION_IMAGE_CAPTURE);
            // Setting the package limits the intent to this application's activities, and
            // EXTRA_OUTPUT tells the camera where to write the full-sized picture.
            in.setPackage(getApplication().getPackageName());
            in.putExtra(MediaStore.EXTRA_OUTPUT, rawCameraResult);
            startActivityForResult(in, PICTURE_REQUEST);
        }
    }

    void showPreview(final byte[] rawPicture) {
        // Decodes the whole byte array as an image and hands the bitmap to the overload below.
        showPreview(BitmapFactory.decodeByteArray(rawPicture, 0, rawPicture.length));
    }

    void showPreview(final Bitmap img) {
        // Posting through the main-thread handler lets SearchTask call this from its background
        // thread.
        handler.post(new Runnable() {
            public void run() {
                ImageView imageView = (ImageView) findViewById(R.id.upload_image);
                imageView.setImageBitmap(img);
            }
        });
    }

    private void showSearchResult(Search search) {
        if (isDebugLog()) {
            logDebug("Showing search result");
        }
        // A QR result opens QrResultActivity with the decoded url, and a recognized image opens
        // the result screen; both finish this activity. Otherwise the no-match page is shown and
        // the activity stays open.
        if (search.isQrcode()) {
            Intent in = new Intent(this, QrResultActivity.class);
            in.putExtra("url", search.getUrl());
            startActivity(in);
            finish();
            
        } else {
            if (search.isRecognized()) {
                startActivity(Utils.createResultStartingIntent(this, search));
                if (isDebugLog()) {
                    logDebug("Result activity started");
                }
                finish();
            } else {
                openNoMatch();
            }
        }
    }

    private void showErrorDialog() {
        // Shown when SearchTask ends with no search; the dialog finishes the activity when it is
        // clicked or cancelled.
        showDialog(DIALOG_IMAGE_UPLOAD_ERROR);
    }

    /**
     * The Uri is stored even when null, so restoring that state also clears rawCameraResult.
     */
    private void saveCameraResult(Bundle outState) {
        // Prevent rawCameraResult from being deleted
        outState.putParcelable(STATE_CAMERA_RESULT, rawCameraResult);
    }

    private void restoreCameraResult(Bundle savedInstanceState) {
        rawCameraResult = savedInstanceState.getParcelable(STATE_CAMERA_RESULT);
    }

    private void saveSearchTask(Bundle outState) {
        // An unfinished task, including one still pending, gets an id stored: 0 when it was not
        // running or had not created its search yet, otherwise the search's id.
        if (searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED) {
            if (isDebugLog()) {
                logDebug("Saving task");
            }
            // Saving state therefore always stops the task, and restoreSearchTask restarts it from
            // the stored id.
            outState.putLong(STATE_SEARCH_ID, cancelSearchTaskAndReturnSearchId());
        }
    }

    private long cancelSearchTaskAndReturnSearchId() {
        long searchId = 0L;
        // Only a running task is cancelled; for a missing, pending or finished task this returns 0
        // and leaves searchTask as it is.
        if (searchTask != null && searchTask.getStatus() == AsyncTask.Status.RUNNING) {
            searchTask.cancel();
            // getSearch waits on the task's mutex, so while the task is scaling and saving the
            // picture this call blocks, then returns the saved search.
            Search search = searchTask.getSearch();
            if (isDebugLog()) {
                logDebug("Got " + search + " while trying to cancel");
            }
            searchTask = null;
            if (search != null) {
                searchId = search.getId();
            }
        }
        return searchId;
    }

    private void restoreLocalState(Bundle savedInstanceState) {
        // The camera Uri is restored first because a task restarted with id 0 reads it to scale
        // the picture.
        restoreCameraResult(savedInstanceState);
        restoreSearchTask(savedInstanceState);
    }

    private void restoreSearchTask(Bundle savedInstanceState) {
        // -1 means no id was saved and nothing restarts; 0 starts a fresh task from the camera
        // picture; any other value is fetched from the database and resumed.
        long searchId = savedInstanceState.getLong(STATE_SEARCH_ID, -1);
        if (searchId != -1) {
            if (searchId == 0) {
                // Image scaling hasn't finished
                searchTask = (SearchTask) new SearchTask().execute();
            } else {
                // Resume upload of persisted object
                Search search = databaseAdapter.fetchSearch(searchId);
                if (isDebugLog()) {
                    logDebug("Starting " + SearchTask.class.getSimpleName() + " with " + search);
                }
                searchTask = (SearchTask) new SearchTask(search).execute();
            }
        }
    }

    /** Shows the no-match page in the {@link #contentWebView}. */
    private void openNoMatch() {
        // Only the first call has an effect; while the page is visible, later calls leave it and
        // the hidden progress views alone.
        if (!contentWebView.isShown()) {
            contentWebView.show();
            searchingProgress.setVisibility(View.GONE);
            searchingText.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on a background thread and returns the finished Search, or null on failure or
     * cancellation; the execute parameters are never read. search is given at construction when
     * resuming, or built from the camera picture in doInBackground.
     */
    private class SearchTask extends AsyncTask<Search, Void, Search> {
        /**
         * Guards the creation or loading of search, so getSearch on the main thread waits until it
         * is complete.
         */
        private Object mutex = new Object();
        private ImageRecognizer imageRecognizer = new ImageRecognizer();
        private ZXingRecognizer zXingRecognizer = new ZXingRecognizer();
        private Search search;

        public SearchTask() {

        }

        public SearchTask(Search search) {
            this.search = search;
        }

        @Override
        protected Search doInBackground(Search... params) {
            Search result = null;

            try {
                // Holding the mutex across scaling, previewing and saving means getSearch can only
                // see the search after it has been stored.
                synchronized (mutex) {
                    // Resize from camera result
                    if (search == null) {
                        Bitmap scaledImage = scale();
                        // Rotation if needed
                        Bitmap previewImage = fixRotation(scaledImage);
                        showPreview(previewImage);
                        createAndSaveNewSearch(previewImage);
                    } else {
                        if (isDebugLog()) {
                            logDebug("Resuming " + getClass().getSimpleName() + " with " + search);
                        }
                        showPreview(search.getImage());
                    }
                }

                // A cancellation during scaling ends here with a null result, though the new
                // search has already been saved.
                if (isCancelled()) {
                    if (isDebugLog()) {
                        logDebug("Cancelling task after scaling");
                    }
                } else {
                    // A search that is no longer pending is returned without querying again. A
                    // pending one is returned only if executeSearch succeeds and the task was not
                    // cancelled in the meantime.
                    if (!search.isPending() || executeSearch()) {
                        if (isCancelled()) {
                            if (isDebugLog()) {
                                logDebug("Cancelling task after search");
                            }
                        } else {
                            result = search;
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception, including the IllegalArgumentException from executeSearch, gives
                // a null result, and onPostExecute then shows the upload error dialog.
                logError("Exception scaling original image", e);
            }

            return result;
        }

        public void cancel() {
            logDebug("Cancelling " + getClass().getSimpleName());
            // cancel(true) interrupts the background thread; the image recognizer is then also
            // asked to cancel its request.
            cancel(true);
            imageRecognizer.cancelRequest();
        }

        private boolean executeSearch() {
            // Tries the QR decoder first and the image recognizer only when no code was found.
            // Returns false on IOException or when the recognizer gives back null, and true once
            // the database update succeeded.
            boolean ok = false;

            if (isDebugLog()) {
                logDebug("Searching");
            }

            try {
                Search result = zXingRecognizer.recognize(search.getImage());
                if (result.isRecognized()) {
                    
                    Bitmap bitmapQrcode = BitmapFactory.decodeResource(getBaseContext().getResources(),
                            R.drawable.barcode_thumnbail);
                    // The search is turned into a QR search using the decoder's result and a
                    // bundled barcode thumbnail.
                    search.modifyToQRSearch(result, bitmapQrcode);
                } else {
                    // The recognizer's answer replaces search and may be null, which skips the
                    // update below.
                    search = imageRecognizer.query(SearchActivity.this, search);
                }
            } catch (IOException e) {
                return ok;
            }

            if (search != null) {
                if (isDebugLog()) {
                    logDebug("Updating search");
                }

                // The update must succeed; if it fails, an IllegalArgumentException is thrown and
                // caught in doInBackground.
                if (databaseAdapter.updateSearchResult(search.getId(), search)) {

                    // A search whose title equals the not-recognized string is deleted from the
                    // database after the update, yet is still counted as a success.
                    if ((getResources().getString(R.string.image_not_recognized_title).equals(search.getTitle()))){
                        databaseAdapter.deleteSearchResult(search.getId());
                    }
                    
                    if (search.isRecognized()) {
                        // The phone vibrates only for recognized searches and only when the
                        // preference allows it; the preference defaults to true.
                        boolean vibrateOnRecognition = PreferenceManager.getDefaultSharedPreferences(SearchActivity.this).getBoolean(
                                SettingsActivity.VIBRATE_ON_RECOGNITION, SettingsActivity.DEFAULT_VIBRATE_ON_RECOGNITION);
                        if (vibrateOnRecognition) {
                            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                            vibrator.vibrate(PaperboyApplication.VIBRATE_TIME_MILLIS);
                        }
                    }
                    ok = true;
                } else {
                    throw new IllegalArgumentException("Nothing to update");
                }
            }

            return ok;
        }

        /**
         * Scales the camera result to the maximum dimension for upload.
         * 
         * @throws FileNotFoundException
         *             Scaling image failed
         */
        private Bitmap scale() throws FileNotFoundException {
            ImageScaler imageScaler = new UriImage(rawCameraResult, SearchActivity.this);
            return imageScaler.getScaledImage(PaperboyApplication.UPLOADED_JPG_MAX_WIDTH_HEIGHT);
        }

        /**
         * Rotates the picture if needed, depending on the picture dimensions
         * and the display orientation.
         */
        private Bitmap fixRotation(Bitmap img) throws IOException {
            Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            if (isDebugLog()) {
                logDebug("Display orientation is " + defaultDisplay.getOrientation());
            }

            // A landscape picture turns 90 degrees at ROTATION_0 and 180 at ROTATION_270; a
            // portrait or square picture turns -90 at ROTATION_90 and 90 at ROTATION_270; all
            // other cases keep 0. A 640 by 480 picture at ROTATION_0 becomes 480 by 640.
            int rotation = 0;
            Matrix rot = new Matrix();
            if (img.getWidth() > img.getHeight()) {
                // Image is in landscape
                if (defaultDisplay.getOrientation() == Surface.ROTATION_0) {
                    rotation = 90;
                } else if (defaultDisplay.getOrientation() == Surface.ROTATION_270) {
                    rotation = 180;
                }
            } else {
                // Image is in portrait
                if (defaultDisplay.getOrientation() == Surface.ROTATION_90) {
                    rotation = -90;
                } else if (defaultDisplay.getOrientation() == Surface.ROTATION_270) {
                    rotation = 90;
                }
            }
            if (isDebugLog()) {
                logDebug("Preview image will be rotated " + "by " + rotation + " degrees");
            }
            rot.postRotate(rotation);
            // The whole bitmap is copied through the matrix with filtering on.
            img = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), rot, true);

            return img;
        }

        private void createAndSaveNewSearch(Bitmap finalImage) {
            if (isDebugLog()) {
                logDebug("Creating and saving new search");
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // These JPEG bytes at the upload quality become the search image used for recognition
            // and for later previews.
            finalImage.compress(Bitmap.CompressFormat.JPEG, PaperboyApplication.UPLOADED_JPG_QUALITY, stream);

            search = new Search(SearchActivity.this.getString(R.string.image_not_sent), // Default title if nothing else has been set
                    stream.toByteArray(), // Image
                    new Date(), // Timestamp
                    true); // Pending

            // Coordinates are attached only when the service was bound and reports a current
            // location.
            if (locationServiceStarted) {
                Location location = serviceConnection.getLocationUpdateService().getCurrentLocation();
                if (location != null) {
                    search.setLatitude(location.getLatitude());
                    search.setLongitude(location.getLongitude());
                }
            }

            // The raw file is deleted only after the insert, so an exception before this point
            // leaves the file in place.
            databaseAdapter.insertSearch(search);

            // No need for the raw camera result anymore
            deleteRawCameraResult();
        }

        @Override
        protected void onPostExecute(Search result) {
            super.onPostExecute(result);

            // A cancelled task shows nothing; a null result shows the upload error dialog.
            if (!isCancelled()) {
                if (result == null) {
                    showErrorDialog();
                } else {
                    showSearchResult(result);
                }
            }
        }

        /**
         * Blocks while doInBackground holds the mutex.
         */
        public Search getSearch() {
            synchronized (mutex) {
                return search;
            }
        }
    }
}
