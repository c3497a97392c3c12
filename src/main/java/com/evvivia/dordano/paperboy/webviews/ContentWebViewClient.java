package com.evvivia.dordano.paperboy.webviews;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evvivia.dordano.paperboy.CameraActivity;
import com.evvivia.dordano.paperboy.ScanActivity;
import com.evvivia.dordano.paperboy.SearchActivity;
import com.evvivia.dordano.paperboy.store.PropertyStore;

public class ContentWebViewClient extends WebViewClient {
  private CameraActivity cameraActivity;
  private ScanActivity scanActivity;
  private SearchActivity searchActivity;
  /**
   * True only when the scan constructor was used; it picks the startScanning branch on "goback".
   */
  private boolean hasScanActivity = false;
  private Activity activity;
  /**
   * Read once from PropertyStore at construction. It is null when the property is missing.
   */
  private String worksWithUrl;
  private ContentWebView contentWebView;

  public ContentWebViewClient(CameraActivity cameraActivity, ContentWebView contentWebView) {
    this.cameraActivity = cameraActivity;
    this.contentWebView = contentWebView;
    this.worksWithUrl = new PropertyStore(cameraActivity.getBaseContext()).getPropertyString("WorksWithVerticalURLString", null);
    this.activity = cameraActivity;
  }
  
  public ContentWebViewClient(ScanActivity scanActivity, ContentWebView contentWebView) {
    this.scanActivity = scanActivity;
    this.contentWebView = contentWebView;
    this.worksWithUrl = new PropertyStore(scanActivity.getBaseContext()).getPropertyString("WorksWithVerticalURLString", null);
    hasScanActivity = true;
    this.activity = scanActivity;
  }
  
  public ContentWebViewClient(SearchActivity searchActivity, ContentWebView contentWebView) {
    this.searchActivity = searchActivity;
    this.contentWebView = contentWebView;
    this.worksWithUrl = new PropertyStore(searchActivity.getBaseContext()).getPropertyString("WorksWithVerticalURLString", null);
    this.activity = searchActivity;
  }
  
  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    // Never changed, so the WebView never loads a clicked URL itself; every navigation goes
    // through one of the branches below.
    boolean result = true;
    // The scheme test and the exact match both have to pass. For a camera activity neither inner
    // branch runs, so the view is only hidden.
    if ("shortcut".equals(Uri.parse(url).getScheme()) && url.equals("shortcut://goback")) {
      if (hasScanActivity) {
        scanActivity.startScanning();
      } else if (searchActivity != null) {
        searchActivity.startCamera();
      }
      view.setVisibility(View.GONE);  
    } else if ("shortcut://goto/supportedpublications".equals(url)) {
      // Loads the configured page into this same WebView. That load is not a click, so it does not
      // come back through this method.
      view.loadUrl(worksWithUrl);        
    } else { //open with external
      Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      activity.startActivity(i);
      // Anything else, including plain http links, starts an ACTION_VIEW intent and then finishes
      // the owning activity.
      activity.finish();
    }
    return result;
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    // Runs after every finished load, including the worksWithUrl page, so each page gets
    // window.dordano.
    contentWebView.sendAppInfo(view);
    super.onPageFinished(view, url);
  }

  /**
   * Same sign-in test as ContentWebView.loggedIn, but it reads preferences through the owning
   * activity's base context.
   */
  boolean loggedIn() {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
    String cookie = sp.getString("login_cookie", null);
    boolean isLoggedIn = cookie != null;
    return isLoggedIn;
  }
}
