package se.pridatra.route;

import se.pridatra.sound.io.ByteArrayReader;

/** The stretch of road an alert applies to: its start and end distance in metres along the road. */
public final class MessageRange {
    public final int from;
    public final int to;

    public MessageRange(ByteArrayReader in) {
        from = in.readInt();
        to = in.readInt();
    }
}
