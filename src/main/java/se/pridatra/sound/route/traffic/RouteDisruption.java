package se.pridatra.sound.route.traffic;

import se.pridatra.sound.route.plan.Route;

/** Disruptions met along a route: the first is on segment segmentIndex, count in all. */
public class RouteDisruption {
    public int segmentIndex;
    public int count;
    /** The disruption itself, as the server sent it with the route. */
    public Disruption disruption;
    /** The stretch of slow traffic as the route overview draws it: from shape point startIndex to endIndex. */
    public int startIndex;
    public int endIndex;
    /** Its traffic level (above 1 slow, above 2 worse), the colour it is drawn in, and its kind. */
    public int level;
    public int color;
    public byte type;
    /** Metres along the route to its start, which orders stretches of one kind. */
    public int position;
    /** The speed of the traffic on it, in km/h. */
    public float speed;

    /** The value its icon shows: the speed of the traffic, in km/h. */
    public float getDisplayValue() {
        return speed;
    }

    /**
     * The disruption, placed at the start of its route segment when it has no position of its
     * own; null when the index lies outside the route, or when onlyDelayed and the segment has no delay.
     */
    public Disruption toDisruption(Route route, boolean onlyDelayed) {
        if (route.segments == null || segmentIndex < 0 || segmentIndex >= route.segments.length) {
            return null;
        }
        if (onlyDelayed && route.segments[segmentIndex].delay <= 0) {
            return null;
        }
        if (disruption.position == null && route.segments[segmentIndex].points != null
                && route.segments[segmentIndex].points.length > 0) {
            disruption.position = route.segments[segmentIndex].points[0];
        }
        return disruption;
    }
}
