/*
 * Keeps the LocationUpdateService reference obtained when a bind completes, so callers can reach
 * the service once the system calls back. The reference is null before the first connect and after
 * a disconnect, and isLocationServiceInitialized reports which case holds.
 */
package com.evvivia.dordano.paperboy.location;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.evvivia.dordano.paperboy.util.LogUtils;

/**
 * The connection for the LocationUpdateService.
 */
public class LocationServiceConnection implements ServiceConnection {

  /**
   * Volatile so a write from the connection callbacks is seen by a reader on any thread.
   */
  private volatile LocationUpdateService locationUpdateService;

  @Override
  public void onServiceConnected(ComponentName className,
      IBinder service) {
    locationUpdateService =
        ((LocationUpdateService.LocalBinder) service).getService();
    if (LogUtils.isDebugLog()) {
      LogUtils.logDebug("onServiceConnected");
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName className) {
    locationUpdateService = null;
  }

  public LocationUpdateService getLocationUpdateService() {
    return locationUpdateService;
  }

  public void setLocationUpdateServiceForTest(LocationUpdateService locationUpdateService) {
    this.locationUpdateService = locationUpdateService;
  }

  public boolean isLocationServiceInitialized() {
    return (locationUpdateService != null);
  }
}
