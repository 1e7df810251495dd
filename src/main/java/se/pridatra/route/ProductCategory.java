/*
 * Holds one shop category's id, display name and footer text. It stores and restores them as three
 * texts in a fixed order. readFrom fills this instance in place and returns it, so a stream that
 * writeTo produced reads back field for field.
 */
package se.pridatra.route;

import java.io.IOException;

import se.pridatra.route.serial.Serializer;
import se.pridatra.sound.io.ByteArrayReader;
import se.pridatra.sound.io.ByteWriter;

/** A group of products in the shop, sold per region. */
public class ProductCategory implements Serializer {
    private String id;
    private String name;
    private String footerInfo;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFooterInfo() {
        return footerInfo;
    }

    @Override
    public Serializer readFrom(ByteArrayReader in) throws IOException {
        id = in.readText();
        name = in.readText();
        footerInfo = in.readText();
        return this;
    }

    @Override
    public void writeTo(ByteWriter out) throws IOException {
        out.writeText(id);
        out.writeText(name);
        out.writeText(footerInfo);
    }

    @Override
    public String toString() {
        return name;
    }
}
