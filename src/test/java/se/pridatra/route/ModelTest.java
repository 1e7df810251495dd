/*
 * Round-trips route model objects through the Serializer writeTo/readFrom pair using ByteWriter
 * and ByteArrayReader, and checks the copies. It also covers ItemList sorting, GeoPoint's
 * fixed-point, distance and validity helpers, the reader's received-byte counter and its
 * end-of-data failure, and an AlertMessage parsed from a hand-built server stream.
 */
package se.pridatra.route;

import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.Test;

import se.pridatra.route.serial.Serializer;
import se.pridatra.sound.io.ByteArrayReader;
import se.pridatra.sound.io.ByteWriter;
import se.pridatra.sound.route.plan.Route;

public class ModelTest {

    /**
     * Writes s, then reads into fresh from a reader whose false flag leaves the received-byte
     * counter alone; the return value is readFrom's result, cast to fresh's type.
     */
    private static <T extends Serializer> T roundTrip(Serializer s, T fresh) throws IOException {
        ByteWriter out = new ByteWriter();
        s.writeTo(out);
        @SuppressWarnings("unchecked")
        T back = (T) fresh.readFrom(new ByteArrayReader(out.toByteArray(), false));
        return back;
    }

    /**
     * A type-4 Destination with a fixed address; id and distance are set after construction.
     */
    private static Destination place(int id, String name, float lat, float lon, int distance) {
        Address a = new Address();
        a.streetName = "Main St";
        a.streetNumber = "4";
        a.postalCode = "12345";
        a.city = "Town";
        Destination d = new Destination((byte) 4, name, a, new GeoPoint(lat, lon));
        d.id = id;
        d.distance = distance;
        return d;
    }

    @Test
    public void destinationWithAddressAndPositionSurvivesRoundTrip() throws IOException {
        Destination d = place(7, "Cafe", 59.33258f, 18.06490f, 120);
        d.phone = "123;456";
        // hasSection looks names up in this comma list: "address" is present and "weather" is not.
        d.layout = "routeButtons,address";
        d.infos = new ExtraInfo[] {new ExtraInfo()};
        d.infos[0].title = "Open";
        Destination back = roundTrip(d, new Destination());
        assertEquals(d, back);
        // getAddress joins street, number, postal code and city into "Main St 4, 12345 Town".
        assertEquals("Main St 4, 12345 Town", back.getAddress());
        assertEquals("123;456", back.phone);
        // The description was never set, so it comes back null.
        assertNull(back.description);
        assertEquals("Open", back.infos[0].title);
        assertTrue(back.hasSection("address"));
        assertFalse(back.hasSection("weather"));
    }

    @Test
    public void nameFilterSurvivesRoundTrip() throws IOException {
        NameFilter f = new NameFilter();
        f.name = "pizza";
        f.level = 3;
        f.target = place(1, "Home", 57.7f, 11.97f, 0);
        // A point with negative latitude, so the signs must survive the round trip.
        f.extra = new GeoPoint(-33.86785f, 151.20732f);
        NameFilter back = roundTrip(f, new NameFilter());
        assertEquals("pizza", back.name);
        assertEquals(3, back.level);
        // sortOrder was never set and reads back as -1.
        assertEquals(-1, back.sortOrder);
        assertEquals(f.target, back.target);
        assertEquals(f.extra, back.extra);
        assertNull(back.tag);
    }

    @Test
    public void routeSurvivesRoundTrip() throws IOException {
        Route r = new Route();
        r.description = "via E4";
        r.routeFlags = 5;
        r.waypoints.add(place(1, "Stop", 59f, 18f, 0));
        r.waypoints.add(place(2, "End", 60f, 17f, 0));
        r.shadePoints = new GeoPoint[] {new GeoPoint(59f, 18f), new GeoPoint(60f, 17f)};
        RouteLeg leg = new RouteLeg();
        leg.delay = 90;
        // The leg shares the shadePoints array.
        leg.points = r.shadePoints;
        r.segments = new RouteLeg[] {leg};
        Route back = roundTrip(r, new Route());
        assertEquals("via E4", back.description);
        assertEquals(5, back.routeFlags);
        // getDestination returns the last waypoint, "End".
        assertEquals("End", back.getDestination().getName());
        assertEquals(90, back.segments[0].delay);
        assertArrayEquals(r.shadePoints, back.shadePoints);
        // The expected 60 matches the second point's latitude.
        assertEquals(60f, back.getSegmentPoints(0)[0][2], 1e-5f);
    }

    @Test
    public void sortedListReadsBackSortedAndRestoresServerOrder() throws IOException {
        ItemList list = new ItemList();
        list.destinations.add(place(1, "bravo", 0, 0, 300));
        list.destinations.add(place(2, "Alpha", 0, 0, 100));
        list.destinations.add(place(3, "charlie", 0, 0, 200));
        list.sortBy(Destination.SORT_NAME);
        assertEquals("Alpha", list.get(0).getName());
        // Both the sort order and the sorted item order are written and read back.
        ItemList back = roundTrip(list, new ItemList());
        assertEquals(Destination.SORT_NAME, back.sortOrder);
        assertEquals("Alpha", back.get(0).getName());
        assertEquals("charlie", back.get(2).getName());
        // SORT_DISTANCE orders by distance: 100, 200, 300.
        back.sortBy(Destination.SORT_DISTANCE);
        assertEquals(100, back.get(0).distance);
        assertEquals(300, back.get(2).distance);
        // Order 5 gives back the order in which the items were first added: bravo first, charlie
        // last.
        back.sortBy(5);
        assertEquals("bravo", back.get(0).getName());
        assertEquals("charlie", back.get(2).getName());
    }

    @Test
    public void geoPointFixedPointDistanceAndValidity() {
        // The int constructor takes degrees times 100000, so 5912345 is 59.12345; the longitude
        // keeps its int form, getX returns it, and a negative longitude formats with "W".
        GeoPoint p = new GeoPoint(5912345, -1812345);
        assertEquals(59.12345f, p.lat, 1e-5f);
        assertEquals(-1812345, p.getLonInt());
        assertEquals(p.getLonInt(), p.getX());
        assertEquals("W 18.12345", p.formatLongitude());
        // One degree of latitude is about 111 km.
        assertEquals(111195f, new GeoPoint(0f, 0f).distanceTo(new GeoPoint(1f, 0f)), 100f);
        // A point's distance to itself is 0.
        assertEquals(0f, p.distanceTo(p), 0.01f);
        assertTrue(new GeoPoint(0f, 0f).isValid());
        assertTrue(new GeoPoint(-90f, 180f).isValid());
        // -90 and 180 sit on the limits and are valid; 90.5 is out of range, and NaN is invalid.
        assertFalse(new GeoPoint(90.5f, 0f).isValid());
        assertFalse(new GeoPoint(Float.NaN, 0f).isValid());
    }

    @Test
    public void readerCountsOnlyNetworkBytesAndFailsUncheckedAtTheEnd() throws IOException {
        ByteWriter out = new ByteWriter();
        out.writeString(null);
        out.writeText("åäö");
        byte[] data = out.toByteArray();
        long before = ByteArrayReader.getReceivedBytes();
        // Only a reader built with true adds to the counter, and it adds the whole array length
        // once at construction.
        new ByteArrayReader(data, false);
        assertEquals(before, ByteArrayReader.getReceivedBytes());
        ByteArrayReader in = new ByteArrayReader(data, true);
        assertEquals(before + data.length, ByteArrayReader.getReceivedBytes());
        assertNull(in.readString());
        assertEquals("åäö", in.readText());
        try {
            // Reading past the end throws the unchecked IllegalStateException, not IOException.
            in.readInt();
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void alertMessageFromServerKeepsItsExtrasThroughStorage() throws IOException {
        // The writes must follow the order in which the AlertMessage constructor reads; a missing
        // or extra field shifts every later read.
        ByteWriter w = new ByteWriter();
        w.writeString("Road works");
        w.writeBoolean(false);             // no alternative name
        w.writeByte(0);                    // payload index
        w.writeByte(3);                    // kind
        w.writeBoolean(true);              // messageType 0
        w.writeInt(42);                    // revision
        w.writeByte(2);                    // priority
        w.writeText("Lane closed");
        w.writeString("E4");
        w.writeString("Exit 12");
        w.writeString("northbound");
        w.writeInt(99);
        w.writeText("Until May");
        w.writeBoolean(false);             // no range
        w.writeBoolean(true);              // position
        w.writeInt(5933258);
        w.writeInt(1806490);
        w.writeByte(1);
        w.writeBoolean(false);
        w.writeShort(5);                   // severity
        w.writeByte(0);
        w.writeBoolean(true);              // review
        w.writeByte(4);
        w.writeByte(3);
        w.writeShort(17);
        // This comma-separated text gives the two entries of getLinks, while the next string is
        // the single value of getLink.
        w.writeText("http://a,http://b");
        w.writeString("http://more");
        w.writeText("Traffic office");
        w.writeString("ref-1");
        w.writeLong(1234L);
        w.writeByte(0);                    // no infos
        w.writeString(null);
        w.writeString(null);
        w.writeString(null);
        java.util.Vector dics = new java.util.Vector();
        // One dictionary, picked by the payload index 0 written above; getPayload().values comes
        // back as its bytes.
        dics.addElement(new se.pridatra.map.EncodedSet(new byte[] {1, 2, 3, 4}));
        Destination parent = place(3, "Town", 59f, 18f, 0);
        AlertMessage m = new AlertMessage(parent, new ByteArrayReader(w.toByteArray(), false), true, (byte) 0, dics, 77);

        AlertMessage back = roundTrip(m, new AlertMessage());
        assertEquals("E4", back.getLabel());
        assertEquals(5, back.severity);
        assertEquals(3, back.kind);
        assertEquals(2, back.priority);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, (byte[]) back.getPayload().values);
        // The short 17 written earlier shows up as "(17)".
        assertEquals("(17)", back.getExtras().getText());
        assertEquals(2, back.getLinks().size());
        assertEquals("http://more", back.getLink());
        assertEquals("Traffic office", back.getSource());
        // The parent bounds equal the parent's position after the round trip.
        assertEquals(parent.position, back.getParentBounds());
        assertEquals(m, back);
    }
}
