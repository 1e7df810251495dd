/*
 * Holds one leg's kind, endpoint names and positions, and its departure and arrival times, and
 * stores them in that order, with the times as millisecond longs. readFrom builds new position and
 * time objects on each read.
 */
package se.pridatra.route;

import java.io.IOException;

import se.pridatra.route.serial.Serializer;
import se.pridatra.sound.io.ByteArrayReader;
import se.pridatra.sound.io.ByteWriter;
import se.pridatra.sound.logging.CalendarDate;

/** One leg of a public transport trip: its kind (walk, bus, train) and the stops it runs between. */
public class RouteStop implements Serializer {
    public byte type;
    public String fromName;
    public GeoPoint fromPosition;
    public String toName;
    public GeoPoint toPosition;
    public CalendarDate departureTime, arrivalTime;

    @Override
    public Serializer readFrom(ByteArrayReader in) throws IOException {
        type = in.readByte();
        fromName = in.readText();
        fromPosition = (GeoPoint) new GeoPoint().readFrom(in);
        toName = in.readText();
        toPosition = (GeoPoint) new GeoPoint().readFrom(in);
        // Times travel as the long that getMillis returns, so write and read round-trip through
        // the same value.
        departureTime = new CalendarDate(in.readLong());
        arrivalTime = new CalendarDate(in.readLong());
        return this;
    }

    @Override
    public void writeTo(ByteWriter out) throws IOException {
        out.writeByte(type);
        out.writeText(fromName);
        // Both positions and both times must be set before writing; a null one throws
        // NullPointerException here.
        fromPosition.writeTo(out);
        out.writeText(toName);
        toPosition.writeTo(out);
        out.writeLong(departureTime.getMillis());
        out.writeLong(arrivalTime.getMillis());
    }
}
