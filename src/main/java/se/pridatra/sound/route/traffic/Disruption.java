package se.pridatra.sound.route.traffic;

import java.io.IOException;

import se.pridatra.map.ListItemType;
import se.pridatra.route.GeoPoint;
import se.pridatra.route.serial.Serializer;
import se.pridatra.sound.io.ByteArrayReader;
import se.pridatra.sound.io.ByteWriter;

/**
 * A traffic disruption: an accident, road works, or (type 9) slow traffic. severity and level
 * grow with the harm; lists show the worst first and then keep the server's order.
 */
public class Disruption implements ListItemType, Serializer {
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
    /** The sign shown on slow traffic (type 9), such as its speed; null without one. */
    public RoadSign label;
    /** Metres along the route where it begins and ends, for a disruption on the route. */
    public float startPosition;
    public float endPosition;
    /** How much it matters to the route; the overview lists the higher first. */
    public float score;

    public GeoPoint getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getSubtitle() {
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

    @Override
    public Serializer readFrom(ByteArrayReader in) throws IOException {
        disruptionId = in.readInt();
        type = in.readByte();
        severity = in.readInt();
        level = in.readInt();
        order = in.readInt();
        status = in.readByte();
        title = in.readText();
        description = in.readText();
        position = in.readBoolean() ? (GeoPoint) new GeoPoint().readFrom(in) : null;
        return this;
    }

    @Override
    public void writeTo(ByteWriter out) throws IOException {
        out.writeInt(disruptionId);
        out.writeByte(type);
        out.writeInt(severity);
        out.writeInt(level);
        out.writeInt(order);
        out.writeByte(status);
        out.writeText(title);
        out.writeText(description);
        out.writeBoolean(position != null);
        if (position != null) {
            position.writeTo(out);
        }
    }
}
