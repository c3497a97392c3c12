package com.evvivia.dordano.paperboy.search.choice;

import android.util.Xml;

import com.evvivia.dordano.paperboy.util.LogUtils;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.xmlpull.v1.XmlSerializer;

/**
 * Builds a REST query in xml format.
 */
public class ChoiceRequestBuilder {
    private static final String XML_TAG_QUERY = "query";
    private static final String XML_TAG_IMAGE_ID = "image-id";

    private final ChoiceRequestData data;

    /**
     * Creates a request builder for use with the specified data.
     *
     * @param data the data to be included in the request
     */
    public ChoiceRequestBuilder(final ChoiceRequestData data) {
        this.data = data;
    }

    /**
     * Creates a new XML formated request.
     *
     * @return An {@link HttpPut} object, that is put to the server when the "choosen item" event occurs.
     */
    public HttpPut build() {
        // Order matters: headers are set before the body is attached, and the XML is generated
        // only here, from the data's current values.
        HttpPut request = new HttpPut(data.getRequestPath());

        if (LogUtils.isDebugLog()) {
            LogUtils.logDebug("Setting session cookie and content type to search choice PUT request");
        }

        // Carries the session cookie passed in through the request data; it is sent as given, with
        // no check for null.
        request.setHeader("Cookie", data.getLoginCookie());
        request.setHeader("Content-Type", "application/xml");

        request.setEntity(buildEntity());
        return request;
    }

    /**
     * Setups the {@link HttpPut} object by calling the {@link #buildXml()} method.
     *
     * @return A {@link StringEntity} object that configured.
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
     * Setups an Xml Serializer and creates the xml string for the choice query.
     *
     * @return A string containing the xml
     */
    String buildXml() {
        String xml;
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try {
            serializer.setOutput(writer);
            // Writes an XML declaration naming UTF-8; a null standalone flag leaves the standalone
            // attribute out.
            serializer.startDocument("UTF-8", null);
            serializer.startTag("", XML_TAG_QUERY);
            {
                serializer.startTag("", XML_TAG_IMAGE_ID);
                // text() escapes markup characters such as < and &, so an image id containing them
                // still yields well-formed XML.
                serializer.text(data.getImageId());
                serializer.endTag("", XML_TAG_IMAGE_ID);
            }
            serializer.endTag("", XML_TAG_QUERY);
            serializer.endDocument();

            // Read only after endDocument(), which closes open tags and flushes the serializer;
            // reading earlier could miss buffered output.
            xml = writer.toString();
        } catch (Exception e) {
            // Any serializer failure becomes unchecked and propagates out of build(), so no
            // request is returned.
            throw new RuntimeException(e);
        }

        return xml;
    }
}
