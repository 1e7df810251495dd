package se.pridatra.route;

/** One stretch of a route: its points, and the traffic delay on it in seconds. */
public class RouteLeg {
    public GeoPoint[] points;
    public int delay;
}
