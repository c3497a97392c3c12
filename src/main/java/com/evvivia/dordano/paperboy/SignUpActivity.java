/*
 * Opens the account creation page in the web view supplied by the superclass, with JavaScript and
 * automatic image loading turned on. A plain WebViewClient keeps followed links inside this view.
 * The menu's back item finishes with RESULT_OK, and showCamera starts a new picture search.
 */
package com.evvivia.dordano.paperboy;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebViewClient;

import com.evvivia.dordano.paperboy.util.LogUtils;
import com.calbera.shortcut.unbound.R;

/**
 * WebView used as browser to the account creation page. 
 */
public class SignUpActivity extends AbstractWebViewWithProgressActivity {

    /** Address of the account creation page. */
    static final String SIGNUP_URL = "https://accounts.example/signup";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.setWebViewClient(new WebViewClient());

        try {
            // A RuntimeException from loading is logged and reported through the superclass's
            // unexpected-exception dialog.
            webView.loadUrl(SIGNUP_URL);
        } catch (RuntimeException e) {
            LogUtils.logError("Search result not found", e);
            showDialog(DIALOG_UNEXPECTED_EXCEPTION);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.signup_menu, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean result = false;
        if (item.getItemId() == R.id.signup_menu_back) {
            // RESULT_OK is set for the caller before finishing; other items go to the superclass.
            setResult(RESULT_OK);            
            finish();
            result = true;
        } else {
            result = super.onMenuItemSelected(featureId, item);
        }
        return result;
    }

    public void showCamera(View target) {
        // The View argument is not read; the search action intent is limited to this application's
        // package.
        Intent in = new Intent(SearchActivity.ACTION_SEARCH);
        in.setPackage(getApplication().getPackageName());
        startActivity(in);
    }

}
