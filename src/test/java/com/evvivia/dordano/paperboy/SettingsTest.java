/*
 * Checks SettingsActivity by tapping preference rows. tap finds each row by the Preference object
 * itself and returns whatever activity the click started, if any. Switches are read back from
 * default shared preferences; pages opened from entries are launched to read the URL their web
 * view loaded. The debug tests enter a server URL in DebugActivity and build StartActivity, then
 * check that the URL is applied to the static QUERY_SERVER_URL.
 */
package com.evvivia.dordano.paperboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.calbera.shortcut.unbound.PaperboyApplication;
import com.calbera.shortcut.unbound.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 12, 14 and 15: the settings switches and entries, the sign-up and forgot-password pages, the debug server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** Taps the settings row of the preference with the given key; returns what it started. */
	static Intent tap(SettingsActivity settings, String key) {
		// Rows are matched by identity with the Preference, so a key that is not shown matches no
		// row and nothing is clicked.
		ListView list = settings.getListView();
		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItem(i) == settings.findPreference(key)) {
				list.performItemClick(null, i, rows.getItemId(i));
			}
		}
		// Returns null when the tap started nothing, as with the switches.
		return shadowOf(settings).getNextStartedActivity();
	}

	static String className(Intent intent) {
		return intent.getComponent().getClassName();
	}

	static String loadedUrl(Activity page) {
		return shadowOf((WebView) page.findViewById(R.id.embedded_browser)).getLastLoadedUrl();
	}

	@Test
	public void entriesOpenTheirPagesAndShowTheVersion() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The About entry's summary is the version name.
		assertEquals(PaperboyApplication.VERSION_NAME, settings.findPreference("about").getSummary());
		// After one tap each, both switches read false; a true default is passed so a missing
		// value would fail.
		tap(settings, "enable_gps");
		tap(settings, "vibrate_on_recognition");
		SharedPreferences read = PreferenceManager.getDefaultSharedPreferences(settings);
		assertFalse(read.getBoolean(SettingsActivity.ENABLE_GPS_MODE, true));
		assertFalse(read.getBoolean(SettingsActivity.VIBRATE_ON_RECOGNITION, true));

		assertEquals(LogInActivity.class.getName(), className(tap(settings, "log_in")));
		Intent signUp = tap(settings, "sign_up");
		// The sign-up page loads SIGNUP_URL, and each JavaScript alert shows its own message.
		Activity signUpPage = TestSupport.launch(signUp);
		assertEquals(SignUpActivity.SIGNUP_URL, loadedUrl(signUpPage));
		WebView form = (WebView) signUpPage.findViewById(R.id.embedded_browser);
		assertEquals("Name taken", TestSupport.jsAlert(form, "Name taken"));
		assertEquals("Welcome", TestSupport.jsAlert(form, "Welcome")); // a second alert shows its own message
		Intent forgot = tap(settings, "forgot_password");
		assertEquals("http://service.example/account/recover", loadedUrl(TestSupport.launch(forgot)));

		// Works-with opens the default works_with property URL in a view intent; contact support
		// opens a mailto intent with the support subject.
		Intent worksWith = tap(settings, "works_with");
		assertEquals(Intent.ACTION_VIEW, worksWith.getAction());
		assertEquals("http://service.example/works_with", worksWith.getDataString());
		Intent mail = tap(settings, "contact_support");
		assertEquals("mailto:" + PaperboyApplication.SUPPORT_EMAIL, mail.getDataString());
		assertEquals(PaperboyApplication.SUPPORT_SUBJECT, mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(DebugActivity.class.getName(), className(tap(settings, "debug_server_info")));

		// Clearing the debuggable flag and rebuilding the screen removes the debug server entry.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
				settings.getPackageName()).applicationInfo.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertNull(settings.findPreference("debug_server_info"));
	}

	/** Enters a query server in the debug screen and taps its button. */
	static void setServer(Activity debug, String url) {
		// Types the URL, gives the field focus and presses the set button.
		EditText field = (EditText) debug.findViewById(R.id.query_server_url);
		field.setText(url);
		shadowOf(debug).setCurrentFocus(field);
		debug.findViewById(R.id.set_server_button).performClick();
	}

	@Test
	public void debugServerIsUsedByTheHistoryAndEmptyRestoresTheParameter() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Activity debug = TestSupport.launch(tap(settings, "debug_server_info"));

		// The URL is applied when StartActivity is set up, with its trailing slash dropped.
		setServer(debug, "http://127.0.0.1:8080/");
		Robolectric.buildActivity(StartActivity.class).setup();
		assertEquals("http://127.0.0.1:8080", PaperboyApplication.QUERY_SERVER_URL);

		// An empty entry restores the default server, both in the static field and in the stored
		// DEBUG_SERVER_URL preference.
		setServer(debug, "");
		Robolectric.buildActivity(StartActivity.class).setup();
		assertEquals("http://service.example", PaperboyApplication.QUERY_SERVER_URL);
		assertEquals("http://service.example", PreferenceManager.getDefaultSharedPreferences(debug)
				.getString(DebugActivity.DEBUG_SERVER_URL, null));
	}
}
