package se.pridatra.android.data.loading;

import se.pridatra.android.maps.creator.MapCreatorControl;

/** Whether the alternative map's data can be loaded here: a map is downloaded. */
public final class LoaderSupport {
    private LoaderSupport() {
    }

    public static boolean isSupported() {
        return MapCreatorControl.isAvailable();
    }
}
