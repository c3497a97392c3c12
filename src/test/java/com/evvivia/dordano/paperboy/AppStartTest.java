/*
 * Checks the application's fixed parameters, then sends the launcher intent twice. The first
 * launch has an empty history: the opened activity finishes at once and starts the welcome action.
 * The second comes after one search is stored: the activity stays open as the history list,
 * showing that single row.
 */
package com.evvivia.dordano.paperboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.calbera.shortcut.unbound.PaperboyApplication;
import com.evvivia.dordano.paperboy.search.Search;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/** Job 1: the app starts with its parameters, and the launcher picks the screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void startsWithParametersAndOpensWelcomeOrHistory() throws Exception {
		assertEquals("Unbound", PaperboyApplication.APP_SHORT_NAME);
		assertEquals("http://service.example", PaperboyApplication.QUERY_SERVER_URL);
		assertEquals(20000, PaperboyApplication.CONNECTION_TIMEOUT_MILLIS);

		// The intent names only the action, category and package, so the launch resolves whichever
		// activity the manifest marks as the launcher rather than a named class.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity empty = TestSupport.launch(launcher);
		assertTrue(empty.isFinishing());
		assertEquals(WelcomeActivity.ACTION_WELCOME, shadowOf(empty).getNextStartedActivity().getAction());

		// The image array is empty and pending is false. One stored search is enough for the
		// launcher to show the history instead of the welcome screen.
		TestSupport.history().insertSearch(new Search("Poster", new byte[0], new Date(), false));
		StartActivity history = (StartActivity) TestSupport.launch(launcher);
		assertEquals(1, history.getListAdapter().getCount());
		assertFalse(history.isFinishing());
	}
}
