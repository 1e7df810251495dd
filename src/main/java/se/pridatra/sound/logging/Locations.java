package se.pridatra.sound.logging;

import android.content.Context;
import android.location.LocationManager;

import se.pridatra.route.PositionFix;

/** The device's location services. */
public final class Locations {
    private final LocationManager manager;

    Locations(Context context) {
        manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Whether GPS or network positioning is switched on. */
    public boolean isAvailable() {
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public boolean isValid(PositionFix fix) {
        return fix != null && fix.isValid();
    }
}
