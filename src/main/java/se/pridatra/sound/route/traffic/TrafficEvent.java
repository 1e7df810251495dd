package se.pridatra.sound.route.traffic;

/**
 * A traffic event ahead on the route, shown as a notification: a disruption with its category
 * and where it is (location text, and metres from the route's start to where it begins and ends).
 */
public class TrafficEvent extends Disruption {
    public byte category;
    public String location;
    public float startOffset;
    public float endOffset;
}
