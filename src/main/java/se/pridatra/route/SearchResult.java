package se.pridatra.route;

import java.io.IOException;

import se.pridatra.route.serial.Serializer;
import se.pridatra.sound.io.ByteArrayReader;
import se.pridatra.sound.io.ByteWriter;

/** A grouped row of a search result: choosing it searches again with its qualifier. */
public class SearchResult implements Serializer {
    public String qualifier;
    public String title;
    public String subtitle;
    /** The group's category, whose image is the row's icon; may be null. */
    public Category icon;

    @Override
    public Serializer readFrom(ByteArrayReader in) throws IOException {
        qualifier = in.readText();
        title = in.readText();
        subtitle = in.readText();
        icon = in.readBoolean() ? (Category) new Category().readFrom(in) : null;
        return this;
    }

    @Override
    public void writeTo(ByteWriter out) throws IOException {
        out.writeText(qualifier);
        out.writeText(title);
        out.writeText(subtitle);
        out.writeBoolean(icon != null);
        if (icon != null) {
            icon.writeTo(out);
        }
    }
}
