package com.evvivia.dordano.paperboy.store;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.calbera.shortcut.unbound.R;
import com.evvivia.dordano.paperboy.util.LogUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's fixed parameters, read from res/xml/parameters.xml:
 * <pre>
 * &lt;parameters&gt;
 *     &lt;parameter name="app_short_name" value="Unbound"/&gt;
 *     ...
 * &lt;/parameters&gt;
 * </pre>
 * Used while the application starts, before the log tag is known.
 */
public class ParameterStore {

	private static final String TAG_PARAMETER = "parameter";
	private static final String ATTRIBUTE_NAME = "name";
	private static final String ATTRIBUTE_VALUE = "value";

	private final Map<String, String> parameters = new HashMap<String, String>();

	public ParameterStore(final Context context) {
		final XmlResourceParser parser = context.getResources().getXml(R.xml.parameters);
		try {
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG && TAG_PARAMETER.equals(parser.getName())) {
					final String name = parser.getAttributeValue(null, ATTRIBUTE_NAME);
					if (name != null) {
						parameters.put(name, parser.getAttributeValue(null, ATTRIBUTE_VALUE));
					}
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			throw new RuntimeException("Malformed parameters.xml", e);
		} catch (IOException e) {
			throw new RuntimeException("Could not read parameters.xml", e);
		} finally {
			parser.close();
		}
	}

	/**
	 * @return the value of the named parameter, or defaultValue if there is none
	 */
	public String getParameterString(final String name, final String defaultValue) {
		final String value = parameters.get(name);
		return value != null ? value : defaultValue;
	}

	/**
	 * @return the integer value of the named parameter, or defaultValue if there is none
	 *         or it is not a number
	 */
	public int getParameterInt(final String name, final int defaultValue) {
		final String value = parameters.get(name);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			LogUtils.logWarn("Parameter " + name + " is not a number: " + value, e);
			return defaultValue;
		}
	}
}
