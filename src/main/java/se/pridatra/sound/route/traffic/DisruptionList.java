package se.pridatra.sound.route.traffic;

import java.util.Vector;

import se.pridatra.sound.route.BoundingBox;

/**
 * The disruptions in an area of the map, or along a route (routeDisruptions). A list made for
 * an area is loaded by a server request; cancel() drops it.
 */
public class DisruptionList {
    /** Milliseconds after which a list is asked for again. */
    public static final long REFRESH_INTERVAL = 5 * 60 * 1000;
    /** Degrees around the view that a request also covers. */
    public static final float REST_REGION = 0.5f;

    private final BoundingBox bounds;
    public final float scale;
    public final int width;
    public final int height;
    public final Vector<Disruption> disruptions = new Vector<Disruption>();
    public RouteDisruption[] routeDisruptions = new RouteDisruption[0];
    /** When the list was loaded; 0 makes it due for a refresh. */
    public long lastUpdateTime;
    private boolean loaded;
    private boolean cancelled;

    public DisruptionList(BoundingBox bounds, float scale, int width, int height) {
        this.bounds = bounds;
        this.scale = scale;
        this.width = width;
        this.height = height;
    }

    public int size() {
        return disruptions.size();
    }

    public Disruption get(int i) {
        return disruptions.get(i);
    }

    public long getTimestamp() {
        return lastUpdateTime;
    }

    public BoundingBox getBounds() {
        return bounds;
    }

    /** True when the point, in fixed-point 1/100000 degrees, lies in the list's area. */
    public boolean covers(int lat, int lon) {
        float la = lat / 100000f;
        float lo = lon / 100000f;
        return bounds != null && la >= bounds.minLat && la <= bounds.maxLat && lo >= bounds.minLon && lo <= bounds.maxLon;
    }

    public boolean isLoaded() {
        return loaded && !cancelled;
    }

    /** Marks the list as loaded now with these disruptions. */
    public void setLoaded(Vector<Disruption> list) {
        disruptions.clear();
        disruptions.addAll(list);
        lastUpdateTime = System.currentTimeMillis();
        loaded = true;
    }

    public void cancel() {
        cancelled = true;
    }
}
