package se.pridatra.sound.route;

import se.pridatra.route.Destination;
import se.pridatra.sound.map.ImageSource;

/**
 * A destination that comes with an advert: a banner image, an action the user can take
 * (actionType, with actionId and actionData) and a linked destination to show. trackingId
 * names it in the ad statistics.
 */
public class AdDestination extends Destination {
    /** Milliseconds to wait before asking the server for an advert's details. */
    public static int requestDelay = 1000;

    public String trackingId;
    public int actionType;
    public int actionId = -1;
    public String actionData;
    public ImageContent content;
    /** The advert's detail image and its linked place's extra image, once the server sent them. */
    public ImageSource detailImage;
    public ImageSource extraImage;
    public boolean detailsRequested;
    public AdDestination linkedDestination;
    /** An advert with no place behind it. */
    public boolean adOnly;
    /** The banner, a RecyclableBitmap; unlike Destination.image it is not a holder. */
    public Object image;
    /** When to ask for a new advert, in System.currentTimeMillis() time. */
    public long nextUpdateTime;

    public final boolean hasContent() {
        return content != null;
    }

    /** True when the advert's layout names the property, such as "image". */
    public final boolean hasProperty(String name) {
        return hasSection(name);
    }

    public final long getNextUpdateTime() {
        return nextUpdateTime;
    }
}
