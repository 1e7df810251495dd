package se.pridatra.sound.map;

/** An image the map and the lists can show, with its size in pixels. */
public abstract class ImageSource {
    public abstract int getWidth();

    public abstract int getHeight();
}
