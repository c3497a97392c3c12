/*
 * Downloads the remote properties file as XML, reads it with the same parser as the bundled
 * defaults, and replaces the whole synced set in preferences. A fetch, parse or url failure is
 * only logged and leaves the earlier synced values in place.
 */
package com.evvivia.dordano.paperboy.store;

import android.app.IntentService;
import android.content.Intent;
import android.util.Xml;

import com.calbera.shortcut.unbound.PaperboyApplication;
import com.evvivia.dordano.paperboy.util.LogUtils;
import com.evvivia.dordano.paperboy.util.NetUtils;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;

/**
 * Fetches the remote properties file ({@link PaperboyApplication#PROPERTIES_FILE_URL}) on
 * its worker thread and stores its values for {@link PropertyStore}, where they take the
 * place of the default properties. Started by StartActivity and by
 * {@link StoreSyncAlarmReceiver}.
 */
public class StoreSyncService extends IntentService {

	public StoreSyncService() {
		super("StoreSyncService");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String url = PaperboyApplication.PROPERTIES_FILE_URL;
		// With no url set, the sync stops here instead of failing inside createUri.
		if (url == null || url.length() == 0) {
			LogUtils.logWarn("No properties file url, properties not synced");
			return;
		}

		// Declared outside the try so that finally can shut down its connections; it stays null if
		// the try fails before the client is made.
		DefaultHttpClient client = null;
		try {
			if (LogUtils.isDebugLog()) {
				LogUtils.logDebug("Syncing properties from " + url);
			}
			client = NetUtils.createHttpClient();
			// BasicResponseHandler throws an IOException for statuses of 300 and above, so an
			// error page is never parsed as properties.
			final String body = client.execute(new HttpGet(NetUtils.createUri(url)),
					new BasicResponseHandler());

			final XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(body));
			final Map<String, String> properties = PropertyStore.parseProperties(parser);

			// The save clears the old values first, so a property left out of the remote file
			// falls back to its default.
			if (PropertyStore.saveSyncedProperties(this, properties)) {
				LogUtils.logInfo("Synced " + properties.size() + " properties");
			} else {
				LogUtils.logWarn("Could not store the synced properties");
			}
		} catch (IOException e) {
			LogUtils.logError("Could not fetch the properties file " + url, e);
		} catch (XmlPullParserException e) {
			LogUtils.logError("Malformed properties file " + url, e);
		} catch (IllegalArgumentException e) {
			LogUtils.logError("Bad properties file url " + url, e);
		} finally {
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
		}
	}
}
