package se.pridatra.sound.route.guidance;

import se.pridatra.route.Destination;

/** The state of the guidance on its route: the destination, whether the user left the route, and advice for walkers. */
public class RouteInfo {
    public Destination destination;
    public boolean offRoute;
    /** Shown once to a walker before guidance starts, or null. */
    public String pedestrianInfo;

    public final boolean isOffRoute() {
        return offRoute;
    }

    public final Destination getDestination() {
        return destination;
    }
}
