/*
 * Turns each alarm broadcast into a start of the sync service, so the network fetch runs on the
 * service's worker thread rather than in onReceive.
 */
package com.evvivia.dordano.paperboy.store;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evvivia.dordano.paperboy.util.LogUtils;

/**
 * Receives the repeating alarm PaperboyApplication schedules and starts the
 * {@link StoreSyncService}.
 */
public class StoreSyncAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// The check skips building the message when debug logging is off.
		if (LogUtils.isDebugLog()) {
			LogUtils.logDebug("Properties sync alarm received, starting sync");
		}
		context.startService(new Intent(context, StoreSyncService.class));
	}
}
