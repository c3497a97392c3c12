/*
 * Creates the location service under Robolectric and feeds it fixes through the shadow location
 * manager. It checks which fix the service reports as current: a network fix, then a GPS fix at
 * 0,0 that must not replace it, and then a real GPS fix. After GPS is disabled, the network fix is
 * reported again. Finally it checks that the last known location prefers GPS over network when
 * both exist.
 */
package com.evvivia.dordano.paperboy.location;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;

/** Job 18: which location the service gives: GPS before network, no 0,0 fixes, none from a disabled provider. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

	/**
	 * Stamped with wall-clock time; feed adds the elapsed-realtime stamp at delivery.
	 */
	private static Location at(String provider, double latitude, double longitude) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	private static void feed(ShadowLocationManager manager, Location location) {
		// a minute apart, as the service asks for updates no more often than that
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		// Stamped after the clock advance, so the fix's age is zero when it arrives.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		manager.simulateLocation(location);
		// Runs the main looper so the service's listener receives the fix before the next
		// assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void currentAndLastKnownLocation() {
		ShadowLocationManager manager = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE));
		LocationUpdateService service = Robolectric.buildService(LocationUpdateService.class).create().get();
		// No fix has been delivered yet.
		assertNull(service.getCurrentLocation());

		feed(manager, at(NETWORK_PROVIDER, 45.0, 9.0));
		feed(manager, at(GPS_PROVIDER, 0, 0));
		assertEquals(45.0, service.getCurrentLocation().getLatitude(), 0);
		feed(manager, at(GPS_PROVIDER, 46.0, 10.0));
		assertEquals(46.0, service.getCurrentLocation().getLatitude(), 0);
		// The provider change reaches the service only after the looper idles. The current
		// location then falls back to the last network fix, latitude 45.
		manager.setProviderEnabled(GPS_PROVIDER, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(45.0, service.getCurrentLocation().getLatitude(), 0);

		// With no GPS fix the network one (44) is returned; once GPS has one (43), it wins.
		manager.setLastKnownLocation(GPS_PROVIDER, null);
		manager.setLastKnownLocation(NETWORK_PROVIDER, at(NETWORK_PROVIDER, 44.0, 8.0));
		assertEquals(44.0, service.getLastKnownLocation().getLatitude(), 0);
		manager.setLastKnownLocation(GPS_PROVIDER, at(GPS_PROVIDER, 43.0, 7.0));
		assertEquals(43.0, service.getLastKnownLocation().getLatitude(), 0);
	}
}
