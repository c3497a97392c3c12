/*
 * Checks ResultActivity for a recognized search stored in the history. It loads the page with the
 * saved login cookie and a user agent containing "Unbound/", and its WebViewClient turns special
 * link schemes into intents or clipboard writes. Its menu opens the other screens, and its
 * JavascriptInterface, registered as "Android", opens URLs and downloads files to the store
 * directory. The show helper inserts the search and returns the controller so a test can also
 * recreate the screen.
 */
package com.evvivia.dordano.paperboy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calbera.shortcut.unbound.PaperboyApplication;
import com.calbera.shortcut.unbound.R;
import com.evvivia.dordano.paperboy.js.JavascriptInterface;
import com.evvivia.dordano.paperboy.search.Search;
import com.evvivia.dordano.paperboy.util.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import servicestub.ServiceStub;

/** Job 9: the result page loads with the login cookie; its links, its menu, and its {@code Android} object. */
@RunWith(RobolectricTestRunner.class)
public class ResultPageTest {

	/**
	 * Provides the service the result pages, file downloads and JavaScript calls reach.
	 */
	@Rule
	public final TestSupport.Service service = TestSupport.service();

	/** Opens the result screen of a recognized search kept in the history. */
	private static ActivityController<ResultActivity> show(String url) {
		Search search = new Search("Wine", new byte[0], new Date(), false);
		search.setUrl(url);
		search.setRecognized(true);
		long id = TestSupport.history().insertSearch(search);
		return Robolectric.buildActivity(ResultActivity.class,
				new Intent().putExtra(ResultActivity.SEARCH_RESULT_ID, id)).setup();
	}

	/**
	 * Returns just the activity when the test needs no lifecycle control.
	 */
	private static ResultActivity open(String url) {
		return show(url).get();
	}

	@Test
	public void loadsThePageWithTheLoginCookieAndHandlesItsLinksAndMenu() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Committed before the screen opens, so the page load can already carry the cookie.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(LogInActivity.LOGIN_COOKIE, "_session_id=s3cr3t").commit();
		String page = PaperboyApplication.SHORTCUT_SERVER + "/" + ServiceStub.WINE;
		ResultActivity result = open(page);
		WebView webView = (WebView) result.findViewById(R.id.embedded_browser);
		assertEquals(page, shadowOf(webView).getLastLoadedUrl());
		// The cookie is set in the platform CookieManager for the page URL rather than sent as a
		// header.
		assertTrue(CookieManager.getInstance().getCookie(page).contains("_session_id=s3cr3t"));
		assertTrue(webView.getSettings().getUserAgentString().contains("Unbound/"));

		ShadowActivity screen = shadowOf(result);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// The copy: scheme is consumed (true is returned) and puts the current page URL on the
		// clipboard.
		assertTrue(client.shouldOverrideUrlLoading(webView, "copy:page"));
		assertEquals(page, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		// mailto: and tel: links are handed on unchanged as the data of a started intent.
		client.shouldOverrideUrlLoading(webView, "mailto:friend@example.org");
		assertEquals("mailto:friend@example.org", screen.getNextStartedActivity().getDataString());
		client.shouldOverrideUrlLoading(webView, "tel:+390212345");
		assertEquals("tel:+390212345", screen.getNextStartedActivity().getDataString());
		// An sms: link becomes an intent of type vnd.android-dir/mms-sms, with the body query
		// parameter moved into "sms_body".
		client.shouldOverrideUrlLoading(webView, "sms:?body=Look");
		Intent sms = screen.getNextStartedActivity();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("Look", sms.getStringExtra("sms_body"));
		// With no matching client installed, this share link opens its http URL, and the status
		// parameter becomes EXTRA_TEXT.
		client.shouldOverrideUrlLoading(webView, "twitter:http://twitter.com/home?status=Cheers");
		Intent tweet = screen.getNextStartedActivity();
		assertEquals("http://twitter.com/home?status=Cheers", tweet.getDataString());
		assertEquals("Cheers", tweet.getStringExtra(Intent.EXTRA_TEXT));
		// Registering the package together with an activity that accepts SEND of text/plain makes
		// the same link go to that package as ACTION_SEND.
		ComponentName twitter = new ComponentName("com.twitter.android", "com.twitter.android.Composer");
		PackageInfo twitterApp = new PackageInfo();
		twitterApp.packageName = twitter.getPackageName();
		shadowOf(app.getPackageManager()).installPackage(twitterApp);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(twitter);
		IntentFilter composes = new IntentFilter(Intent.ACTION_SEND);
		composes.addCategory(Intent.CATEGORY_DEFAULT);
		composes.addDataType("text/plain");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(twitter, composes);
		client.shouldOverrideUrlLoading(webView, "twitter:http://twitter.com/home?status=Cheers");
		tweet = screen.getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, tweet.getAction()); // the installed client composes the tweet
		assertEquals("com.twitter.android", tweet.getPackage());
		assertEquals("Cheers", tweet.getStringExtra(Intent.EXTRA_TEXT));
		// The facebook: scheme opens FacebookActivity, which is given a non-null params string.
		client.shouldOverrideUrlLoading(webView, "facebook:share");
		Intent facebook = screen.getNextStartedActivity();
		assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());
		assertNotNull(facebook.getStringExtra(FacebookActivity.BUNDLE_FACEBOOK_PARAMS));
		// jsAlert returns the message the page's alert showed.
		assertEquals("Saved", TestSupport.jsAlert(webView, "Saved"));
		assertEquals("Shared", TestSupport.jsAlert(webView, "Shared")); // a second alert shows its own message

		// The menu's picture entry starts a new picture search, settings opens SettingsActivity,
		// and history opens StartActivity and finishes this screen.
		screen.clickMenuItem(R.id.result_menu_picture);
		assertEquals(SearchActivity.ACTION_SEARCH, screen.getNextStartedActivity().getAction());
		screen.clickMenuItem(R.id.settings);
		assertEquals(SettingsActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
		screen.clickMenuItem(R.id.result_menu_history);
		assertEquals(StartActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
		assertTrue(result.isFinishing());

		// A URL outside the shortcut server is sent straight to an external view intent as soon as
		// the screen opens.
		ActivityController<ResultActivity> elsewhere = show("http://shop.example/wine");
		assertEquals("http://shop.example/wine", shadowOf(elsewhere.get()).getNextStartedActivity().getDataString());
		// Recreating rebuilds the screen from its saved state; the test passes if this does not
		// throw.
		elsewhere.recreate(); // from its saved state, as after the browser
	}

	@Test
	public void pageOpensAUrlAndDownloadsThePdfSavesItAndOpensAViewerOrShowsTheServiceError() throws Exception {
		ResultActivity activity = open(PaperboyApplication.SHORTCUT_SERVER + "/" + ServiceStub.WINE);
		// The page's bridge object, fetched under the name the page uses for it.
		JavascriptInterface page = (JavascriptInterface) shadowOf(activity.mWebView).getJavascriptInterface("Android");
		// openUrlInBrowser starts a view intent for the URL.
		page.openUrlInBrowser(service.baseUrl() + "/works-with");
		assertEquals(service.baseUrl() + "/works-with", shadowOf(activity).getNextStartedActivity().getDataString());

		String pdfUrl = service.baseUrl() + "/files/" + ServiceStub.PDF_FILE;
		// The download runs in the background, so the test waits until a started activity appears.
		page.openImageOrPDF(pdfUrl);
		TestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("application/pdf", viewer.getType());
		// The PDF is saved in the app's store directory with exactly the bytes the service served,
		// and a PDF viewer intent is started on that file.
		File saved = new File(viewer.getData().getPath());
		assertEquals(Utils.getStoreDir(activity), saved.getParentFile());
		assertArrayEquals(service.file(ServiceStub.PDF_FILE), Files.readAllBytes(saved.toPath()));

		// With the service stopped, a second call for the same URL starts the viewer on the same
		// saved file at once, with no wait, so saved files are reused.
		service.stop(); // a saved file opens without the service
		page.openImageOrPDF(pdfUrl);
		assertEquals(viewer.getData(), shadowOf(activity).getNextStartedActivity().getData());

		// An image file fetched from the running service ends in the error_service dialog. A
		// ProgressDialog can be the latest dialog while the download runs, so the wait skips it.
		page.openImageOrPDF(service.baseUrl() + "/files/" + ServiceStub.IMAGE_FILE);
		TestSupport.waitUntil(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog.isShowing() && !(dialog instanceof ProgressDialog);
		});
		assertEquals(activity.getString(R.string.error_service),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
