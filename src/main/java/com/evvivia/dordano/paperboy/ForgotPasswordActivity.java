/*
 * Loads a web page in the web view inherited from AbstractWebViewWithProgressActivity, using the
 * address stored in the AccountRecoveryURLString property, with JavaScript and automatic image
 * loading turned on. Any RuntimeException while reading or loading that address shows the
 * inherited unexpected-error dialog instead of the page. The menu's back item closes the screen
 * with RESULT_OK.
 */
package com.evvivia.dordano.paperboy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.evvivia.dordano.paperboy.store.PropertyStore;
import com.evvivia.dordano.paperboy.util.LogUtils;
import com.calbera.shortcut.unbound.R;

/**
 * Opens the account recovery site in a web view.
 */
public class ForgotPasswordActivity extends AbstractWebViewWithProgressActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadsImagesAutomatically(true);
		// A plain WebViewClient makes links open inside this web view instead of being handed to a
		// browser.
		webView.setWebViewClient(new WebViewClient());

		try {
			PropertyStore propertiesStore = new PropertyStore(this);
			String accountRecoveryUrl = propertiesStore.getPropertyString("AccountRecoveryURLString", null);
			webView.loadUrl(accountRecoveryUrl);
		}
		catch ( RuntimeException e ){
			LogUtils.logError("Could not open url for password retrieval", e);
			showDialog(DIALOG_UNEXPECTED_EXCEPTION);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.forgot_password_menu, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean overridden;
		// The back item ends with RESULT_OK, and every other item falls through to the default
		// handling.
		if( item.getItemId() == R.id.forgot_password_back ){
			setResult(Activity.RESULT_OK);
			finish();
			overridden = true;
		}
		else
			overridden = super.onMenuItemSelected(featureId, item);
		return overridden;
	}
	
	/**
	 * Public with a single View parameter, which is the form Android requires for a handler named
	 * in a layout's onClick attribute. setPackage keeps the search intent inside this application.
	 */
	public void showCamera(View view){
		Intent intent = new Intent(SearchActivity.ACTION_SEARCH);
	    intent.setPackage(getApplication().getPackageName());
	    startActivity(intent);
	}
}
