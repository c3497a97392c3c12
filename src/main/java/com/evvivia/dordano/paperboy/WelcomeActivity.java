/*
 * Shows an introductory tour from the app's assets in a WebView, choosing the page for the device
 * language and falling back to the English page. The capture button dispatches on the stored
 * "mode" preference the same way as the history screen. Each onResume checks for stored search
 * results, and if any exist it switches to StartActivity and finishes, mirroring how StartActivity
 * hands empty histories back here.
 */
package com.evvivia.dordano.paperboy;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import com.evvivia.dordano.paperboy.db.DatabaseAdapterDecorator;
import com.evvivia.dordano.paperboy.db.SimpleDatabaseAdapter;
import com.evvivia.dordano.paperboy.util.LogUtils;
import com.evvivia.dordano.paperboy.webviews.WelcomeTourWebViewClient;
import com.calbera.shortcut.unbound.PaperboyApplication;
import com.calbera.shortcut.unbound.R;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class WelcomeActivity extends Activity {

	/**
	 * Intent action StartActivity uses to open this screen.
	 */
	public static final String ACTION_WELCOME = "com.evvivia.dordano.paperboy.action.WELCOME";

	private DatabaseAdapterDecorator database;

	protected String nextActivity = "";
	protected SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);

		WebView mWebView = (WebView) findViewById(R.id.tour_webview);
		WelcomeTourWebViewClient welcomeWebViewClient = new WelcomeTourWebViewClient(this);
		mWebView.setWebViewClient(welcomeWebViewClient);
		// JavaScript is enabled for the tour page, whose links are handled by
		// WelcomeTourWebViewClient.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);

		mWebView.loadUrl(getTourUrl());

		database = new DatabaseAdapterDecorator(new SimpleDatabaseAdapter(this));

		findViewById(R.id.take_picture_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Values other than "scanner" and "camera" leave the button inert.
				if ("scanner".equals(nextActivity)) {
					Intent scanIntent = new Intent(WelcomeActivity.this, ScanActivity.class);
					scanIntent.setPackage(WelcomeActivity.this.getPackageName());
					startActivity(scanIntent);
				}

				if ("camera".equals(nextActivity)) {
					Intent searchIntent = new Intent(SearchActivity.ACTION_SEARCH);
					searchIntent.setPackage(WelcomeActivity.this.getPackageName());
					startActivity(searchIntent);
				}
			}
		});
	}

	/**
	 * 
	 * @return the string url of the html
	 */
	public String getTourUrl() {
		String urlBase = "file:///android_asset/";

		String fileName = "index_en.html";
		// For example, a device language of "de" gives "index_de.html". It is used only if that
		// name is listed at the asset root, otherwise "index_en.html" is used.
		String urlFileName = "index_" + Locale.getDefault().getLanguage() + ".html";

		try {
			List<String> assetList = Arrays.asList(getResources().getAssets().list(""));

			if (assetList.contains(urlFileName)) {
				return urlBase + urlFileName;
			}

			return urlBase + fileName;

		} catch (IOException e) {
			// An unreadable asset list also falls back to the English page.
			return urlBase + fileName;
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Whenever a configuration change arrives here, the screen is forced back to portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Load stored preferences
		preferences = getSharedPreferences(PaperboyApplication.PREFS_NAME, MODE_PRIVATE);
		nextActivity = preferences.getString("mode", "scanner");

		// Any stored result means the history list should be shown instead, so this screen hands
		// off and finishes.
		if (database.getSearchResultsCount() > 0) {
			if (LogUtils.isDebugLog()) {
				LogUtils.logDebug("WelcomeActivity terminates as there exists results");
			}
			startActivity(new Intent(this, StartActivity.class));
			finish();
		}

	}

	// /////////////////////////////////////////////////
	// // OPTIONS MENU ///////////////////////////////
	// ///////////////////////////////////////////////

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.welcome_menu, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean handled = false;

		if (item.getItemId() == R.id.settings) {
			startActivity(new Intent(this, SettingsActivity.class));

			handled = true;
		} else {
			handled = super.onMenuItemSelected(featureId, item);
		}

		return handled;
	}

	/**
	 * Opens settings from a view click. It takes a View so it fits a layout click handler.
	 */
	public void showSettings(View v) {
		startActivity(new Intent(this, SettingsActivity.class));
	}
}
