package se.pridatra.sound.logging;

/** The map's arithmetic. */
public final class GeoMath {
    public int roundToPixel(float value) {
        return Math.round(value);
    }

    public float ln(double value) {
        return (float)Math.log(value);
    }

    public double exp(double value) {
        return Math.exp(value);
    }

    public double atan(double value) {
        return Math.atan(value);
    }

    public float sqrt(float value) {
        return (float)Math.sqrt(value);
    }

    /** The zoom factor of a map scale, in pixels per degree. */
    public float zoomFactor(float scale) {
        return scale;
    }

    /** The compass heading, 0 to 359 degrees clockwise from north, of a step north dy and east dx. */
    public int angle(float dy, float dx) {
        int heading = (int)Math.round(Math.toDegrees(Math.atan2(dx, dy)));
        return heading < 0 ? heading + 360 : heading % 360;
    }
}
