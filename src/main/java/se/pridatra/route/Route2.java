/*
 * Holds a trip as an array of legs and stores it as a count followed by each leg in order;
 * readFrom replaces the array with a new one of the read length.
 */
package se.pridatra.route;

import java.io.IOException;

import se.pridatra.route.serial.Serializer;
import se.pridatra.sound.io.ByteArrayReader;
import se.pridatra.sound.io.ByteWriter;

/** A public transport trip: its legs in travel order. */
public class Route2 implements Serializer {
    public RouteStop[] legs = new RouteStop[0];

    /**
     * Needs at least one leg: on the initial empty array this and getLastLeg throw
     * ArrayIndexOutOfBoundsException.
     */
    public RouteStop getFirstLeg() {
        return legs[0];
    }

    public RouteStop getLastLeg() {
        return legs[legs.length - 1];
    }

    public RouteStop getStart() {
        return getFirstLeg();
    }

    public RouteStop getEnd() {
        return getLastLeg();
    }

    @Override
    public Serializer readFrom(ByteArrayReader in) throws IOException {
        legs = new RouteStop[in.readInt()];
        for (int i = 0; i < legs.length; i++) {
            legs[i] = (RouteStop) new RouteStop().readFrom(in);
        }
        return this;
    }

    @Override
    public void writeTo(ByteWriter out) throws IOException {
        out.writeInt(legs.length);
        for (RouteStop s : legs) {
            s.writeTo(out);
        }
    }
}
