package se.pridatra.sound;

import se.pridatra.sound.route.guidance.Maneuver;

/** The maneuvers the guidance shows: the next one to make, and the one after it. */
public final class ManeuverProvider {
    private ManeuverProvider() {
    }

    public static Maneuver getCurrent() {
        return AppContext.getInstance().navigationState.getCurrentManeuver();
    }

    public static Maneuver getNext() {
        return AppContext.getInstance().navigationState.getNextManeuver();
    }
}
