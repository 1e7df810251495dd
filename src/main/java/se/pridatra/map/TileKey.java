package se.pridatra.map;

/** A tile's column and row, with the zoom it is wanted at. Equal keys name the same tile. */
public final class TileKey {
    private final int x;
    private final int y;
    private final int zoom;

    public TileKey(int x, int y) {
        this(x, y, 0);
    }

    public TileKey(int x, int y, int zoom) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZoom() {
        return zoom;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TileKey)) {
            return false;
        }
        TileKey k = (TileKey) o;
        return k.x == x && k.y == y && k.zoom == zoom;
    }

    @Override
    public int hashCode() {
        return (x * 31 + y) * 31 + zoom;
    }
}
