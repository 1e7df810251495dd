package se.pridatra.sound.route;

import java.util.Vector;

/** The position fixes (PositionFix) of a trip as it was driven, kept to be sent as a trip report. */
public class TripRecord {
    public final Vector fixes = new Vector();
}
