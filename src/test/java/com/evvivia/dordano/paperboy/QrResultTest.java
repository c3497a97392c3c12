/*
 * Opens QrResultActivity with a "url" extra and checks that its button shows that link and that a
 * click starts an ACTION_VIEW intent for it.
 */
package com.evvivia.dordano.paperboy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import com.calbera.shortcut.unbound.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 8: the QR result screen shows the code's link and its button opens it in the browser. */
@RunWith(RobolectricTestRunner.class)
public class QrResultTest {

	@Test
	public void showsTheLinkAndOpensItInTheBrowser() {
		String link = "http://example.org/qr-poster";
		// The screen reads its link only from the "url" extra.
		QrResultActivity screen = Robolectric.buildActivity(QrResultActivity.class,
				new Intent().putExtra("url", link)).setup().get();

		Button button = (Button) screen.findViewById(R.id.qr_result_button);
		assertEquals(link, button.getText().toString());

		// The click must start a view intent whose data string is exactly the link shown.
		button.performClick();
		Intent browser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(link, browser.getDataString());
	}
}
