package se.pridatra.route;

/** A trip report: one recorded trip, from where to where, how far and how fast. */
public class MapLayer {
    public int id;
    public String name;
    public int type;
    public String typeName;
    /** Metres. */
    public int distance;
    /** Kilometres an hour. */
    public float averageSpeed;
    public String comment;
    public String fromText;
    public String toText;

    public String getFromText() {
        return fromText;
    }

    public String getToText() {
        return toText;
    }
}
