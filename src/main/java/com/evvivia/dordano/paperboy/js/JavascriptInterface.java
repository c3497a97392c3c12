package com.evvivia.dordano.paperboy.js;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;

import com.evvivia.dordano.paperboy.util.LogUtils;
import com.evvivia.dordano.paperboy.webviews.DordanoWebViewClient;

/**
 * The {@code Android} object of the result page: the actions the page's
 * {@code supportedActions} advertise. The page calls them on the web view's own thread,
 * so they do their work on the UI thread.
 */
public class JavascriptInterface {

	private final Activity activity;
	private final DordanoWebViewClient webViewClient;

	public JavascriptInterface(final Activity activity, final DordanoWebViewClient webViewClient) {
		this.activity = activity;
		this.webViewClient = webViewClient;
	}

	/**
	 * Opens a url in the browser.
	 */
	@android.webkit.JavascriptInterface
	public void openUrlInBrowser(final String url) {
		if (LogUtils.isDebugLog()) {
			LogUtils.logDebug("Page asks to open in browser: " + url);
		}
		activity.runOnUiThread(new Runnable() {
			public void run() {
				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.putExtra(Browser.EXTRA_APPLICATION_ID, activity.getPackageName());
				activity.startActivity(intent);
			}
		});
	}

	/**
	 * Downloads an image or PDF, unless it is stored already, and opens it.
	 */
	@android.webkit.JavascriptInterface
	public void openImageOrPDF(final String url) {
		if (LogUtils.isDebugLog()) {
			LogUtils.logDebug("Page asks to open file: " + url);
		}
		activity.runOnUiThread(new Runnable() {
			public void run() {
				webViewClient.downloadFile(url);
			}
		});
	}
}
