package se.pridatra.sound.route.traffic;

import se.pridatra.route.Destination;
import se.pridatra.route.GeoPoint;

/**
 * A faster way round a disruption: where it starts, what it costs or saves (seconds and
 * metres, negative when shorter), and the via point a new route goes through.
 */
public class DetourInfo {
    /** The road the detour takes. */
    public String name;
    public GeoPoint position;
    public int extraTime;
    public int extraDistance;
    public Destination viaPoint;
    /** The zoom that shows the detour, from where it starts to its via point. */
    public final ZoomCalculator zoomCalculator = new ZoomCalculator();

    public final class ZoomCalculator {
        /**
         * The map scale (pixels a degree of longitude) at which the detour fills a view of width by
         * height, its extent grown by margin; at most maxScale, which a detour without a via point gets.
         */
        public float calculateZoom(int width, int height, float margin, float maxScale) {
            if (position == null || viaPoint == null || viaPoint.position == null) {
                return maxScale;
            }
            float lon = Math.abs(viaPoint.position.lon - position.lon) * margin;
            float lat = Math.abs(viaPoint.position.lat - position.lat) * margin
                    / (float) Math.cos(Math.toRadians(position.lat));
            float scale = maxScale;
            if (lon > 0) {
                scale = Math.min(scale, width / lon);
            }
            if (lat > 0) {
                scale = Math.min(scale, height / lat);
            }
            return scale;
        }
    }
}
