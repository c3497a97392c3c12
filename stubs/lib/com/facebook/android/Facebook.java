/*
 * Stand-in for com.facebook.android.Facebook of the old Facebook Android SDK (1.x), a
 * sign-in and sharing service which can't be had here (the SDK is not served by any
 * registry and its service cannot be reached). It holds a session like the real class
 * (access token and expiry), but nothing goes over the network: authorize() signs in at
 * once with a locally made token, and dialog() completes at once without publishing.
 * Both call back the listener's onComplete synchronously.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;

public class Facebook {

    /** Activity code of authorize(): sign in through the dialog rather than single sign-on. */
    public static final int FORCE_DIALOG_AUTH = -1;

    private static final String TAG = "FacebookStandIn";

    private final String appId;
    private String accessToken = null;
    /** Expiry in milliseconds since the epoch; 0 means the token does not expire. */
    private long accessExpires = 0;

    public Facebook(String appId) {
        this.appId = appId;
    }

    /**
     * Signs in. The stand-in makes a token for the app at once, keeps it as this session
     * (without expiry) and calls {@code listener.onComplete}, as the real sign-in dialog does
     * when the user accepts.
     */
    public void authorize(Activity activity, String[] permissions, int activityCode,
            DialogListener listener) {
        Log.i(TAG, "authorize app " + appId + " with permissions " + Arrays.toString(permissions));
        setAccessToken("standin-" + appId + "-" + UUID.randomUUID());
        setAccessExpires(0);
        listener.onComplete(new Bundle());
    }

    /**
     * Handles the result of the single sign-on activity. The stand-in never starts one,
     * so there is nothing to handle.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "authorizeCallback " + requestCode + "/" + resultCode + ": no sign-on activity here");
    }

    /**
     * Shows a Facebook dialog such as "stream.publish". The stand-in shows nothing and
     * publishes nothing: it calls {@code listener.onComplete} with a copy of the
     * parameters, as if the user had confirmed the dialog.
     */
    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
        Log.i(TAG, "dialog " + action + " " + parameters);
        listener.onComplete(new Bundle(parameters));
    }

    /** @return whether there is a token that has not expired */
    public boolean isSessionValid() {
        return accessToken != null
                && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String token) {
        this.accessToken = token;
    }

    public long getAccessExpires() {
        return accessExpires;
    }

    public void setAccessExpires(long time) {
        this.accessExpires = time;
    }

    /** Callback of {@link #authorize} and {@link #dialog}. */
    public static interface DialogListener {

        /** The dialog completed; values holds what it returned. */
        public void onComplete(Bundle values);

        public void onFacebookError(FacebookError e);

        public void onError(DialogError e);

        public void onCancel();
    }
}
