/*
 * Carries the login cookie and settings for an account update and supplies the account server URI.
 */
package com.evvivia.dordano.paperboy.account.put;

import com.evvivia.dordano.paperboy.account.AccountSettings;
import com.evvivia.dordano.paperboy.util.NetUtils;
import com.calbera.shortcut.unbound.PaperboyApplication;

import java.net.URI;

public class AccountPutRequestData {

	private String loginCookie;
	private AccountSettings settings;

	public AccountPutRequestData(String loginCookie, AccountSettings settings) {
		this.loginCookie = loginCookie;
		this.settings = settings;
	}

	public URI getRequestPath() {
		return NetUtils.createUri(PaperboyApplication.ACCOUNT_SERVER_URL);
	}

	public String getLoginCookie() {
		return loginCookie;
	}

	/**
	 * Yields lowercase "true" or "false", the same text the manager's parser compares with;
	 * settings must be non-null, or this throws NullPointerException.
	 */
	public String getStoreToLibraryString() {
		return settings.isStoreToLibrary() ? "true" : "false";
	}
}
