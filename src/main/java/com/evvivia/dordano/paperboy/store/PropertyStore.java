package com.evvivia.dordano.paperboy.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;

import com.calbera.shortcut.unbound.R;
import com.evvivia.dordano.paperboy.util.LogUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's properties: the ones synced from the remote properties file by
 * {@link StoreSyncService} first, then the defaults of res/xml/default_properties.xml.
 * Both files have the same form:
 * <pre>
 * &lt;properties&gt;
 *     &lt;property name="WorksWithVerticalURLString" value="http://..."/&gt;
 *     ...
 * &lt;/properties&gt;
 * </pre>
 */
public class PropertyStore {

	/** Preferences file holding the synced remote properties, by name. */
	static final String SYNCED_PROPERTIES_PREFS = "synced_properties";

	private static final String TAG_PROPERTY = "property";
	private static final String ATTRIBUTE_NAME = "name";
	private static final String ATTRIBUTE_VALUE = "value";

	private final SharedPreferences syncedProperties;
	private final Map<String, String> defaultProperties;

	public PropertyStore(final Context context) {
		syncedProperties = context.getSharedPreferences(SYNCED_PROPERTIES_PREFS, Context.MODE_PRIVATE);
		defaultProperties = readDefaultProperties(context);
	}

	/**
	 * @return the synced value of the named property, else its default value, else
	 *         defaultValue
	 */
	public String getPropertyString(final String name, final String defaultValue) {
		String value = syncedProperties.getString(name, null);
		if (value == null) {
			value = defaultProperties.get(name);
		}
		return value != null ? value : defaultValue;
	}

	/**
	 * Reads a properties document: the value of each {@code property} element by its name.
	 *
	 * @param parser a parser at the start of the document
	 */
	static Map<String, String> parseProperties(final XmlPullParser parser)
			throws XmlPullParserException, IOException {
		return parseNamedValues(parser, TAG_PROPERTY);
	}

	/**
	 * Reads the name and value attributes of each element of the given name: the form of
	 * the properties files and of parameters.xml.
	 */
	static Map<String, String> parseNamedValues(final XmlPullParser parser, final String element)
			throws XmlPullParserException, IOException {
		final Map<String, String> values = new HashMap<String, String>();
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG && element.equals(parser.getName())) {
				final String name = parser.getAttributeValue(null, ATTRIBUTE_NAME);
				final String value = parser.getAttributeValue(null, ATTRIBUTE_VALUE);
				if (name != null && value != null) {
					values.put(name, value);
				}
			}
			eventType = parser.next();
		}
		return values;
	}

	/**
	 * Replaces the synced properties with the given ones.
	 *
	 * @return whether they were written
	 */
	static boolean saveSyncedProperties(final Context context, final Map<String, String> properties) {
		final SharedPreferences.Editor editor =
				context.getSharedPreferences(SYNCED_PROPERTIES_PREFS, Context.MODE_PRIVATE).edit();
		editor.clear();
		for (Map.Entry<String, String> property : properties.entrySet()) {
			editor.putString(property.getKey(), property.getValue());
		}
		return editor.commit();
	}

	private static Map<String, String> readDefaultProperties(final Context context) {
		final XmlResourceParser parser = context.getResources().getXml(R.xml.default_properties);
		try {
			return parseProperties(parser);
		} catch (XmlPullParserException e) {
			LogUtils.logError("Malformed default_properties.xml", e);
		} catch (IOException e) {
			LogUtils.logError("Could not read default_properties.xml", e);
		} finally {
			parser.close();
		}
		return new HashMap<String, String>();
	}
}
