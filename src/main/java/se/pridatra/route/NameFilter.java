/*
 * Holds a named filter entry with an optional target destination, point and texts, and stores it
 * as a version byte followed by each field in fixed order. Strings and objects sit behind presence
 * booleans, while numbers are always written, and readFrom must consume them in exactly writeTo's
 * order. timestamp is not stored, so it keeps whatever value the instance had.
 */
package se.pridatra.route;

import java.io.IOException;

import se.pridatra.route.serial.Serializer;
import se.pridatra.sound.io.ByteArrayReader;
import se.pridatra.sound.io.ByteWriter;

public class NameFilter implements Serializer {
    public int sortOrder;
    public int version;
    public String name;
    public Destination target;
    public int level;
    public String tag;
    public GeoPoint extra;
    public long timestamp;
    public int flags;
    public String category;
    public String description;

    public NameFilter() {
        this.sortOrder = -1;
        this.version = 0;
        this.name = null;
        this.target = null;
        this.level = -1;
        this.tag = null;
        this.extra = null;
        this.timestamp = 0;
        this.flags = 0;
        this.category = null;
        this.description = null;
    }
    /**
     * True for null, and otherwise only when the name has neither * nor ? and at most 30
     * characters; "Main*" and a 31-character name both give false.
     */
    public final boolean isPlainName() {
        return this.name == null || this.name.indexOf("*") == -1 && this.name.indexOf("?") == -1 && this.name.length() <= 30;
    }

    @Override
    public final Serializer readFrom(ByteArrayReader in) throws IOException {
        in.readByte(); //version
        // Absent values are not cleared, so a reused instance keeps its earlier name, texts,
        // target, tag and extra.
        if (in.readBoolean()) this.name = in.readString();
        this.version = in.readInt();
        if (in.readBoolean()) this.description = in.readString();
        if (in.readBoolean()) this.category = in.readString();
        if (in.readBoolean()) this.target = (Destination)new Destination().readFrom(in);
        if (in.readBoolean()) this.tag = in.readString();
        this.level = in.readInt();
        if (in.readBoolean()) this.extra = (GeoPoint)new GeoPoint().readFrom(in);
        this.sortOrder = in.readInt();
        this.flags = in.readInt();
        return this;
    }

    @Override
    public final void writeTo(ByteWriter out) throws IOException {
        out.writeByte(0); //version
        // Empty strings are written as absent, so they read back as null on a fresh instance.
        if (this.name != null && this.name.length() > 0) {
            out.writeBoolean(true); out.writeString(this.name);
        } else {
            out.writeBoolean(false);
        }
        out.writeInt(this.version);
        if (this.description != null && this.description.length() > 0) {
            out.writeBoolean(true); out.writeString(this.description);
        } else {
            out.writeBoolean(false);
        }
        if (this.category != null && this.category.length() > 0) {
            out.writeBoolean(true); out.writeString(this.category);
        } else {
            out.writeBoolean(false);
        }
        // Target and extra are nested in full through their own writeTo.
        out.writeBoolean(this.target != null);
        if (this.target != null) this.target.writeTo(out);
        if (this.tag != null && this.tag.length() > 0) {
            out.writeBoolean(true); out.writeString(this.tag);
        } else {
            out.writeBoolean(false);
        }
        out.writeInt(this.level);
        out.writeBoolean(this.extra != null);
        if (this.extra != null) this.extra.writeTo(out);
        out.writeInt(this.sortOrder);
        out.writeInt(this.flags);
    }
}
