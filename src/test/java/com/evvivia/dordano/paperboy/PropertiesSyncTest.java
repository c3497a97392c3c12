/*
 * Checks that firing the scheduled sync alarm leads to StoreSyncService fetching the remote
 * properties into PropertyStore. The alarm's PendingIntent is sent and the main looper drained.
 * The service that was requested is then built and started by hand, and the test polls until the
 * store returns the value the test service serves for the key.
 */
package com.evvivia.dordano.paperboy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.evvivia.dordano.paperboy.store.PropertyStore;
import com.evvivia.dordano.paperboy.store.StoreSyncService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 17: the properties sync alarm fetches the remote properties, which replace the defaults. */
@RunWith(RobolectricTestRunner.class)
public class PropertiesSyncTest {

	@Rule
	public final TestSupport.Service service = TestSupport.service();

	@Test
	public void syncAlarmFetchesTheRemotePropertiesWhichReplaceTheDefaults() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String key = "WorksWithVerticalURLString";
		// Before any sync the store returns its bundled default for the key.
		assertEquals("http://service.example/works_with", new PropertyStore(app).getPropertyString(key, null));

		// Sending the first scheduled alarm's operation and idling the main looper lets the app
		// react and request the service start.
		shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent sync = shadowOf(app).getNextStartedService();
		assertEquals(StoreSyncService.class.getName(), sync.getComponent().getClassName());
		// Robolectric records a started service instead of running it, so the test creates it and
		// delivers a start command itself.
		Robolectric.buildService(StoreSyncService.class, sync).create().startCommand(0, 1);
		String remote = service.properties().get(key);
		// The fetch runs off the calling thread, so the test polls until the stored value equals
		// the one the service serves.
		TestSupport.waitUntil(() -> remote.equals(new PropertyStore(app).getPropertyString(key, null)));
	}
}
