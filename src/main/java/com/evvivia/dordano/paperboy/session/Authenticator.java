package com.evvivia.dordano.paperboy.session;

import com.evvivia.dordano.paperboy.util.LogUtils;
import com.evvivia.dordano.paperboy.util.NetUtils;
import com.calbera.shortcut.unbound.PaperboyApplication;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Sends the request to the server and receives the response,  containing the session cookie.
 */
public class Authenticator {
	/**
	 * Guards authenticationRequest so that cancelRequest() aborts the request that query() is
	 * about to send.
	 */
	private Object authenticationRequestLock = new Object();
    private HttpPost authenticationRequest;
    private boolean cancelled;
    
	/**
	 * Each call returns a fresh instance whose cancelled flag is false.
	 */
	public static class AuthenticatorFactory {
		public Authenticator newAuthenticator() {
			return new Authenticator();
		}
	}

	public AuthenticationResponse query(String username, String password) throws IOException {
        SessionRequestData data = new SessionRequestData(username, password);
        SessionRequestBuilder builder = new SessionRequestBuilder(data);

        // The request is stored before the cancelled check. A cancel after this point aborts it; a
        // cancel before it is caught by the check below.
        synchronized (authenticationRequestLock) {
        	authenticationRequest = builder.build();
        }
        
        AuthenticationResponse result = null;

        // cancelled is never reset, so after a cancel every later query on this instance returns
        // null without sending anything.
        if (cancelled) {
	        if (LogUtils.isDebugLog()) {
	        	LogUtils.logDebug("Request cancelled by user");
	        }
	    } else {
	        DefaultHttpClient client = null;
	        try {
	        	if (LogUtils.isDebugLog()) {
	        		LogUtils.logDebug("Sending request to " + authenticationRequest.getURI().toString());
	        	}

	            client = NetUtils.createHttpClient();
	            String queryResult = client.execute(authenticationRequest, new AuthenticationResponseHandler());
	            if (LogUtils.isDebugLog()) {
	            	LogUtils.logDebug("Response: " + queryResult);
	            }
	            
	            /**
	             * The server returns the cookie we need as a cookie, so we can get it and retrieve our 
	             * necessary informations.  
	             */
	            List<Cookie> cookies = client.getCookieStore().getCookies();
				// With no cookies, the result stays null even though the server answered
				// successfully.
				if(cookies.size() > 0){
					Cookie cookie = authenticationCookie(cookies);
					result = new AuthenticationResponse(queryResult, cookie);
				}
	        } catch (HttpResponseException e) {
	            LogUtils.logError("Failed to send an HTTP request", e);
	            // 422 is not rethrown; query then returns null, the same as when no cookie
	            // arrives.
	            if (HttpStatus.SC_UNPROCESSABLE_ENTITY != e.getStatusCode()) {
	            	throw e;
	            }
	        } catch (ClientProtocolException e) {
	            LogUtils.logError("Failed to send an HTTP request", e);
	            throw e;
	        }     
	        catch (IOException e) {
	            LogUtils.logError("IO exception while sending HTTP request and parsing response", e);
	            throw e;
	        }
	        finally {
	            if (client != null) {
	                client.getConnectionManager().shutdown();
	            }
	        }
        }

        // Null means the request was cancelled, was answered with 422, or returned no cookie.
        return result;
    }

	/**
	 * Extracts the cookie that is used for further communication from all the found ones.
	 * Falls back to the first cookie if no session cookie is present.
	 */ 
	private Cookie authenticationCookie(List<Cookie> cookies) {
		for (Cookie cookie : cookies) {
			if (cookie.getName().equals(PaperboyApplication.SESSION_COOKIE_NAME)) {
				return cookie;
			}
		}
		// Precondition: the list is non-empty, which query() checks before calling.
		return cookies.get(0);
	}
    
    /**
     * Cancels the authentication request.
     */
    public void cancelRequest() {
    	synchronized (authenticationRequestLock) {
	    	cancelled = true;
	    	if (authenticationRequest != null) {
	            authenticationRequest.abort();	        
	        }
		}
    }
    
    /**
     * Returns true if the request cancelled by the user.
     *
     * @return true if the request cancelled by the user.
     */
    public boolean isCancelled() {
        return cancelled;
    }
}
