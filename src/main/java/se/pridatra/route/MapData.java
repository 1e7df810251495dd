package se.pridatra.route;

/** An offline map the user can download: its size in bytes, whether it is on the device, whether it is listed. */
public class MapData {
    public String name;
    public long size;
    public boolean loaded;
    public boolean hidden;
    /** Where the map's partition is served: its index and files below this address. */
    public String url;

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
