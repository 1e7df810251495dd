package se.pridatra.sound.route;

/** One zoom level of the map server: its id, the tile step, the scale and the pixel ratio. */
public class ZoomLevel {
    public int id;
    public int step;
    public float scale;
    public float ratio;
}
