package com.evvivia.dordano.paperboy.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;

/**
 * Keeps the Facebook session (access token and its expiry) in the app's preferences so
 * that the user signs in only once.
 */
public final class SessionStore {

	private static final String PREFS_NAME = "facebook-session";
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";

	private SessionStore() {
	}

	/**
	 * Saves the session of the given Facebook object.
	 *
	 * @return whether the preferences were written
	 */
	public static boolean save(final Facebook session, final Context context) {
		final SharedPreferences.Editor editor =
				context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(TOKEN, session.getAccessToken());
		editor.putLong(EXPIRES, session.getAccessExpires());
		return editor.commit();
	}

	/**
	 * Restores the saved session into the given Facebook object.
	 *
	 * @return whether the restored session is valid
	 */
	public static boolean restore(final Facebook session, final Context context) {
		final SharedPreferences savedSession =
				context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		session.setAccessToken(savedSession.getString(TOKEN, null));
		session.setAccessExpires(savedSession.getLong(EXPIRES, 0));
		return session.isSessionValid();
	}
}
