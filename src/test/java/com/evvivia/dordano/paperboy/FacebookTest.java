/*
 * Opens FacebookActivity twice with the same share parameters, a JSON object with a name and an
 * href. The first run must finish with RESULT_OK and leave a session that SessionStore.restore can
 * load into a new Facebook object. The second run must also succeed, and the token restored
 * afterwards must equal the first one, showing the kept session was reused.
 */
package com.evvivia.dordano.paperboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.calbera.shortcut.unbound.PaperboyApplication;
import com.evvivia.dordano.paperboy.util.SessionStore;
import com.facebook.android.Facebook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 16: sharing a result page on Facebook signs in once, keeps the session and shares. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

	@Test
	public void signsInSharesAndKeepsTheSession() {
		Intent share = new Intent(RuntimeEnvironment.getApplication(), FacebookActivity.class)
				.putExtra(FacebookActivity.BUNDLE_FACEBOOK_PARAMS,
						"{\"name\":\"Wine\",\"href\":\"http://service.example/results/wine\"}");

		FacebookActivity first = Robolectric.buildActivity(FacebookActivity.class, share).setup().get();
		assertTrue(first.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());
		// This is a fresh object built from the app id alone, so restore returning true shows a
		// session was written to the application's storage.
		Facebook kept = new Facebook(PaperboyApplication.FACEBOOK_APP_ID);
		assertTrue(SessionStore.restore(kept, RuntimeEnvironment.getApplication()));

		// Signed in already: shares with the kept session, no new sign-in (which would make a new token).
		FacebookActivity second = Robolectric.buildActivity(FacebookActivity.class, share).setup().get();
		assertEquals(Activity.RESULT_OK, shadowOf(second).getResultCode());
		Facebook after = new Facebook(PaperboyApplication.FACEBOOK_APP_ID);
		SessionStore.restore(after, RuntimeEnvironment.getApplication());
		assertEquals(kept.getAccessToken(), after.getAccessToken());
	}
}
