/*
 * Pairs a title with its text and serializes them as two consecutive text fields, title first.
 * readFrom and writeTo must keep that order, or the two values swap when read back.
 */
package se.pridatra.route;

import java.io.IOException;

import se.pridatra.route.serial.Serializer;
import se.pridatra.sound.io.ByteArrayReader;
import se.pridatra.sound.io.ByteWriter;

/** A titled piece of extra information about a place. */
public final class InfoItem implements Serializer {
    public String title;
    public String text;

    @Override
    public Serializer readFrom(ByteArrayReader in) throws IOException {
        title = in.readText();
        text = in.readText();
        return this;
    }

    @Override
    public void writeTo(ByteWriter out) throws IOException {
        out.writeText(title);
        out.writeText(text);
    }
}
