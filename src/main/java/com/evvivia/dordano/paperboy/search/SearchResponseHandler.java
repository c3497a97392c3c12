/*
 * Returns an HTTP response body as a string, failing with an IOException on an error status or a
 * missing body after logging the body text.
 */
package com.evvivia.dordano.paperboy.search;

import com.evvivia.dordano.paperboy.util.LogUtils;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.util.EntityUtils;

public class SearchResponseHandler extends BasicResponseHandler {

  @Override
  public String handleResponse(HttpResponse response) throws HttpResponseException, IOException {

    String responseBody;
    try {
      if (LogUtils.isDebugLog()) {
        LogUtils.logDebug("HTTP response code: " + response.getStatusLine().getStatusCode());
      }
      // BasicResponseHandler throws HttpResponseException, an IOException, for status 300 or
      // above, and returns null when there is no entity.
      responseBody = super.handleResponse(response);
      if (responseBody == null) {
        throw new IOException("Response body is missing");
      }
    } catch (IOException ioe) {
      // A failure while reading the body for the log is caught separately so the original
      // exception still propagates.
      try {
        LogUtils.logError("Failed to receive response from server: "
            + EntityUtils.toString(response.getEntity()), ioe);
      }
      catch (Exception e) {
        LogUtils.logError("Failed to receive response from server", e);
      }
      throw ioe;
    }
    return responseBody;
  }

}
