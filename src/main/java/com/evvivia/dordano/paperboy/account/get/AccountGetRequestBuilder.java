/*
 * Builds the GET request for account settings: the account server URI from the data object, with
 * its login cookie placed verbatim in the Cookie header.
 */
package com.evvivia.dordano.paperboy.account.get;

import com.evvivia.dordano.paperboy.util.LogUtils;

import org.apache.http.client.methods.HttpGet;

public class AccountGetRequestBuilder {

	private final AccountGetRequestData data;

	public AccountGetRequestBuilder(AccountGetRequestData data) {
		this.data = data;
	}

	public HttpGet build() {
		HttpGet request = new HttpGet(data.getRequestPath());
		if (LogUtils.isDebugLog()) {
			LogUtils.logDebug("Setting session cookie to request");
		}
		request.setHeader("Cookie", data.getLoginCookie());
		return request;
	}

}
