/*
 * Launches the welcome screen through its action and checks the tour page it loads. It then checks
 * where the take-picture button leads, both before and after the saved "mode" preference is set to
 * "camera", and that two routes open settings. Each check reads the next started activity from
 * Robolectric's record of the screen.
 */
package com.evvivia.dordano.paperboy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.calbera.shortcut.unbound.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: the welcome screen's tour, take-picture button after the saved mode, and settings. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

	/**
	 * Gives the started activity's class name when the intent names a component, otherwise its
	 * action. It must follow a start, since with none the intent is null.
	 */
	static String next(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
	}

	@Test
	public void tourTakePictureAfterModeAndSettings() throws Exception {
		Activity welcome = TestSupport.launch(new Intent(WelcomeActivity.ACTION_WELCOME));
		assertEquals("file:///android_asset/index_en.html",
				shadowOf((WebView) welcome.findViewById(R.id.tour_webview)).getLastLoadedUrl());

		welcome.findViewById(R.id.take_picture_button).performClick();
		assertEquals(ScanActivity.class.getName(), next(welcome));

		// The commit is synchronous, so the relaunched screen is created with "camera" already
		// saved; the old instance is not reused.
		welcome.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit().putString("mode", "camera").commit();
		welcome = TestSupport.launch(new Intent(WelcomeActivity.ACTION_WELCOME));
		View takePicture = welcome.findViewById(R.id.take_picture_button);
		takePicture.performClick();
		assertEquals("com.evvivia.dordano.paperboy.action.SEARCH", next(welcome));

		// Two routes must start the settings screen: the menu item, and the second child of the
		// take-picture button's grandparent.
		shadowOf(welcome).clickMenuItem(R.id.settings);
		assertEquals(SettingsActivity.class.getName(), next(welcome));
		((ViewGroup) takePicture.getParent().getParent()).getChildAt(1).performClick();
		assertEquals(SettingsActivity.class.getName(), next(welcome));
	}
}
