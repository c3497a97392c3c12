package com.evvivia.dordano.paperboy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.evvivia.dordano.paperboy.db.DatabaseAdapterDecorator;
import com.evvivia.dordano.paperboy.db.SimpleDatabaseAdapter;
import com.evvivia.dordano.paperboy.js.JavascriptInterface;
import com.evvivia.dordano.paperboy.search.FileDownloader;
import com.evvivia.dordano.paperboy.search.Search;
import com.evvivia.dordano.paperboy.search.TempFileBuffer;
import com.evvivia.dordano.paperboy.util.LogUtils;
import com.evvivia.dordano.paperboy.util.Utils;
import com.evvivia.dordano.paperboy.webviews.DordanoWebViewClient;
import com.calbera.shortcut.unbound.PaperboyApplication;
import com.calbera.shortcut.unbound.R;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.util.ByteArrayBuffer;

/**
 * The ResultActivity displays the search results to the user via a web page.
 * 
 */
public class ResultActivity extends Activity {
	/**
	 * Intent extra that represent an ID for a search result (which will be
	 * saved).
	 */
	public static final String SEARCH_RESULT_ID = "search_result_id";

	private static final String SHORTCUT_SERVER = "http://service.example";

	private static final String STATE_DOWNLOAD_URL_IN_PROGRESS = "download_url_in_progress";
	private static final String STATE_JS_ALERT_MESSAGE = "js_alert_message";
	private static final String STATE_PAGE_FINISHED_LOADING = "page_finished_loading";
	private static final int DIALOG_JS_ALERT = 100;
	private static final int DIALOG_UNEXPECTED_EXCEPTION = 101;
	private static final int DIALOG_FILE_PROGRESS = 102;
	private static final int DIALOG_SERVICE_ERROR = 103;
	private static final int DIALOG_UNEXPECTED_ERROR = 104;
	private static final int DIALOG_NO_FILE_READER_ERROR = 105;
	WebView mWebView;
	private DownloadFileTask mFileDownloadTask;
	/** Message that we get from Javascript via onJsAlert. */
	private String mAlertMessage;
	private boolean mPageFinishedLoading;
	// Used to launch result selection and scanner.
	private Search mResult;
	private Search mParentResult;
	private PaperboyApplication mApplication;
	// Search history utility.
	private DatabaseAdapterDecorator mDatabase;

	// Used during config changes.
	private int mSavedScrollPosition;

	// Reference to the current web view client to forward some events during
	// the lifecycle of the webview (eg Facebook authorization).
	private DordanoWebViewClient dordanoWebViewClient;
	
	// Used to store some preferences.
	protected SharedPreferences preferences;

	protected String nextActivity ="";

	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Initialize local vars.
		mDatabase = new DatabaseAdapterDecorator(new SimpleDatabaseAdapter(this));
		mApplication = (PaperboyApplication) getApplication();

		// Retrieve relevant data - either from
		// saved instance state or from the intent extras.
		long searchResultId;
		
		if (savedInstanceState == null) {
			// With no extra the id is -1; if fetchSearch finds nothing for it, the activity
			// finishes below.
			searchResultId = getIntent().getLongExtra(SEARCH_RESULT_ID, -1);
			mSavedScrollPosition = getIntent()
					.getIntExtra("scrollPosition", 0);
			// A fresh start always loads the page; after recreation the web view state restored in
			// onRestoreInstanceState is used and loadUrl is skipped.
			mPageFinishedLoading = false;
		} else {
			// On recreation the id comes from the saved state, not the intent; the scroll position
			// is read later in onRestoreInstanceState.
			searchResultId = savedInstanceState.getLong(SEARCH_RESULT_ID);
			mPageFinishedLoading = savedInstanceState
					.getBoolean(STATE_PAGE_FINISHED_LOADING);
		}

		mResult = mDatabase.fetchSearch(searchResultId);

		// If we don't find a search result for the id,
		// terminate the activity.
		if (mResult == null) {
			if (LogUtils.isDebugLog()) {
				LogUtils.logWarn("No search result with id "
						+ searchResultId + ". Terminating.");
			}
			finish();
		} else {
			mParentResult = mDatabase.fetchSearchResultParent(mResult.getId());

			// Any other URL goes to the browser and no content view is set, so mWebView stays
			// null; the null checks in the lifecycle and key methods depend on this. The activity
			// is not finished in this branch.
			if (!mResult.getUrl().contains(PaperboyApplication.SHORTCUT_SERVER)) {
				// If not shortcut, redirect to browser app
				Uri uri = Uri.parse(mResult.getUrl());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				// Tags the browser request with this package name as the application id.
				intent.putExtra("com.android.browser.application_id", getPackageName());
				startActivity(intent);
			} else {

				this.setContentView(R.layout.result);

				mWebView = (WebView) findViewById(R.id.embedded_browser);

				// Set progressbar to show loading.
				mProgressBar = (ProgressBar) findViewById(R.id.progressbar);

				// Initialize the web view.
				initializeWebView();

				// Set the title of the page.
				String title = this.getTitle() + " - " + mResult.getTitle();
				this.setTitle(title);

				// If the page didn't load before, load it now.
				if (!mPageFinishedLoading) {
					try {
						// Set the progress bar.
						mProgressBar.setProgress(0);
						mProgressBar.setVisibility(View.VISIBLE);				
						// Load the web page.

						mWebView.loadUrl(mResult.getUrl());
						
					} catch (RuntimeException e) {
						LogUtils.logError("Search result not found", e);
						// That dialog finishes the activity when its button is clicked.
						showDialog(DIALOG_UNEXPECTED_EXCEPTION);
					}
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Every configuration change forces portrait orientation.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (LogUtils.isDebugLog()) {
			LogUtils.logDebug("onRestoreInstanceState");
		}

		if (mWebView != null) { // none when the result went to the browser
			mWebView.restoreState(savedInstanceState);
			// Save the web view state again right after restoring it.
			mWebView.saveState(savedInstanceState);
		}

		// We might have to show a JS alert if there was one at the time of
		// state-saving.
		mAlertMessage = savedInstanceState.getString(STATE_JS_ALERT_MESSAGE);

		String downloadURLInProgress = savedInstanceState
				.getString(STATE_DOWNLOAD_URL_IN_PROGRESS);
		if (downloadURLInProgress != null) {
			// This is the buffer returned by onRetainNonConfigurationInstance before the restart,
			// so the new task keeps filling the bytes already downloaded instead of starting from
			// an empty buffer.
			ByteArrayBuffer partlyDownloadedFile = (ByteArrayBuffer) getLastNonConfigurationInstance();
			mFileDownloadTask = new DownloadFileTask(downloadURLInProgress,
					partlyDownloadedFile);
			// No progress dialog is shown here; the super call above restores the managed dialog
			// that was showing before the restart.
			mFileDownloadTask.execute();
		}

		mSavedScrollPosition = savedInstanceState
				.getInt("scrollPosition");
	}

	/**
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (LogUtils.isDebugLog()) {
			LogUtils.logDebug("onResume");
		}
		preferences = getSharedPreferences(PaperboyApplication.PREFS_NAME, MODE_PRIVATE);
		
		// The mode decides what showCamera launches; it defaults to "scanner" when the preference
		// is unset.
		nextActivity = preferences.getString("mode", "scanner");
		
		if (mWebView != null) {
			mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			Utils.hideCameraLoading(this);
			Utils.setOrientationBasedOnSetting(this);
		}
	}

	/**
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (LogUtils.isDebugLog()) {
			LogUtils.logDebug("onPause");
		}
	}

	/**
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (LogUtils.isDebugLog()) {
			LogUtils.logDebug("onSaveInstanceState");
		}
		if (mWebView != null) {
			mWebView.saveState(outState);
		}
		// We might have to save the alert message that can
		// be triggered via JS alert from the web view.
		outState.putString(STATE_JS_ALERT_MESSAGE, mAlertMessage);
		// The result id is saved so onCreate can fetch the same result again after recreation.
		outState.putLong(SEARCH_RESULT_ID, mResult.getId());

		// The URL is saved only while the task is RUNNING, so finished or cancelled downloads are
		// not restarted after recreation.
		if (mFileDownloadTask != null
				&& mFileDownloadTask.getStatus() == AsyncTask.Status.RUNNING) {
			outState.putString(STATE_DOWNLOAD_URL_IN_PROGRESS,
					mFileDownloadTask.getUrl());
		}
		outState.putInt("scrollPosition",
				mSavedScrollPosition);
		outState.putBoolean(STATE_PAGE_FINISHED_LOADING, mPageFinishedLoading);
	}

	/**
	 * Called during config changes. We only use it to retrieve any previous
	 * download in progress.
	 * 
	 * @see android.app.Activity#onRetainNonConfigurationInstance()
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		if (LogUtils.isDebugLog()) {
			LogUtils.logDebug("onRetainNonConfigurationInstance");
		}
		Object partlyDownloadedFile;
		if (mFileDownloadTask != null) {
			if (mFileDownloadTask.getStatus() == AsyncTask.Status.RUNNING)
				mFileDownloadTask.cancel(true);

			// The running task is cancelled but its buffer is handed over, and
			// onRestoreInstanceState starts a new task on it for the same URL.
			partlyDownloadedFile = mFileDownloadTask.getPartlyDownloadedFile();
		} else {
			partlyDownloadedFile = super.onRetainNonConfigurationInstance();
		}

		return partlyDownloadedFile;
	}

	/**
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		if (LogUtils.isDebugLog()) {
			LogUtils.logDebug("onDestroy");
		}
		// Cancels the download so it does not keep running after this activity is gone.
		cancelFileDownloadIfRunning();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent returnIntent) {
		// All activity results go to the web view client first, for the Facebook authorization
		// flow, then to the default handling.
		this.dordanoWebViewClient.authorizeFacebookCallback(requestCode,
				resultCode, returnIntent);
		super.onActivityResult(requestCode, resultCode, returnIntent);
	}

	/**
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder;

		switch (id) {
		case DIALOG_JS_ALERT:
			// If we get a JS alert, we show a simple Alert Dialog.
			builder = new AlertDialog.Builder(this);
			builder.setMessage(mAlertMessage)
					.setCancelable(true)
					.setNeutralButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Dismissed, not removed, so the dialog stays cached until the
									// next alert removes it.
									ResultActivity.this.dismissDialog(DIALOG_JS_ALERT);
								}
							});
			dialog = builder.create();
			break;
		case DIALOG_UNEXPECTED_EXCEPTION:
			final Activity activity = this;
			dialog = Utils.createErrorDialog(this, R.string.error_unexpected,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							activity.finish();
						}
					});
			break;

		case DIALOG_SERVICE_ERROR:
			serviceErrorDialog = Utils.createErrorDialog(this,
					R.string.error_service);
			dialog = serviceErrorDialog;
			break;

		case DIALOG_UNEXPECTED_ERROR:
			fileIOErrorDialog = Utils.createErrorDialog(this,
					R.string.error_unexpected);
			dialog = fileIOErrorDialog;
			break;

		case DIALOG_NO_FILE_READER_ERROR:
			dialog = Utils.createErrorDialog(this,
					R.string.error_no_pdf_reader);
			break;

		case DIALOG_FILE_PROGRESS:
			progressDialog = Utils.createLoadingDialog(this,
					R.string.downloading_pdf);
			// Cancelling the progress dialog also cancels the running download.
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							cancelFileDownloadIfRunning();
						}
					});
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu.
		this.getMenuInflater().inflate(R.menu.result_menu, menu);

		// The change-result item is made visible only when the result has a parent.
		if (mParentResult != null) {
			MenuItem changeResultItem = menu
					.findItem(R.id.result_menu_change_result);
			changeResultItem.setVisible(true);
		}
		return true;
	}

	/**
	 * 
	 * @see android.app.Activity#onMenuItemSelected(int, MenuItem)
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem menuItem) {
		boolean success = true;

		if (menuItem.getItemId() == R.id.result_menu_history) {

			Intent intent = new Intent(this, StartActivity.class);
			intent.putExtra("scrollPosition",
					mSavedScrollPosition);
			startActivity(intent);
			// History and change-result replace this activity; the picture item leaves it on the
			// back stack.
			finish();
		} else if (menuItem.getItemId() == R.id.result_menu_change_result) {
			Utils.changeResult(this, mDatabase, mResult, mParentResult);
			finish();
		} else if (menuItem.getItemId() == R.id.result_menu_picture) {
			Utils.showCameraLoading(this);

			Intent launchCamera = new Intent(SearchActivity.ACTION_SEARCH);
			launchCamera.setPackage(getPackageName());
			startActivity(launchCamera);
		} else {
			if (menuItem.getItemId() == R.id.settings) {
				Intent settings = new Intent(this, SettingsActivity.class);
				startActivity(settings);
			}
			// Settings starts its activity and still falls through to the default handling.
			success = super.onMenuItemSelected(featureId, menuItem);
		}
		return success;
	}

	/**
	 * We override the default behaviour of the back button, to navigate
	 * through the history of the web view first, if possible. If not, we use
	 * the default behaviour (which is to quit the app).
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean eventUsed = false;
		// Back is consumed only while the web view has history; otherwise the default handling
		// runs.
		if ((mWebView != null) && (keyCode == KeyEvent.KEYCODE_BACK)
				&& mWebView.canGoBack()) {
			mWebView.goBack();
			eventUsed = true;
		} else {
			eventUsed = super.onKeyDown(keyCode, event);
		}
		return eventUsed;
	}

	/**
	 * Initializes the web page related stuff.
	 */
	private void initializeWebView() {
		// Must run before the login cookie is set at the end of this method.
		Utils.ensureCookieManagerExists(this);

		String userAgent = mWebView.getSettings().getUserAgentString();
		// The app's agent is appended to the default one, as "<default agent>; <app agent>".
		userAgent = String.format("%s; %s", userAgent,
				Utils.getUserAgent(this));

		// Settings
		mWebView.getSettings().setUserAgentString(userAgent);
		// Pages are always fetched from the network, never from the cache.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setAllowFileAccess(true);

		mWebView.setWebChromeClient(new TestWebChromeClient());

		dordanoWebViewClient = new DordanoWebViewClient(this);

		dordanoWebViewClient
				.setOnOpenFileListener(new DordanoWebViewClient.OnOpenFileListener() {
					@Override
					public void onClick(String url) {
						openFile(url);
					}
				});
		dordanoWebViewClient
				.setOnPageFinishedLoadingListener(new DordanoWebViewClient.OnPageFinishedLoading() {
					@Override
					public void onPageFinishedLoading() {
						mPageFinishedLoading = true;
						mProgressBar.setVisibility(View.GONE);
					}
				});
		mWebView.setWebViewClient(dordanoWebViewClient);
		mWebView.addJavascriptInterface(
				dordanoWebViewClient.getFbJsInterface(),
				DordanoWebViewClient.FACEBOOK_JS_INTERFACE);
		mWebView.addJavascriptInterface(new JavascriptInterface(this,
				dordanoWebViewClient), "Android");

		mWebView.addJavascriptInterface(testJavascriptInterface, "test");

		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setPluginsEnabled(true);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The stored login cookie is set for the query server each time the web view is
		// initialized; with none stored nothing is set.
		String cookie = prefs.getString("login_cookie", null);
		if (cookie != null) {
			CookieManager.getInstance().setCookie(
					PaperboyApplication.QUERY_SERVER_URL, cookie);
		}

	}

	/**
	 * Opens a file - if it isn't stored yet it gets downloaded first, then an
	 * Intent is used to open it.
	 * 
	 * @param fileUrl the URL of the file to open
	 */
	public void openFile(String fileUrl) {
		File file;
		try {
			file = mApplication.getFileSaver().getTargetFile(this,
					new URL(fileUrl));
		} catch (MalformedURLException e) {
			LogUtils.logError("File url is wrong", e);
			showDialog(DIALOG_UNEXPECTED_ERROR);
			return;
		}

		// A file already saved for this URL is opened without downloading it again.
		if (file.exists()) {
			LogUtils.logWarn("File EXISTS");
			startFileViewer(file);
		} else {
			showDialog(DIALOG_FILE_PROGRESS);
			// Started with no buffer; doInBackground creates one.
			mFileDownloadTask = (DownloadFileTask) new DownloadFileTask(
					fileUrl, null).execute();
		}
	}

	private void cancelFileDownloadIfRunning() {
		if (mFileDownloadTask != null
				&& mFileDownloadTask.getStatus() == AsyncTask.Status.RUNNING) {
			mFileDownloadTask.cancel(true);
		}
	}

	private void startFileViewer(File file) {
		Intent pdfIntent = new Intent(Intent.ACTION_VIEW);

		MimeTypeMap myMime = MimeTypeMap.getSingleton();
		// If the file URL cannot be built the extension stays empty, and the MIME type looked up
		// for it may then be null.
		String mimeType = "";
		String extension = "";

		try {
			extension = MimeTypeMap.getFileExtensionFromUrl(file.toURL()
					.toString());
		} catch (MalformedURLException e) {
			LogUtils.logWarn("Cannot get mime type for file: "
					+ file.getAbsolutePath());
		}

		mimeType = myMime.getMimeTypeFromExtension(extension);

		pdfIntent.setDataAndType(Uri.parse("file://" + file.getAbsolutePath()),
				mimeType);

		// Clears any activities above the viewer if it is already in the task.
		pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		try {
			startActivity(pdfIntent);
		} catch (ActivityNotFoundException e) {
			// Shown when no installed app can open this file type.
			showDialog(DIALOG_NO_FILE_READER_ERROR);
		}
	}

	public void showCamera(View v){

		// Only "scanner" and "camera" start anything; any other mode just finishes the activity.
		if("scanner".equals(nextActivity)){
			final Intent intent = new Intent(this, ScanActivity.class);
			intent.setPackage(getPackageName());
			startActivity(intent);
		}
		if("camera".equals(nextActivity)){
			final Intent intent = new Intent(SearchActivity.ACTION_SEARCH);
			intent.setPackage(getPackageName());
			startActivity(intent);
		}
		finish();
	}
	/**
	 * Dialogs that we display during the lifetime of the activity.
	 */

	/**
	 * Used to track file download progress.
	 */
	ProgressDialog progressDialog;
	int progress;
	/**
	 * Used to show errors during web search.
	 */
	AlertDialog serviceErrorDialog;
	AlertDialog fileIOErrorDialog;

	static Object testJavascriptInterface;

	/** The progress bar to be shown during page load. */
	private ProgressBar mProgressBar;

	private class DownloadFileTask extends
			AsyncTask<ByteArrayBuffer, Void, TempFileBuffer> {
		private URL url;
		private String urlStr;
		private ByteArrayBuffer fileBuffer;
		private FileDownloader fileDownloader;

		public DownloadFileTask(String url, ByteArrayBuffer fileBuffer) {
			this.fileDownloader = mApplication.getFileDownloaderFactory()
					.newFileDownloader();
			this.urlStr = url;
			this.fileBuffer = fileBuffer;
		}

		@Override
		protected TempFileBuffer doInBackground(ByteArrayBuffer... params) {
			TempFileBuffer result = null;

			try {
				// A malformed URL throws MalformedURLException, an IOException, so it ends here
				// too with a null result and the service error dialog.
				url = new URL(urlStr);
				if (fileBuffer == null) {
					// Only a fresh download gets a new buffer; a resumed one keeps the bytes
					// passed to the constructor.
					fileBuffer = new ByteArrayBuffer(1024);
				}
				result = fileDownloader.download(url, fileBuffer);
			} catch (IOException e) {
				LogUtils.logError("Failed to download: ", e);
			}

			return result;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (LogUtils.isDebugLog()) {
				LogUtils.logDebug("Cancelling " + this);
			}
			// Besides the thread interrupt from cancel(true), the downloader itself is told to
			// stop.
			fileDownloader.cancel();
		}

		@Override
		protected void onPostExecute(TempFileBuffer result) {
			super.onPostExecute(result);
			dismissDialog(DIALOG_FILE_PROGRESS);

			if (isCancelled()) {
				return;
			}

			// Null means the download threw an IOException.
			if (result == null) {
				showDialog(DIALOG_SERVICE_ERROR);
			} else {

				File file = mApplication.getFileSaver().save(
						ResultActivity.this, url, result);

				// save returns null when writing the file failed.
				if (file == null) {
					// Some IO error
					showDialog(DIALOG_UNEXPECTED_ERROR);
				} else {
					startFileViewer(file);
				}
			}
		}

		public String getUrl() {
			return urlStr;
		}

		public ByteArrayBuffer getPartlyDownloadedFile() {
			return fileBuffer;
		}
	}

	private class TestWebChromeClient extends WebChromeClient {
		/**
		 * @see android.webkit.WebChromeClient#onConsoleMessage(java.lang.String,
		 *      int, java.lang.String)
		 */
		@Override
		public void onConsoleMessage(String message, int lineNumber,
				String sourceID) {
			super.onConsoleMessage(message, lineNumber, sourceID);
			if (LogUtils.isDebugLog()) {
				String error = String.format("JS Console message: %s [%d - %s]",
						message, lineNumber, sourceID);
				LogUtils.logWarn(error);
			}
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			// cancel the JS dialog displayed by the web view.
			result.cancel();

			// Store message
			mAlertMessage = message;

			// Show our own dialog, built anew with this message.
			removeDialog(DIALOG_JS_ALERT);
			// onCreateDialog runs only once per id while the dialog is cached, so the old dialog
			// is removed first; otherwise the first alert's message would be shown again for every
			// later alert.
			showDialog(DIALOG_JS_ALERT);

			// We took care of alerts, do not propagate the message to other
			// apps.
			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// The window progress runs 0 to 10000 while WebView reports 0 to 100, so 42 becomes
			// 4200; the progress bar gets the raw value.
			setProgress(newProgress * 100);
			progress = newProgress * 100;
			mProgressBar.setProgress(newProgress);
		}
	}

}
