package servicestub;

import com.calbera.shortcut.unbound.PaperboyApplication;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ContentHandler;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * A stand-in for the service the app talks to (service.example), which can't be had here. It is
 * not app code: it runs on the JVM, in a test's process or alone, and does the service's work
 * from its own small data: two users, their account settings, a catalogue of five printed items
 * whose reference pictures it draws at start, the properties file, result pages and two files.
 *
 * <pre>
 * POST /session             form session[username], session[password]: 201, Location and the
 *                           session cookie (after the device-id cookie, as /queries sets it when
 *                           missing); a wrong password: 422
 * GET|PUT /account          the session user's account settings (XML); no session: 401
 * POST /queries             recognition; request and reply as the app's ImageRecognizer says
 * PUT /queries/UUID.xml     &lt;query&gt;&lt;image-id&gt;ID&lt;/image-id&gt;&lt;/query&gt;: the choice, recorded;
 *                           unknown uuid: 404; an id that was not a match: 422
 * GET /shortcut/ID          an item's result page;  GET /images/ID.jpg  its picture
 * GET /files/leaflet.pdf, /files/poster.jpg   files, with Range support
 * GET /properties.xml       the remote properties;  GET /works-with, /password-recovery  pages
 * </pre>
 * A photo matches an item when their 16x16 grey thumbnails differ by less than
 * {@link #THRESHOLD} on average, in any of four quarter turns. The two books look alike, as do
 * the movie poster and its ad; the wine label looks like nothing else.
 *
 * <p>Alone: {@code java -cp target/test-classes servicestub.ServiceStub [port]} (default 8080).
 */
public class ServiceStub {

    public static final String SESSION_COOKIE_NAME = "_session_id";
    public static final String DEVICE_ID_COOKIE_NAME = "dordano_device_id";
    public static final String USER = "reader", PASSWORD = "paperboy";
    public static final String COLLECTOR = "collector", COLLECTOR_PASSWORD = "secret";
    public static final String WINE = "wine-rosso", BOOK = "book-tides",
            BOOK_PAPERBACK = "book-tides-paperback", MOVIE = "movie-orbit", AD = "ad-orbit";
    public static final String PDF_FILE = "leaflet.pdf", IMAGE_FILE = "poster.jpg";
    /** Largest mean thumbnail difference (grey levels 0-255) that still counts as a match. */
    public static final int THRESHOLD = 24;

    /** A catalogue item. */
    public static final class Item {
        public final String id, title, detail, mediumType;
        final byte[] jpeg;
        final int[] thumb;

        Item(String id, String title, String detail, String mediumType, BufferedImage picture) {
            this.id = id;
            this.title = title;
            this.detail = detail;
            this.mediumType = mediumType;
            this.jpeg = jpeg(picture);
            this.thumb = thumb(picture);
        }
    }

    /** A recognition request as received. */
    public static final class Query {
        public final String uuid = UUID.randomUUID().toString(), latitude;
        /** Ids of the matching items, closest first. */
        public final List<String> matches = new ArrayList<>();

        Query(String latitude) {
            this.latitude = latitude;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final String sessionCookieName;
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, Boolean> storeToLibrary = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, Item> catalogue = new LinkedHashMap<>();
    private final Map<String, Query> queries = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, String> choices = Collections.synchronizedMap(new LinkedHashMap<>());
    private final byte[] pdf = pdf("Leaflet of the stand-in service");
    private final byte[] unknownJpeg;

    static {
        // On Android, URLConnection.getContent() of an image (the items' pictures) is the response
        // stream, which the app decodes; the JVM hosting the app would give an AWT image source.
        try {
            URLConnection.setContentHandlerFactory(type -> !type.startsWith("image/") ? null : new ContentHandler() {
                @Override
                public Object getContent(URLConnection connection) throws IOException {
                    return connection.getInputStream();
                }
            });
        } catch (Error alreadySet) {
            // by this class in an earlier sandbox of the same JVM
        }
    }

    /** Starts on 127.0.0.1, on a free port, with the session cookie {@value #SESSION_COOKIE_NAME}. */
    public ServiceStub() throws IOException {
        this(0, SESSION_COOKIE_NAME);
    }

    /** Starts on 127.0.0.1:port (0: a free one), naming the session cookie as given. */
    public ServiceStub(int port, String sessionCookieName) throws IOException {
        this.sessionCookieName = sessionCookieName;
        passwords.put(USER, PASSWORD);
        passwords.put(COLLECTOR, COLLECTOR_PASSWORD);
        storeToLibrary.put(USER, false);
        storeToLibrary.put(COLLECTOR, true);
        for (Item item : Arrays.asList(
                new Item(WINE, "Rosso di Collina 2019", "Red wine, Tuscany", "Wine", draw(0xF0E6C8,
                        new int[] {0x460A19, 0, 90, 120, 60, 180}, new int[] {0x460A19, 0, 108, 30, 24, 100},
                        new int[] {0xFFFFFF, 0, 98, 190, 44, 60})),
                new Item(BOOK, "The Quiet Tides", "Novel by Mara Lind, hardcover", "Book", book(false)),
                new Item(BOOK_PAPERBACK, "The Quiet Tides (paperback)", "Novel by Mara Lind", "Book", book(true)),
                new Item(MOVIE, "Orbit", "Movie poster, in cinemas now", "Movie", orbit(false)),
                new Item(AD, "Orbit - see it first", "Magazine ad for the movie", "Ad", orbit(true)))) {
            catalogue.put(item.id, item);
        }
        BufferedImage unknown = draw(0); // like nothing in the catalogue: a grey gradient
        Graphics2D g = unknown.createGraphics();
        g.setPaint(new GradientPaint(0, 0, Color.DARK_GRAY, 240, 320, Color.LIGHT_GRAY));
        g.fillRect(0, 0, 240, 320);
        unknownJpeg = jpeg(unknown);

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "service-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ServiceStub stub = new ServiceStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                SESSION_COOKIE_NAME);
        System.out.println("Service stand-in at " + stub.baseUrl() + " (users " + USER + "/" + PASSWORD
                + ", " + COLLECTOR + "/" + COLLECTOR_PASSWORD + "); query_path and choose_query_path: queries,"
                + " session, account, shortcut and properties: /session /account /shortcut /properties.xml");
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Points the running app's server fields (parameters.xml's *_url, *_path, shortcut_server) here. */
    public void pointAppAtMe() {
        PaperboyApplication.QUERY_SERVER_URL = baseUrl();
        PaperboyApplication.QUERY_PATH = "queries";
        PaperboyApplication.CHOOSE_QUERY_PATH = "queries";
        PaperboyApplication.SESSION_SERVER_URL = baseUrl() + "/session";
        PaperboyApplication.ACCOUNT_SERVER_URL = baseUrl() + "/account";
        PaperboyApplication.SHORTCUT_SERVER = baseUrl() + "/shortcut";
        PaperboyApplication.PROPERTIES_FILE_URL = baseUrl() + "/properties.xml";
        PaperboyApplication.SESSION_COOKIE_NAME = sessionCookieName;
    }

    public Item item(String id) {
        return catalogue.get(id);
    }

    /** A photo of the item: its reference picture as JPEG. */
    public byte[] itemJpeg(String id) {
        return catalogue.get(id).jpeg.clone();
    }

    /** A photo of nothing in the catalogue. */
    public byte[] unknownJpeg() {
        return unknownJpeg.clone();
    }

    /** A JPEG as a camera preview frame of the given size: NV21, full-range YCbCr as cameras give. */
    public static byte[] nv21(byte[] jpeg, int width, int height) throws IOException {
        BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = frame.createGraphics();
        g.drawImage(ImageIO.read(new ByteArrayInputStream(jpeg)), 0, 0, width, height, null);
        byte[] out = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = frame.getRGB(x, y), r = p >> 16 & 255, gr = p >> 8 & 255, b = p & 255;
                int uv = width * height + y / 2 * width + x / 2 * 2;
                out[y * width + x] = (byte) (77 * r + 150 * gr + 29 * b >> 8);
                out[uv] = (byte) ((128 * r - 107 * gr - 21 * b >> 8) + 128);     // V
                out[uv + 1] = (byte) ((-43 * r - 85 * gr + 128 * b >> 8) + 128); // U
            }
        }
        return out;
    }

    /** Recognition requests received, oldest first. */
    public List<Query> queries() {
        synchronized (queries) {
            return new ArrayList<>(queries.values());
        }
    }

    /** Choices received: query uuid to chosen image id. */
    public Map<String, String> choices() {
        synchronized (choices) {
            return new LinkedHashMap<>(choices);
        }
    }

    /** A user's "store to library" account setting. */
    public boolean storeToLibrary(String user) {
        return storeToLibrary.get(user);
    }

    /** The remote properties file's values. */
    public Map<String, String> properties() {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("WorksWithVerticalURLString", baseUrl() + "/works-with");
        p.put("AccountRecoveryURLString", baseUrl() + "/password-recovery");
        p.put("support_email_address", "help@stub.service.example");
        p.put("facebook_app_id", "stub-facebook-app");
        return p;
    }

    /** {@link #PDF_FILE} or {@link #IMAGE_FILE}; null for others. */
    public byte[] file(String name) {
        return PDF_FILE.equals(name) ? pdf.clone() : IMAGE_FILE.equals(name) ? itemJpeg(MOVIE) : null;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod(), id;
            Matcher choice = Pattern.compile("/queries/([^/]+)\\.xml").matcher(path);
            if (path.equals("/session") && method.equals("POST")) {
                login(ex);
            } else if (path.equals("/account")) {
                account(ex);
            } else if (path.equals("/queries") && method.equals("POST")) {
                recognize(ex);
            } else if (choice.matches() && method.equals("PUT")) {
                choose(ex, choice.group(1));
            } else if (path.startsWith("/shortcut/") && item(id = path.substring(10)) != null) {
                send(ex, 200, "text/html", resultPage(ex, item(id)));
            } else if (path.startsWith("/images/") && item(id = path.substring(8).replace(".jpg", "")) != null) {
                send(ex, 200, "image/jpeg", item(id).jpeg);
            } else if (path.startsWith("/files/") && file(id = path.substring(7)) != null) {
                sendFile(ex, file(id), id.endsWith(".pdf") ? "application/pdf" : "image/jpeg");
            } else if (path.equals("/properties.xml")) {
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<properties>\n");
                for (Map.Entry<String, String> e : properties().entrySet()) {
                    xml.append("  <property name=\"").append(e.getKey()).append("\" value=\"")
                            .append(esc(e.getValue())).append("\"/>\n");
                }
                send(ex, 200, "application/xml", xml.append("</properties>\n").toString());
            } else if (path.equals("/works-with")) {
                send(ex, 200, "text/html", page("Works with", "Books, wine labels, movie posters and ads."));
            } else if (path.equals("/password-recovery")) {
                send(ex, 200, "text/html", page("Forgot your password?", "Write to help@stub.service.example."));
            } else {
                send(ex, 404, "text/plain", "Not found: " + method + " " + path);
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", "Stand-in failed: " + e);
        } finally {
            ex.close();
        }
    }

    private void login(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : text(ex).split("&")) {
            String[] nv = pair.split("=", 2);
            form.put(URLDecoder.decode(nv[0], "UTF-8"), nv.length > 1 ? URLDecoder.decode(nv[1], "UTF-8") : "");
        }
        String user = form.get("session[username]"), password = form.get("session[password]");
        if (password == null || !password.equals(passwords.get(user))) {
            send(ex, 422, "application/xml", "<errors><error>Invalid username or password</error></errors>");
        } else {
            String token = UUID.randomUUID().toString().replace("-", "");
            sessions.put(token, user);
            ex.getResponseHeaders().add("Location", base(ex) + "/account");
            setDeviceIdIfMissing(ex);
            ex.getResponseHeaders().add("Set-Cookie", sessionCookieName + "=" + token + "; Path=/; HttpOnly");
            send(ex, 201, "application/xml", "<session><username>" + esc(user) + "</username></session>");
        }
    }

    private void account(HttpExchange ex) throws IOException {
        String user = user(ex);
        Matcher put = Pattern.compile("<store-to-library[^>]*>\\s*(true|false)\\s*</store-to-library>")
                .matcher(ex.getRequestMethod().equals("PUT") ? text(ex) : "");
        if (user == null) {
            send(ex, 401, "text/plain", "Log in first");
        } else if (ex.getRequestMethod().equals("PUT") && !put.find()) {
            send(ex, 422, "text/plain", "store-to-library missing");
        } else {
            if (ex.getRequestMethod().equals("PUT")) {
                storeToLibrary.put(user, Boolean.parseBoolean(put.group(1)));
            }
            send(ex, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<account><username>"
                    + esc(user) + "</username><store-to-library type=\"boolean\">" + storeToLibrary.get(user)
                    + "</store-to-library></account>\n");
        }
    }

    private void recognize(HttpExchange ex) throws IOException {
        Map<String, String> parts = multipart(ex);
        BufferedImage photo = parts.containsKey("image") ? ImageIO.read(new ByteArrayInputStream(
                parts.get("image").getBytes(StandardCharsets.ISO_8859_1))) : null;
        if (photo == null) {
            send(ex, 400, "text/plain", "The part 'image' must hold a JPEG");
            return;
        }
        int[] thumb = thumb(photo);
        Map<Item, Integer> distances = new HashMap<>();
        List<Item> matches = new ArrayList<>();
        for (Item item : catalogue.values()) {
            distances.put(item, distance(thumb, item.thumb));
            if (distances.get(item) < THRESHOLD) {
                matches.add(item);
            }
        }
        matches.sort((a, b) -> distances.get(a) - distances.get(b));

        setDeviceIdIfMissing(ex);
        Query query = new Query(parts.get("latitude"));
        for (Item item : matches) {
            query.matches.add(item.id);
        }
        queries.put(query.uuid, query);

        String base = base(ex);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result uuid=\"")
                .append(query.uuid).append("\" recognized=\"").append(!matches.isEmpty()).append("\">\n");
        if (matches.size() == 1) {
            Item item = matches.get(0);
            xml.append("  <title>").append(esc(item.title)).append("</title>\n  <detail>").append(esc(item.detail))
                    .append("</detail>\n  <url>").append(base).append("/shortcut/").append(item.id).append("</url>\n");
        } else if (matches.size() > 1) {
            // A section per medium type, in order of their best match. The closest item of a
            // section shows; the others are weaker matches, hidden until "show all".
            Map<String, StringBuilder> sections = new LinkedHashMap<>();
            for (Item item : matches) {
                boolean hidden = sections.containsKey(item.mediumType);
                sections.computeIfAbsent(item.mediumType, k -> new StringBuilder())
                        .append("    <item image-id=\"").append(item.id).append("\" hidden=\"").append(hidden)
                        .append("\">\n      <title>").append(esc(item.title)).append("</title>\n      <detail>")
                        .append(esc(item.detail)).append("</detail>\n      <detail2>")
                        .append(100 - distances.get(item) * 100 / 255).append("% alike</detail2>\n")
                        .append("      <image-url>").append(base).append("/images/").append(item.id)
                        .append(".jpg</image-url>\n      <result-url>").append(base).append("/shortcut/")
                        .append(item.id).append("</result-url>\n    </item>\n");
            }
            for (Map.Entry<String, StringBuilder> e : sections.entrySet()) {
                xml.append("  <section medium-type=\"").append(e.getKey()).append("\">\n")
                        .append(e.getValue()).append("  </section>\n");
            }
        }
        send(ex, 200, "application/xml", xml.append("</result>\n").toString());
    }

    private void choose(HttpExchange ex, String uuid) throws IOException {
        Query query = queries.get(uuid);
        Matcher m = Pattern.compile("<image-id>\\s*([^<\\s]+)\\s*</image-id>").matcher(text(ex));
        if (query == null) {
            send(ex, 404, "text/plain", "No query " + uuid);
        } else if (!m.find() || !query.matches.contains(m.group(1))) {
            send(ex, 422, "text/plain", "image-id is not one of the query's matches");
        } else {
            choices.put(uuid, m.group(1));
            send(ex, 200, "application/xml", "<query uuid=\"" + uuid + "\"><image-id>" + m.group(1)
                    + "</image-id></query>");
        }
    }

    private String resultPage(HttpExchange ex, Item item) {
        String base = base(ex), url = base + "/shortcut/" + item.id, user = user(ex);
        return page(esc(item.title), esc(item.detail) + "</p><img src=\"/images/" + item.id + ".jpg\">"
                + (user == null ? "" : "<p>Signed in as " + esc(user))
                + "<p><a href=\"javascript:Android.openImageOrPDF('" + base + "/files/" + PDF_FILE
                + "')\">Leaflet</a> <a href=\"javascript:Android.openImageOrPDF('" + base + "/files/"
                + IMAGE_FILE + "')\">Poster</a> <a href=\"javascript:Android.openUrlInBrowser('" + base
                + "/works-with')\">Works with</a><p><a href=\"copy:\">Copy</a> <a href=\"facebook:\">Share</a> "
                + "<a href=\"sms:?body=" + url + "\">SMS</a> <a href=\"twitter:?status=" + url + "\">Tweet</a> "
                + "<a href=\"mailto:?body=" + url + "\">Mail</a> <a href=\"tel:+15550100\">Call</a>");
    }

    private static String page(String title, String html) {
        return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>"
                + html + "</p></body></html>\n";
    }

    /** Sends a file, or the bytes a Range header "bytes=start-[end]" asks for. */
    private void sendFile(HttpExchange ex, byte[] data, String type) throws IOException {
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(
                String.valueOf(ex.getRequestHeaders().getFirst("Range")));
        ex.getResponseHeaders().add("Accept-Ranges", "bytes");
        if (!m.matches()) {
            send(ex, 200, type, data);
            return;
        }
        int start = Integer.parseInt(m.group(1)), last = data.length - 1;
        int end = m.group(2).isEmpty() ? last : Math.min(last, Integer.parseInt(m.group(2)));
        if (start > end) {
            ex.getResponseHeaders().add("Content-Range", "bytes */" + data.length);
            send(ex, 416, type, new byte[0]);
        } else {
            ex.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
            send(ex, 206, type, Arrays.copyOfRange(data, start, end + 1));
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean empty = body.length == 0 || ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            ex.getResponseBody().write(body);
        }
    }

    private static String base(HttpExchange ex) {
        return "http://" + ex.getRequestHeaders().getFirst("Host");
    }

    /** Sets the device-id cookie on a device that has none yet. */
    private static void setDeviceIdIfMissing(HttpExchange ex) {
        if (!cookies(ex).containsKey(DEVICE_ID_COOKIE_NAME)) {
            ex.getResponseHeaders().add("Set-Cookie", DEVICE_ID_COOKIE_NAME + "=" + UUID.randomUUID() + "; Path=/");
        }
    }

    private String user(HttpExchange ex) {
        return sessions.get(String.valueOf(cookies(ex).get(sessionCookieName)));
    }

    /** The request body as ISO-8859-1 text: one char per byte, so binary parts survive. */
    private static String body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static String text(HttpExchange ex) throws IOException {
        return new String(body(ex).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    private static Map<String, String> cookies(HttpExchange ex) {
        Map<String, String> cookies = new HashMap<>();
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList())) {
            for (String pair : header.split(";")) {
                String[] nv = pair.trim().split("=", 2);
                cookies.put(nv[0], nv.length > 1 ? nv[1] : "");
            }
        }
        return cookies;
    }

    /** The parts of a multipart/form-data body by name, as ISO-8859-1 text (see {@link #body}). */
    private static Map<String, String> multipart(HttpExchange ex) throws IOException {
        Map<String, String> parts = new HashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(
                String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        if (b.find()) {
            for (String part : ("\r\n" + body(ex)).split(Pattern.quote("\r\n--" + b.group(1)))) {
                Matcher m = Pattern.compile("(?s)[; ]name=\"([^\"]*)\".*?\r\n\r\n(.*)").matcher(part);
                if (m.find()) {
                    parts.put(m.group(1), m.group(2));
                }
            }
        }
        return parts;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    // ---- Pictures ----

    /** 16x16 grey levels, each the mean of its cell of the picture. */
    static int[] thumb(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        int[] rgb = img.getRGB(0, 0, w, h, null, 0, w), thumb = new int[256], count = new int[256];
        long[] sum = new long[256];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = rgb[y * w + x], cell = y * 16 / h * 16 + x * 16 / w;
                sum[cell] += (299 * (p >> 16 & 255) + 587 * (p >> 8 & 255) + 114 * (p & 255)) / 1000;
                count[cell]++;
            }
        }
        for (int i = 0; i < 256; i++) {
            thumb[i] = (int) (sum[i] / Math.max(1, count[i]));
        }
        return thumb;
    }

    /** Mean difference of two thumbnails, the least over the four quarter turns of the second. */
    static int distance(int[] a, int[] b) {
        int best = Integer.MAX_VALUE;
        for (int turn = 0; turn < 4; turn++) {
            int sum = 0;
            int[] turned = new int[256];
            for (int i = 0; i < 256; i++) {
                sum += Math.abs(a[i] - b[i]);
                turned[i] = b[(15 - i % 16) * 16 + i / 16];
            }
            best = Math.min(best, sum / 256);
            b = turned;
        }
        return best;
    }

    static byte[] jpeg(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A 240x320 picture: the background, then filled shapes {rgb, 1 for an oval, x, y, w, h}. */
    private static BufferedImage draw(int background, int[]... shapes) {
        BufferedImage img = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(background));
        g.fillRect(0, 0, 240, 320);
        for (int[] s : shapes) {
            g.setColor(new Color(s[0]));
            if (s[1] == 1) {
                g.fillOval(s[2], s[3], s[4], s[5]);
            } else {
                g.fillRect(s[2], s[3], s[4], s[5]);
            }
        }
        return img;
    }

    /** A book cover: title bar and waves on navy; the paperback adds a yellow badge. */
    private static BufferedImage book(boolean paperback) {
        int light = 0xD2D7F0;
        return draw(0x141E5A, new int[] {light, 0, 30, 30, 180, 50}, new int[] {light, 0, 0, 150, 240, 16},
                new int[] {light, 0, 0, 190, 240, 16}, new int[] {light, 0, 0, 230, 240, 16},
                new int[] {light, 0, 0, 270, 240, 16}, new int[] {paperback ? 0xFAD228 : 0x141E5A, 1, 170, 90, 50, 50});
    }

    /** The movie poster: planets on black; the ad adds a red banner at the bottom. */
    private static BufferedImage orbit(boolean ad) {
        return draw(0, new int[] {0xFAF0C8, 1, 20, 40, 160, 160}, new int[] {0xFAF0C8, 1, 170, 240, 40, 40},
                new int[] {ad ? 0xE63C28 : 0, 0, 0, 296, 240, 24});
    }

    /** A one-page PDF showing the text. */
    private static byte[] pdf(String text) {
        String content = "BT /F1 18 Tf 40 780 Td (" + text + ") Tj ET";
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R"
                    + " /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n"), xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
