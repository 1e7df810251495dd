package se.pridatra.sound.util;

import se.pridatra.core.map.CameraEvent;
import se.pridatra.sound.AppContext;

/**
 * A warning shown while driving, at the device's position: its type (0 a speed limit, 1 a speed
 * camera), the speed limit in km/h, the distance to it in metres (-1 where it is) and the sound
 * clip that goes with it. The notifications show it as the camera event it is.
 */
public class AlertInfo extends CameraEvent {
    public final int type;
    public final int speedLimit;
    public final int distance;
    public final byte sound;

    public AlertInfo(int type, int speedLimit, int distance, byte sound) {
        this.type = type;
        this.speedLimit = speedLimit;
        this.distance = distance;
        this.sound = sound;
        position = AppContext.getInstance().positionManager.getPosition();
    }
}
