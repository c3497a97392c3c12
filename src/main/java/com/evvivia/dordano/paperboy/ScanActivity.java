/*
 * Runs the live camera scanner full screen and turns recognition events into navigation to result
 * screens. initializeWindow stacks the scanner, animation, web-content and bottom-bar views over
 * the window and wires the info and change-mode buttons. The first onResume starts the scanner and
 * animation, and any later resume restarts the whole activity through reload. When GPS mode is
 * enabled, the location service is bound in onCreate, read in a background task and handed to the
 * scanner, then unbound in onDestroy. The scanner's pause and continue callbacks switch the
 * animation and on-screen hints, and a recognized image opens its result and finishes the
 * activity.
 */
package com.evvivia.dordano.paperboy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.evvivia.dordano.paperboy.location.LocationServiceConnection;
import com.evvivia.dordano.paperboy.location.LocationUpdateService;
import com.evvivia.dordano.paperboy.search.Search;
import com.evvivia.dordano.paperboy.util.LogUtils;
import com.evvivia.dordano.paperboy.util.Utils;
import com.evvivia.dordano.paperboy.webviews.ContentWebView;
import com.dordano.livescanner.sdk.KEvent;
import com.dordano.livescanner.sdk.KEventListener;
import com.dordano.livescanner.sdk.DordanoScanner;
import com.dordano.livescanner.sdk.animation.ScannerAnimation;
import com.calbera.shortcut.unbound.PaperboyApplication;
import com.calbera.shortcut.unbound.R;

public class ScanActivity extends Activity implements KEventListener {

    private DordanoScanner dordanoScanner;
    protected SurfaceView surfaceView;
    private int screenWidth;
    private int screenHeight;
    protected ScannerAnimation animation;
    protected Toast infoToast;
    protected View scannerView;
    protected View animationView;
    protected Window window;

    private boolean vibrate;

    private ContentWebView contentWebView;
    protected View mWebLayout;
    protected boolean animationShown;
    /**
     * Set by the pause callback and cleared by the continue callback, so a run of repeated pause
     * callbacks updates the screen only once.
     */
    protected boolean paused = false;
    protected View bottomBar;
    protected Location location;

    private SharedPreferences preferences;
    public LocationServiceConnection serviceConnection = new LocationServiceConnection();

    /**
     * Records whether bindService was called, so onDestroy unbinds only when a binding was made.
     */
    private boolean locationServiceStarted = false;

    /**
     * True only until the first onResume; every later resume reloads the activity.
     */
    private boolean startingUp = true;
    /**
     * Set once the welcome timer has run; after that each continue callback hides the instructions
     * again.
     */
    private boolean welcomeGone = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Binding only when GPS mode is enabled; without it the location field stays null and the
        // scanner starts without one.
        if (preferences.getBoolean(SettingsActivity.ENABLE_GPS_MODE, SettingsActivity.DEFAULT_ENABLE_GPS_MODE)) {
            if (LogUtils.isDebugLog()) {
                LogUtils.logDebug("binding LocationUpdateService");
            }
            bindService(new Intent(this, LocationUpdateService.class),
                    serviceConnection, Context.BIND_AUTO_CREATE);
            locationServiceStarted = true;
        }

        // The scanner must exist before initializeWindow, because the button listeners use it, and
        // the animation needs animationView, which initializeWindow inflates.
        dordanoScanner = new DordanoScanner(this);
        dordanoScanner.setKEventListener(this);
        initializeWindow();
        animation = new ScannerAnimation(this, animationView);
        infoToast = Toast.makeText(this, "test test", Toast.LENGTH_SHORT);
    }

    /**
     * Four views are added to the window in turn. The animation view is twice the screen size in
     * each dimension, and the others match the screen.
     */
    private void initializeWindow() {
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        screenWidth = Utils.getScreenResolution(windowManager).x;
        screenHeight = Utils.getScreenResolution(windowManager).y;

        LayoutInflater inflater = getLayoutInflater();
        animationView = inflater.inflate(R.layout.scanner_animation, null);
        scannerView = inflater.inflate(R.layout.scanner, null);
        bottomBar = inflater.inflate(R.layout.bottom_bar, null);
        mWebLayout = inflater.inflate(R.layout.content_page, null);

        window = getWindow();

        window.setFormat(PixelFormat.TRANSLUCENT);

        window.addContentView(scannerView, new ViewGroup.LayoutParams(screenWidth,
                screenHeight));
        window.addContentView(animationView, new ViewGroup.LayoutParams(screenWidth * 2,
                screenHeight * 2));
        window.addContentView(mWebLayout, new ViewGroup.LayoutParams(screenWidth,
                screenHeight));
        window.addContentView(bottomBar, new ViewGroup.LayoutParams(screenWidth,
                screenHeight));

        contentWebView = new ContentWebView(
                (WebView) mWebLayout.findViewById(R.id.content_webview), this);

        // The web content is loaded at startup, so the info button only has to show or hide it.
        contentWebView.loadPage();

        // Read once here, so a setting changed while this screen is open takes effect only on the
        // next creation.
        vibrate = PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                .getBoolean(SettingsActivity.VIBRATE_ON_RECOGNITION, SettingsActivity.DEFAULT_VIBRATE_ON_RECOGNITION);

        ImageButton infoButton = (ImageButton) findViewById(R.id.info_button);
        infoButton.setImageResource(R.drawable.ibuttonstates);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Info button switches between scanning and the web content page. Scanning
                // restarts with whatever location is stored at that moment.
                if (contentWebView.isShown()) {
                    animation.start();
                    contentWebView.hide();

                    dordanoScanner.start(surfaceView, location);
                } else {
                    dordanoScanner.stop();
                    animation.stop();

                    contentWebView.show();
                }
            }
        });

        ImageButton changeModeBtn = (ImageButton) findViewById(R.id.change_mode_button);

        changeModeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // save as a shared preference, in order to launch the correct
                // activity when window change
                SharedPreferences settings = getSharedPreferences(
                        PaperboyApplication.PREFS_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // Stores the camera mode in the named preferences, so screens such as
                // ResultsListActivity's showCamera open the camera next time.
                editor.putString("mode", "camera");
                editor.commit();

                Intent camIntent = new Intent(SearchActivity.ACTION_SEARCH);
                camIntent.setPackage(getApplication().getPackageName());
                startActivity(camIntent);
                overridePendingTransition(0, 0);
                finish();
            }
        });

        // After 9 seconds the take-picture instructions are hidden on the UI thread, and
        // welcomeGone is set so later continue callbacks keep them hidden.
        new Thread(new Runnable() {

            public void run() {
                try {
                    Thread.sleep(9000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {

                    public void run() {
                        welcomeGone = true;
                        findViewById(R.id.take_picture_instructions)
                                .setVisibility(View.GONE);
                    }
                });
            }
        }).start();
    }

    /**
     * Restarts this activity with its own intent, with transitions and the launch animation turned
     * off so the swap is not visible.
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
    protected void onResume() {
        super.onResume();
        if (!startingUp) {
            reload();
        } else {
            startingUp = false;
            // The camera surface is looked up here, before the scanner starts, and is reused by
            // the info button and startScanning.
            surfaceView = (SurfaceView) findViewById(R.id.camerasurface);
            dordanoScanner.start(surfaceView, location);
            animation.start();
            animationShown = true;
            if (locationServiceStarted) {
                // get location in background
                LocationTask locTask = new LocationTask();
                locTask.execute();
            }
        }
    }

    private class LocationTask extends AsyncTask<Void, Void, Location> {

        @Override
        protected Location doInBackground(Void... params) {
            while (serviceConnection.isLocationServiceInitialized() == false)
                ;
            Location loc = serviceConnection.getLocationUpdateService().getCurrentLocation();
            if (loc != null) {
                Log.d("LOCATION", "location: " + loc.getLatitude() + ", " + loc.getLongitude());
                setLocation(loc);
            } else {
                loc = serviceConnection.getLocationUpdateService().getLastKnownLocation();
                if (loc != null) {
                    Log.d("LOCATION", "lastknown location: " + loc.getLatitude() + ", "
                            + loc.getLongitude());
                    setLocation(loc);
                } else {
                    Log.d("LOCATION", "location is null");
                }
            }
            return loc;
        }

        @Override
        protected void onPostExecute(Location location) {
            dordanoScanner.setLocation(location);
        }
    }

    @Override
    protected void onPause() {
        // Stops the scanner and animation and clears animationShown, so the next continue callback
        // starts the animation again.
        dordanoScanner.stop();
        animation.stop();
        animationShown = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (locationServiceStarted) {
            unbindService(serviceConnection);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onContinueDordanoRecognition(String method) {
        Log.d("ScanActivity onContinueDordano",method);
        if (!animationShown) {
            animation.start();
            animationShown = true;
        }
        paused = false;
        infoToast.setDuration(Toast.LENGTH_SHORT);
        if (welcomeGone) {
            findViewById(R.id.take_picture_instructions).setVisibility(View.GONE);
        }
    }

    @Override
    public void onError(Exception e) {
        Log.e("ScanActivity onError", e.getClass().getSimpleName() + ": " + e.getMessage());
    }

    @Override
    public void onImageNotRecognized(KEvent event) {
        Log.d("Scan: ", "Result not recognized");

    }

    @Override
    public void onImageRecognized(KEvent event) {
        // showSearchResult finishes the activity, and the vibration, when enabled, follows the
        // start of the next screen.
        showSearchResult(event.getSearch());

        if (vibrate) {
            Vibrator vibrator = (Vibrator) getBaseContext().getSystemService(
                    VIBRATOR_SERVICE);
            vibrator.vibrate(PaperboyApplication.VIBRATE_TIME_MILLIS);
            Log.d("Scan: ", "Result is recognized");

        }
    }

    @Override
    public void onInfo(String information) {
        Log.d("ScanActivity onInfo", information);
    }

    @Override
    public void onPauseDordanoRecognition(String method) {
        Log.d("ScanActivity onPauseDordano", method);
        // Only the first pause of a run changes the screen, and a pause reported with the moving
        // method leaves the animation running. In every case paused ends up true.
        if (!paused) {
            if (!DordanoScanner.METHOD_MOVING.equals(method)) {
                animation.stop();
                animationShown = false;
                // The text and instruction views are changed on the UI thread, so the callback's
                // own thread never touches views.
                runOnUiThread(new Runnable() {

                    public void run() {
                        TextView modename = ((TextView) findViewById(R.id.modename));
                        modename.setText(R.string.LiveScannerItemNotRecognizedText);
                        TextView mode = ((TextView) findViewById(R.id.modedetails));
                        mode.setVisibility(View.GONE);

                        findViewById(R.id.take_picture_instructions)
                                .setVisibility(View.VISIBLE);
                        new Thread(new Runnable() {

                            public void run() {
                                runOnUiThread(new Runnable() {

                                    public void run() {
                                    }
                                });
                            }
                        }).start();
                    }
                });
            }
        }
        paused = true;
    }

    private void setLocation(Location loc) {
        this.location = loc;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * QR codes open the QR result screen with only the URL; any other search uses the intent built
     * by Utils. In both cases the scanner finishes.
     */
    private void showSearchResult(Search search) {
        if (LogUtils.isDebugLog()) {
            LogUtils.logDebug("Showing search result");
        }
        if (search.isQrcode()) {
            Intent in = new Intent(this, QrResultActivity.class);
            in.putExtra("url", search.getUrl());
            startActivity(in);
            finish();
        } else {
            startActivity(Utils.createResultStartingIntent(this, search));
            if (LogUtils.isDebugLog()) {
                LogUtils.logDebug("Result activity started");
            }
        }
        finish();
    }

    /**
     * Pairs with stopScanning; both drive the scanner and animation together, and scanning uses
     * the stored surface and location.
     */
    public void startScanning() {
        dordanoScanner.start(surfaceView, location);
        animation.start();
    }

    public void stopScanning() {
        dordanoScanner.stop();
        animation.stop();

    }
}
