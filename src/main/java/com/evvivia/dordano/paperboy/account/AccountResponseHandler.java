/*
 * Turns an HTTP response into its body text and accepts only status 200, for which the base
 * handler reads the body; every other code becomes an IOException. Any IOException raised here is
 * logged with whatever body can still be read, then rethrown unchanged.
 */
package com.evvivia.dordano.paperboy.account;

import com.evvivia.dordano.paperboy.util.LogUtils;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.util.EntityUtils;

public class AccountResponseHandler extends BasicResponseHandler {

	@Override
	public String handleResponse(HttpResponse response)
			throws HttpResponseException, IOException {
		try {
			int responseCode = response.getStatusLine().getStatusCode();
			if (LogUtils.isDebugLog()) {
				LogUtils.logDebug("HTTP response code: " + responseCode);
			}
			// Only 200 passes, so other 2xx codes such as 204 are treated as failures.
			switch (responseCode) {
			case HttpStatus.SC_OK:
				return super.handleResponse(response);
			default:
				throw new IOException("Response code was not OK");
			}
		} catch (IOException e) {
			String body = "";
			try {
				body = EntityUtils.toString(response.getEntity());
			} catch (Exception unreadable) {
				// no body, or already read: the original error is what counts
			}
			LogUtils.logError("Failed to receive response from server: "
					+ body, e);
			throw e;
		}
	}
}
