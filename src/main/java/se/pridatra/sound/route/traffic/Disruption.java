package se.pridatra.sound.route.traffic;

import se.pridatra.map.ListItemType;
import se.pridatra.route.GeoPoint;

/**
 * A traffic disruption: an accident, road works, or (type 9) slow traffic. severity and level
 * grow with the harm; lists show the worst first and then keep the server's order.
 */
public class Disruption implements ListItemType {
    public static final byte TYPE_FLOW = 9;

    public int disruptionId;
    public byte type;
    public int severity;
    public int level;
    public int order;
    public byte status;
    public String title;
    public String description;
    public GeoPoint position;

    public GeoPoint getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public int compareTo(Object o, int sortOrder) {
        Disruption d = (Disruption) o;
        if (severity != d.severity) {
            return severity > d.severity ? -1 : 1;
        }
        return Integer.compare(order, d.order);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Disruption && ((Disruption) o).disruptionId == disruptionId;
    }

    @Override
    public int hashCode() {
        return disruptionId;
    }

    @Override
    public String toString() {
        return title != null ? title : "";
    }
}
