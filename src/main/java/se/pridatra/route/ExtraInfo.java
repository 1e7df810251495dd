/*
 * Holds one extra-information entry: a type code, up to three texts, and an optional payload
 * object with a flag. The stream constructor parses a feed record in which the type byte decides
 * which of title, subtitle and detail follow. readFrom and writeTo use a separate versioned layout
 * that stores all three texts behind presence booleans. Only ForecastItem and InfoItem payloads
 * survive writeTo; any other payload, such as one set through setPayload, is written as absent,
 * while the flag is still kept.
 */
package se.pridatra.route;

import java.io.IOException;

import se.pridatra.route.serial.Serializer;
import se.pridatra.sound.io.ByteArrayReader;
import se.pridatra.sound.io.ByteWriter;
import se.pridatra.sound.route.ObjectHolder;

public final class ExtraInfo implements Serializer {
    private Object payload;
    private boolean flag;
    public byte type;
    public String subtitle;
    public String title;
    public String detail;

    public ExtraInfo() {
    }

    /**
     * Types 1 and 11 carry only a subtitle, 2 to 6 only a detail, 0 and 8 a title and subtitle, 7
     * a title and detail, and 9 only a title. Any other type reads nothing more and leaves all
     * three texts null.
     */
    public ExtraInfo(ByteArrayReader in) {
        this.type = in.readByte();
        switch (this.type) {
            case 0:
                this.title = in.readString();
                this.subtitle = in.readText();
                this.detail = null;
                break;
            case 1:
            case 11:
                this.title = null;
                this.subtitle = in.readText();
                this.detail = null;
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                this.title = null;
                this.subtitle = null;
                this.detail = in.readText();
                break;
            case 7:
                this.title = in.readString();
                this.subtitle = null;
                this.detail = in.readText();
                break;
            case 8:
                this.title = in.readString();
                this.subtitle = in.readText();
                this.detail = null;
                break;
            case 9:
                this.title = in.readString();
                this.subtitle = null;
                this.detail = null;
                break;
            default:
                this.title = null;
                this.subtitle = null;
                this.detail = null;
                break;
        }
    }

    @Override
    public final Serializer readFrom(ByteArrayReader in) throws IOException {
        in.readByte(); //version
        if (in.readBoolean()) {
            // Payload tag 1 reads a ForecastItem and 2 an InfoItem; any other tag reads nothing
            // further.
            switch (in.readInt()) {
            case 1: this.payload = new ForecastItem().readFrom(in); break;
            case 2: this.payload = new InfoItem().readFrom(in); break;
            default: break;
            }
        }
        this.flag        = in.readBoolean();
        this.type        = in.readByte();
        // Absent texts are not reset, so a reused instance keeps its earlier values; the order
        // subtitle, title, detail must match writeTo.
        if (in.readBoolean()) this.subtitle = in.readText();
        if (in.readBoolean()) this.title    = in.readString();
        if (in.readBoolean()) this.detail   = in.readText();
        return this;
    }

    @Override
    public final void writeTo(ByteWriter out) throws IOException {
        out.writeByte(0);   //version
        if (this.payload != null) {
            int t = 0;
            if (this.payload instanceof ForecastItem) t = 1;
            else if (this.payload instanceof InfoItem) t = 2;
            // With t at 0, for example for an ObjectHolder, no payload bytes are written, so
            // readFrom returns with payload null while the flag may still be true.
            if (t > 0) {
                out.writeBoolean(true);
                out.writeInt(t);
                ((Serializer)this.payload).writeTo(out);
            } else {
                out.writeBoolean(false);
            }
        } else {
            out.writeBoolean(false);
        }
        out.writeBoolean(this.flag);
        out.writeByte(this.type);
        if (this.subtitle != null && this.subtitle.length() > 0) {
            out.writeBoolean(true); out.writeText(this.subtitle);
        } else {
            out.writeBoolean(false);
        }
        if (this.title != null && this.title.length() > 0) {
            out.writeBoolean(true); out.writeString(this.title);
        } else {
            out.writeBoolean(false);
        }
        if (this.detail != null && this.detail.length() > 0) {
            out.writeBoolean(true); out.writeText(this.detail);
        } else {
            out.writeBoolean(false);
        }
    }

    public final Object getPayload() {
        return this.payload;
    }

    public final InfoItem getInfoItem() {
        // Casts without a check: a payload of another class throws ClassCastException, and a null
        // payload returns null.
        return (InfoItem)this.payload;
    }

    public final ForecastItem getForecastItem() {
        return (ForecastItem)this.payload;
    }

    /** The loaded image of an image info (types 2 to 6), set with setPayload. */
    public final ObjectHolder getHolder() {
        return (ObjectHolder)this.payload;
    }

    public final boolean isFlagged() {
        return this.flag;
    }

    public final void setPayload(Object payload) {
        // Setting any payload, even null, marks the entry as flagged.
        this.payload = payload;
        this.flag = true;
    }
}
