/*
 * Carries one recorded trip's figures and labels through the Serializer byte format. readFrom
 * fills the fields in exactly the order writeTo emits them: id, name, type, type name, distance,
 * speed, comment, the from and to texts, and last the start and end times as millisecond longs.
 */
package se.pridatra.route;

import java.io.IOException;

import se.pridatra.route.serial.Serializer;
import se.pridatra.sound.io.ByteArrayReader;
import se.pridatra.sound.io.ByteWriter;
import se.pridatra.sound.logging.CalendarDate;

/** A trip report: one recorded trip, from where to where, how far and how fast. */
public class MapLayer implements Serializer {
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
    /**
     * Both times start at millisecond 0, so writeTo has a date to write even for a trip that
     * readFrom has never filled.
     */
    public CalendarDate startTime = new CalendarDate(0), endTime = new CalendarDate(0);

    public String getFromText() {
        return fromText;
    }

    public String getToText() {
        return toText;
    }

    @Override
    public Serializer readFrom(ByteArrayReader in) throws IOException {
        id = in.readInt();
        name = in.readText();
        type = in.readInt();
        typeName = in.readText();
        distance = in.readInt();
        // The speed is rebuilt from the raw bits of an int, so writeTo must put those four bits in
        // this slot for the speed to read back unchanged.
        averageSpeed = Float.intBitsToFloat(in.readInt());
        comment = in.readText();
        fromText = in.readText();
        toText = in.readText();
        startTime = new CalendarDate(in.readLong());
        endTime = new CalendarDate(in.readLong());
        return this;
    }

    @Override
    public void writeTo(ByteWriter out) throws IOException {
        out.writeInt(id);
        out.writeText(name);
        out.writeInt(type);
        out.writeText(typeName);
        out.writeInt(distance);
        out.writeFloat(averageSpeed);
        out.writeText(comment);
        out.writeText(fromText);
        out.writeText(toText);
        out.writeLong(startTime.getMillis());
        out.writeLong(endTime.getMillis());
    }
}
