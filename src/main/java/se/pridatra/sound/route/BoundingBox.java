package se.pridatra.sound.route;

import se.pridatra.route.GeoPoint;

/** The smallest box in degrees around the points added; empty until the first one. */
public class BoundingBox {
    public float minLat = Float.MAX_VALUE;
    public float minLon = Float.MAX_VALUE;
    public float maxLat = -Float.MAX_VALUE;
    public float maxLon = -Float.MAX_VALUE;

    public void add(GeoPoint p) {
        minLat = Math.min(minLat, p.lat);
        maxLat = Math.max(maxLat, p.lat);
        minLon = Math.min(minLon, p.lon);
        maxLon = Math.max(maxLon, p.lon);
    }

    public GeoPoint center() {
        return new GeoPoint((minLat + maxLat) / 2, (minLon + maxLon) / 2);
    }

    /** True when the boxes share a point; an empty box overlaps nothing. */
    public boolean overlaps(BoundingBox b) {
        return minLat <= b.maxLat && b.minLat <= maxLat && minLon <= b.maxLon && b.minLon <= maxLon;
    }
}
