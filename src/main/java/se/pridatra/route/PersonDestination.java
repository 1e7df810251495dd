package se.pridatra.route;

import se.pridatra.sound.route.AdDestination;

/** A person found by a white pages search. */
public class PersonDestination extends AdDestination {
}
