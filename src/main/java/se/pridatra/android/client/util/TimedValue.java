package se.pridatra.android.client.util;

/**
 * Value held by ObjectRegistry, together with the time it was registered.
 */
final class TimedValue {
    public final Object value;
    public final long timestamp;

    /**
     * Timestamp is wall-clock milliseconds at registration.
     */
    TimedValue(Object object) {
        this.value = object;
        this.timestamp = System.currentTimeMillis();
    }
}
