package se.pridatra.sound.logging;

import se.pridatra.sound.AppContext;

/** Converts a metric value (kilometres, km/h) to the units the user has chosen. */
public final class UnitConverter {
    public int convert(float metric) {
        return Math.round(AppContext.getInstance().settings.isImperial() ? metric * 0.621371f : metric);
    }
}
