/*
 * Stand-in for BugSense's crash reporting library (com.bugsense.trace), which can't be had
 * here: no registry serves it and its service is gone. It sends nothing; crashes go to the
 * normal Android log only.
 */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {

    private static final String TAG = "BugSenseHandler";

    /**
     * Would install the crash reporter for the given API key. The stand-in only logs
     * that crash reporting is off.
     */
    public static void setup(Context context, String key) {
        Log.i(TAG, "Crash reporting stand-in set up for " + context.getPackageName()
                + "; no reports are sent");
    }
}
