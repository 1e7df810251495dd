/*
 * Holds one alert as a Destination with extra fields, built in two ways. The long constructor
 * parses a compact feed record whose layout depends on the record type and the hazard flag.
 * readFrom and writeTo use a separate stored format. In the feed path, a kind-1 alert's message is
 * turned into readable speed and direction lines by formatMessage and placed ahead of the
 * description. The stored format starts with the Destination fields, puts each optional value
 * behind a presence boolean, and may nest the parent destination, which is itself either an alert
 * or a plain destination.
 */
package se.pridatra.route;

import java.io.IOException;
import java.util.Vector;

import se.pridatra.map.EncodedSet;
import se.pridatra.map.TextUtil;
import se.pridatra.map.Tokenizer;
import se.pridatra.route.serial.Serializer;
import se.pridatra.sound.io.ByteArrayReader;
import se.pridatra.sound.io.ByteWriter;
import se.pridatra.sound.logging.Logger;

public class AlertMessage extends Destination implements Serializer {
    private String label;
    private int revision;
    /**
     * Destination this alert belongs to; the stored format writes it in full, so a parent alert
     * with its own parent nests recursively.
     */
    private Destination parent;
    /**
     * When parsed from a feed this is taken by index from the caller's dictionary list, but when
     * read back from storage it is rebuilt from encoded bytes.
     */
    private EncodedSet payload;
    public byte kind;
    public byte priority;
    private ReviewRating extras;
    private String urls;
    private String link;
    private String source;
    /**
     * Stays -1 unless set; the feed constructor reads it only for hazard records.
     */
    public short severity;

    public AlertMessage() {
        label = null;
        revision = -1;
        parent = null;
        payload = null;
        kind = 0;
        priority = 0;
        extras = null;
        urls = null;
        link = null;
        source = null;
        severity = -1;
    }

    /**
     * Parses one feed record in strict order, so reordering or dropping any read shifts every
     * later field. Type 1 records skip label, lines, code and range, only type 0 carries a
     * description, and hazard records add a severity and one more byte.
     */
    public AlertMessage(Destination parent, ByteArrayReader in, boolean hazard, byte type, Vector dics, int id) throws IOException {
        label = null;
        revision = -1;
        this.parent = null;
        payload = null;
        kind = 0;
        priority = 0;
        extras = null;
        urls = null;
        link = null;
        source = null;
        severity = -1;
        this.id = id;
        this.setName(in.readString());
        if (in.readBoolean()) altName = in.readString();
        // The byte is an index into dics, so 3 selects the fourth dictionary, and an index past
        // the end throws.
        this.payload = (EncodedSet)dics.elementAt(in.readByte());
        this.kind = in.readByte();
        // A true flag maps to messageType 0, false to 1.
        this.messageType = in.readBoolean() ? (byte) 0 : (byte) 1;
        this.revision = in.readInt();
        this.priority = in.readByte();
        message = in.readText();
        this.parent = parent;
        category = 7;
        if (type != 1) {
            this.label = in.readString();
            this.line1 = in.readString();
            this.line2 = in.readString();
            this.code = in.readInt();
        }
        if (type == 0) description = in.readText();

        if (type != 1 && in.readBoolean()) range = new MessageRange(in);
        // For kind 1 the formatted message goes first, with a blank line before any description
        // the record already had.
        if (this.kind == 1 && message != null) {
            String msg = formatMessage(message);
            if (description != null) {
                this.description = msg + "\n\n" + this.description;
            } else {
                this.description = msg;
            }
        }
        if (in.readBoolean()) {
            int cx = in.readInt();
            int cy = in.readInt();
            // The exactness byte follows the coordinates, and only a value of 1 marks the position
            // as exact.
            exactPosition = in.readByte() == 1;
            position = new GeoPoint(cx, cy);
        }
        // Read and discarded to keep the following reads aligned.
        in.readBoolean();
        if (hazard) {
            severity = in.readShort();
            // Read and discarded, like the boolean above.
            in.readByte();
        }
        if (in.readBoolean()) extras = new ReviewRating(in);
        urls = in.readText();
        link = in.readString();
        source = in.readText();
        reference = in.readString();
        modified = in.readLong();
        this.readTrailer(in);
    }

    @Override
    public final Serializer readFrom(ByteArrayReader in) throws IOException {
        super.readFrom(in);
        byte type = in.readByte();
        if (in.readBoolean()) {
            this.label = in.readString();
        }
        this.severity = in.readShort();
        if (type == 0) in.readBoolean();
        this.kind = in.readByte();
        this.revision = in.readInt();
        this.priority = in.readByte();
        // A length of 0 or less means no payload, and the field then keeps its previous value.
        int dataLen = in.readInt();
        if (dataLen > 0) {
            byte[] data = new byte[dataLen];
            in.readFully(data);
            this.payload = new EncodedSet(Logger.Codec.decode(data));
        }
        if (in.readBoolean()) {
            urls = in.readText();
        }
        if (in.readBoolean()) {
            this.extras = (ReviewRating)new ReviewRating().readFrom(in);
        }
        if (in.readBoolean()) {
            int parentType = in.readByte();
            // Only tag 2 gives an AlertMessage; any other tag, including the 1 that writeTo uses,
            // is read as a plain Destination.
            switch (parentType) {
                case 2: parent = (Destination)new AlertMessage().readFrom(in); break;
                default: parent = (Destination)new Destination().readFrom(in); break;
            }
        }
        if (in.readBoolean()) {
            this.link = in.readString();
        }
        if (in.readBoolean()) {
            this.source = in.readString();
        }
        return this;
    }

    @Override
    public final void writeTo(ByteWriter out) throws IOException {
        super.writeTo(out);
        out.writeByte(1);
        if (this.label != null && this.label.length() > 0) {
            out.writeBoolean(true);
            out.writeString(this.label);
        } else {
            out.writeBoolean(false);
        }
        out.writeShort(this.severity);
        out.writeByte(kind);
        out.writeInt(revision);
        out.writeByte(priority);
        if (this.payload != null) {
            // Only payload.values is encoded; readFrom wraps the decoded result in a new
            // EncodedSet.
            byte[] data = Logger.Codec.encode(payload.values);
            out.writeInt(data.length);
            out.write(data, 0, data.length);
        } else {
            out.writeInt(0);
        }
        if (this.urls != null && this.urls.length() > 0) {
            out.writeBoolean(true);
            out.writeText(this.urls);
        } else {
            out.writeBoolean(false);
        }
        if (this.extras != null) {
            out.writeBoolean(true);
            this.extras.writeTo(out);
        } else {
            out.writeBoolean(false);
        }
        if (this.parent != null) {
            out.writeBoolean(true);
            // The tag must match readFrom's switch: 2 for an alert, 1 for anything else.
            if (this.parent instanceof AlertMessage) {
                out.writeByte(2);
            } else {
                out.writeByte(1);
            }
            this.parent.writeTo(out);
        } else {
            out.writeBoolean(false);
        }
        if (this.link != null && this.link.length() > 0) {
            out.writeBoolean(true);
            out.writeString(this.link);
        } else {
            out.writeBoolean(false);
        }
        if (this.source != null && this.source.length() > 0) {
            out.writeBoolean(true);
            out.writeString(this.source);
        } else {
            out.writeBoolean(false);
        }
    }

    @Override
    public final GeoPoint getParentBounds() {
        return this.parent != null ? this.parent.position : null;
    }

    public final String getLabel() {
        return this.label;
    }

    @Override
    public final EncodedSet getPayload() {
        return this.payload;
    }

    /**
     * Turns a '#'-separated message whose first field is 1 or 2 into a speed line followed by one
     * direction line per coordinate pair; other types come back unchanged. For
     * "1#50#500#90,0,270,180" it gives the speed line for 50 and one direction line for 90,
     * because the pair 270,180 is skipped. Any exception, such as a non-numeric field, returns the
     * input untouched, because msg is only replaced at the end.
     */
    private static String formatMessage(String msg) {
        try {
            Tokenizer tok = new Tokenizer(msg, '#');
            int type = tok.nextInt();
            if (type == 1 || type == 2) {
                int speed = tok.nextIntOrDefault(0);
                // Read only to move the tokenizer past the third field.
                tok.nextIntOrDefault(500);
                String points = tok.nextToken();
                StringBuffer buf = new StringBuffer();
                // A speed of 0 produces no speed line.
                if (speed != 0) {
                    buf.append(Logger.Strings.get(49)).append(": ").append(TextUtil.formatSpeedRounded(speed, true));
                }
                Tokenizer pointTokens = new Tokenizer(points, ',');
                while (pointTokens.hasMore()) {
                    int x = pointTokens.nextInt();
                    int y = pointTokens.nextInt();
                    // A y of exactly 180 suppresses that pair's line; only x feeds the compass
                    // direction.
                    if (y != 180) {
                        buf.append("\n").append(Logger.Strings.get(48)).append(": ").append(TextUtil.compassDirection(x));
                    }
                }
                msg = buf.toString();
            }
        } catch (Exception e) {
        }
        return msg;
    }

    @Override
    public final int getCount() {
        // Gives 0 when there is no payload.
        return this.payload != null ? this.payload.count() : 0;
    }

    @Override
    public final ReviewRating getExtras() {
        return this.extras;
    }

    @Override
    public final Vector getLinks() {
        return Tokenizer.splitList(this.urls);
    }

    @Override
    public final String getLink() {
        return this.link;
    }

    @Override
    public final String getSource() {
        return this.source;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash come from Destination only; none of the fields declared here take
        // part.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
