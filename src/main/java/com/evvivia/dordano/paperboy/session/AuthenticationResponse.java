/*
 * Holds the Location value and the cookie from a login reply; both are set once in the
 * constructor.
 */
package com.evvivia.dordano.paperboy.session;

import org.apache.http.cookie.Cookie;

public class AuthenticationResponse {

	private final String location;
	private final Cookie cookie;
	
	public AuthenticationResponse(String location, Cookie cookie) {
		this.location = location;
		this.cookie = cookie;
	}
	
	public String getLocation() {
		return location;
	}

	public Cookie getCookie() {
		return cookie;
	}
}
