package se.pridatra.sound.route;

import se.pridatra.route.Destination;
import se.pridatra.route.GeoPoint;

/** A destination given only a name and a position. */
public class NamedDestination extends Destination {
    public NamedDestination(String name, GeoPoint position) {
        this.name = name;
        this.position = position;
    }
}
