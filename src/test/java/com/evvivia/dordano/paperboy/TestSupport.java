package com.evvivia.dordano.paperboy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.SurfaceView;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.calbera.shortcut.unbound.R;
import com.evvivia.dordano.paperboy.db.DatabaseAdapterDecorator;
import com.evvivia.dordano.paperboy.db.SimpleDatabaseAdapter;
import com.evvivia.dordano.paperboy.location.LocationUpdateService;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import servicestub.ServiceStub;

/** What the tests share: starting screens as Android would, and waiting for background work. */
public final class TestSupport {

	private TestSupport() {
	}

	/** Resolves the intent as Android would (explicit or by action) and starts that activity. */
	public static Activity launch(Intent intent) throws ClassNotFoundException {
		// When nothing resolves the intent, this gives null and the next line throws a
		// NullPointerException.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		// Made explicit, so the activity receives the resolved component just as Android would
		// deliver it.
		intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		// A manifest name with no class behind it throws ClassNotFoundException here.
		return Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent)
				.setup().get();
	}

	/** Lets bindService reach a created LocationUpdateService, as the system would. */
	public static LocationUpdateService bindLocationService() {
		Application app = RuntimeEnvironment.getApplication();
		LocationUpdateService service = Robolectric.buildService(LocationUpdateService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, LocationUpdateService.class), service.onBind(new Intent()));
		return service;
	}

	/** Robolectric's surface never changes by itself: a camera screen starts its preview on this call. */
	public static void surfaceChanged(Activity camera) {
		SurfaceView surface = (SurfaceView) camera.findViewById(R.id.camerasurface);
		// Format 0, 800 wide by 480 high.
		shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(0, 800, 480);
	}

	/** The page raises a JavaScript alert: returns the message of the dialog the screen shows, and closes it. */
	public static CharSequence jsAlert(WebView page, String message) {
		// The receiver ignores confirm and cancel, so the screen's answer to the alert goes
		// nowhere.
		shadowOf(page).getWebChromeClient().onJsAlert(page, page.getUrl(), message, new JsResult(result -> { }));
		// If the screen showed no dialog this is null, and the next line throws.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence shown = shadowOf(dialog).getMessage();
		dialog.dismiss();
		return shown;
	}

	/** A field of the app's object, as the object keeps it. */
	public static Object field(Object owner, String name) throws Exception {
		// Only fields declared on the runtime class itself are found. A field inherited from a
		// superclass throws NoSuchFieldException.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** The app's search history as its screens use it: opened for each call unless opened before. */
	public static DatabaseAdapterDecorator history() {
		return new DatabaseAdapterDecorator(new SimpleDatabaseAdapter(RuntimeEnvironment.getApplication()));
	}

	/** Runs the main looper until the condition holds, while background threads work; 10 s at most. */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			// The condition is checked before the deadline, so one that already holds returns
			// without sleeping. An exception from it ends the wait.
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Condition not reached in time");
			}
			Thread.sleep(20);
		}
	}

	/** Starts the service stand-in for a test's {@code @Rule} field. */
	public static Service service() {
		try {
			return new Service();
		} catch (IOException e) {
			// Unchecked so that it can initialize a @Rule field, whose initializer may not throw a
			// checked exception.
			throw new UncheckedIOException(e);
		}
	}

	/** The service stand-in as a test rule: running for one test, with the app pointed at it. */
	public static class Service extends ServiceStub implements TestRule {

		public Service() throws IOException {
			super();
		}

		@Override
		public Statement apply(final Statement base, Description description) {
			return new Statement() {
				@Override
				public void evaluate() throws Throwable {
					// Set for each test, and the service is stopped even when the test fails, so
					// one instance serves one test.
					pointAppAtMe();
					try {
						base.evaluate();
					} finally {
						stop();
					}
				}
			};
		}
	}
}
