package se.pridatra.sound.request;

/** Told the outcome of a server request, or of a job that reports like one. */
public interface RequestListener {
    /** The request is done; result holds what it produced. */
    void onRequestFinished(BillingHelper request, int code, Object result);

    /** The request reports a status, such as an error. */
    void onRequestStatus(BillingHelper request, int code, byte status, Object data);
}
