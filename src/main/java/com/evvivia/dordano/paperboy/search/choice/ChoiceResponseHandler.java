package com.evvivia.dordano.paperboy.search.choice;

import com.evvivia.dordano.paperboy.util.LogUtils;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.util.EntityUtils;

/**
 * This class takes care of parsing the responses returning from the server.
 */
public class ChoiceResponseHandler extends BasicResponseHandler {
    /**
     * Handles the response returning from the server.
     *
     * @param response The returned response.
     * @return If the server returns with OK response code, it returns the entity it contains.
     * @throws HttpResponseException
     * @throws IOException
     */
    @Override
    public String handleResponse(final HttpResponse response) throws HttpResponseException, IOException {
        try {
            int responseCode = response.getStatusLine().getStatusCode();
            if (LogUtils.isDebugLog()) {
                LogUtils.logDebug("HTTP response code: " + responseCode);
            }

            String body;
            // Only 200 counts as success; any other code, including other 2xx codes, takes the
            // error path.
            if (responseCode == HttpStatus.SC_OK) {
                body = super.handleResponse(response);
            } else {
                // Thrown inside the try so the catch below logs the response body along with it.
                throw new IOException("Response code was not OK");
            }
            return body;
        } catch (IOException ioex) {
            String body = "";
            try {
                // Best-effort read for the log only. If the superclass already consumed the
                // entity, this fails quietly and an empty body is logged.
                body = EntityUtils.toString(response.getEntity());
            } catch (Exception unreadable) {
                // no body, or already read: the original error is what counts
            }
            LogUtils.logError("Failed to receive response from server: " + body, ioex);
            // The original exception is rethrown unchanged, so callers see the failure.
            throw ioex;
        }
    }
}
