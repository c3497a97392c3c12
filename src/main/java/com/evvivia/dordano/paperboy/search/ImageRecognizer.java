package com.evvivia.dordano.paperboy.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Xml;

import com.calbera.shortcut.unbound.PaperboyApplication;
import com.calbera.shortcut.unbound.R;
import com.dordano.livescanner.sdk.recognizers.Recognizer;
import com.evvivia.dordano.paperboy.LogInActivity;
import com.evvivia.dordano.paperboy.util.LogUtils;
import com.evvivia.dordano.paperboy.util.NetUtils;
import com.evvivia.dordano.paperboy.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Date;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Sends the picture of a {@link Search} to the recognition service and fills the search with
 * the answer. It is also the live scanner's server {@link Recognizer}.
 *
 * <p>Request: {@code POST QUERY_SERVER_URL/QUERY_PATH}, {@code multipart/form-data} with a part
 * {@code image} (file {@code image.jpg}, {@code image/jpeg}) and, when the search has a
 * location, parts {@code latitude} and {@code longitude} (decimal degrees). Headers:
 * {@code User-Agent} ({@link Utils#getUserAgent}) and a {@code Cookie} header with the login
 * cookie ({@code name=value} as LogInActivity keeps it) when logged in and the device-id
 * cookie {@code dordano_device_id} once the service has set one in a reply.
 *
 * <p>Reply: status 200, XML in UTF-8:
 * <pre>
 * &lt;result uuid="QUERY-UUID" recognized="true|false"&gt;
 *   &lt;title/&gt; &lt;detail/&gt; &lt;url/&gt;             one match: its title, detail line, result page
 *   &lt;section medium-type="Book"&gt;        several matches: a section per medium type
 *     &lt;item image-id="ID" hidden="true|false"&gt;
 *       &lt;title/&gt; &lt;detail/&gt; &lt;detail2/&gt; &lt;image-url/&gt; &lt;result-url/&gt;
 *     &lt;/item&gt; ...
 *   &lt;/section&gt; ...
 * &lt;/result&gt;
 * </pre>
 * The uuid names the query for the choice PUT (ResultChooser), which sends an item's image-id
 * back. A medium type is a name with a {@code <name>MediumTypeSectionName} string (Book, Wine,
 * Ad, Movie...). {@code hidden="true"}: a weaker match, listed after "show all results". No
 * match: {@code recognized="false"} and nothing inside. Missing elements are left unset.
 */
public class ImageRecognizer implements Recognizer {

    private final Object requestLock = new Object();
    private HttpPost request;
    private Location location;

    /** Where the frames given to {@link #recognize} are taken, sent with them; may be null. */
    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Recognizes a camera preview frame (NV21, full-range YCbCr): makes it a JPEG and queries
     * with the application as context. The frame is converted here because YuvImage's native
     * encoder is missing under Robolectric, the app's host.
     *
     * @return the filled search, not stored anywhere yet
     */
    @Override
    public Search recognize(byte[] nv21, int width, int height) throws IOException {
        int[] argb = new int[width * height];
        for (int i = 0; i < argb.length; i++) {
            int y = nv21[i] & 255, uv = argb.length + i / width / 2 * width + (i % width & ~1);
            int v = (nv21[uv] & 255) - 128, u = (nv21[uv + 1] & 255) - 128;
            argb[i] = 0xff000000 | clamp(y + (1436 * v >> 10)) << 16
                    | clamp(y - (352 * u + 731 * v >> 10)) << 8 | clamp(y + (1815 * u >> 10));
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG,
                PaperboyApplication.UPLOADED_JPG_QUALITY, jpeg);
        Context context = PaperboyApplication.getApplication();
        Search search = new Search(context.getString(R.string.image_not_sent), jpeg.toByteArray(), new Date(), true);
        if (location != null) {
            search.setLatitude(location.getLatitude());
            search.setLongitude(location.getLongitude());
        }
        return query(context, search);
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : value > 255 ? 255 : value;
    }

    /**
     * Sends the search's picture and fills the search with the reply.
     *
     * @return the same search
     * @throws IOException when the service can't be reached, answers an error or an unreadable
     *     reply, or the request is cancelled; the search is left as it was
     */
    public Search query(Context context, Search search) throws IOException {
        HttpPost post = new HttpPost(NetUtils.createUri(
                PaperboyApplication.QUERY_SERVER_URL + "/" + PaperboyApplication.QUERY_PATH));
        post.setHeader("User-Agent", Utils.getUserAgent(context));
        String cookies = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(LogInActivity.LOGIN_COOKIE, null);
        BasicClientCookie deviceId = Utils.getDordanoDeviceIdCookie(context);
        if (deviceId != null) {
            String cookie = deviceId.getName() + "=" + deviceId.getValue();
            cookies = cookies == null ? cookie : cookies + "; " + cookie;
        }
        if (cookies != null) {
            post.setHeader("Cookie", cookies);
        }
        String boundary = UUID.randomUUID().toString();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (search.getLatitude() != 0 || search.getLongitude() != 0) {
            part(body, boundary, "latitude\"", String.valueOf(search.getLatitude()).getBytes("UTF-8"));
            part(body, boundary, "longitude\"", String.valueOf(search.getLongitude()).getBytes("UTF-8"));
        }
        part(body, boundary, "image\"; filename=\"image.jpg\"\r\nContent-Type: image/jpeg", search.getImage());
        body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        ByteArrayEntity entity = new ByteArrayEntity(body.toByteArray());
        entity.setContentType("multipart/form-data; boundary=" + boundary);
        post.setEntity(entity);

        synchronized (requestLock) {
            request = post;
        }
        DefaultHttpClient client = NetUtils.createHttpClient();
        Search reply;
        try {
            if (LogUtils.isDebugLog()) {
                LogUtils.logDebug("Sending picture to " + post.getURI());
            }
            String xml = client.execute(post, new SearchResponseHandler());
            Utils.storeDordanoDeviceIdCookie(client, context);
            if (LogUtils.isDebugLog()) {
                LogUtils.logDebug("Response: " + xml);
            }
            reply = parse(xml);
        } catch (XmlPullParserException e) {
            throw new IOException("Unreadable reply from the service", e);
        } finally {
            synchronized (requestLock) {
                request = null;
            }
            client.getConnectionManager().shutdown();
        }

        search.setUuid(reply.getUuid());
        search.setRecognized(reply.isRecognized());
        search.setTitle(!reply.isRecognized() ? context.getString(R.string.image_not_recognized_title)
                : reply.hasSections() ? context.getString(R.string.multiple_matches) : reply.getTitle());
        search.setDetail(reply.getDetail());
        search.setUrl(reply.getUrl());
        search.setSections(reply.getSections());
        search.setPending(false);
        return search;
    }

    /** Aborts the request in flight, if any: its query then throws an IOException. */
    public void cancelRequest() {
        synchronized (requestLock) {
            if (request != null) {
                request.abort();
            }
        }
    }

    /** Writes a multipart part; nameAndMore is the rest of the headers after {@code name="}. */
    private static void part(ByteArrayOutputStream body, String boundary, String nameAndMore,
            byte[] content) throws IOException {
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + nameAndMore
                + "\r\n\r\n").getBytes("UTF-8"));
        body.write(content);
        body.write("\r\n".getBytes("UTF-8"));
    }

    /** Reads the reply described in the class comment. */
    static Search parse(String xml) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        Search search = new Search();
        SearchResultSection section = null;
        SearchResultItem item = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String tag = parser.getName();
            if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                item = null;
            } else if (event != XmlPullParser.START_TAG) {
                continue;
            } else if ("result".equals(tag)) {
                search.setUuid(parser.getAttributeValue(null, "uuid"));
                search.setRecognized("true".equals(parser.getAttributeValue(null, "recognized")));
            } else if ("section".equals(tag)) {
                section = new SearchResultSection();
                section.setHeader(parser.getAttributeValue(null, "medium-type"));
                search.addSection(section);
            } else if ("item".equals(tag) && section != null) {
                item = new SearchResultItem();
                item.setImageId(parser.getAttributeValue(null, "image-id"));
                item.setHidden("true".equals(parser.getAttributeValue(null, "hidden")));
                section.addItem(item);
            } else if (item != null) {
                String text = parser.nextText();
                if ("title".equals(tag)) {
                    item.setTitle(text);
                } else if ("detail".equals(tag)) {
                    item.setDetail(text);
                } else if ("detail2".equals(tag)) {
                    item.setDetail2(text);
                } else if ("image-url".equals(tag)) {
                    item.setImageUrl(text);
                } else if ("result-url".equals(tag)) {
                    item.setResultUrl(text);
                }
            } else if ("title".equals(tag)) {
                search.setTitle(parser.nextText());
            } else if ("detail".equals(tag)) {
                search.setDetail(parser.nextText());
            } else if ("url".equals(tag)) {
                search.setUrl(parser.nextText());
            }
        }
        return search;
    }
}
