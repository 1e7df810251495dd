package se.pridatra.sound.route;

import se.pridatra.route.Destination;

/** A stop on the route, as the map marks it. */
public class Waypoint extends Destination {
}
