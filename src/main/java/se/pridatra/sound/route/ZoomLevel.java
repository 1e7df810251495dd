package se.pridatra.sound.route;

import java.io.IOException;

import se.pridatra.route.serial.Serializer;
import se.pridatra.sound.io.ByteArrayReader;
import se.pridatra.sound.io.ByteWriter;

/** One zoom level of the map server: its id, the tile step, the scale and the pixel ratio. */
public class ZoomLevel implements Serializer {
    public int id;
    public int step;
    public float scale;
    public float ratio;

    @Override
    public Serializer readFrom(ByteArrayReader in) throws IOException {
        id = in.readInt();
        step = in.readInt();
        scale = Float.intBitsToFloat(in.readInt());
        ratio = Float.intBitsToFloat(in.readInt());
        return this;
    }

    @Override
    public void writeTo(ByteWriter out) throws IOException {
        out.writeInt(id);
        out.writeInt(step);
        out.writeFloat(scale);
        out.writeFloat(ratio);
    }
}
