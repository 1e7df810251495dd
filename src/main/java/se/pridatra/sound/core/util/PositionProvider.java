package se.pridatra.sound.core.util;

import se.pridatra.route.PositionFix;
import se.pridatra.sound.AppContext;

/** The current position, for views that have no AppContext at hand. */
public final class PositionProvider {
    private PositionProvider() {
    }

    public static PositionFix getCurrentPosition() {
        return AppContext.getInstance().positionManager.getPosition();
    }
}
