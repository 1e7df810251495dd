package se.pridatra.sound;

import se.pridatra.route.PositionFix;

/** The device's last known position. */
public final class PositionManager {
    public volatile PositionFix position;

    public PositionFix getPosition() {
        return position;
    }
}
