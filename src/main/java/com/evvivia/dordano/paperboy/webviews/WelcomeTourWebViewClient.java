/*
 * Keeps the welcome tour's pages in the WebView, except the supported-publications link, which
 * opens the configured "WorksWithVerticalURLString" address in an external app. Every other URL
 * returns false, so the WebView loads it.
 */
package com.evvivia.dordano.paperboy.webviews;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evvivia.dordano.paperboy.store.PropertyStore;

public class WelcomeTourWebViewClient extends WebViewClient {
  private Activity context;

  public WelcomeTourWebViewClient(Activity context) {
    super();
    this.context = context;
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    if (url.equals("shortcut://goto/supportedpublications")) {
      // Read when the link is clicked, not at construction, so it reflects the current stored
      // property.
      String worksWithUrl = new PropertyStore(context).getPropertyString("WorksWithVerticalURLString", null);
      Uri uri = Uri.parse(worksWithUrl);
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      context.startActivity(intent);
      return true;
    }
    return false;
  }



}
