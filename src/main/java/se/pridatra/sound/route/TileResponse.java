/*
 * Carries one tile of a reply together with the map scale of its request, and stores or restores
 * both as one byte stream: the scale first, then the tile's own encoding.
 */
package se.pridatra.sound.route;

import java.io.IOException;

import se.pridatra.route.TileData;
import se.pridatra.route.serial.Serializer;
import se.pridatra.sound.io.ByteArrayReader;
import se.pridatra.sound.io.ByteWriter;

/** One tile of a tile request's reply, with the map scale the request was made at. */
public class TileResponse implements Serializer {
    private TileData tile;
    private float scale;

    public TileResponse() {
    }

    public TileResponse(TileData tile, float scale) {
        this.tile = tile;
        this.scale = scale;
    }

    public TileData tile() {
        return tile;
    }

    public float scale() {
        return scale;
    }

    @Override
    public Serializer readFrom(ByteArrayReader in) throws IOException {
        // The read order here, scale then tile, has to match the write order in writeTo.
        scale = Float.intBitsToFloat(in.readInt());
        tile = new TileData(in);
        return this;
    }

    @Override
    public void writeTo(ByteWriter out) throws IOException {
        out.writeFloat(scale);
        tile.writeTo(out);
    }
}
