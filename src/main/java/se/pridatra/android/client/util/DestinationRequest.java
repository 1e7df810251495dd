package se.pridatra.android.client.util;

import android.app.Activity;

import se.pridatra.sound.request.BillingHelper;
import se.pridatra.sound.request.RequestListener;
import se.pridatra.sound.route.CurrentLocation;

/**
 * Sends the user's location, under the name the user gave it, to the server with an event
 * (2408: the offers at the location). The reply, the destinations offered, goes to activity, the
 * screen that sent the last request.
 */
public final class DestinationRequest {
    /** The screen that gets the reply; it must be a RequestListener. */
    public static Activity activity;

    private final CurrentLocation location;

    public DestinationRequest(CurrentLocation location) {
        this.location = location;
    }

    public BillingHelper send(short event, Object data) {
        return BillingHelper.createLocationRequest(location, event, (RequestListener) activity);
    }
}
