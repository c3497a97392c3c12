/*
 * Serves pages that share content through custom link schemes. Copy, facebook, sms, twitter,
 * mailto and tel links are caught and turned into clipboard writes or intents; other links load
 * normally. When a page starts, it injects window.dordano with app info. When it finishes, it runs
 * scripts that read the title, description, image URL and sharing URL from the page's
 * ShortcutApp.nativeBridge. Those values go into a FacebookJavascriptInterface, which
 * constructFacebookAttachment later turns into the JSON handed to FacebookActivity. The owning
 * activity must forward Facebook authorization results through authorizeFacebookCallback.
 */
package com.evvivia.dordano.paperboy.webviews;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Browser;
import android.text.ClipboardManager;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evvivia.dordano.paperboy.FacebookActivity;
import com.evvivia.dordano.paperboy.util.LogUtils;
import com.evvivia.dordano.paperboy.util.SessionStore;
import com.facebook.android.Facebook;
import com.calbera.shortcut.unbound.PaperboyApplication;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DordanoWebViewClient extends WebViewClient {
  /**
   * Key names used in the attachment JSON built by constructFacebookAttachment.
   */
  private static final String FACEBOOK_TYPE = "type";
  private static final String FACEBOOK_MEDIA = "media";
  private static final String FACEBOOK_HREF = "href";
  private static final String FACEBOOK_NAME = "name";
  private static final String FACEBOOK_DESCRIPTION = "pageDescription";
  private static final String FACEBOOK_CAPTION = "caption";
  private static final String FACEBOOK_IMAGE = "image";
  private static final String FACEBOOK_SRC = "src";
  /**
   * The window property name that the scripts in onPageFinished call into. Those scripts expect
   * fbJsInterface to be reachable under this name.
   */
  public final static String FACEBOOK_JS_INTERFACE = "AndroidFacebookInterface";

  private Activity context;


  private Facebook facebook = null;
  /**
   * Filled by the page scripts run in onPageFinished, and read when a "facebook" link builds an
   * attachment. Its fields stay null until a page has set them.
   */
  FacebookJavascriptInterface fbJsInterface = new FacebookJavascriptInterface();
  private OnOpenFileListener onOpenFileListener;
  private OnPageFinishedLoading onPageFinishedLoadingListener;

  /**
   * Creates the Facebook client and restores any saved session from the application context before
   * any page loads.
   */
  public DordanoWebViewClient(Activity context) {
    super();
    facebook = new Facebook(PaperboyApplication.FACEBOOK_APP_ID);
    this.context = context;
    SessionStore.restore(facebook, this.context.getApplicationContext()); //restore facebook session
    if (LogUtils.isDebugLog()) {
      LogUtils.logDebug("DordanoWebClient: restored session for facebook");
    }
  }

  /**
   * Injects window.dordano as soon as loading starts. The JSON matches ContentWebView.sendAppInfo,
   * except that it never has the "context" key.
   */
  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {

    JSONObject jObject = new JSONObject();
    JSONObject jAppInfo = new JSONObject();
    JSONObject jSupportedActions = new JSONObject();
    try {
      jObject.put("appInfo", jAppInfo);
      jAppInfo.put("systemName", "Android");
      Log.d(ContentWebView.LOG_TAG, "onPageStarted");
      jAppInfo.put("name", PaperboyApplication.APP_SHORT_NAME);
      jAppInfo.put("smsEnabled", false);
      jAppInfo.put("facebookEnabled", true);
      jAppInfo.put("mailtoEnabled", true);
      jAppInfo.put("copyEnabled", true);
      jAppInfo.put("version", PaperboyApplication.VERSION_CODE);
      jAppInfo.put("systemVersion", Build.VERSION.RELEASE);
      jAppInfo.put("userIsSignedIn", loggedIn());
      jSupportedActions.put("openUrlInBrowser", true);
      jSupportedActions.put("openImageOrPDF", true);
      jAppInfo.put("supportedActions", jSupportedActions);
      view.loadUrl("javascript:window.dordano = eval(" + jObject.toString(0) + ");");
    } catch (JSONException e) {
      LogUtils.logError("Could not construct JSON object with app info", e);
    }

    super.onPageStarted(view, url, favicon);
  }

  /**
   * Any non-null stored "login_cookie" counts as signed in.
   */
  boolean loggedIn() {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    String cookie = sp.getString("login_cookie", null);
    boolean isLoggedIn = cookie != null;
    return isLoggedIn;
  }

  /**
   * Each script asks the page's nativeBridge for one value, passing 'facebook', and hands it to
   * the matching setter on the interface. The listener is notified after the four script loads are
   * issued.
   */
  @Override
  public void onPageFinished(WebView view, String url) {
    view.loadUrl("javascript:window." + FACEBOOK_JS_INTERFACE
        + ".setPageTitle(ShortcutApp.nativeBridge.getPageTitle('facebook'));");
    view.loadUrl("javascript:window." + FACEBOOK_JS_INTERFACE
        + ".setPageDescription(ShortcutApp.nativeBridge.getPageDescription('facebook'));");
    view.loadUrl("javascript:window." + FACEBOOK_JS_INTERFACE
        + ".setPageImageURL(ShortcutApp.nativeBridge.getPageImageURL('facebook'));");
    view.loadUrl("javascript:window." + FACEBOOK_JS_INTERFACE
        + ".setPageSharingURL(ShortcutApp.nativeBridge.getPageSharingURL('facebook'));");
    if (onPageFinishedLoadingListener != null) {
      onPageFinishedLoadingListener.onPageFinishedLoading();
    }
    super.onPageFinished(view, url);
  }

  /**
   * Returns true for the six handled schemes so the WebView does not load them. Returns false for
   * any other scheme, and for a null or empty URL, so the WebView loads those itself.
   */
  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    if (url != null && url.length() != 0) {
      Uri uri = Uri.parse(url);
      if ("copy".equals(uri.getScheme())) {
        // Copies the URL of the page currently shown, not the clicked copy: link.
        overrideCopy(view.getUrl());
      } else if ("facebook".equals(uri.getScheme())) {
        overrideFacebook(view);
      } else if ("sms".equals(uri.getScheme())) {
        // The whole query string is passed on, and overrideSMS keeps only the text after the first
        // "=".
        String body = uri.getQuery();
        overrideSMS(body);
      } else if ("twitter".equals(uri.getScheme())) {
        overrideTwitter(uri);
      } else if ("mailto".equals(uri.getScheme())) {
        overrideEmail(uri);
      } else if ("tel".equals(uri.getScheme())) {
        overrideTel(uri);
      } else {
        return false;
      }
      return true;
    }
    return false;
  }

  public FacebookJavascriptInterface getFbJsInterface() {
    return fbJsInterface;
  }

  /**
   * Passes an activity result to the Facebook client so an authorization started by it can
   * complete.
   */
  public void authorizeFacebookCallback(int requestCode, int resultCode, Intent data) {
    facebook.authorizeCallback(requestCode, resultCode, data);
  }

  public void overrideTel(Uri uri) {
    Intent i = new Intent(Intent.ACTION_VIEW, uri);
    context.startActivity(i);
  }

  /**
   * Opens the mailto: URI with the browsable category and this app's package as the browser
   * application id extra.
   */
  public void overrideEmail(Uri uri) {
    Intent i = new Intent(Intent.ACTION_VIEW, uri);
    i.addCategory(Intent.CATEGORY_BROWSABLE);
    i.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
    context.startActivity(i);
  }

  /**
   * Opens intent with data in twitter client
   */
  private void overrideTwitter(Uri uri) {
    String tweet = uri.getQuery();
    if (tweet.split("=").length > 1) {
      tweet = tweet.split("=")[1];
    }
    Intent i = findTwitterClient();
    if (i == null) {
      // no known client installed, open the link itself
      String twitterUri = uri.toString().replace("twitter:", "");
      Uri tUri = Uri.parse(twitterUri);
      i = new Intent(Intent.ACTION_VIEW, tUri);
    }
    // The tweet text is attached whether a known client was found or the fallback URL is used.
    i.putExtra(Intent.EXTRA_TEXT, tweet);
    context.startActivity(i);
  }

  /**
   * Asks the package manager which activities handle ACTION_SEND text/plain. It returns an intent
   * bound to the first match by package-name prefix, or null if none match. The outer loop is over
   * the known package names, so their list order sets the preference, whatever order the resolver
   * returns.
   */
  public Intent findTwitterClient() {
    final String[] twitterApps = {
      "com.twitter.android", // official
      "com.twidroid", // twidroid
      "com.handmark.tweetcaster", // Tweecaster
      "com.thedeck.android" // TweetDeck
    }; // follows an "is x installed?" tactic
    Intent tweetIntent = new Intent(Intent.ACTION_SEND);
    tweetIntent.setType("text/plain");
    final PackageManager packageManager = PaperboyApplication.getApplication().getPackageManager();
    List<ResolveInfo> list = packageManager.queryIntentActivities(tweetIntent,
        PackageManager.MATCH_DEFAULT_ONLY);
    for (int i = 0; i < twitterApps.length; i++) {
      for (ResolveInfo resolveInfo : list) {
        String packageName = resolveInfo.activityInfo.packageName;
        // Prefix match, so any package whose name begins with a listed name also matches.
        if (packageName != null && packageName.startsWith(twitterApps[i])) {
          tweetIntent.setPackage(packageName);
          return tweetIntent;
        }
      }
    }
    return null;
  }

  private void overrideSMS(String body) {
    Intent it = new Intent(Intent.ACTION_VIEW);
    // Same extraction as for tweets, e.g. "body=Hello" gives "Hello".
    if (body.split("=").length > 1) {
      body = body.split("=")[1];
    }
    it.putExtra("sms_body", body);
    // An ACTION_VIEW intent with this MIME type and no data, with the text in the "sms_body"
    // extra.
    it.setType("vnd.android-dir/mms-sms");
    context.startActivity(it);
  }

  private void overrideCopy(String url) {
    // Uses the android.text clipboard API, which stores plain text only.
    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    clipboard.setText(url);
  }

  private void overrideFacebook(WebView view) {
    Intent intent = new Intent(context, FacebookActivity.class);
    // The extra is null if the attachment JSON could not be built.
    intent.putExtra(FacebookActivity.BUNDLE_FACEBOOK_PARAMS, constructFacebookAttachment(view));
    context.startActivity(intent);
  }

  /**
   * setOnOpenFileListener must have been called first, because the stored listener is called
   * directly.
   */
  public void downloadFile(String url) {
    onOpenFileListener.onClick(url);
  }

  /**
   * Builds {name, href, caption, pageDescription, media:[{type:"image", src, href}]} from the
   * values the page last pushed into fbJsInterface. href and caption both take the sharing URL.
   * Values that were never set are null.
   */
  String constructFacebookAttachment(WebView view) {
    if (LogUtils.isDebugLog()) {
      LogUtils.logDebug("Constructing a JSON formatted facebook attachment for url: " + view.getUrl());
    }
    JSONObject attachment = new JSONObject();
    try {
      attachment.put(FACEBOOK_NAME, fbJsInterface.getPageTitle());
      attachment.put(FACEBOOK_HREF, fbJsInterface.getPageSharingURL());
      attachment.put(FACEBOOK_CAPTION, fbJsInterface.getPageSharingURL());
      attachment.put(FACEBOOK_DESCRIPTION, fbJsInterface.getPageDescription());

      JSONObject mediaObject = new JSONObject();
      mediaObject.put(FACEBOOK_TYPE, FACEBOOK_IMAGE);
      mediaObject.put(FACEBOOK_SRC, fbJsInterface.getPageImageURL());
      mediaObject.put(FACEBOOK_HREF, fbJsInterface.getPageSharingURL());

      JSONArray mediaArray = new JSONArray();
      mediaArray.put(mediaObject);

      attachment.put(FACEBOOK_MEDIA, mediaArray);
      if (LogUtils.isDebugLog()) {
        LogUtils.logDebug("Facebook attachment: " + attachment.toString());
      }
    } catch (JSONException e) {
      LogUtils.logError("Could not construct facebook attachment", e);
      // Returns null on a JSON failure, so callers get no attachment rather than a partial one.
      return null;
    }
    return attachment.toString();
  }

  public void setOnOpenFileListener(OnOpenFileListener onOpenFileListener) {
    this.onOpenFileListener = onOpenFileListener;
  }

  public OnOpenFileListener getOnOpenFileListener() {
    return onOpenFileListener;
  }

  /**
   * Holds the page values that the onPageFinished scripts push in. Each field keeps its last value
   * until a later page overwrites it.
   */
  public static class FacebookJavascriptInterface {
    private String pageTitle;
    private String pageDescription;
    private String pageImageURL;
    private String pageSharingURL;

    public String getPageTitle() {
      return pageTitle;
    }

    public void setPageTitle(String pageTitle) {
      this.pageTitle = pageTitle;
    }

    public String getPageDescription() {
      return pageDescription;
    }

    public void setPageDescription(String pageDescription) {
      this.pageDescription = pageDescription;
    }

    public String getPageImageURL() {
      return pageImageURL;
    }

    public void setPageImageURL(String pageImageURL) {
      this.pageImageURL = pageImageURL;
    }

    public void setPageSharingURL(String pageSharingURL) {
      this.pageSharingURL = pageSharingURL;
    }

    public String getPageSharingURL() {
      return this.pageSharingURL;
    }
  }

  public void setOnPageFinishedLoadingListener(OnPageFinishedLoading onPageFinishedLoadingListener) {
    this.onPageFinishedLoadingListener = onPageFinishedLoadingListener;
  }

  /**
   * Receives the URL passed to downloadFile.
   */
  public interface OnOpenFileListener {
    void onClick(String url);
  }

  /**
   * Notified from onPageFinished after the Facebook metadata scripts have been issued.
   */
  public interface OnPageFinishedLoading {
    void onPageFinishedLoading();
  }

}
