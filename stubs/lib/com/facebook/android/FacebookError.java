/*
 * Stand-in for com.facebook.android.FacebookError of the old Facebook Android SDK (1.x),
 * which can't be had here. Only what the app uses: the type; the stand-in raises none.
 */
package com.facebook.android;

/** An error the Facebook service reported. */
public class FacebookError extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
