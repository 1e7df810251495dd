package se.pridatra.map;

/**
 * A screen position of the map view. setX and setY take the pixel and the view's size; the
 * anchor bits record the sides the point left the view on (1 left, 2 right, 4 top, 8 bottom).
 */
public final class TilePoint {
    public int x;
    public int y;
    public int anchor;

    public void setX(int x, int width) {
        this.x = x;
        if (x < 0) {
            anchor |= 1;
        } else if (x >= width) {
            anchor |= 2;
        }
    }

    public void setY(int y, int height) {
        this.y = y;
        if (y < 0) {
            anchor |= 4;
        } else if (y >= height) {
            anchor |= 8;
        }
    }

    /** True while the point lies inside the view. */
    public boolean isVisible() {
        return anchor == 0;
    }

    public void reset() {
        x = 0;
        y = 0;
        anchor = 0;
    }
}
