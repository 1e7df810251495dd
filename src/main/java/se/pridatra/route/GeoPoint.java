package se.pridatra.route;

import java.io.IOException;
import java.util.Locale;

import se.pridatra.route.serial.Serializer;
import se.pridatra.sound.io.ByteArrayReader;
import se.pridatra.sound.io.ByteWriter;

/**
 * A position in degrees. The server and storage use fixed point in 1/100000 degree, so two
 * points are equal when they match at that precision.
 */
public class GeoPoint implements Serializer {
    private static final float FIXED = 100000f;
    private static final double EARTH_RADIUS = 6371000.0;

    public float lat;
    public float lon;

    public GeoPoint() {
    }

    public GeoPoint(float lat, float lon) {
        this.lat = lat;
        this.lon = lon;
    }

    /** Fixed point, 1/100000 degree: 5912345 is 59.12345. */
    public GeoPoint(int lat, int lon) {
        this(lat / FIXED, lon / FIXED);
    }

    public final int getLatInt() {
        return Math.round(lat * FIXED);
    }

    public final int getLonInt() {
        return Math.round(lon * FIXED);
    }

    /** Fixed-point longitude, the map's x axis. */
    public final int getX() {
        return getLonInt();
    }

    /** Fixed-point latitude, the map's y axis. */
    public final int getY() {
        return getLatInt();
    }

    /** True within -90..90 and -180..180; 0,0 is a valid point. */
    public boolean isValid() {
        return lat >= -90 && lat <= 90 && lon >= -180 && lon <= 180;
    }

    /** Great-circle distance in metres. */
    public final float distanceTo(GeoPoint p) {
        double lat1 = Math.toRadians(lat);
        double lat2 = Math.toRadians(p.lat);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(p.lon - lon);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return (float) (2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a))));
    }

    /** For example "N 59.12345". */
    public final String formatLatitude() {
        return format(lat, 'N', 'S');
    }

    /** For example "W 0.12345". */
    public final String formatLongitude() {
        return format(lon, 'E', 'W');
    }

    private static String format(float v, char pos, char neg) {
        return String.format(Locale.US, "%c %.5f", v < 0 ? neg : pos, Math.abs(v));
    }

    @Override
    public Serializer readFrom(ByteArrayReader in) throws IOException {
        lat = in.readInt() / FIXED;
        lon = in.readInt() / FIXED;
        return this;
    }

    @Override
    public void writeTo(ByteWriter out) throws IOException {
        out.writeInt(getLatInt());
        out.writeInt(getLonInt());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GeoPoint)) {
            return false;
        }
        GeoPoint p = (GeoPoint) o;
        return getLatInt() == p.getLatInt() && getLonInt() == p.getLonInt();
    }

    @Override
    public int hashCode() {
        return getLatInt() * 31 + getLonInt();
    }
}
