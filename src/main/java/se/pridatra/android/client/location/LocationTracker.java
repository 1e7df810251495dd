package se.pridatra.android.client.location;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import se.pridatra.route.PositionFix;
import se.pridatra.sound.AppContext;

/**
 * Feeds the platform's location fixes into the core's position while started: from GPS and the
 * network provider, or from the one provider a LocationTrackerImpl names.
 */
public class LocationTracker implements LocationListener {
    /** The location service of the last tracker made, for the trackers made by provider name. */
    static LocationManager locationManager;

    private final LocationManager manager;

    public LocationTracker(LocationManager manager) {
        this.manager = manager;
        locationManager = manager;
    }

    String[] getProviders() {
        return new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    }

    public void start() {
        for (String provider : getProviders()) {
            try {
                if (manager.getProvider(provider) != null) {
                    manager.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper());
                }
            } catch (RuntimeException e) {
                Log.w("LocationTracker", "No location updates from " + provider, e);
            }
        }
    }

    public void stop() {
        manager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        PositionFix fix = new PositionFix((float) location.getLatitude(), (float) location.getLongitude(),
                location.hasBearing() ? (int) location.getBearing() : -1);
        if (location.hasSpeed()) {
            fix.speed = location.getSpeed();
        }
        fix.timestamp = location.getTime();
        AppContext.getInstance().positionManager.setFix(fix, 0);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
