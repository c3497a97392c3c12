package com.evvivia.dordano.paperboy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servicestub.ServiceStub;

/**
 * Starts the app in Robolectric, its host here, as Android would: the application from its
 * manifest, then the launcher activity and whatever it hands on to, with the app pointed at
 * the service stand-in. Prints the activity on screen and the texts it shows.
 * Not part of the test suite: run it with {@code mvn -B test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		ServiceStub service = new ServiceStub();
		service.pointAppAtMe();
		System.out.println("Service stand-in at " + service.baseUrl());
		try {
			// setPackage keeps resolution to this app's own launcher activity.
			Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			Activity activity = TestSupport.launch(intent);
			Intent next;
			// Only a screen that finished itself hands on to the one it started. The first screen
			// that stays is the one printed.
			while (activity.isFinishing() && (next = shadowOf(activity).getNextStartedActivity()) != null) {
				activity = TestSupport.launch(next);
			}
			System.out.println("On screen: " + activity.getClass().getName());
			System.out.println("Title: " + activity.getTitle());
			print(activity.getWindow().getDecorView());
		} finally {
			service.stop();
		}
	}

	private static void print(View view) {
		// A hidden view is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons and edit fields print here too, as TextView subclasses. An empty TextView prints
		// nothing.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("Text: " + ((TextView) view).getText());
		} else if (view instanceof WebView) {
			System.out.println("Page: " + shadowOf((WebView) view).getLastLoadedUrl());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
