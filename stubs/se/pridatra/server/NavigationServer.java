/*
 * Answers the navigation client's binary requests over HTTP from rows that the constructor loads
 * once: each non-comment line of the data file is split on "|" and grouped under its first field,
 * which rows() and row() then search. handle() routes by path: a payment page, an echo of the
 * request headers, map partition files, or a POST to /request, whose body holds an operation
 * number, a session token and the encoded arguments; the 400 and 404 statuses come back with no
 * body. answer() runs under the server's lock, the lock setPaid also takes, and writes its parts
 * into a Reply that end() closes. Operations in the first switch need no account; every other
 * operation gets NOT_REGISTERED unless the token matches an account. A single counter, lastId,
 * numbers accounts, uploaded trips and the server's own orders alike.
 */
package se.pridatra.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import se.pridatra.route.Address;
import se.pridatra.route.Category;
import se.pridatra.route.Destination;
import se.pridatra.route.ExtraInfo;
import se.pridatra.route.Faq;
import se.pridatra.route.GeoPoint;
import se.pridatra.route.ItemList;
import se.pridatra.route.MapLayer;
import se.pridatra.route.MenuEntry;
import se.pridatra.route.PaymentMethod;
import se.pridatra.route.ProfileResponse;
import se.pridatra.route.Route2;
import se.pridatra.route.RouteLeg;
import se.pridatra.route.RouteStop;
import se.pridatra.route.SearchResult;
import se.pridatra.route.SubscriptionProposal;
import se.pridatra.route.TileData;
import se.pridatra.route.YwpResponse;
import se.pridatra.sound.io.ByteArrayReader;
import se.pridatra.sound.io.ByteWriter;
import se.pridatra.sound.logging.CalendarDate;
import se.pridatra.sound.request.BillingHelper;
import se.pridatra.sound.request.RequestCodec;
import se.pridatra.sound.route.TileResponse;
import se.pridatra.sound.route.ZoomLevel;
import se.pridatra.sound.route.plan.Route;
import se.pridatra.sound.route.traffic.Disruption;

/**
 * STAND-IN for the navigation client's own backend server, which can't be had. A small HTTP
 * server (the JDK's com.sun.net.httpserver) on 127.0.0.1 that decodes each BillingHelper
 * request and answers it from its arguments and from server-data.txt beside it: straight-line
 * routes, place search, generated tile images, traffic, weather, FAQ, services, the shop
 * catalogue and profile, accounts, receipts, trip reports, public transport trips and the
 * alternative maps with their partitions' files. Every purchase stays unpaid and
 * turn-by-turn guidance is refused as unpaid; only setPaid, a direct call that a test makes,
 * marks an account paid. Run: java -cp target/classes se.pridatra.server.NavigationServer [port [data file]]
 * (port 0 or none: a free one), then point the app's configServerHost at the printed address.
 */
public final class NavigationServer {
    /** The server's own error statuses: bad input; not registered; turn-by-turn not purchased. */
    static final byte BAD_REQUEST = 2, NOT_REGISTERED = 60, NOT_PURCHASED = 16, WRONG_CODE = 63;
    private static final int TILE_SIZE = 256;
    /** Metres a second: walking (route method 2), else driving. */
    private static final float WALK = 1.4f, DRIVE = 13.9f;

    private final HttpServer http;
    private final Map<String, List<String[]>> data = new HashMap<String, List<String[]>>();
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private int lastId;

    private static final class Account {
        String id;
        String email;
        String phone;
        String pushId;
        boolean paid;
        /** sku, order id. */
        final List<String[]> purchases = new ArrayList<String[]>();
        final Map<Integer, MapLayer> trips = new HashMap<Integer, MapLayer>();
    }

    public NavigationServer(String dataFile, int port) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                String[] f = line.split("\\|", -1);
                data.computeIfAbsent(f[0], k -> new ArrayList<String[]>()).add(f);
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        NavigationServer s = new NavigationServer(args.length > 1 ? args[1] : "stubs/se/pridatra/server/server-data.txt",
                args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Navigation stand-in server on 127.0.0.1:" + s.getPort());
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Marks an account paid or unpaid; nothing over the network can. */
    public synchronized void setPaid(String accountId, boolean paid) {
        for (Account a : accounts.values()) {
            if (a.id.equals(accountId)) {
                a.paid = paid;
            }
        }
    }

    private List<String[]> rows(String kind) {
        List<String[]> r = data.get(kind);
        return r != null ? r : new ArrayList<String[]>();
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] reply;
        String path = ex.getRequestURI().getPath();
        if (path.endsWith("/pay")) {
            // The web shop's payment page: the stand-in takes no payment.
            reply = "<html><body>Payments can't be made here; the order stays unpaid.</body></html>".getBytes(StandardCharsets.UTF_8);
        } else if (path.endsWith("/ota/headers.jsp")) {
            StringBuilder b = new StringBuilder();
            ex.getRequestHeaders().forEach((k, v) -> b.append(k).append(": ").append(String.join(", ", v)).append('\n'));
            reply = b.toString().getBytes(StandardCharsets.UTF_8);
        } else if (path.contains("/maps/")) {
            mapFile(ex, path.substring(path.indexOf("/maps/") + 6));
            return;
        } else if (path.endsWith("/request") && "POST".equals(ex.getRequestMethod())) {
            try (InputStream in = ex.getRequestBody()) {
                ByteArrayReader r = new ByteArrayReader(in.readAllBytes(), false);
                int op = r.readInt();
                String session = r.readString();
                Reply out = new Reply();
                String base = "http://" + ex.getRequestHeaders().getFirst("Host") + path.substring(0, path.lastIndexOf('/'));
                synchronized (this) {
                    answer(op, accounts.get(session), (Object[]) RequestCodec.read(r), base, out);
                }
                reply = out.end();
            } catch (IOException | RuntimeException e) {
                ex.sendResponseHeaders(400, -1);
                ex.close();
                return;
            }
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(200, reply.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(reply);
        }
    }

    /** A reply: parts as BillingHelper reads them. */
    private static final class Reply {
        final ByteWriter out = new ByteWriter();

        void result(int code, Object value) throws IOException {
            out.writeByte(BillingHelper.RESULT);
            out.writeInt(code);
            RequestCodec.write(out, value);
        }

        void status(int code, byte status, String text) throws IOException {
            out.writeByte(BillingHelper.STATUS);
            out.writeInt(code);
            out.writeByte(status);
            RequestCodec.write(out, text);
        }

        void message(int type, String title, String text) throws IOException {
            out.writeByte(BillingHelper.MESSAGE);
            out.writeByte(type);
            out.writeText(title);
            out.writeText(text);
        }

        byte[] end() throws IOException {
            out.writeByte(BillingHelper.END);
            return out.toByteArray();
        }
    }

    private void answer(int op, Account account, Object[] a, String base, Reply out) throws IOException {
        switch (op) {
            case BillingHelper.OP_REGISTER: {
                Account n = new Account();
                n.id = "A" + (++lastId);
                String token = UUID.randomUUID().toString();
                accounts.put(token, n);
                out.message(1, "Welcome", "Your account " + n.id + " is ready.");
                offers(n, out);
                out.result(op, new Object[] {n.id, token});
                return;
            }
            case BillingHelper.OP_ADDRESS:
                out.result(op, addressSearch((Address) a[0], (GeoPoint) a[1]));
                return;
            case BillingHelper.OP_INTERSECTION:
                out.result(op, intersection((String) a[1], (String) a[2], (String) a[3]));
                return;
            case BillingHelper.OP_POSITION:
                try {
                    GeoPoint p = new GeoPoint(Float.parseFloat((String) a[0]), Float.parseFloat((String) a[1]));
                    if (p.isValid()) {
                        out.result(op, p);
                        return;
                    }
                } catch (NumberFormatException | NullPointerException e) {
                    // answered below
                }
                out.status(op, BAD_REQUEST, "Not a position: " + a[0] + ", " + a[1]);
                return;
            case BillingHelper.OP_YWP:
                out.result(op, ywp((String) a[0], (String) a[1]));
                return;
            case BillingHelper.OP_SEARCH:
                out.result(op, search((String) a[0], (GeoPoint) a[1]));
                return;
            case BillingHelper.OP_TILES:
                tiles((GeoPoint) a[0], (Float) a[1], (int[]) a[4], out);
                return;
            case BillingHelper.OP_TRAFFIC:
                out.result(op, traffic((Float) a[0], (Float) a[1], (Float) a[2], (Float) a[3]));
                return;
            case BillingHelper.OP_WEATHER:
                for (int day = 0; day < (Integer) a[1]; day++) {
                    out.result(op, weather((GeoPoint) a[0], day));
                }
                return;
            case BillingHelper.OP_DESTINATION_INFO:
                destinationInfo((Destination) a[0], (GeoPoint) a[1], (Boolean) a[2], (Boolean) a[3], out);
                return;
            case BillingHelper.OP_SHARE: {
                Destination d = (Destination) a[0];
                String link = base + "/share?lat=" + d.position.lat + "&lon=" + d.position.lon
                        + (a[2] != null ? " (arrival " + a[2] + ")" : "");
                out.result(op, new Object[] {null, null, null, null, null, " " + link});
                return;
            }
            case BillingHelper.OP_IMAGE: {
                int size = (Integer) a[2];
                out.result(op, png(size, size, new Color(String.valueOf(a[0]).hashCode() & 0xffffff)));
                return;
            }
            case BillingHelper.OP_FAQ: {
                List<Faq> faqs = new ArrayList<Faq>();
                for (String[] f : rows("faq")) {
                    Faq q = new Faq();
                    q.question = f[1];
                    // The help pages' form: the question, the answer's heading in <b>, then its text.
                    q.answer = f[1] + "<b>" + f[2] + "</b>\n" + f[3];
                    faqs.add(q);
                }
                out.result(op, faqs.toArray(new Faq[0]));
                return;
            }
            case BillingHelper.OP_EULA:
                out.result(op, rows("eula").get(0)[1]);
                return;
            case BillingHelper.OP_SERVICES: {
                Vector<MenuEntry> v = new Vector<MenuEntry>();
                for (String[] f : rows("service")) {
                    MenuEntry e = new MenuEntry();
                    e.id = Integer.parseInt(f[1]);
                    e.name = f[2];
                    e.target = f[3];
                    v.add(e);
                }
                out.result(op, v);
                return;
            }
            case BillingHelper.OP_LOCATION:
            case BillingHelper.OP_LOCAL_SEARCH:
            case BillingHelper.OP_CATEGORIES:
                searchScreens(op, a, out);
                return;
            case BillingHelper.OP_ROUTE:
                route((GeoPoint) a[0], (Vector<?>) a[1], (Integer) a[2], (Boolean) a[3], account, out);
                return;
            default:
                break;
        }
        if (account == null) {
            out.status(op, NOT_REGISTERED, "Not registered");
            return;
        }
        switch (op) {
            case BillingHelper.OP_PROFILE:
                offers(account, out);
                out.result(op, profile(account, (Boolean) a[3], (Boolean) a[5], base));
                break;
            case BillingHelper.OP_EMAIL: {
                String email = (String) a[1];
                if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    out.status(op, BAD_REQUEST, "Not an e-mail address: " + email);
                    break;
                }
                account.email = email;
                if (a[0] != null) {
                    account.phone = (String) a[0];
                }
                out.result(op, "Your e-mail address is now " + email + ".");
                break;
            }
            case BillingHelper.OP_GOOGLE_PLAY: {
                String orderId = jsonField((String) a[0], "orderId");
                String sku = jsonField((String) a[0], "productId");
                account.purchases.add(new String[] {sku, orderId});
                if (((String) a[0]).matches("(?s).*\"purchaseState\"\\s*:\\s*[1-9].*")) {
                    // The store says the order is not paid (cancelled or refunded): no receipt.
                    out.status(op, BAD_REQUEST, "Payment not received.");
                    break;
                }
                out.result(op, new Object[] {orderId, receipt(account, sku, orderId)});
                break;
            }
            case BillingHelper.OP_AMAZON:
                account.purchases.add(new String[] {(String) a[2], (String) a[1]});
                out.result(op, new Object[] {receipt(account, (String) a[2], (String) a[1])});
                break;
            case BillingHelper.OP_CONFIRM: {
                // By sku and order id; a poll by another key (no sku) asks for the latest purchase.
                String[] found = null;
                for (String[] p : account.purchases) {
                    if ((a[0] == null || a[0].equals(p[0])) && (a[1] == null || a[1].equals(p[1]))) {
                        found = p;
                    }
                }
                if (found == null && a[0] == null && !account.purchases.isEmpty()) {
                    found = account.purchases.get(account.purchases.size() - 1);
                }
                if (found == null && a[0] != null && a[1] == null) {
                    found = order(account, (String) a[0]);
                }
                if (found == null) {
                    out.status(op, BAD_REQUEST, a[0] == null ? "Payment not received." : "No purchase of " + a[0]);
                } else {
                    out.result(op, new Object[] {found[1], receipt(account, found[0], found[1]), account.paid});
                }
                break;
            }
            case BillingHelper.OP_EXTENSION_CODE:
                // The stand-in knows no extension codes: each one is refused.
                out.status(op, WRONG_CODE, "Not a valid code: " + a[0]);
                break;
            case BillingHelper.OP_SERVICE_ACTION:
                out.result(op, (Integer) a[0] == 11 ? smsPurchaseAction(account, (String) a[1])
                        : "Your request for " + a[1] + " is received.");
                break;
            case BillingHelper.OP_PUSH:
                account.pushId = (Boolean) a[1] ? (String) a[0] : null;
                out.result(op, a[1]);
                break;
            case BillingHelper.OP_TRIP_UPLOAD: {
                Vector<?> points = (Vector<?>) a[0];
                if (points.isEmpty()) {
                    out.status(op, BAD_REQUEST, "An empty trip");
                    break;
                }
                MapLayer t = new MapLayer();
                t.id = ++lastId;
                t.name = "Trip " + t.id;
                GeoPoint first = (GeoPoint) points.get(0), last = (GeoPoint) points.lastElement();
                for (int i = 1; i < points.size(); i++) {
                    t.distance += (int) ((GeoPoint) points.get(i - 1)).distanceTo((GeoPoint) points.get(i));
                }
                t.fromText = nearest(first)[1];
                t.toText = nearest(last)[1];
                // From the fixes' times: when it began and ended, and its average speed in km/h.
                Vector<?> times = (Vector<?>) a[1];
                t.startTime = new CalendarDate((Long) times.get(0));
                t.endTime = new CalendarDate((Long) times.lastElement());
                long seconds = (t.endTime.getMillis() - t.startTime.getMillis()) / 1000;
                t.averageSpeed = seconds > 0 ? t.distance * 3.6f / seconds : 0;
                account.trips.put(t.id, t);
                out.result(op, t.id);
                break;
            }
            case BillingHelper.OP_TRIP_REPORT:
                if (Integer.valueOf(-1).equals(a[0])) {
                    out.result(op, account.trips.values().toArray(new MapLayer[0]));
                    break;
                }
                // one trip: as a delete below
            case BillingHelper.OP_DELETE_TRIP: {
                MapLayer t = op == BillingHelper.OP_TRIP_REPORT ? account.trips.get(a[0]) : account.trips.remove(a[0]);
                if (t == null) {
                    out.status(op, BAD_REQUEST, "No trip " + a[0]);
                } else {
                    out.result(op, op == BillingHelper.OP_TRIP_REPORT ? t : Boolean.TRUE);
                }
                break;
            }
            case BillingHelper.OP_EDIT_TRIP:
            case BillingHelper.OP_PUBLIC_TRANSPORT:
            case BillingHelper.OP_MAPS:
                favouritesScreens(op, account, a, base, out);
                break;
            default:
                out.status(op, BAD_REQUEST, "Unknown request " + op);
        }
    }

    // Trips, public transport and maps (the favourites area's screens)

    private void favouritesScreens(int op, Account account, Object[] a, String base, Reply out) throws IOException {
        if (op == BillingHelper.OP_EDIT_TRIP) {
            MapLayer t = account.trips.get(a[0]);
            if (t == null) {
                out.status(op, BAD_REQUEST, "No trip " + a[0]);
                return;
            }
            t.type = (Integer) a[1];
            t.typeName = t.type == 1 ? "Business" : "Private";
            t.comment = (String) a[2];
            out.result(op, Boolean.TRUE);
        } else if (op == BillingHelper.OP_PUBLIC_TRANSPORT) {
            GeoPoint from = (GeoPoint) a[0], to = (GeoPoint) a[1];
            String[] first = nearest(from), last = nearest(to);
            GeoPoint stop1 = place(first).position, stop2 = place(last).position;
            // A trip every quarter of an hour from five minutes after the time asked for: walk to
            // the stop nearest the start, ride to the stop nearest the end, walk on from there.
            Route2[] trips = new Route2[3];
            for (int i = 0; i < trips.length; i++) {
                long t = (Long) a[2] + (5 + 15 * i) * 60000L;
                RouteStop walk = leg(0, "Start", from, first[1], stop1, t, WALK);
                RouteStop ride = leg(1, first[1], stop1, last[1], stop2, walk.arrivalTime.getMillis(), BUS);
                trips[i] = new Route2();
                trips[i].legs = new RouteStop[] {walk, ride,
                        leg(0, last[1], stop2, "Destination", to, ride.arrivalTime.getMillis(), WALK)};
            }
            out.result(op, trips);
        } else {
            Vector<Object[]> maps = new Vector<Object[]>();
            for (String[] f : rows("map")) {
                maps.add(new Object[] {f[1], (long) Integer.parseInt(f[2]) * Integer.parseInt(f[3]),
                        base + "/maps/" + f[1] + "/"});
            }
            out.result(op, maps.toArray());
        }
    }

    /** Metres a second of a bus. */
    private static final float BUS = 8f;

    private static RouteStop leg(int type, String fromName, GeoPoint from, String toName, GeoPoint to, long leave,
            float speed) {
        RouteStop s = new RouteStop();
        s.type = (byte) type;
        s.fromName = fromName;
        s.fromPosition = from;
        s.toName = toName;
        s.toPosition = to;
        s.departureTime = new CalendarDate(leave);
        s.arrivalTime = new CalendarDate(leave + (long) (from.distanceTo(to) / speed * 1000) + 60000L);
        return s;
    }

    /**
     * A file of a map's partition (map|name|files|bytes a file in the data): its index, one
     * "name size" line a file, or a file of generated bytes, from a Range offset on, with its MD5.
     */
    private void mapFile(HttpExchange ex, String path) throws IOException {
        String[] parts = path.split("/");
        byte[] body = null;
        for (String[] f : rows("map")) {
            if (parts.length == 2 && f[1].equals(parts[0])) {
                int files = Integer.parseInt(f[2]), size = Integer.parseInt(f[3]);
                StringBuilder index = new StringBuilder();
                for (int i = 0; i < files; i++) {
                    index.append("part").append(i).append(".map ").append(size).append('\n');
                    if (parts[1].equals("part" + i + ".map")) {
                        body = new byte[size];
                        for (int j = 0; j < size; j++) {
                            body[j] = (byte) (j * 31 + i);
                        }
                    }
                }
                if (parts[1].equals("index.txt")) {
                    body = index.toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        int offset = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
        try {
            ex.getResponseHeaders().add("Content-MD5",
                    java.util.Base64.getEncoder().encodeToString(java.security.MessageDigest.getInstance("MD5").digest(body)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        ex.sendResponseHeaders(offset > 0 ? 206 : 200, body.length - offset);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(body, offset, body.length - offset);
        }
    }

    private static String jsonField(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json == null ? "" : json);
        return m.find() ? m.group(1) : null;
    }

    private static String receipt(Account account, String sku, String orderId) {
        return "Order " + orderId + " for " + sku + ": " + (account.paid ? "paid." : "payment not received.");
    }

    // Places

    private Destination place(String[] f) {
        Address a = new Address();
        a.streetName = f[2];
        a.streetNumber = f[3];
        a.postalCode = f[4];
        a.city = f[5];
        a.countryCode = f[6];
        String[] county = row("county", f[5]);
        a.region = county != null ? county[2] : null;
        Destination d = new Destination((byte) 1, f[1], a, new GeoPoint(Float.parseFloat(f[7]), Float.parseFloat(f[8])));
        d.description = f[9];
        d.details = f[9]; // a place of the data file is complete: a screen may take it as a result
        // the info screen's default sections and the weather
        d.layout = "routeButtons,review,image,info,address,weather,footer";
        String[] review = row("review", f[1]);
        if (review != null) {
            // A row of the info screen (type 9) that opens the reviews' text.
            ExtraInfo reviews = new ExtraInfo();
            reviews.type = 9;
            reviews.title = review[2];
            reviews.subtitle = review[3];
            d.infos = new ExtraInfo[] {reviews};
        }
        return d;
    }

    /** The row of a kind whose first field is key, or null. */
    private String[] row(String kind, String key) {
        for (String[] r : rows(kind)) {
            if (r[1].equals(key)) {
                return r;
            }
        }
        return null;
    }

    private String[] nearest(GeoPoint p) {
        String[] best = null;
        for (String[] f : rows("place")) {
            if (best == null || place(f).position.distanceTo(p) < place(best).position.distanceTo(p)) {
                best = f;
            }
        }
        return best;
    }

    private static boolean has(String field, String wanted) {
        return wanted == null || wanted.isEmpty() || field.toLowerCase().contains(wanted.toLowerCase());
    }

    /** The hits, nearest to near first when near is given. */
    private static ItemList list(List<Destination> hits, GeoPoint near) {
        ItemList l = new ItemList();
        if (near != null) {
            for (Destination d : hits) {
                d.distance = (int) d.position.distanceTo(near);
                d.details = String.format("%.1f km", d.distance / 1000f);
            }
            hits.sort(Comparator.comparingInt(d -> d.distance));
        }
        l.destinations.addAll(hits);
        return l;
    }

    private ItemList addressSearch(Address a, GeoPoint near) {
        List<Destination> hits = new ArrayList<Destination>();
        if (a.streetName == null || a.streetName.isEmpty()) {
            ItemList refine = new ItemList();
            refine.status = 1; // an address needs its street
            return refine;
        }
        for (String[] f : rows("place")) {
            if (has(f[2], a.streetName) && has(f[5], a.city) && has(f[4], a.postalCode)) {
                hits.add(place(f));
            }
        }
        return list(hits, near);
    }

    private ItemList intersection(String city, String street, String cross) {
        GeoPoint p1 = null, p2 = null;
        for (String[] f : rows("place")) {
            if (has(f[5], city) && f[2].equalsIgnoreCase(street) && p1 == null) {
                p1 = place(f).position;
            } else if (has(f[5], city) && f[2].equalsIgnoreCase(cross) && p2 == null) {
                p2 = place(f).position;
            }
        }
        ItemList l = new ItemList();
        if (p1 == null || p2 == null) {
            l.status = 1;
        } else {
            Address a = new Address();
            a.streetName = street + " / " + cross;
            a.city = city;
            l.destinations.add(new Destination((byte) 1, a.streetName, a, new GeoPoint((p1.lat + p2.lat) / 2, (p1.lon + p2.lon) / 2)));
        }
        return l;
    }

    private ItemList search(String text, GeoPoint near) {
        List<Destination> hits = new ArrayList<Destination>();
        for (String[] f : rows("place")) {
            if (has(f[1], text) || has(f[2], text) || has(f[5], text) || has(f[9], text)) {
                hits.add(place(f));
            }
        }
        ItemList l = list(hits, near);
        if (hits.isEmpty()) {
            l.messageTemplate = "No hits for " + text + " near #destName";
        }
        return l;
    }

    private YwpResponse ywp(String query, String qualifier) {
        YwpResponse r = new YwpResponse();
        r.query = query;
        r.qualifier = qualifier;
        List<String> groups = new ArrayList<String>();
        for (String[] f : rows("place")) {
            if (has(f[1], query) && (qualifier == null || f[9].equals(qualifier))) {
                r.destinations.add(place(f));
                if (!groups.contains(f[9])) {
                    groups.add(f[9]);
                }
            }
        }
        if (qualifier == null && groups.size() > 1) {
            r.items = new SearchResult[groups.size()];
            for (int i = 0; i < r.items.length; i++) {
                r.items[i] = new SearchResult();
                r.items[i].qualifier = groups.get(i);
                r.items[i].title = groups.get(i);
            }
        }
        return r;
    }

    // Category search (the find screens)

    private void searchScreens(int op, Object[] a, Reply out) throws IOException {
        if (op == BillingHelper.OP_CATEGORIES) {
            out.result(op, categories(0));
            return;
        }
        if (op == BillingHelper.OP_LOCATION) {
            // The offers at a location: the two places nearest to it.
            List<Destination> near = new ArrayList<Destination>();
            for (String[] f : rows("place")) {
                near.add(place(f));
            }
            ItemList l = list(near, (GeoPoint) a[1]);
            out.result(op, new Vector<Destination>(l.destinations.subList(0, Math.min(2, l.size()))));
            return;
        }
        // The category's name and its sub-categories' names, as the places name their category.
        List<String> names = new ArrayList<String>();
        String id = (String) a[0];
        for (String[] c : rows("poi")) {
            if (c[1].equals(id) || c[3].equals(id)) {
                names.add(c[2]);
            }
        }
        GeoPoint near = (GeoPoint) a[2];
        Object[] route = (Object[]) a[3];
        List<Destination> hits = new ArrayList<Destination>();
        for (String[] f : rows("place")) {
            Destination d = place(f);
            if (names.contains(f[9]) && has(f[1], (String) a[1])
                    && (route == null || distanceToRoute(d.position, route) < ALONG_ROUTE)) {
                hits.add(d);
            }
        }
        ItemList all = list(hits, route != null ? (GeoPoint) route[0] : near);
        ItemList page = new ItemList();
        int offset = (Integer) a[4], count = (Integer) a[5];
        for (int i = offset; i < Math.min(all.size(), offset + count); i++) {
            page.destinations.add(all.get(i));
        }
        if (offset == 0 && hits.isEmpty()) {
            page.messageTemplate = "No places found near #destName";
        }
        out.result(op, page);
    }

    /** Metres within which a place counts as along the route. */
    private static final float ALONG_ROUTE = 1500;

    /** Metres from p to the nearest of the route's points, or of the straight legs between them. */
    private static float distanceToRoute(GeoPoint p, Object[] points) {
        float best = Float.MAX_VALUE;
        for (int i = 0; i < points.length; i++) {
            GeoPoint a = (GeoPoint) points[i], b = (GeoPoint) points[Math.min(i + 1, points.length - 1)];
            for (int step = 0; step <= 20; step++) {
                GeoPoint q = new GeoPoint(a.lat + (b.lat - a.lat) * step / 20, a.lon + (b.lon - a.lon) * step / 20);
                best = Math.min(best, q.distanceTo(p));
            }
        }
        return best;
    }

    /** The categories under parent (0: the top level), from the poi rows: id|name|parent id. */
    private Category[] categories(int parent) {
        List<Category> v = new ArrayList<Category>();
        for (String[] c : rows("poi")) {
            if (Integer.parseInt(c[3]) == parent) {
                int id = Integer.parseInt(c[1]);
                Category[] subs = categories(id);
                v.add(new Category(id, c[2], id, subs.length == 0 ? null : subs));
            }
        }
        return v.toArray(new Category[0]);
    }

    // Map

    private static byte[] png(int w, int h, Color fill) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(fill);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.DARK_GRAY);
        g.drawRect(0, 0, w - 1, h - 1);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    /** The zoom levels, then a plain image for each tile key (x, y, zoom), then the end (null). */
    private void tiles(GeoPoint center, float scale, int[] keys, Reply out) throws IOException {
        ZoomLevel[] levels = new ZoomLevel[4];
        for (int i = 0; i < levels.length; i++) {
            levels[i] = new ZoomLevel();
            levels[i].id = i + 1;
            levels[i].step = TILE_SIZE;
            levels[i].scale = 41943.04f / (1 << (2 * i));
            levels[i].ratio = 1;
        }
        int tileCount = keys == null ? 0 : keys.length / 3;
        out.result(BillingHelper.OP_TILES, new Object[] {1, Boolean.TRUE, rows("attribution").get(0)[1], tileCount, null,
                "tiles/{z}/{x}/{y}.png", null, null, null, levels});
        for (int i = 0; i < tileCount; i++) {
            // A key without a zoom is a tile of the current set (id 1), whose zoom is its step.
            int x = keys[3 * i], y = keys[3 * i + 1], z = keys[3 * i + 2] == 0 ? levels[0].step : keys[3 * i + 2];
            Color c = new Color(200 + Math.floorMod(x * 7 + z, 40), 215 + Math.floorMod(y * 5 + z, 30), 190);
            TileData t = new TileData(x, y, z, TILE_SIZE, scale, true, png(TILE_SIZE, TILE_SIZE, c));
            out.result(BillingHelper.OP_TILES, new TileResponse(t, scale));
        }
        out.result(BillingHelper.OP_TILES, null);
    }

    private Vector<Disruption> traffic(float minLat, float minLon, float maxLat, float maxLon) {
        Vector<Disruption> v = new Vector<Disruption>();
        List<String[]> rows = rows("traffic");
        for (int i = 0; i < rows.size(); i++) {
            String[] f = rows.get(i);
            GeoPoint p = new GeoPoint(Float.parseFloat(f[1]), Float.parseFloat(f[2]));
            if (p.lat >= minLat && p.lat <= maxLat && p.lon >= minLon && p.lon <= maxLon) {
                Disruption d = new Disruption();
                d.disruptionId = i + 1;
                d.order = i;
                d.position = p;
                d.type = Byte.parseByte(f[3]);
                d.severity = Integer.parseInt(f[4]);
                d.title = f[5];
                d.description = f[6];
                v.add(d);
            }
        }
        return v;
    }

    private Object[] weather(GeoPoint p, int day) throws IOException {
        List<String[]> texts = rows("weather");
        int temperature = Math.round(22 - Math.abs(p.lat) / 3) - day;
        String sky = texts.get(Math.floorMod((int) (p.lat * 10) + day, texts.size()))[1];
        Color c = temperature > 10 ? new Color(255, 200, 60) : new Color(120, 160, 230);
        return new Object[] {"Weather near " + nearest(p)[1], LocalDate.now().plusDays(day).toString(),
                sky + ", " + temperature + " \u00b0C", png(64, 64, c)};
    }

    private void destinationInfo(Destination d, GeoPoint from, boolean address, boolean weather, Reply out) throws IOException {
        int op = BillingHelper.OP_DESTINATION_INFO;
        if (d.position == null) {
            out.status(op, BAD_REQUEST, "No position");
            return;
        }
        if (address) {
            d.address = place(nearest(d.position)).address;
            out.result(op, new Object[] {d, 1});
        }
        if (from != null) {
            // By car (part 4) and on foot (part 5): {summary, detail, extra, count}.
            float m = from.distanceTo(d.position);
            for (int part = 4; part <= 5; part++) {
                int min = Math.round(m / (part == 4 ? DRIVE : WALK) / 60);
                out.result(op, new Object[] {d, part, String.format("%.1f km, %d min", m / 1000, min), min + " min", null, 1});
            }
        }
        if (weather) {
            out.result(op, new Object[] {d, 7, weather(d.position, 0)[3]});
        }
    }

    /**
     * Straight legs from the start through each stop. Each point after the start gets a
     * maneuver: its type (1 turn, 2 via stop, 3 destination), its turn in degrees (positive to
     * the right), and the metres and seconds from the start.
     */
    private void route(GeoPoint from, Vector<?> stops, int method, boolean guidance, Account account, Reply out)
            throws IOException {
        int op = BillingHelper.OP_ROUTE;
        if (guidance && account == null) {
            out.status(op, NOT_REGISTERED, "Not registered");
            return;
        }
        if (guidance && !account.paid) {
            out.status(op, NOT_PURCHASED, "Turn-by-turn navigation is not purchased");
            return;
        }
        Route r = new Route();
        List<GeoPoint> points = new ArrayList<GeoPoint>();
        if (from != null) {
            points.add(from);
        }
        for (Object o : stops) {
            Destination d = (Destination) o;
            r.waypoints.add(d);
            if (d.position != null) {
                points.add(d.position);
            }
        }
        if (points.size() < 2) {
            out.status(op, BAD_REQUEST, "A route needs a start and a destination");
            return;
        }
        float speed = method == 2 ? WALK : DRIVE;
        r.shadePoints = points.toArray(new GeoPoint[0]);
        r.segments = new RouteLeg[points.size() - 1];
        r.endPoint = points.get(points.size() - 1);
        Object[] maneuvers = new Object[r.segments.length];
        int length = 0;
        for (int i = 0; i < r.segments.length; i++) {
            GeoPoint a = points.get(i), b = points.get(i + 1);
            r.segments[i] = new RouteLeg();
            r.segments[i].points = new GeoPoint[] {a, b};
            length += Math.round(a.distanceTo(b));
            boolean last = i == r.segments.length - 1;
            int turn = last ? 0 : (int) Math.round(((bearing(b, points.get(i + 2)) - bearing(a, b)) % 360 + 540) % 360 - 180);
            maneuvers[i] = new Object[] {last ? 3 : (Math.abs(turn) < 20 ? 2 : 1), turn, length, Math.round(length / speed),
                    last ? r.waypoints.lastElement().getName() : null, speedLimit(a, b)};
        }
        int time = Math.round(length / speed);
        r.description = String.format("%.1f km, %d min", length / 1000f, Math.round(time / 60f));
        out.result(op, new Object[] {r, length, time, maneuvers, routeTraffic(points)});
    }

    // Guidance: the speed limit of a leg and the traffic along a route.

    /** km/h on a straight leg: 50 in town (under 2 km), else 90. */
    private static int speedLimit(GeoPoint a, GeoPoint b) {
        return a.distanceTo(b) < 2000 ? 50 : 90;
    }

    /**
     * The traffic of the data file within 300 m of the route, in the file's order, each with
     * its order set to the metres from the start of the route to the point nearest it.
     */
    private Vector<Disruption> routeTraffic(List<GeoPoint> line) {
        Vector<Disruption> v = new Vector<Disruption>();
        for (Disruption d : traffic(-90, -180, 90, 180)) {
            float along = 0, bestOff = Float.MAX_VALUE;
            for (int i = 0; i + 1 < line.size(); i++) {
                GeoPoint a = line.get(i), b = line.get(i + 1);
                float leg = a.distanceTo(b);
                for (int k = 0; k <= 100; k++) {
                    GeoPoint q = new GeoPoint(a.lat + k * (b.lat - a.lat) / 100, a.lon + k * (b.lon - a.lon) / 100);
                    float off = q.distanceTo(d.position);
                    if (off < bestOff) {
                        bestOff = off;
                        d.order = Math.round(along + leg * k / 100);
                    }
                }
                along += leg;
            }
            if (bestOff <= 300) {
                v.add(d);
            }
        }
        return v;
    }

    private static double bearing(GeoPoint a, GeoPoint b) {
        double la1 = Math.toRadians(a.lat), la2 = Math.toRadians(b.lat), dl = Math.toRadians(b.lon - a.lon);
        return Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(la2),
                Math.cos(la1) * Math.sin(la2) - Math.sin(la1) * Math.cos(la2) * Math.cos(dl)));
    }

    // Shop

    /**
     * The catalogue of the data file, one payment method a product for the store the client has
     * (Google Play 2, Amazon 4, else a web page 1), and the account's purchases, each active
     * (status 1) only when the account is paid.
     */
    private ProfileResponse profile(Account account, boolean googlePlay, boolean amazon, String base) throws IOException {
        ByteWriter w = new ByteWriter();
        List<String[]> regions = rows("region");
        w.writeText(regions.isEmpty() ? null : regions.get(0)[1]);
        w.writeInt(regions.size());
        for (String[] region : regions) {
            w.writeText(region[1]);
            List<String[]> cats = new ArrayList<String[]>();
            for (String[] c : rows("category")) {
                if (c[1].equals(region[1])) {
                    cats.add(c);
                }
            }
            w.writeInt(cats.size());
            for (String[] c : cats) {
                w.writeText(c[2]);
                w.writeText(c[3]);
                w.writeText(c[4]);
                Vector<SubscriptionProposal> offers = new Vector<SubscriptionProposal>();
                for (String[] p : rows("product")) {
                    if (p[1].equals(region[1]) && p[2].equals(c[2])) {
                        SubscriptionProposal s = proposal(p[3], p[4], 0);
                        PaymentMethod m = new PaymentMethod();
                        m.type = googlePlay ? 2 : amazon ? 4 : 1;
                        m.url = base + "/pay?sku=" + p[6];
                        m.price = Integer.parseInt(p[5]);
                        m.header = p[3];
                        m.sku = p[6];
                        m.productCode = p[6];
                        m.placeholderValue = p.length > 7 ? p[7] : null;
                        s.getPaymentMethods().add(m);
                        s.getPaymentMethods().add(smsMethod(p[6], p[3], m.price, account));
                        offers.add(s);
                    }
                }
                w.writeInt(offers.size());
                for (SubscriptionProposal s : offers) {
                    s.writeTo(w);
                }
            }
        }
        w.writeText("Account " + account.id);
        w.writeText(account.id);
        w.writeText(null);
        w.writeText(account.email);
        w.writeText(account.phone);
        w.writeInt(account.purchases.size());
        for (String[] p : account.purchases) {
            proposal(p[0], null, account.paid ? 1 : 0).writeTo(w);
        }
        return (ProfileResponse) new ProfileResponse().readFrom(new ByteArrayReader(w.toByteArray(), false));
    }

    /**
     * What the account is offered, name and value by turns as the data file's offer rows say; a
     * row that names a shop category offers it only to a paid account.
     */
    private void offers(Account account, Reply out) throws IOException {
        Vector<String> v = new Vector<String>();
        for (String[] f : rows("offer")) {
            v.add(f[1]);
            v.add(rows("category").stream().anyMatch(c -> c[2].equals(f[2])) ? String.valueOf(account.paid) : f[2]);
        }
        out.out.writeByte(BillingHelper.OFFERS);
        RequestCodec.write(out.out, v.toArray());
    }

    /** Buying a product by SMS (type 3): the text names the product and the account. */
    private static PaymentMethod smsMethod(String sku, String name, int price, Account account) {
        PaymentMethod m = new PaymentMethod();
        m.type = 3;
        m.price = price;
        m.header = "SMS";
        m.introText = "Pay with your phone bill";
        m.productCode = sku;
        m.itemId = sku;
        m.payload = account.id;
        return m;
    }

    /** The server's own purchase of a product (a confirmation by sku alone): a new order, unpaid until setPaid. */
    private String[] order(Account account, String sku) {
        String[] p = {sku, "O" + (++lastId)};
        account.purchases.add(p);
        return p;
    }

    /** A service of type 11 buys its product by SMS: {message, title, phone, product id, product data, url}. */
    private static Object[] smsPurchaseAction(Account account, String sku) {
        return new Object[] {"Send the SMS that opens to buy " + sku + ".", "Buy by SMS", null, sku, account.id, null};
    }

    private static SubscriptionProposal proposal(String name, String price, int status) {
        SubscriptionProposal s = new SubscriptionProposal();
        s.name = name;
        s.price = price;
        s.status = status;
        return s;
    }
}
