/*
 * Checks a login reply with the parent handler, then returns the Location header value in place of
 * the body.
 */
package com.evvivia.dordano.paperboy.session;

import com.evvivia.dordano.paperboy.search.SearchResponseHandler;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

public class AuthenticationResponseHandler extends SearchResponseHandler {
	private static final String LOCATION_HEADER = "Location";

	@Override
	public String handleResponse(HttpResponse response) throws HttpResponseException, IOException {
		// The parent's return value is discarded; any exception it throws propagates before the
		// header is read.
		super.handleResponse(response);
        
        Header locationHeader = response.getFirstHeader(LOCATION_HEADER);
        // An absent header, a null value or an empty string all count as missing.
        if (locationHeader == null || locationHeader.getValue() == null || locationHeader.getValue().length() == 0) {
        	throw new IOException("Location header is missing");
        } else {
        	//TODO return an object containing all interesting information
        	return locationHeader.getValue();
        }
	}
}
