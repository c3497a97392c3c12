package com.evvivia.dordano.paperboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.calbera.shortcut.unbound.PaperboyApplication;
import com.evvivia.dordano.paperboy.search.Search;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/** Job 1: the app starts with its parameters, and the launcher picks the screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void startsWithParametersAndOpensWelcomeOrHistory() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof PaperboyApplication);
		assertEquals("Unbound", PaperboyApplication.APP_SHORT_NAME);
		assertTrue(PaperboyApplication.QUERY_SERVER_URL.startsWith("http://"));
		assertEquals(20000, PaperboyApplication.CONNECTION_TIMEOUT_MILLIS);

		StartActivity empty = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent next = shadowOf(empty).getNextStartedActivity();
		assertEquals(WelcomeActivity.ACTION_WELCOME, next.getAction());
		assertTrue(empty.isFinishing());

		TestSupport.history().insertSearch(new Search("Poster", new byte[0], new Date(), false));
		StartActivity history = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertEquals(1, history.getListAdapter().getCount());
		assertTrue(!history.isFinishing());
	}
}
