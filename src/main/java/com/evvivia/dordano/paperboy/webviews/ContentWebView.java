/*
 * Shows the app's local "supported content" page in a WebView for the scan, camera or search
 * screen, and tells that page about the app once it loads. A constructor wires the WebView to a
 * ContentWebViewClient that points back at this object. loadPage picks a localized asset page.
 * When the page finishes, the client calls sendAppInfo, which sets a window.dordano object
 * describing the app's capabilities and sign-in state. show, hide and isShown toggle the view's
 * visibility.
 */
package com.evvivia.dordano.paperboy.webviews;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.evvivia.dordano.paperboy.CameraActivity;
import com.evvivia.dordano.paperboy.ScanActivity;
import com.evvivia.dordano.paperboy.SearchActivity;
import com.evvivia.dordano.paperboy.util.LogUtils;
import com.calbera.shortcut.unbound.PaperboyApplication;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentWebView {

  private WebView webView;
  private Context context;
  /**
   * Each constructor sets only one of these three activity fields and leaves the other two null;
   * sendAppInfo checks searchActivity to tell which screen built this object.
   */
  private ScanActivity scanActivity;
  private CameraActivity cameraActivity;
  private SearchActivity searchActivity;
  static final String LOG_TAG = "WEB";
  
  /** 
   * Constructor used by scan activity
   */
  public ContentWebView(WebView webView, ScanActivity scanActivity) {
    this.webView = webView;
    this.scanActivity = scanActivity;
    // This context is used later for asset listing in getContentPageUrl and for shared preferences
    // in loggedIn.
    this.context = scanActivity.getBaseContext();
    // The client is created with this instance so its onPageFinished can call back into
    // sendAppInfo.
    webView.setWebViewClient(new ContentWebViewClient(scanActivity, this));
    webView.getSettings().setJavaScriptEnabled(true);
    // Only the scan constructor sets a default text encoding; the camera and search constructors
    // leave the WebView default.
    webView.getSettings().setDefaultTextEncodingName("utf-8");
    webView.setVerticalScrollbarOverlay(true);
  }
  
  /** 
   * Constructor used by camera activity
   */
  public ContentWebView(WebView webView, CameraActivity cameraActivity) {
    this.webView = webView;
    this.cameraActivity = cameraActivity;
    this.context = cameraActivity.getBaseContext();
    webView.setWebViewClient(new ContentWebViewClient(cameraActivity, this));
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setVerticalScrollbarOverlay(true);
  }
  
  /**
   * Constructor used by search activity
   */
  public ContentWebView(WebView webView, SearchActivity searchActivity) {
    this.webView = webView;
    this.searchActivity = searchActivity;
    this.context = searchActivity.getBaseContext();
    webView.setWebViewClient(new ContentWebViewClient(searchActivity, this));
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setVerticalScrollbarOverlay(true);
  }
  
  public boolean isShown() {
    return webView.getVisibility() == View.VISIBLE;
  }

  public void loadPage() {
    // the app info goes to the page once it has loaded (ContentWebViewClient.onPageFinished)
    webView.loadUrl(getContentPageUrl());
  }

  
  public void show() {
    webView.setVisibility(View.VISIBLE);
  }
  
  public void hide() {
    webView.setVisibility(View.GONE);
  }

  public String getUrl() {
    return webView.getUrl();
  }
  
  private String getContentPageUrl() {
    String baseUrl = "file:///android_asset/supported_content/";
    String defaultIndexFileName = "index_en.html";
    // Built from the device language, e.g. "de" gives "index_de.html". If that name is not among
    // the assets, "index_en.html" is used.
    String indexFileName = "index_" + Locale.getDefault().getLanguage() + ".html";
    try {
      // AssetManager.list can throw IOException, and that also falls back to the English page.
      List<String> assets = Arrays.asList(context.getResources().getAssets().list("supported_content"));
      if (assets.contains(indexFileName)) {
        return baseUrl + indexFileName;
      }
    } catch (IOException e) {
      return baseUrl + defaultIndexFileName;
    }
    return baseUrl + defaultIndexFileName;
  }
  
  /**
   * Called from ContentWebViewClient.onPageFinished with the view that finished loading; the
   * parameter shadows the webView field, so the script runs in the view passed in.
   */
  void sendAppInfo(WebView webView) {
    Log.d(LOG_TAG, "sending app info");
    JSONObject jObject = new JSONObject();
    JSONObject jAppInfo = new JSONObject();
    JSONObject jSupportedActions = new JSONObject();
    try {
      jObject.put("appInfo", jAppInfo);
      jAppInfo.put("systemName", "Android");
      jAppInfo.put("name", PaperboyApplication.APP_SHORT_NAME);
      jAppInfo.put("smsEnabled", false);
      jAppInfo.put("facebookEnabled", true);
      jAppInfo.put("mailtoEnabled", true);
      jAppInfo.put("copyEnabled", true);
      jAppInfo.put("version", PaperboyApplication.VERSION_CODE);
      jAppInfo.put("systemVersion", Build.VERSION.RELEASE);
      jAppInfo.put("userIsSignedIn", loggedIn());
      if (searchActivity != null) {
        // The "context" key is added only when this object was built for the search screen.
        jAppInfo.put("context", "no-match"); 
      }
      jSupportedActions.put("openUrlInBrowser", true);
      jSupportedActions.put("openImageOrPDF", true);
      jAppInfo.put("supportedActions", jSupportedActions);
      // Runs a javascript: URL that evaluates the JSON text as an object literal and assigns it to
      // window.dordano, where the page's scripts can read it.
      webView.loadUrl("javascript:window.dordano = eval(" + jObject.toString(0) + ");");
    } catch (JSONException e) {
      LogUtils.logError("Could not construct JSON object with app info", e);
    }
  }
  

  /**
   * A user counts as signed in when any non-null "login_cookie" value is stored in the default
   * shared preferences; the cookie's content is not checked.
   */
  boolean loggedIn() {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    String cookie = sp.getString("login_cookie", null);
    boolean isLoggedIn = cookie != null;
    return isLoggedIn;
  }
  
}
