/*
 * Checks the fallbacks of the parameter and property stores, using the app's resources under
 * Robolectric. Parameter lookups return the caller's default for an unknown name. Properties come
 * first from those saved from parsed remote XML, then from the default properties file, and last
 * from the caller's default.
 */
package com.evvivia.dordano.paperboy.store;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.Xml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/** The fallbacks of the parameters (parameters.xml) and of the properties (synced, then default_properties.xml). */
@RunWith(RobolectricTestRunner.class)
public class StoreRulesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void parameterOrDefault() {
		ParameterStore parameters = new ParameterStore(context);
		assertEquals("x", parameters.getParameterString("no_such_parameter", "x"));
		assertEquals(7, parameters.getParameterInt("no_such_parameter", 7));
		// The int lookup is expected to give the default for this name too.
		assertEquals(7, parameters.getParameterInt("app_short_name", 7));
	}

	@Test
	public void syncedPropertyThenDefaultPropertyThenDefault() throws Exception {
		// Parses a one-property document and saves it as the synced properties that new
		// PropertyStore instances read.
		XmlPullParser remote = Xml.newPullParser();
		remote.setInput(new StringReader(
				"<properties><property name=\"facebook_app_id\" value=\"synced-app\"/></properties>"));
		PropertyStore.saveSyncedProperties(context, PropertyStore.parseProperties(remote));

		PropertyStore properties = new PropertyStore(context);
		assertEquals("synced-app", properties.getPropertyString("facebook_app_id", "x"));
		// Not synced, so the value comes from the default properties file.
		assertEquals("http://service.example/works_with",
				properties.getPropertyString("WorksWithVerticalURLString", "x"));
		assertEquals("x", properties.getPropertyString("no_such_property", "x"));
	}
}
