package com.evvivia.dordano.paperboy.session;

import com.evvivia.dordano.paperboy.util.DateUtils;
import com.evvivia.dordano.paperboy.util.NetUtils;
import com.calbera.shortcut.unbound.PaperboyApplication;

import java.net.URI;
import java.util.Date;

/**
 * Contains all the necessary data for querying the server.
 */
public class SessionRequestData {
    /**
     * All fields are final and set once in the constructor.
     */
    private final String formattedDate;
	private final String username;
	private final String password;

	/**
     * Creates a new SessionRequestData object with the specified arguments.
     * 
     * @param username user account name on the server
     */
    public SessionRequestData(String username, String password) {
    	this.username = username;
		this.password = password;
    	// Captured once here, so every request built from this instance carries the same
    	// timestamp.
    	this.formattedDate = DateUtils.formatDate(new Date());
    }

    /**
     * Returns the full URI of the server.
     * 
     * @return A paperboy server URI.
     */
    public URI getRequestPath() {
        // A fixed endpoint with no per-user path; the credentials travel only in the form body.
        return NetUtils.createUri(PaperboyApplication.SESSION_SERVER_URL);
    }

	/**
     * Returns the creation date, formatted for the Date header.
     * 
     * @return formatted date string
     */
    public String getFormattedDate() {
        return formattedDate;
    }

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}    
}
