package com.evvivia.dordano.paperboy.util;

/**
 * Reports the outcome of the Facebook sign-in.
 */
public final class SessionEvents {

	private SessionEvents() {
	}

	public static void onLoginSuccess() {
		LogUtils.logInfo("Facebook login succeeded");
	}

	public static void onLoginError(final String error) {
		LogUtils.logWarn("Facebook login failed: " + error);
	}
}
