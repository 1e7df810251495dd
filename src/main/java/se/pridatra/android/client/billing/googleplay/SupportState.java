package se.pridatra.android.client.billing.googleplay;

/**
 * Whether Google Play in-app billing can be used: not yet known, supported or not.
 */
public enum SupportState {
    UNKNOWN, SUPPORTED, UNSUPPORTED
}
