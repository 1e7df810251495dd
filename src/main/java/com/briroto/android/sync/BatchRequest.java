/*
 * Sends the first PendingRequest in a shared pending vector as one HTTP call, parses the reply
 * with a handler that request supplies, and on success drops that request and reposts itself to
 * the job queue until the vector is empty. The calls run as buildRequest, then parseResponse, then
 * onComplete, which leads to handleResponse; onAbort cancels every queued request instead. The
 * pending vector is shared with the ListStateListener, which receives it on completion or abort.
 * Outcomes are recorded on the BatchState taken from the context's event sink. Token and
 * rate-limit errors stop the draining and leave the head in place.
 */
package com.briroto.android.sync;

import com.briroto.android.hal.HalVector;
import com.briroto.android.hal.StringUtils;
import com.briroto.android.json.JsonParser;
import com.briroto.android.json.JsonParserImpl;

import java.util.Enumeration;

class BatchRequest extends HttpTask
{
    /**
     * Session values are copied here, so later changes to the session are not seen by this task;
     * the context's event sink must be a BatchState or the cast throws ClassCastException.
     */
    public BatchRequest(SyncContext context,
                        ListStateListener listener,
                        HalVector pending)
    {
        persistent = true;
        syncContext = context;
        listStateListener = listener;
        this.pending = pending;
        batchState = (BatchState)syncContext.getEventSink();

        SessionInfo session = syncContext.getSessionInfo();
        userAgent = session.getAgent();
        clientId = session.getHost();
        authToken = session.getAccessToken();
    }

    @Override
    public void buildRequest()
    {
        // An empty queue is not sent at all; the task aborts instead.
        if (0 == pending.size())
        {
            abort();
            return;
        }

        // Only the head is sent per run; the rest follow when handleResponse reposts this same
        // task.
        PendingRequest pr = (PendingRequest)pending.elementAt(0);
        requestUrl = pr.buildUrl(clientId, authToken);
        httpConnection.setUrl(requestUrl);

        if (pr.isComplete())
        {
            httpConnection.setRequestHeader("X-BrirotoAgent", userAgent);
        }

        String body = pr.getBody();
        // A null body means a GET; any non-null body, even an empty one, makes a JSON POST.
        boolean post = null != body;
        if (post)
        {
            httpConnection.setRequestHeader("Content-Type", "application/json");
        }
        httpConnection.setRequestHeader("Accept-Encoding", "gzip,deflate");
        httpConnection.setPost(post);
        httpConnection.setRequestBody(body);

        ErrorReporter.dump(body);
    }

    @Override
    public void parseResponse()
    {
        if (isSucceeded())
        {
            ///////////////////////////////////////
            // Get data, we know it's valid
            String response = httpConnection.getResponseBody();

            // Log the response
            ErrorReporter.dump(response);

            // This is still the same head as in buildRequest, because nothing removes it before
            // handleResponse.
            PendingRequest pr = (PendingRequest)pending.elementAt(0);

            JsonParser parser = new JsonParserImpl();

            // handleResponse later reads the time, result and code from this same PendingRequest.
            parser.push(pr.createResponseHandler(parser));
            boolean valid = parser.parse(response);
            // The parser is reset whether or not parsing succeeded.
            parser.reset();

            // Set valid flag.
            success = valid;
            // If parsing failed, log the error.
            if (!valid)
            {
                ErrorReporter.log(5, "http:batch: failed with parsing error");
            }
        }
    }

    @Override
    public void onComplete()
    {
        super.onComplete();

        // If the context has stopped, the result is neither recorded nor acted on.
        if (syncContext.isStarted())
        {
            boolean success = isSucceeded();
            batchState.setLastResult(success);
            if (success)
            {
                batchState.setEnabled(true);
                handleResponse();
            }
        }
    }

    @Override
    public void onAbort()
    {
        super.onAbort();

        // Every queued request is cancelled, not only the head, and the whole vector goes to the
        // listener.
        if (syncContext.isStarted())
        {
            Enumeration e = pending.elements();
            while(e.hasMoreElements())
            {
                ((PendingRequest)e.nextElement()).cancel();
            }
            listStateListener.batchAborted(pending);
        }
    }

    private void handleResponse()
    {
        final PendingRequest pr = (PendingRequest)pending.elementAt(0);

        // Zero means the reply carried no server time, so the timer is left untouched.
        long serverTime = pr.getTime();
        if (0L != serverTime)
        {
            SyncDelayTimer syncDelayTimer = syncContext.getTimeSync();
            syncDelayTimer.setServerTime(serverTime);
        }

        // Determine if we can drain the pending set.
        if (!(pr.getResult().equals("ok")))
        {
            // If the status isn't ok, see what went wrong
            String code = pr.getCode();
            // The listener gets the vector with the head still in it, plus the token captured at
            // construction; returning here means no removal and no repost.
            if (code.equals("oauth_token"))
            {
                // Authentication problem: drop the pending list and
                // invalidate the current token.
                listStateListener.batchAborted(pending);
                listStateListener.tokenInvalidated(authToken);
                return;
            }

            // Sets a flag on the session and returns without notifying the listener, removing the
            // head or reposting, so the queue stays exactly as it was.
            if (code.equals("rate_limited"))
            {
                // We've hit a rate limit.
                SessionInfo session = syncContext.getSessionInfo();
                session.addPendingFlags(0x01000000);
                return;
            }
        }

        // At this point we can empty the queue.
        if (pr.isSuccess())
        {
            ErrorReporter.log(3, requestUrl + " succeeded");
        }
        else
        {
            ErrorReporter.log(4, requestUrl + " failed with error: " + pr.getCode() + " details: " + pr.getMessage());
        }

        // Make sure we're supposed to still be active
        if (syncContext.isStarted())
        {
            // Remove the one we finished
            pending.removeElementAt(0);
            // If we still have outstanding work, go ahead
            // and kick off another batch op to drain the rest.
            if (0 == pending.size())
            {
                // The listener receives the now-empty vector.
                listStateListener.batchCompleted(pending);
            }
            else
            {
                // Reposting this same task makes the next buildRequest send the new head.
                syncContext.getJobQueue().post((Task)this, true);
            }
        }
    }

    private SyncContext syncContext;
    private ListStateListener listStateListener;
    private HalVector pending;
    private BatchState batchState;

    /**
     * Kept only so handleResponse can name the request in its log lines.
     */
    private String requestUrl;
    protected String clientId;
    private String authToken;
    private String userAgent;
}
