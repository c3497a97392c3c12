/*
 * Static helpers shared by the app's activities: they show or hide a camera loading view, build
 * error and progress dialogs, pick the intent that opens a search result, put the login state in
 * an activity title, and replace a selected result with its parent list. They also move the device
 * id cookie between the WebView cookie store and an Apache HttpClient. getDordanoDeviceIdCookie
 * reads it and storeDordanoDeviceIdCookie writes the client's cookies back, and both first call
 * ensureCookieManagerExists. The remaining helpers hash a URL into a file name, build a user
 * agent, copy the database file to external storage and read the screen size.
 */
package com.evvivia.dordano.paperboy.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Browser;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.evvivia.dordano.paperboy.ResultActivity;
import com.evvivia.dordano.paperboy.ResultsListActivity;
import com.evvivia.dordano.paperboy.db.DatabaseAdapterDecorator;
import com.evvivia.dordano.paperboy.search.Search;
import com.calbera.shortcut.unbound.PaperboyApplication;
import com.calbera.shortcut.unbound.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;

public final class Utils {

	/**
	 * The activity's current layout must contain camera_loading, otherwise findViewById returns
	 * null and setVisibility throws.
	 */
	public static void hideCameraLoading(final Activity activity) {
		activity.findViewById(R.id.camera_loading).setVisibility(View.GONE);
	}

	public static void showCameraLoading(final Activity activity) {
		activity.findViewById(R.id.camera_loading).setVisibility(View.VISIBLE);
	}
	
	/**
	 * The dialog is only built, not shown; the caller must call show(). message is a string
	 * resource id.
	 */
	public static AlertDialog createErrorDialog(final Context context, final int message,
			final DialogInterface.OnClickListener positiveClickListener) {
		final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		alertBuilder.setMessage(message);
		alertBuilder.setTitle(R.string.error_title);
		alertBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		alertBuilder.setPositiveButton(R.string.button_too_bad, positiveClickListener);
		return alertBuilder.create();
	}

	/**
	 * The empty listener means the positive button does nothing beyond dismissing the dialog.
	 */
	public static AlertDialog createErrorDialog(final Context context, final int message) {
		return createErrorDialog(context, message, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
			}
		});
	}

	public static ProgressDialog createLoadingDialog(final Context context, final int message) {
		return createLoadingDialog(context, context.getResources().getText(message));
	}

	/**
	 * Indeterminate and cancelable, so the back key can dismiss it; the caller is responsible for
	 * show() and dismiss().
	 */
	public static ProgressDialog createLoadingDialog(final Context context, final CharSequence message) {
		final ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(message);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		return progressDialog;
	}

	/**
	 * True when both are null, or both are non-null and equal: (null, null) gives true, (null,
	 * "a") gives false.
	 */
	public static boolean nullOrEqual(final Object s1, final Object s2) {
		return s1 == null && s2 == null || s1 != null && s2 != null && s1.equals(s2);
	}

	/**
	 * No setting is read; the sensor always decides the orientation.
	 */
	public static void setOrientationBasedOnSetting(final Activity activity) {
		// auto orientation
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	/**
	 * The checks run in order, so a result with sections opens the list even if its URL is on
	 * SHORTCUT_SERVER; only a result with neither goes to an external browser.
	 */
	public static Intent createResultStartingIntent(final Context context, final Search result) {
		Intent intent;
		if (result.hasSections()) {
			intent = new Intent(context, ResultsListActivity.class);
			intent.putExtra("search_result_id", result.getId());
		} else if (result.getUrl().contains(PaperboyApplication.SHORTCUT_SERVER)) {
			intent = new Intent(context, ResultActivity.class);
			intent.putExtra("search_result_id", result.getId());
		} else {
			final Uri uri = Uri.parse(result.getUrl());
			intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			// Tags the browser launch with this package, so the browser can group pages opened by
			// this app.
			intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
		}
		return intent;
	}

	public static void updateTitle(final Activity activity, final SharedPreferences preferences) {
		// Login state depends only on whether a login_cookie preference exists, not on its value.
		final boolean loggedIn = preferences.getString("login_cookie", null) != null;
		final int displayedLoginID = loggedIn ? R.string.logged_in : R.string.logged_off;
		activity.setTitle(activity.getResources().getString(R.string.app_name) + " ("
				+ activity.getResources().getString(displayedLoginID) + ")");
	}

	/**
	 * The child result is deleted first; only if that succeeds is the parent's selection cleared
	 * and the parent's list opened, otherwise nothing changes and no activity starts.
	 */
	public static void changeResult(final Context context, final DatabaseAdapterDecorator database,
			final Search result, final Search parent) {
		// delete the newly selected result and set the last search to selected
		if (database.deleteSearchResult(result.getId())) {
			// 0 stands for "no selected result" in the parent record.
			parent.setSelectedSearchResultId(0L);
			final boolean updated = database.updateSearchResult(parent.getId(), parent);
			if (!updated) {
				LogUtils
						.logWarn("Could not revert selected result, parent could not be updated, result lost");
			}
			// The parent list is opened even when the parent update failed.
			final Intent intent = new Intent(context, ResultsListActivity.class);
			intent.putExtra("search_result_id", parent.getId());
			context.startActivity(intent);
		} else {
			LogUtils.logWarn("Could not revert selected result, selected item could not be deleted");
		}
	}

	/**
	 * DigestUtils.sha is SHA-1, so the name is always 40 hex characters, and the same URL always
	 * maps to the same file name.
	 */
	public static String extractFileName(final URL imageURL) {
		// Generate the filename as a hash over the image URL
		return new String(Hex.encodeHex(DigestUtils.sha(imageURL.toString())));
	}
	
	/**
	 * The directory is only named here; it is not created.
	 */
	public static File getStoreDir(Context context) {
		String dirname = context.getResources().getString(R.string.app_name);
		return new File(Environment.getExternalStorageDirectory() + "/" + dirname);
	}
	
	public static final String DEVICE_ID_COOKIE_NAME = "dordano_device_id";
	public static final String DEVICE_ID_COOKIE_DOMAIN = "service.example";
	public static final String OLD_DEVICE_ID_COOKIE_DOMAIN = "my.service.example";
	
	/**
	 * CookieSyncManager.getInstance throws IllegalStateException until createInstance has run, so
	 * this creates the instance on first use and leaves an existing one alone.
	 */
	public static void ensureCookieManagerExists(Context context)
	{
		try {
			CookieSyncManager.getInstance();
		} catch (IllegalStateException e) {
			CookieSyncManager.createInstance(context);
		}
	}
	
	public static BasicClientCookie getDordanoDeviceIdCookie(Context context) {
		BasicClientCookie cookie = null;
		ensureCookieManagerExists(context);
		CookieManager cookieManager = CookieManager.getInstance();
		// The old domain is checked first, so a cookie there wins over one in the main domain.
		String deviceIdCookie = cookieManager.getCookie(OLD_DEVICE_ID_COOKIE_DOMAIN);
		// new devices only have the device id cookie in the main domain, not in the old one
		if (deviceIdCookie == null) {
			deviceIdCookie = cookieManager.getCookie(DEVICE_ID_COOKIE_DOMAIN);
		}
		
		if (deviceIdCookie != null) {
			// A header such as "a=1; dordano_device_id=xyz" splits into "a=1" and "
			// dordano_device_id=xyz"; after trim the second matches, giving name dordano_device_id
			// and value xyz. If the name appears twice, the last one wins.
			String[] cookies = deviceIdCookie.split(";");
			String cookieName = "", cookieValue = "";
			for(String s : cookies) {
				String[] tmp = s.trim().split("=");
				if (tmp[0].equals(DEVICE_ID_COOKIE_NAME)) {
					cookieName = tmp[0];
					cookieValue = tmp[1];
				}
			}
			// Null is returned unless both name and value were found; the cookie always gets the
			// main domain, even when it was read from the old one.
			if (!cookieName.equals("") && !cookieValue.equals("")) {
				cookie = new BasicClientCookie(cookieName, cookieValue);
				cookie.setDomain(DEVICE_ID_COOKIE_DOMAIN);
			}
			return cookie;
		} else {
			return cookie;
		}
	}
	
	/**
	 * Every cookie in the client's store is copied, not only the device id, each under the main
	 * domain with its own domain attribute, and the store is synced after each one.
	 */
	public static void storeDordanoDeviceIdCookie(DefaultHttpClient httpClient, Context context) {
		ensureCookieManagerExists(context);
		CookieManager cookieManager = CookieManager.getInstance();
		List<Cookie> cookiesFromRequest = httpClient.getCookieStore().getCookies();
		for (Cookie c : cookiesFromRequest) {
			String cookieString = c.getName() + "=" + c.getValue() + "; " + 
			"domain=" + c.getDomain();
			cookieManager.setCookie(DEVICE_ID_COOKIE_DOMAIN, cookieString);
			CookieSyncManager.getInstance().sync();
		}
	}
	
	public static String getUserAgent(Context context) {
		String userAgentPrefix = "";
		String androidVersion = Build.VERSION.RELEASE;
		try {
			// If the package lookup fails, the prefix stays empty and only the HttpClient part is
			// sent.
			PackageInfo pInfo = context.getPackageManager().getPackageInfo("com.calbera.shortcut.unbound", PackageManager.GET_META_DATA);
			userAgentPrefix = "Unbound/" + pInfo.versionCode + " Android-" + androidVersion + " ";
		} catch (PackageManager.NameNotFoundException e) {
		}
		return userAgentPrefix + " Apache-HttpClient/Android (java 1.4)";
	}
	
	/**
	 * Errors are logged and swallowed, so callers cannot tell whether the backup was written.
	 */
	public static void copyDBToSdCard() {
	    String path = "/data/data/com.evvivia.dordano.paperboy/databases/paperboy.db";
	    try {
			InputStream input = new FileInputStream(path);
			
			String pathToNewDB = "/mnt/sdcard/backup/paperboy.db";
			File outPathFolder = new File("/mnt/sdcard/backup");
			// mkdir creates only the last path level and returns false if it already exists; that
			// result is ignored.
			outPathFolder.mkdir();
			
			OutputStream output = new FileOutputStream(pathToNewDB);
			
			//Transfer bytes from the inputfile to the outputfile
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at end of stream, which ends the loop.
			while ((length = input.read(buffer)) > 0) {
				output.write(buffer, 0, length);
			}
			
			//Close the streams
			output.flush();
			output.close();
			input.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			LogUtils.logError(e.toString(), e);
		} catch (IOException e) {
			e.printStackTrace();
			LogUtils.logError(e.toString(), e);
		}
 	}
	
	/**
	 * Width and height follow the display's current rotation.
	 */
	public static Point getScreenResolution(final WindowManager windowManager) {
		final Display display = windowManager.getDefaultDisplay();
		final Point screenResolution = new Point(display.getWidth(), display.getHeight());
		return screenResolution;
	}
}
