package com.briroto.android.sync;

import com.briroto.android.json.JsonBuilder;
import com.briroto.android.json.JsonListener;
import com.briroto.android.core.GCommon;

/**
 * This interface extracts the core data access methods of the request task.
 */
public interface PendingRequest extends GCommon
{
    /**
     * Executes the request with the specified builder.
     *
     * @param   listener    Builder for the request.
     *
     * @return  Listener for the results.
     */
    public JsonListener execute(
        final JsonBuilder listener);

    /**
     * Returns the code of the request.
     *
     * @return  Code of the request.
     */
    public String getCode();

    /**
     * Cancels the request.
     */
    public void cancel();

    /**
     * Returns true if the request is complete.
     *
     * @return  True if the request is complete.
     */
    public boolean isComplete();

    /**
     * Returns true if the request failed.
     *
     * @return  True if the request failed.
     */
    public boolean isFailed();

    /**
     * Returns the URL used to make the request.
     *
     * @return  URL for the request.
     */
    public String getUrl();

    /**
     * Returns the token of the request.
     *
     * @return  Token of the request.
     */
    public String getToken();

    /**
     * Returns the message of the request.
     *
     * @return  Message of the request.
     */
    public String getMessage();

    /**
     * Returns the time of the request.
     *
     * @return  Time of the request.
     */
    public long getTime();

    /**
     * Posts data using the specified URL.
     *
     * @param   postUrl     URL to use for post request.
     * @param   postData    Data to post to the specified URL.
     *
     * @return  Result of the post.
     */
    public String post(
        final String postUrl,
        final String postData);
}
