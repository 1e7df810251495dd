package se.pridatra.sound.route.traffic;

/** A traffic event ahead on the route, shown as a notification. */
public class TrafficEvent {
    public String title;
    public String description;
    public int severity;
    public RoadSign roadSign;
}
