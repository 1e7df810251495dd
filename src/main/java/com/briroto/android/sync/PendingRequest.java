package com.briroto.android.sync;

import com.briroto.android.json.JsonBuilder;
import com.briroto.android.json.JsonListener;
import com.briroto.android.core.GCommon;

/**
 * One request of a batch: its address and body, and its answer once parsed.
 */
public interface PendingRequest extends GCommon
{
    /**
     * Returns the request's address.
     *
     * @param   base    API path to put the server root and it in front, or null for an address
     *                  relative to the API path (inside a batch)
     * @param   token   access token to add, or null
     */
    public String buildUrl(String base, String token);

    /**
     * @return  JSON text to POST, or null for a GET
     */
    public String getBody();

    /**
     * Creates the listener that reads this request's answer.
     *
     * @param   builder     the parser's listener stack; the listener pops itself at its end
     */
    public JsonListener createResponseHandler(final JsonBuilder builder);

    /**
     * @return  the answer's error code, empty when there is none
     */
    public String getCode();

    /**
     * Cancels the request.
     */
    public void cancel();

    /**
     * @return  true if the request carries credentials, so the batch names its agent
     */
    public boolean isComplete();

    /**
     * @return  true once the answer was applied
     */
    public boolean isSuccess();

    /**
     * @return  the answer's result: "ok", "retry", "rate_limited" or a failure
     */
    public String getResult();

    /**
     * @return  the answer's error detail
     */
    public String getMessage();

    /**
     * @return  the server time of the answer, 0 when it had none
     */
    public long getTime();
}
