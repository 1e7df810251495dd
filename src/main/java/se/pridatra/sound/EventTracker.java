package se.pridatra.sound;

import se.pridatra.route.PositionFix;
import se.pridatra.sound.logging.Logger;

/**
 * The statistics of advertised destinations: each event (0 shown, 1 info opened, 5 reached,
 * 6 linked place opened, 10 web page, 12 shop, 13 to 16 other actions) of the advert a tracking
 * id names, with its data and where the device was, goes to the app's log.
 */
public final class EventTracker {
    public void track(short event, String data, String trackingId, PositionFix position) {
        if (trackingId != null) {
            Logger.debugLog.log("Advert " + trackingId + " event " + event + (data != null ? " " + data : "")
                    + (position != null ? " at " + position.lat + "," + position.lon : ""));
        }
    }
}
