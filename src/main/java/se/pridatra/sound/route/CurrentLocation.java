package se.pridatra.sound.route;

import se.pridatra.route.Destination;
import se.pridatra.sound.logging.CalendarDate;

/** Where the user is, as a destination: named by the user, with an optional photo. */
public class CurrentLocation extends Destination {
    public final ObjectHolder nameField = new ObjectHolder();
    public Object photo;
    public ImageContent photoHolder;
    /** True when the position came from a position fix rather than a guess. */
    public boolean fixed;

    public final boolean isFixed() {
        return fixed;
    }

    /** When the user was here, or null. */
    public CalendarDate timestamp;

    public final CalendarDate getTimestamp() {
        return timestamp;
    }
}
