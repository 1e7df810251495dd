package se.pridatra.route.serial;

import java.io.IOException;

import se.pridatra.sound.io.ByteArrayReader;
import se.pridatra.sound.io.ByteWriter;

/** An object that stores itself with writeTo and restores itself with readFrom, field by field. */
public interface Serializer {
    /** Reads the fields in writeTo's order and returns this object. */
    Serializer readFrom(ByteArrayReader in) throws IOException;

    void writeTo(ByteWriter out) throws IOException;
}
