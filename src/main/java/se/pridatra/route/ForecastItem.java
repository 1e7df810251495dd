/*
 * Wraps a single forecast text that only readFrom sets and getText returns. writeTo emits that one
 * text field, so a written item reads back as the same text.
 */
package se.pridatra.route;

import java.io.IOException;

import se.pridatra.route.serial.Serializer;
import se.pridatra.sound.io.ByteArrayReader;
import se.pridatra.sound.io.ByteWriter;

/** One weather forecast entry. */
public final class ForecastItem implements Serializer {
    private String text;

    public ForecastItem() {
    }

    public String getText() {
        return text;
    }

    @Override
    public Serializer readFrom(ByteArrayReader in) throws IOException {
        text = in.readText();
        return this;
    }

    @Override
    public void writeTo(ByteWriter out) throws IOException {
        out.writeText(text);
    }
}
