package se.pridatra.sound.route.traffic;

import se.pridatra.route.Destination;
import se.pridatra.route.GeoPoint;

/**
 * A faster way round a disruption: where it starts, what it costs or saves (seconds and
 * metres, negative when shorter), and the via point a new route goes through.
 */
public class DetourInfo {
    /** The road the detour takes. */
    public String name;
    public GeoPoint position;
    public int extraTime;
    public int extraDistance;
    public Destination viaPoint;
}
