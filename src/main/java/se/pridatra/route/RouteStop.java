package se.pridatra.route;

import java.io.IOException;

import se.pridatra.route.serial.Serializer;
import se.pridatra.sound.io.ByteArrayReader;
import se.pridatra.sound.io.ByteWriter;

/** One leg of a public transport trip: its kind (walk, bus, train) and the stops it runs between. */
public class RouteStop implements Serializer {
    public byte type;
    public String fromName;
    public GeoPoint fromPosition;
    public String toName;
    public GeoPoint toPosition;

    @Override
    public Serializer readFrom(ByteArrayReader in) throws IOException {
        type = in.readByte();
        fromName = in.readText();
        fromPosition = (GeoPoint) new GeoPoint().readFrom(in);
        toName = in.readText();
        toPosition = (GeoPoint) new GeoPoint().readFrom(in);
        return this;
    }

    @Override
    public void writeTo(ByteWriter out) throws IOException {
        out.writeByte(type);
        out.writeText(fromName);
        fromPosition.writeTo(out);
        out.writeText(toName);
        toPosition.writeTo(out);
    }
}
