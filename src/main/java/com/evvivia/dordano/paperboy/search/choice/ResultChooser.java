/*
 * Sends the user's chosen image id to the choice endpoint as an XML PUT, using the login cookie
 * kept in default shared preferences. The response body is discarded: any non-OK status or
 * transport error is logged and turns the result into false.
 */
package com.evvivia.dordano.paperboy.search.choice;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evvivia.dordano.paperboy.util.LogUtils;
import com.evvivia.dordano.paperboy.util.NetUtils;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Constructs a request, choose the session cookie to send with it and sends it.
 */
public class ResultChooser {
    public ResultChooser() {
    }

    /**
     * Sends the chosen item to the server.
     *
     * @param context The application context
     * @return If the request was successful.
     */
    public boolean chooseSearchResultItem(Context context, String uuid, String imageId) {
        boolean success = true;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Null when no cookie has been stored, and passed on as it is.
        String loginCookie = sp.getString("login_cookie", null);

        ChoiceRequestData data = new ChoiceRequestData(loginCookie, uuid, imageId);
        ChoiceRequestBuilder builder = new ChoiceRequestBuilder(data);

        HttpPut request = builder.build();

        // Declared outside the try so the finally block can reach it; it stays null if creating
        // the client throws.
        DefaultHttpClient client = null;

        try {
            if (LogUtils.isDebugLog()) {
                LogUtils.logDebug("Sending request to " + request.getURI().toString());
            }

            client = NetUtils.createHttpClient();
            client.execute(request, new ChoiceResponseHandler());
        } catch (ClientProtocolException e) {
            // Caught before IOException, which it extends, so protocol errors get their own log
            // message.
            LogUtils.logError("Failed to send an HTTP request", e);
            success = false;
        } catch (IOException e) {
            // Also reached when ChoiceResponseHandler rejects a status other than 200.
            LogUtils.logError("IO exception while sending HTTP request and parsing response", e);
            success = false;
        } finally {
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }

        return success;
    }
}
