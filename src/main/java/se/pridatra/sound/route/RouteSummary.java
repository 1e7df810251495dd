package se.pridatra.sound.route;

/** Where along its route the user is: the index of the current segment. */
public class RouteSummary {
    public short segmentIndex;
}
