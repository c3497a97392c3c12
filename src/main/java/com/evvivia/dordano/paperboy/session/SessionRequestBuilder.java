package com.evvivia.dordano.paperboy.session;

import com.evvivia.dordano.paperboy.util.LogUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * Builds a URL-encoded form, and returns a request with it.
 */
public class SessionRequestBuilder {
    private final SessionRequestData data;

    /**
     * Creates a request builder for use with the specified data.
     * 
     * @param data the data to be included in the request
     */
    public SessionRequestBuilder(final SessionRequestData data) {
        this.data = data;
    }

    /**
     * Creates a new request.
     * 
     * @return the request for the remote server 
     */
    public HttpPost build() {
        HttpPost request = new HttpPost(data.getRequestPath());
        // The date comes from when the data object was created, not from when the request is sent.
        request.addHeader("Date", data.getFormattedDate());
        request.setEntity(buildEntity());
        return request;
    }

    /**
     * Add request parameters
     */
    UrlEncodedFormEntity buildEntity() {
        UrlEncodedFormEntity entity = null;
        List <NameValuePair> nvps = new ArrayList <NameValuePair>();
        
        // The bracketed names are percent-encoded in the form, e.g.
        // session%5Busername%5D=alice&session%5Bpassword%5D=...
        nvps.add(new BasicNameValuePair("session[username]", data.getUsername()));
        nvps.add(new BasicNameValuePair("session[password]", data.getPassword()));

        try {
        	entity = new UrlEncodedFormEntity(nvps);
        } catch (UnsupportedEncodingException e) {
            LogUtils.logError("Error while building authentication request", e);
        }

        return entity;
    }
}
