package se.pridatra.android.client.location;

/** A tracker of the one provider the user chose in the GPS settings; the choice is kept until cleared. */
public final class LocationTrackerImpl extends LocationTracker {
    private static String provider;

    public LocationTrackerImpl(String provider) {
        super(locationManager);
        LocationTrackerImpl.provider = provider;
    }

    /** Forgets the chosen provider. */
    public static void clearProvider() {
        provider = null;
    }

    @Override
    String[] getProviders() {
        return provider != null ? new String[] {provider} : super.getProviders();
    }
}
