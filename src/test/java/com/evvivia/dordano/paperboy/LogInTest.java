/*
 * Logs in through LogInActivity against the service run by the rule, then uses
 * DordanoAccountManager to change and read the store-to-library setting. logIn types the
 * credentials, clicks, and waits until the activity either finishes or shows an alert that is not
 * a progress dialog; latestDialogMessage returns that alert's message. The tests check the
 * outcome, the default shared preferences and the titles for a correct login, a wrong password and
 * a stopped service.
 */
package com.evvivia.dordano.paperboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.calbera.shortcut.unbound.PaperboyApplication;
import com.calbera.shortcut.unbound.R;
import com.evvivia.dordano.paperboy.account.AccountSettings;
import com.evvivia.dordano.paperboy.account.DordanoAccountManager;

import org.apache.http.client.ClientProtocolException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import servicestub.ServiceStub;

/** Job 13: logging in from LogInActivity, and updating the account settings. */
@RunWith(RobolectricTestRunner.class)
public class LogInTest {

	@Rule
	public final TestSupport.Service service = TestSupport.service();
	/**
	 * These are the default shared preferences, where the login cookie is expected and the
	 * password must be absent.
	 */
	private final SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	/** Types the credentials, clicks the login button and waits for the screen's answer. */
	private LogInActivity logIn(String user, String password) throws Exception {
		final LogInActivity activity = Robolectric.buildActivity(LogInActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.login_username)).setText(user);
		((EditText) activity.findViewById(R.id.login_password)).setText(password);
		activity.findViewById(R.id.login_button).performClick();
		// The answer comes asynchronously, so the test polls. The progress dialog is ignored, so
		// only a finish or a result message ends the wait.
		TestSupport.waitUntil(() -> activity.isFinishing() || latestDialogMessage() != null);
		return activity;
	}

	private static CharSequence latestDialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A dismissed dialog, or the progress dialog shown during the request, gives null.
		return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog)
				? shadowOf(dialog).getMessage() : null;
	}

	@Test
	public void logsInKeepingTheSessionCookieThenUpdatesTheAccount() throws Exception {
		LogInActivity activity = logIn(ServiceStub.USER, ServiceStub.PASSWORD);
		assertTrue(activity.isFinishing());
		// The cookie is stored as name=value, using the service's session cookie name and a value
		// of word characters.
		assertTrue(prefs.getString(LogInActivity.LOGIN_COOKIE, "").matches(ServiceStub.SESSION_COOKIE_NAME + "=\\w+"));
		assertEquals("ShortCut (logged in)", activity.getTitle().toString());
		assertNull(prefs.getString(LogInActivity.PASSWORD, null)); // the password is not stored
		// A freshly opened StartActivity shows the same title, so the logged-in state is read from
		// storage rather than from the login screen.
		StartActivity next = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertEquals("ShortCut (logged in)", next.getTitle().toString());

		// The setting is false on the service until updateAccountSettings sets it; the fetch then
		// reads it back as true.
		assertFalse(service.storeToLibrary(ServiceStub.USER));
		DordanoAccountManager accounts = new DordanoAccountManager();
		assertTrue(accounts.updateAccountSettings(activity, new AccountSettings(true)));
		assertTrue(service.storeToLibrary(ServiceStub.USER));
		assertTrue(accounts.fetchAccountSettings(activity).isStoreToLibrary());

		// This static URL change holds for every later request in this run. The update reports
		// failure by returning false, while the fetch throws ClientProtocolException.
		PaperboyApplication.ACCOUNT_SERVER_URL = "http:///account"; // the client refuses it: a protocol error
		assertFalse(accounts.updateAccountSettings(activity, new AccountSettings(false)));
		try {
			accounts.fetchAccountSettings(activity);
			fail();
		} catch (ClientProtocolException expected) {
		}
	}

	@Test
	public void wrongPasswordShowsLoginFailedAndServiceDownTheServiceError() throws Exception {
		// A wrong password keeps the screen open, shows error_login_failed and stores no cookie.
		LogInActivity activity = logIn(ServiceStub.USER, "wrong");
		assertFalse(activity.isFinishing());
		assertEquals(activity.getString(R.string.error_login_failed), latestDialogMessage());
		assertNull(prefs.getString(LogInActivity.LOGIN_COOKIE, null));

		// With the service stopped, the correct credentials give error_service instead, again with
		// no cookie stored.
		service.stop();
		activity = logIn(ServiceStub.USER, ServiceStub.PASSWORD);
		assertFalse(activity.isFinishing());
		assertEquals(activity.getString(R.string.error_service), latestDialogMessage());
		assertNull(prefs.getString(LogInActivity.LOGIN_COOKIE, null));
	}
}
