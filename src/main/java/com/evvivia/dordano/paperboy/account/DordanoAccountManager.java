/*
 * Reads and writes account settings on the account server, using the login cookie kept in default
 * shared preferences. Each call builds its HTTP request through the get or put builder and
 * publishes it in a shared field under a lock, so another thread can abort it through
 * cancelRequest. It then runs the request on a freshly created client that is shut down
 * afterwards, and parses the GET response from XML into an AccountSettings.
 */
package com.evvivia.dordano.paperboy.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evvivia.dordano.paperboy.account.get.AccountGetRequestBuilder;
import com.evvivia.dordano.paperboy.account.get.AccountGetRequestData;
import com.evvivia.dordano.paperboy.account.put.AccountPutRequestBuilder;
import com.evvivia.dordano.paperboy.account.put.AccountPutRequestData;
import com.evvivia.dordano.paperboy.util.LogUtils;
import com.evvivia.dordano.paperboy.util.NetUtils;

import java.io.IOException;
import java.io.StringReader;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DordanoAccountManager {

	public static class DordanoAccountManagerFactory {

		public DordanoAccountManager newDordanoAccountManager() {
			return new DordanoAccountManager();
		}

	}

	private static final String XML_TAG_STORE_TO_LIBRARY = "store-to-library";

	private HttpRequestBase request;
	/**
	 * Taken when request is replaced and when cancelRequest aborts it, so the two never
	 * interleave.
	 */
	private Object requestLock = new Object();
	/**
	 * Only cancelRequest sets this flag, and no method of this class clears it.
	 */
	private boolean cancelled;

	public boolean updateAccountSettings(Context context,
			AccountSettings accountSettings) {
		AccountPutRequestData requestData = new AccountPutRequestData(
				getCookie(context), accountSettings);
		AccountPutRequestBuilder requestBuilder = new AccountPutRequestBuilder(
				requestData);
		synchronized (requestLock) {
			request = requestBuilder.build();
		}
		// Stays false on any IOException, including a non-200 status, which is logged rather than
		// thrown.
		boolean success = false;
		try {
			execute(request);
			success = true;
		} catch (IOException e) {
			LogUtils.logError("Failed to update account settings", e);
		}
		return success;
	}

	public AccountSettings fetchAccountSettings(Context context)
			throws IOException {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		String loginCookie = preferences.getString("login_cookie", null);
		AccountGetRequestData requestData = new AccountGetRequestData(
				loginCookie);
		AccountGetRequestBuilder requestBuilder = new AccountGetRequestBuilder(
				requestData);
		synchronized (requestLock) {
			request = requestBuilder.build();
		}
		// Null is returned when the response is not well-formed XML, while network and status
		// errors still propagate as IOException.
		AccountSettings accountSettings = null;
		try {
			accountSettings = parse(execute(request));
		} catch (XmlPullParserException e) {
			LogUtils.logError("Malformed response XML", e);
		}
		return accountSettings;
	}

	/**
	 * Walks every parse event and sets storeToLibrary only from store-to-library elements whose
	 * text equals "true" exactly. For example, "True" or "1" give false, a missing element leaves
	 * the default false, and if the element repeats, the last one wins.
	 */
	AccountSettings parse(String xml) throws IOException, XmlPullParserException {
		AccountSettings accountSettings = new AccountSettings();
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(new StringReader(xml));
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				if (XML_TAG_STORE_TO_LIBRARY.equals(parser.getName())) {
					boolean storeToLibrary = Boolean.TRUE.toString().equals(
							parser.nextText());
					accountSettings.setStoreToLibrary(storeToLibrary);
				}
				break;
			}
			eventType = parser.next();
		}
		return accountSettings;
	}

	private String getCookie(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return preferences.getString("login_cookie", null);
	}

	/**
	 * Each call makes its own client and shuts down its connection manager in finally, so no
	 * connection outlives the call; both failure branches only log and rethrow the same exception.
	 */
	private String execute(HttpRequestBase request) throws IOException {
		DefaultHttpClient httpClient = null;
		try {
			if (LogUtils.isDebugLog()) {
				LogUtils.logDebug("Sending request to "
						+ request.getURI().toString());
			}
			httpClient = NetUtils.createHttpClient();
			String response = httpClient.execute(request,
					new AccountResponseHandler());
			if (LogUtils.isDebugLog()) {
				LogUtils.logDebug("Response: " + response);
			}
			return response;
		} catch (ClientProtocolException e) {
			LogUtils.logError("Failed to send an HTTP request", e);
			throw e;
		} catch (IOException e) {
			LogUtils.logError(
					"IO exception while sending HTTP request and parsing response",
					e);
			throw e;
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
	}

	/**
	 * May be called from another thread; it aborts whichever request was built last, even one that
	 * has already finished.
	 */
	public void cancelRequest() {
		synchronized (requestLock) {
			cancelled = true;
			if (request != null) {
				request.abort();
			}
		}
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
