/*
 * Builds the PUT request that uploads account settings. The account URI and login cookie come from
 * the data object, the Content-Type is set to application/xml, and the body is XML serialized from
 * the store-to-library value.
 */
package com.evvivia.dordano.paperboy.account.put;

import android.util.Xml;

import com.evvivia.dordano.paperboy.util.LogUtils;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.xmlpull.v1.XmlSerializer;

public class AccountPutRequestBuilder {

	private static final String XML_TAG_STORE_TO_LIBRARY = "store-to-library";
	private static final String XML_TAG_ACCOUNT = "account";
	private static final String XML_ATTRIBUTE_BOOLEAN = "boolean";
	private static final String XML_ATTRIBUTE_TYPE = "type";

	private final AccountPutRequestData data;

	public AccountPutRequestBuilder(AccountPutRequestData data) {
		this.data = data;
	}

	public HttpPut build() {
		HttpPut request = new HttpPut(data.getRequestPath());
		if (LogUtils.isDebugLog()) {
			LogUtils.logDebug("Setting session cookie and content type "
					+ "to account to PUT request");
		}
		request.setHeader("Cookie", data.getLoginCookie());
		request.setHeader(HTTP.CONTENT_TYPE, "application/xml");
		request.setEntity(buildEntity());
		return request;
	}

	/**
	 * When the string entity cannot be created, the error is logged and null is returned, so build
	 * then sets a null entity on the request.
	 */
	StringEntity buildEntity() {
		StringEntity entity = null;
		try {
			String xml = buildXml();
			if (LogUtils.isDebugLog()) {
				LogUtils.logDebug("Generated xml for request: " + xml);
			}
			entity = new StringEntity(xml);
		} catch (UnsupportedEncodingException e) {
			LogUtils.logError("Error while building account request", e);
		}
		return entity;
	}

	/**
	 * For a true setting, produces an XML declaration followed by <account><store-to-library
	 * type="boolean">true</store-to-library></account>; any serializer error is rethrown
	 * unchecked, so it escapes build.
	 */
	String buildXml() {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", null);
			serializer.startTag("", XML_TAG_ACCOUNT);
			serializer.startTag("", XML_TAG_STORE_TO_LIBRARY);
			serializer.attribute("", XML_ATTRIBUTE_TYPE, XML_ATTRIBUTE_BOOLEAN);
			serializer.text(data.getStoreToLibraryString());
			serializer.endTag("", XML_TAG_STORE_TO_LIBRARY);
			serializer.endTag("", XML_TAG_ACCOUNT);
			serializer.endDocument();
			return writer.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
