package se.pridatra.route;

/** An offline map the user can download: its size in bytes, whether it is on the device, whether it is listed. */
public class MapData {
    public String name;
    public long size;
    public boolean loaded;
    public boolean hidden;

    public boolean isHidden() {
        return hidden;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public long getSize() {
        return size;
    }
}
