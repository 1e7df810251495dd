package se.pridatra.sound.route;

import se.pridatra.route.Destination;

/** A search hit; one without a position needs geocoding before it can be shown on the map. */
public class SearchResult extends Destination {
    public boolean needsGeocode;
}
