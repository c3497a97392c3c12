package com.evvivia.dordano.paperboy.util;

import com.calbera.shortcut.unbound.PaperboyApplication;

import java.net.URI;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Helpers for talking to the servers.
 */
public final class NetUtils {

	private NetUtils() {
	}

	/**
	 * Creates an HTTP client with the connection and socket read timeouts of the loaded
	 * parameters.
	 */
	public static DefaultHttpClient createHttpClient() {
		final HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, PaperboyApplication.CONNECTION_TIMEOUT_MILLIS);
		HttpConnectionParams.setSoTimeout(params, PaperboyApplication.SOCKET_READ_TIMEOUT_MILLIS);
		return new DefaultHttpClient(params);
	}

	/**
	 * Parses a server URI.
	 *
	 * @throws IllegalArgumentException if the string is not a valid URI
	 */
	public static URI createUri(final String uri) {
		return URI.create(uri);
	}
}
