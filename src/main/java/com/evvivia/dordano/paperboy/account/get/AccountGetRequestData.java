/*
 * Carries the login cookie for a settings fetch and supplies the account server URI, the same URI
 * the PUT request data uses.
 */
package com.evvivia.dordano.paperboy.account.get;

import com.evvivia.dordano.paperboy.util.NetUtils;
import com.calbera.shortcut.unbound.PaperboyApplication;

import java.net.URI;

public class AccountGetRequestData {

	private String loginCookie;

	public AccountGetRequestData(String loginCookie) {
		this.loginCookie = loginCookie;
	}

	public URI getRequestPath() {
		return NetUtils.createUri(PaperboyApplication.ACCOUNT_SERVER_URL);
	}

	public String getLoginCookie() {
		return loginCookie;
	}
}
