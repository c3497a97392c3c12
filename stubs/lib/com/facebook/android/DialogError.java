/*
 * Stand-in for com.facebook.android.DialogError of the old Facebook Android SDK (1.x),
 * which can't be had here. Only what the app uses: the type; the stand-in raises none.
 */
package com.facebook.android;

/** An error while showing a Facebook dialog (e.g. its page could not be loaded). */
public class DialogError extends Throwable {

    private static final long serialVersionUID = 1L;
}
