package se.pridatra.sound;

import se.pridatra.route.PositionFix;

/** The device's last known position; until a fix comes, one with status 1 (Invalid). */
public final class PositionManager {
    public volatile PositionFix position = new PositionFix();

    {
        position.status = 1;
    }

    /** Whether the last position is a fix (status Valid, Simulated or Tunnel). */
    public boolean isFixed() {
        return position.isValid();
    }

    public PositionFix getPosition() {
        return position;
    }
}
