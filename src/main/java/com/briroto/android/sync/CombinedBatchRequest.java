package com.briroto.android.sync;

import com.briroto.android.hal.HalVector;
import com.briroto.android.hal.StringUtils;
import com.briroto.android.json.JsonParser;
import com.briroto.android.json.JsonParserImpl;

import java.util.Enumeration;

/**
 * Sends every pending request in one POST to the batch endpoint. Each sub-response is matched back
 * to its request by position.
 */
class CombinedBatchRequest extends HttpTask
{
    public CombinedBatchRequest(SyncContext context, ListStateListener listener, HalVector pending)
    {
        // Initialize
        persistent = true;
        _context    = context;
        _listener   = listener;
        _pending    = pending;
        // Agent, host and token are captured once here. The same token is used for the URL and for
        // tokenInvalidated on an oauth_token error, even if the session token changes meanwhile.
        _batchState = (BatchState) _context.getEventSink();
        _urls       = new HalVector();
        _responses  = new HalVector();

        // Get necessary info from provider
        SessionInfo provider = _context.getSessionInfo();
        _agent  = provider.getAgent();
        _host   = provider.getHost();
        _token  = provider.getAccessToken();
        _time   = 0L;
    }

    @Override
    public void buildRequest()
    {
        // Get number of pending requests
        int count = _pending.size();

        // Make sure we have at least one pending request and that we have all required parameters
        if ((0 == count) || (StringUtils.isEmpty(_token)))
        {
            // An empty queue or missing token aborts before any URL, header or body is set.
            abort();
            return;
        }

        // Calculate url
        StringBuilder builder = new StringBuilder(256);
        // _host is appended directly before "batch", so it must carry its own trailing separator.
        builder.append(ServerConfig.getBaseUrl());
        builder.append(_host);
        builder.append("batch?oauth_token=");
        builder.append(_token);
        httpConnection.setUrl(builder.toString());

        // Add required headers
        httpConnection.setRequestHeader("Content-Type", "application/json");
        httpConnection.setRequestHeader("Accept-Encoding", "gzip,deflate");

        // Add JSON payload
        builder = new StringBuilder(count * 1024);
        builder.append('[');
        boolean bComplete = false;
        int requestCount = _pending.size();
        for (int i = 0; i < requestCount; i++)
        {
            // Get request
            PendingRequest pendingRequest = (PendingRequest) _pending.elementAt(i);

            // Get url for the request and save for later lookup
            String subUrl = pendingRequest.buildUrl(null, null);

            // Get payload for the request
            String payload = pendingRequest.getBody();

            // If there is a payload for the request, use POST and add it to json
            boolean withPostData = !StringUtils.isEmpty(payload);

            // Each element reads {"method":"POST","url":"...","body":...}. The body is inserted
            // unquoted, so getBody must already return JSON text. GET elements have no body key.
            builder.append("{\"method\":\"");
            builder.append(withPostData ? "POST" : "GET");
            builder.append("\",\"url\":\"");
            builder.append(subUrl);
            builder.append('"');
            if (withPostData)
            {
                builder.append(",\"body\":");
                builder.append(payload);
            }
            builder.append('}');
            // Commas only between elements, e.g. two requests give [{...},{...}].
            if (i < (requestCount - 1))
            {
                builder.append(',');
            }

            // Track url for reading completion later
            _urls.addElement(subUrl);

            // If any request is complete, tag whole batch request
            if (bComplete || pendingRequest.isComplete())
            {
                // Once set, the flag stays set for the rest of the loop.
                bComplete = true;
            }
        }
        builder.append(']');

        // Set payload
        String payload = builder.toString();
        httpConnection.setPost(true);
        httpConnection.setRequestBody(payload);

        // If any request is complete, tag whole batch request
        if (bComplete)
        {
            // The agent header is sent only when at least one request in the batch is complete.
            httpConnection.setRequestHeader("X-BrirotoAgent", _agent);
        }

        // Log info for debugging
        ErrorReporter.dump(payload);
    }

    @Override
    public void parseResponse()
    {
        // If there was a successful server response, parse it to get an appropriate event.
        if (isSucceeded())
        {
            // Get response text
            String result = httpConnection.getResponseBody();
            if (null != result)
            {
                // Log info for debugging
                ErrorReporter.dump(result);

                // Build parser
                JsonParser jsonParser = new JsonParserImpl();
                // The parser moves each answered request from the front of _pending into
                // _responses. Afterwards _pending holds only requests with no sub-response.
                BatchResponseParser parser = new BatchResponseParser(_pending, _responses, jsonParser);
                jsonParser.push(parser);

                // Parse result
                boolean bSuccess = jsonParser.parse(result);
                jsonParser.reset();

                // Pull out the rest of the results
                _result     = parser.result;
                _errorCode  = parser.errorCode;
                _errorDetail= parser.errorDetail;
                // These are copied even when parsing fails. success carries the parse result.
                _time       = parser.serverTime;
                success    = bSuccess;

                if (!bSuccess)
                {
                    ErrorReporter.log(5, "[http:batch]: failed with parsing error");
                }
            }
        }
    }

    @Override
    public void onComplete()
    {
        super.onComplete();

        // Only send out events if the context is started.
        if (_context.isStarted())
        {
            // Determine whether or not the net operation actually succeeded. If it didn't, then we need to
            // send an error code and message and if it did, we need to then check to see what the batch
            // result was.
            boolean bSuccess = isSucceeded();
            // Records transport success from isSucceeded, independent of the batch "result"
            // value.
            _batchState.setLastResult(bSuccess);
            if (bSuccess)
            {
                // Set server time, if available
                if (0L != _time)
                {
                    // A _time of 0 means the response carried no time field.
                    _context.getTimeSync().setServerTime(_time);
                }

                // For a successful connection, check to see what the server result was.
                if ((!StringUtils.isEmpty(_result)) && (_result.equals("ok")))
                {
                    // _pending still holds the requests that got no sub-response; the retries join them.
                    // Loop through all responses. Note that responses are 1-to-1 mapped with sent requests.
                    int count = _responses.size();
                    for (int i = 0; i < count; i++)
                    {
                        PendingRequest pendingRequest = (PendingRequest) _responses.elementAt(i);
                        String subUrl = (String) _urls.elementAt(i);

                        // Handle individual results as appropriate.
                        String status = pendingRequest.getResult();
                        // "ok" and any unrecognised status only log, using isSuccess.
                        // "rate_limited" sets a session flag and drops the request.
                        if (status.equals("ok"))
                        {
                            if (pendingRequest.isSuccess())
                            {
                                ErrorReporter.log(3, subUrl + " succeeded");
                            }
                            else
                            {
                                ErrorReporter.log(4, subUrl + " failed with error: " + pendingRequest.getCode() + " details: " + pendingRequest.getMessage());
                            }
                        }
                        else if (status.equals("retry"))
                        {
                            _pending.addElement(pendingRequest);

                            ErrorReporter.log(3, subUrl + " needs to be retried");
                        }
                        else if (status.equals("rate_limited"))
                        {
                            _context.getSessionInfo().addPendingFlags(16777216);

                            ErrorReporter.log(3, subUrl + " was rate limited");
                        }
                        else
                        {
                            if (pendingRequest.isSuccess())
                            {
                                ErrorReporter.log(3, subUrl + " succeeded");
                            }
                            else
                            {
                                ErrorReporter.log(4, subUrl + " failed with error: " + pendingRequest.getCode() + " details: " + pendingRequest.getMessage());
                            }
                        }
                    }

                    // Add any sent but failed/retry requests back in to the original list after all requests
                    // have been checked.
                    _listener.batchCompleted(_pending);
                }
                else
                {
                    // The whole batch was rejected with an error.
                    ErrorReporter.log(4, "http://batch: failed with error: " + StringUtils.safeString(_errorCode) + " details: " + StringUtils.safeString(_errorDetail));

                    // An empty error code logs but calls no listener method.
                    if (!StringUtils.isEmpty(_errorCode))
                    {
                        // On rate limiting the queue is cleared, so batchAborted receives an
                        // empty vector.
                        if (_errorCode.equals("rate_limited"))
                        {
                            _context.getSessionInfo().addPendingFlags(16777216);

                            // Remove pending requests as those won't be tried anyway
                            _pending.removeAllElements();
                        }

                        _listener.batchAborted(_pending);

                        // batchAborted runs before tokenInvalidated, which gets the token
                        // this batch was built with.
                        if (_errorCode.equals("oauth_token"))
                        {
                            _listener.tokenInvalidated(_token);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onAbort()
    {
        // Let base class handle as well
        super.onAbort();

        // Only bubble action if the context is started
        if (_context.isStarted())
        {
            // Since request got canceled prior to sending, add all requests in to outstanding event
            Enumeration pendingRequests = _pending.elements();
            // Every request is cancelled, then the whole list is reported failed. This is skipped
            // when the context is not started.
            while (pendingRequests.hasMoreElements())
            {
                ((PendingRequest) pendingRequests.nextElement()).cancel();
            }
            _listener.batchAborted(_pending);
        }
    }

    //! Context
    private SyncContext       _context;

    //! Listener for request results
    protected ListStateListener  _listener;

    //! All of the request currently pending
    protected HalVector    _pending;

    //! Batch state
    private BatchState _batchState;

    //! Vector of urls for each request for looking up post sending
    private HalVector    _urls;

    //! Array of responses for each request
    private HalVector    _responses;

    //! Agent
    private String _agent;

    //! Host
    private String _host;

    //! OAuth token for this batch request.
    private String          _token;

    //! Result and error info
    private String          _result;
    private String          _errorCode;
    private String          _errorDetail;

    //! Server time when the response was generated
    private long            _time;
}
