package com.briroto.android.sync;

import com.briroto.android.hal.HalVector;
import com.briroto.android.hal.StringUtils;
import com.briroto.android.json.JsonBuilder;
import com.briroto.android.json.JsonListener;
import com.briroto.android.json.JsonListenerAdapter;
import com.briroto.android.json.JsonToken;

/**
 * Walks a batch response. Depth 1 holds "result", depth 2 holds "time", "error" and
 * "error_detail", and depth 4 objects are single sub-responses. Objects at depth 5 go to the
 * matching request's own handler.
 */
class BatchResponseParser extends JsonListenerAdapter
{
    public BatchResponseParser(HalVector pending, HalVector responses, JsonBuilder jsonBuilder)
    {
        _pending = pending;
        _responses = responses;
        builder = jsonBuilder;
        result = StringUtils.emptyString();
        errorCode = StringUtils.emptyString();
        errorDetail = StringUtils.emptyString();
        serverTime = 0;
    }

    @Override
    public boolean startObject(int depth)
    {
        // Just in case a malformed batch response is gotten, only handle one level of nesting of
        // arrays. Nested arrays will just get tossed.
        if (4 == depth)
        {
            // Sub-responses are matched by position. Each depth-4 object takes the head of
            // _pending, so response order must equal request order.
            _currentRequest = (PendingRequest) _pending.elementAt(0);
        }
        else if (5 == depth)
        {
            // Ask request to create a response handler.
            JsonListener responseHandler = _currentRequest.createResponseHandler(builder);

            // Push down the depth and pipe values.
            responseHandler.startObject(depth - 4);
            // Depth is shifted down by 4 so the request's handler sees this object at depth 1.
            // Pushing it routes the following tokens to that handler.
            builder.push(responseHandler, depth - 4);
        }

        return true;
    }

    @Override
    public boolean endObject(int depth)
    {
        // A null _currentRequest means no request was taken when the object opened, so nothing
        // moves.
        if ((4 == depth) && (null != _currentRequest))
        {
            // End of a request object. Add the request to the list of responses which then allows
            // the batch handler to match up and process responses.
            _responses.addElement(_currentRequest);
            // Dropping the head lets the next depth-4 object take the next request.
            _pending.removeElementAt(0);
            _currentRequest = null;
        }
        return true;
    }

    @Override
    public boolean key(int depth, String key)
    {
        // value reads this to decide which field a value belongs to.
        _key = key;
        return true;
    }

    @Override
    public boolean value(int depth, JsonToken token)
    {
        if (1 == depth)
        {
            // Fields not present in the response keep the empty string or 0 set in the
            // constructor.
            if (_key.equals("result"))
                result = token.getString(true);
        }
        else if (2 == depth)
        {
            if (_key.equals("time"))
                serverTime = token.getLong();
            else if (_key.equals("error"))
                errorCode = token.getString(true);
            else if (_key.equals("error_detail"))
                errorDetail = token.getString(true);
        }
        return true;
    }

    //! JSON builder for opening/closing child items for processing
    private JsonBuilder builder;

    //! Current key value being processed
    private String _key;

    //! Pending requests to process
    private HalVector _pending;
    private HalVector _responses;

    //! Current request being processed
    private PendingRequest _currentRequest;

    //! Result and error info
    public String result;
    public String errorCode;
    public String errorDetail;

    //! Server time when the response was generated
    public long serverTime;
}
