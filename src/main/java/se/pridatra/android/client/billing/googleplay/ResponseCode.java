package se.pridatra.android.client.billing.googleplay;

/**
 * Response codes of Google Play in-app billing, in the order of their numbers.
 */
public enum ResponseCode {
    RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
    RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

    /** The code of a number; an unknown number is RESULT_ERROR. */
    public static ResponseCode fromInt(int code) {
        ResponseCode[] values = values();
        return code >= 0 && code < values.length ? values[code] : RESULT_ERROR;
    }
}
