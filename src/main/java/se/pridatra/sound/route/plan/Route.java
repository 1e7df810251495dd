package se.pridatra.sound.route.plan;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import se.pridatra.route.Destination;
import se.pridatra.route.GeoPoint;
import se.pridatra.route.PositionFix;
import se.pridatra.route.RouteLeg;
import se.pridatra.route.serial.Serializer;
import se.pridatra.sound.io.ByteArrayReader;
import se.pridatra.sound.io.ByteWriter;
import se.pridatra.sound.route.traffic.DetourInfo;
import se.pridatra.sound.route.traffic.DisruptionList;

/**
 * A calculated route: its stops (the last is the destination), its shape (shadePoints) split in
 * segments, the settings it was asked with, and what the server sent with it (alternatives,
 * traffic disruptions, a detour). Stored with writeTo, it keeps stops, shape and settings.
 */
public class Route implements Serializer {
    public String description;
    public GeoPoint[] shadePoints = new GeoPoint[0];
    public RouteLeg[] segments = new RouteLeg[0];
    public GeoPoint endPoint;
    public int routeSettings;
    public int routeFlags;
    public int routeOptions;
    public boolean roundTrip;
    public final Vector<Destination> waypoints = new Vector<Destination>();
    /** Per stop: settings the user changed for this route only, and settings kept for the stop. */
    public final Map<Destination, Object> stopOverrides = new Hashtable<Destination, Object>();
    public final Map<Destination, Object> stopSettings = new Hashtable<Destination, Object>();
    public final Vector<Route> alternatives = new Vector<Route>();
    /** Metres along the shape from its first point to its last. */
    public float length;
    /** Metres along the shape from its first point to each point. */
    private float[] pointDistances = new float[0];
    private DisruptionList disruptions;
    private DetourInfo detour;
    private boolean finished;

    /** The name of a route method (AppSettings.routeMethod): 2 on foot, 7 public transport, else by car. */
    public static String getModeName(int method) {
        return method == 2 ? "Walk" : method == 7 ? "Public transport" : "Car";
    }

    /** The name of a route type of the navigation settings (a route method: 0 by car, 2 on foot); "" for another code. */
    public static String getRouteTypeName(int type) {
        return type == 0 || type == 2 ? getModeName(type) : "";
    }

    public Vector<Destination> getStops() {
        return waypoints;
    }

    public Vector<Destination> getDestinations() {
        return waypoints;
    }

    /** The last stop, or null for a route without stops. */
    public Destination getDestination() {
        return waypoints.isEmpty() ? null : waypoints.lastElement();
    }

    public boolean isRoundTrip() {
        return roundTrip;
    }

    public DisruptionList getDisruptions() {
        return disruptions;
    }

    public void setDisruptions(DisruptionList list) {
        disruptions = list;
    }

    public DetourInfo getDetour() {
        return detour;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    /**
     * The shape, a line a segment, each as its points' lat,lon pairs (the whole shape as one line
     * for a route without segments). The pairs are geographic, so they are the same for every map
     * bearing; the caller redraws when the bearing changes.
     */
    public float[][] getSegmentPoints(float bearing) {
        GeoPoint[][] lines = new GeoPoint[segments.length == 0 ? 1 : segments.length][];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = segments.length == 0 ? shadePoints : segments[i].points;
        }
        float[][] p = new float[lines.length][];
        for (int i = 0; i < p.length; i++) {
            p[i] = new float[lines[i].length * 2];
            for (int j = 0; j < lines[i].length; j++) {
                p[i][2 * j] = lines[i][j].lat;
                p[i][2 * j + 1] = lines[i][j].lon;
            }
        }
        return p;
    }

    /**
     * Takes the shape, description and traffic of alternative i in place of this route's own.
     * Alternative 0 is the route itself (the overview shows it first), i the i-th of alternatives.
     */
    public void selectAlternative(int i) {
        if (i == 0) {
            return;
        }
        Route alt = alternatives.get(i - 1);
        description = alt.description;
        shadePoints = alt.shadePoints;
        measure();
        segments = alt.segments;
        endPoint = alt.endPoint;
        disruptions = alt.disruptions;
        detour = null;
    }

    @Override
    public Serializer readFrom(ByteArrayReader in) throws IOException {
        in.readByte(); // version
        description = in.readText();
        routeSettings = in.readInt();
        routeFlags = in.readInt();
        routeOptions = in.readInt();
        roundTrip = in.readBoolean();
        waypoints.clear();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            waypoints.add((Destination) new Destination().readFrom(in));
        }
        shadePoints = readPoints(in);
        measure();
        segments = new RouteLeg[in.readInt()];
        for (int i = 0; i < segments.length; i++) {
            segments[i] = new RouteLeg();
            segments[i].delay = in.readInt();
            segments[i].points = readPoints(in);
        }
        endPoint = in.readBoolean() ? (GeoPoint) new GeoPoint().readFrom(in) : null;
        return this;
    }

    /** Point i of the shape as a fix on the route: its index, and its distance in metres from the start. */
    public PositionFix getPoint(int i) {
        PositionFix p = new PositionFix(shadePoints[i].lat, shadePoints[i].lon, -1);
        p.index = i;
        p.distance = pointDistances[i];
        return p;
    }

    private void measure() {
        pointDistances = new float[shadePoints.length];
        for (int i = 1; i < shadePoints.length; i++) {
            pointDistances[i] = pointDistances[i - 1] + shadePoints[i - 1].distanceTo(shadePoints[i]);
        }
        length = shadePoints.length == 0 ? 0 : pointDistances[shadePoints.length - 1];
    }

    private static GeoPoint[] readPoints(ByteArrayReader in) throws IOException {
        GeoPoint[] p = new GeoPoint[in.readInt()];
        for (int i = 0; i < p.length; i++) {
            p[i] = (GeoPoint) new GeoPoint().readFrom(in);
        }
        return p;
    }

    private static void writePoints(ByteWriter out, GeoPoint[] p) throws IOException {
        out.writeInt(p.length);
        for (GeoPoint g : p) {
            g.writeTo(out);
        }
    }

    @Override
    public void writeTo(ByteWriter out) throws IOException {
        out.writeByte(0); // version
        out.writeText(description);
        out.writeInt(routeSettings);
        out.writeInt(routeFlags);
        out.writeInt(routeOptions);
        out.writeBoolean(roundTrip);
        out.writeInt(waypoints.size());
        for (Destination d : waypoints) {
            d.writeTo(out);
        }
        writePoints(out, shadePoints);
        out.writeInt(segments.length);
        for (RouteLeg s : segments) {
            out.writeInt(s.delay);
            writePoints(out, s.points);
        }
        out.writeBoolean(endPoint != null);
        if (endPoint != null) {
            endPoint.writeTo(out);
        }
    }
}
