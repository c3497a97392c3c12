package com.evvivia.dordano.paperboy.store;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.calbera.shortcut.unbound.R;
import com.evvivia.dordano.paperboy.util.LogUtils;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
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

	private final Map<String, String> parameters;

	public ParameterStore(final Context context) {
		final XmlResourceParser parser = context.getResources().getXml(R.xml.parameters);
		try {
			parameters = PropertyStore.parseNamedValues(parser, "parameter");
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
