package se.pridatra.android.data.loading;

import se.pridatra.android.maps.creator.MapCreatorControl;
import se.pridatra.map.TextUtil;

/** Whether the alternative map's data can be loaded here: a map is downloaded and the device takes it. */
public final class LoaderSupport {
    private LoaderSupport() {
    }

    public static boolean isSupported() {
        return MapCreatorControl.isAvailable() && TextUtil.isMapCreatorSupported();
    }
}
