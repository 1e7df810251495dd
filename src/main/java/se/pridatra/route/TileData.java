package se.pridatra.route;

import java.io.IOException;

import se.pridatra.map.ListItemType;
import se.pridatra.route.serial.Serializer;
import se.pridatra.sound.io.ByteArrayReader;
import se.pridatra.sound.io.ByteWriter;

/**
 * A map tile: its column and row at a zoom, its size in pixels and the scale it was drawn for,
 * and its image, first as the raw bytes the server sent, then as the decoded data a subclass
 * sets. The map keeps times on it to drop old tiles.
 */
public class TileData implements Serializer, ListItemType {
    public int tileX;
    public int tileY;
    public int zoom;
    public int size;
    public float scale;
    public boolean complete;
    public byte[] raw;
    /** The decoded image, such as a RecyclableBitmap. */
    public Object data;
    public long loadedAt;
    public long lastUsed;
    public boolean needsRepaint;

    public TileData(ByteArrayReader in) throws IOException {
        readFrom(in);
    }

    public TileData(int tileX, int tileY, int zoom, int size, float scale, boolean complete, byte[] raw) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.zoom = zoom;
        this.size = size;
        this.scale = scale;
        this.complete = complete;
        this.raw = raw;
    }

    public final int getTileSize() {
        return size;
    }

    public final int getZoom() {
        return zoom;
    }

    public final void setData(Object data) {
        this.data = data;
    }

    /** Drops the image; a tile that decoded it releases that too. */
    public void recycle() {
        data = null;
        raw = null;
    }

    /** Sort order 0 puts the tile used (or loaded) last first, so the map drops the oldest. */
    @Override
    public final int compareTo(Object o, int sortOrder) {
        TileData t = (TileData) o;
        long a = Math.max(lastUsed, loadedAt), b = Math.max(t.lastUsed, t.loadedAt);
        return a > b ? -1 : a < b ? 1 : 0;
    }

    /** Called when the map no longer shows the tile. */
    public final void release() {
        recycle();
    }

    @Override
    public final Serializer readFrom(ByteArrayReader in) throws IOException {
        tileX = in.readInt();
        tileY = in.readInt();
        zoom = in.readInt();
        size = in.readInt();
        scale = Float.intBitsToFloat(in.readInt());
        complete = in.readBoolean();
        int n = in.readInt();
        raw = n < 0 ? null : new byte[n];
        if (raw != null) {
            in.readFully(raw);
        }
        return this;
    }

    /** Writes the raw bytes, so a tile is stored before recycle(). */
    @Override
    public final void writeTo(ByteWriter out) throws IOException {
        out.writeInt(tileX);
        out.writeInt(tileY);
        out.writeInt(zoom);
        out.writeInt(size);
        out.writeInt(Float.floatToIntBits(scale));
        out.writeBoolean(complete);
        out.writeInt(raw == null ? -1 : raw.length);
        if (raw != null) {
            out.write(raw);
        }
    }
}
