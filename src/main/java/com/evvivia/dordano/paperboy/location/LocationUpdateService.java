/*
 * Runs a bound service that listens to both the GPS and network location providers and hands
 * callers the freshest valid fix. onCreate builds one LocationUpdateListener per provider in a map
 * and registers each with the LocationManager. The listeners copy incoming fixes and track whether
 * their provider is usable. getCurrentLocation reads those listeners, preferring GPS, while
 * getLastKnownLocation asks the system cache directly. onDestroy unregisters every listener, and
 * clients reach the instance through LocalBinder.
 */
package com.evvivia.dordano.paperboy.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.evvivia.dordano.paperboy.util.LogUtils;
import com.calbera.shortcut.unbound.PaperboyApplication;

import java.util.HashMap;

/**
 * The service used to receive location updates.
 */
public class LocationUpdateService extends Service {

  /**
   * Location updates are received here.
   */
  private static class LocationUpdateListener implements LocationListener {

    /**
     * True after a fix with nonzero coordinates arrives, until the provider is disabled or reports
     * OUT_OF_SERVICE; current() returns null while it is false.
     */
    boolean valid = false;
    Location lastLocation;

    public LocationUpdateListener(String provider) {
      // One Location object is created per listener and overwritten in place by set(), so the
      // reference returned by current() changes as later fixes arrive.
      lastLocation = new Location(provider);
    }

    @Override
    public void onLocationChanged(Location location) {
      if (LogUtils.isDebugLog()) {
        LogUtils.logDebug("Location has changed, provider: " + location.getProvider()
            + ", new location: " + location.getLongitude() + ", " + location.getLatitude());
      }
      // Updates with 0,0 coordinates are treated as invalid locations and ignored.
      if ((location.getLatitude() != 0) || (location.getLongitude() != 0)) {
        lastLocation.set(location);
        valid = true;
      }
    }

    @Override
    public void onProviderEnabled(String provider) {
      if (LogUtils.isDebugLog()) {
        LogUtils.logDebug("Provider enabled: " + provider);
      }
    }

    @Override
    public void onProviderDisabled(String provider) {
      if (LogUtils.isDebugLog()) {
        LogUtils.logDebug("Provider disabled: " + provider);
      }
      // A disabled provider invalidates the stored fix, though its coordinates stay in
      // lastLocation until a new one arrives.
      valid = false;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
      // Stays null for a status value other than the three listed constants, and the log then
      // shows null.
      String statusStr = null;
      switch(status) {
      case LocationProvider.AVAILABLE:
        statusStr = "AVAILABLE";
        break;
      case LocationProvider.TEMPORARILY_UNAVAILABLE:
        statusStr = "TEMPORARILY_UNAVAILABLE";
        break;
      case LocationProvider.OUT_OF_SERVICE:
        statusStr = "OUT_OF_SERVICE";
        break;
      }
      if (LogUtils.isDebugLog()) {
        LogUtils.logDebug("Provider status has changed, provider: " + provider 
            + ", status: " + statusStr);
      }
      // Only OUT_OF_SERVICE clears validity; TEMPORARILY_UNAVAILABLE keeps the last fix usable.
      if (status == LocationProvider.OUT_OF_SERVICE) {
        valid = false;
      }
    }

    public Location current() {
      if (valid) {
        return lastLocation;
      } else {
        return null;
      }
    }

  }

  /**
   * Keyed by provider name; requestLocationUpdates and getCurrentLocation look listeners up here,
   * so both providers must be put before either is used.
   */
  private HashMap<String, LocationUpdateListener> locationUpdateListeners =
      new HashMap<String, LocationUpdateListener>();

  private LocationManager locationManager;

  // Binder given to clients
  private final IBinder binder = new LocalBinder();

  /**
   * Class for clients to access.  Because we know this service always
   * runs in the same process as its clients, we don't need to deal with
   * IPC.
   */
  public class LocalBinder extends Binder {
    /**
     * Returns the enclosing service itself, so LocationServiceConnection can cast the binder and
     * call its methods directly.
     */
    LocationUpdateService getService() {
      return LocationUpdateService.this;
    }
  }

  @Override
  public void onCreate() {
    if (LogUtils.isDebugLog()) {
      LogUtils.logDebug("LocationUpdateService started");
    }
    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    // Listeners are put in the map before requestLocationUpdates runs, since that method fetches
    // its listener by provider name.
    locationUpdateListeners.put(LocationManager.GPS_PROVIDER,
        new LocationUpdateListener(LocationManager.GPS_PROVIDER));
    locationUpdateListeners.put(LocationManager.NETWORK_PROVIDER,
        new LocationUpdateListener(LocationManager.NETWORK_PROVIDER));
    requestLocationUpdates(LocationManager.GPS_PROVIDER);
    requestLocationUpdates(LocationManager.NETWORK_PROVIDER);
  }

  /**
   * A missing permission or provider is logged and swallowed, so that provider's listener never
   * becomes valid and getCurrentLocation falls back to the other one or null.
   */
  private void requestLocationUpdates(String providerName) {
    try {
      locationManager.requestLocationUpdates(
          providerName,
          PaperboyApplication.LOCATION_MINIMUM_CHANGE_MILLIS,
          PaperboyApplication.LOCATION_MINIMUM_CHANGE_METERS,
          locationUpdateListeners.get(providerName));
    } catch (SecurityException e) {
      LogUtils.logWarn("App does not have permission to use location provider: "
          + providerName + " " + e.getMessage());
    } catch (IllegalArgumentException e) {
      LogUtils.logWarn("Location provider does not exist " + e.getMessage());
    }
  }

  @Override
  public void onDestroy() {
    if (LogUtils.isDebugLog()) {
      LogUtils.logDebug("LocationUpdateService stopped");
    }
    for (LocationUpdateListener listener : locationUpdateListeners.values()) {
      locationManager.removeUpdates(listener);
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  /**
   * Gives the current location.  Will return <code>null</code> if no location updates have been
   * received yet.
   *
   * @return the current location or <code>null</code>.
   */
  public Location getCurrentLocation() {
    // GPS wins whenever its listener is valid; for example, with both valid the GPS fix is
    // returned even if the network fix is newer.
    Location location = locationUpdateListeners.get(LocationManager.GPS_PROVIDER).current();
    if (location != null) {
      if (LogUtils.isDebugLog()) {
        LogUtils.logDebug("Getting current location, provider: GPS");
      }
      return location;
    }
    location = locationUpdateListeners.get(LocationManager.NETWORK_PROVIDER).current();
    if (location != null) {
      if (LogUtils.isDebugLog()) {
        LogUtils.logDebug("Getting current location, provider: network");
      }
      return location;
    }
    return null;
  }

  /**
   * Returns the last known location from the underlying Android location service.  This may be
   * <code>null</code> if no previous location has been found.
   *
   * @return last known location
   */
  public Location getLastKnownLocation() {
    // Unlike getCurrentLocation this ignores the listeners' validity and returns the system's
    // cached fix, GPS first, then network.
    Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    if (location != null) {
      return location;
    } else {
      location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
      return location;
    }
  }

}
