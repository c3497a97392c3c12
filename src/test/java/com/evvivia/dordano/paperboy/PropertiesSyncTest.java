package com.evvivia.dordano.paperboy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListAdapter;

import com.evvivia.dordano.paperboy.store.PropertyStore;
import com.evvivia.dordano.paperboy.store.StoreSyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servicestub.ServiceStub;

/** Job 17: the properties sync alarm fetches the remote properties, which replace the defaults. */
@RunWith(RobolectricTestRunner.class)
public class PropertiesSyncTest {

	private static final String WORKS_WITH = "WorksWithVerticalURLString";

	@Test
	public void syncAlarmFetchesThePropertiesThatWorksWithThenOpens() throws Exception {
		ServiceStub service = new ServiceStub();
		service.pointAppAtMe();
		try {
			Application app = RuntimeEnvironment.getApplication();
			assertEquals("http://service.example/works_with", new PropertyStore(app).getPropertyString(WORKS_WITH, null));

			AlarmManager alarms = app.getSystemService(AlarmManager.class);
			shadowOf(alarms).getNextScheduledAlarm().operation.send();
			shadowOf(Looper.getMainLooper()).idle();
			Intent sync = shadowOf(app).getNextStartedService();
			assertEquals(StoreSyncService.class.getName(), sync.getComponent().getClassName());
			Robolectric.buildService(StoreSyncService.class, sync).create().startCommand(0, 1);
			String remote = service.properties().get(WORKS_WITH);
			TestSupport.waitUntil(() -> remote.equals(new PropertyStore(app).getPropertyString(WORKS_WITH, null)));

			SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			Preference worksWith = settings.findPreference("works_with");
			ListAdapter rows = settings.getListView().getAdapter();
			for (int i = 0; i < rows.getCount(); i++) {
				if (rows.getItem(i) == worksWith) {
					settings.getListView().performItemClick(null, i, i);
				}
			}
			Intent opened = shadowOf(settings).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, opened.getAction());
			assertEquals(remote, opened.getDataString());
		} finally {
			service.stop();
		}
	}
}
