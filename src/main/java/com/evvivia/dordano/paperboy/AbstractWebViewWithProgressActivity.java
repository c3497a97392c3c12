package com.evvivia.dordano.paperboy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Picture;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.evvivia.dordano.paperboy.util.LogUtils;
import com.evvivia.dordano.paperboy.util.Utils;
import com.calbera.shortcut.unbound.PaperboyApplication;
import com.calbera.shortcut.unbound.R;

public class AbstractWebViewWithProgressActivity extends Activity {
    protected static final int DIALOG_UNEXPECTED_EXCEPTION = 100;
    protected static final int DIALOG_JS_ALERT = 101;

    private static final String ACTIVITY_TITLE = "title";

    private static final String BUNDLE_PROGRESS = "progress";
    private static final String BUNDLE_DIALOG_TEXT = "dialog_text";

    /**
     * Embedded browser showing the result page.
     */
    protected WebView webView;

    Handler handler = new Handler();

    /**
     * The value PROGRESS_MAX means "complete".
     */
    int progress = 0;

    static int PROGRESS_MAX = 10000;

    /**
     * Set when the activity is paused while the page is still loading, so that the webview is
     * reloaded when onStart() is called.
     */
    boolean isStopped;

    /**
     * Additional constant used for onActivityResult.
     */
    public static final int RESULT_TAKE_PICTURE = RESULT_FIRST_USER + 0;

    /**
     * Reference to the JS message in order to be able to retrieve it (if the activity is stopped for example).
     */
    private String jsMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get saved state, if possible
        if (savedInstanceState != null) {
            progress = savedInstanceState.getInt(BUNDLE_PROGRESS);
            // Restored here because managed dialogs are recreated after onCreate, and the alert
            // dialog reads its text from this field.
            jsMessage = savedInstanceState.getString(BUNDLE_DIALOG_TEXT);
        }

        // Show loading indicator, if the page is loading
        if (progress != PROGRESS_MAX) {
            // Window features must be requested before setContentView below, or the platform
            // throws. A page restored as finished skips the progress bar entirely.
            requestWindowFeature(Window.FEATURE_PROGRESS);
            requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        }
        
        setContentView(R.layout.result);

        // Setup the web view
        webView = (WebView) findViewById(R.id.embedded_browser);
        webView.setWebChromeClient(new DordanoBrowserClient());
        webView.setPictureListener(new DordanoBrowserPictureListener());
        // The default agent string is kept and the application identifier appended, so servers
        // still see the normal browser string.
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + "; " + PaperboyApplication.USER_AGENT_STRING);

        // Reinitialize the web view and title, if possible
        if (savedInstanceState != null && progress == PROGRESS_MAX) {
            webView.restoreState(savedInstanceState);
            setTitle(savedInstanceState.getString(ACTIVITY_TITLE));
        }
        else {
            setProgress(progress);
            setProgressBarIndeterminateVisibility(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reload if we were stopped
        if (isStopped) {
            if (LogUtils.isDebugLog()) {
                LogUtils.logDebug("Starting stopped activity.");
            }
            webView.reload();
            // Cleared so that later starts do not reload again unless another pause happens
            // mid-load.
            isStopped = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Utils.setOrientationBasedOnSetting(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stop the loading page and remember the fact, so that we can restart later
        if (progress != PROGRESS_MAX) {
            webView.stopLoading();
            isStopped = true;
            if (LogUtils.isDebugLog()) {
                LogUtils.logDebug("Pausing activity while loading url: " + webView.getUrl());
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
        outState.putString(ACTIVITY_TITLE, getTitle().toString());
        outState.putInt(BUNDLE_PROGRESS, progress);
        // Saved so that a recreated alert dialog still shows the same text after the activity is
        // recreated.
        outState.putString(BUNDLE_DIALOG_TEXT, jsMessage);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Activity activity = this;

        Dialog dialog;
        switch (id) {
        case DIALOG_UNEXPECTED_EXCEPTION:
            dialog = Utils.createErrorDialog(this, R.string.error_unexpected, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.finish();
                }
            });
            break;

        case DIALOG_JS_ALERT:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(jsMessage)
                   .setCancelable(true)
                   .setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           dialog.cancel();
                       }
                   });
            dialog = builder.create();
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * To keep track of the Webview progress in order to display a progress bar during loading.
     */
    class DordanoBrowserClient extends WebChromeClient {
        /*
         * (non-Javadoc)
         * @see android.webkit.WebChromeClient#onProgressChanged(android.webkit.WebView, int)
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            // WebView reports progress as 0 to 100, but the window progress bar spans 0 to
            // PROGRESS_MAX. For example, 45 becomes 4500, and 100 becomes 10000.
            progress = newProgress * 100;
            // The handler was created with the activity, so this update runs on its thread.
            handler.post(new Runnable() {
                public void run() {
                    setProgress(progress);
                }
            });
        }
        
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            jsMessage = message;
            // showDialog caches one dialog per id, so without removal the previous message would
            // reappear.
            removeDialog(DIALOG_JS_ALERT); // built anew with this message
            showDialog(DIALOG_JS_ALERT);
            // Confirmed at once, so the page script continues without waiting for the user to
            // dismiss the dialog.
            result.confirm();
            return true;
        }

        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            if (LogUtils.isDebugLog()) {
                LogUtils.logDebug(message + " -- From line " + lineNumber + " of " + sourceID);
            }
            super.onConsoleMessage(message, lineNumber, sourceID);
        }
    }

    /**
     * This notification tells us when the page is completed loading.
     */
    class DordanoBrowserPictureListener implements WebView.PictureListener {
        /*
         * (non-Javadoc)
         * @see android.webkit.WebView.PictureListener#onNewPicture(android.webkit.WebView,
         * android.graphics.Picture)
         */
        @Override
        public void onNewPicture(WebView view, Picture picture) {
            handler.post(new Runnable() {
                public void run() {
                    setProgressBarIndeterminateVisibility(false);
                    // Marking completion here makes onPause leave the page running and makes saved
                    // state restore the page directly.
                    progress = PROGRESS_MAX;
                }
            });
        }
    }
}
