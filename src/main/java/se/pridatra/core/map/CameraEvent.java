package se.pridatra.core.map;

import se.pridatra.map.TextUtil;
import se.pridatra.route.GeoPoint;

/**
 * A speed camera or speed limit ahead: where it stands, the limit in km/h, the metres left to it
 * (-1 when not known) and the clip that announces it (Sound ids: 47 the speed limit beep, 50 the
 * speed camera).
 */
public final class CameraEvent {
    public final GeoPoint position;
    public final int speedLimit;
    public final int distance;
    public final byte sound;

    public CameraEvent(GeoPoint position, int speedLimit, int distance, byte sound) {
        this.position = position;
        this.speedLimit = speedLimit;
        this.distance = distance;
        this.sound = sound;
    }

    /** The limit and, when known, the distance: "70 km/h, 100 m". */
    public String getDescription() {
        String limit = TextUtil.formatSpeed(speedLimit, true);
        return distance < 0 ? limit : limit + ", " + TextUtil.formatDistance(distance, false);
    }

    @Override
    public String toString() {
        return "CameraEvent " + position + " " + speedLimit + " " + distance;
    }
}
