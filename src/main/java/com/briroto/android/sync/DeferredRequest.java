/*
 * Holds back a sync request until the session reaches state 3, then queues it as a RequestJob on
 * the context's job queue. While waiting, it registers itself as a context listener and submits
 * again on any event whose extra has bit 8 set. attach must run before any submit, and only the
 * latest held request and callback are kept.
 */
package com.briroto.android.sync;

import com.briroto.android.api.TicketListener;
import com.briroto.android.api.TicketSource;
import com.briroto.android.hal.CompletionCallback;
import com.briroto.android.hal.StringUtils;

class DeferredRequest implements SyncControl
{
    public DeferredRequest()
    {
    }

    @Override
    public void attach(SyncContext context)
    {
        _context = context;
        _request = null;
        _callback = null;
    }

    @Override
    public void stop()
    {
        if (_request != null)
        {
            _context.removeListener((TicketListener) this);
            _request = null;
            _callback = null;
        }
        _context = null;
    }

    @Override
    public void submit(SyncRequest request, CompletionCallback callback)
    {
        // In state 3 the request is queued at once and any held request is cleared. Otherwise the
        // new request replaces the held one.
        if (3 == _context.getSessionInfo().getState())
        {
            _context.getJobQueue().enqueue(new RequestJob(_context, request, callback));
            _request = null;
            _callback = null;
        }
        else
        {
            _request = request;
            _callback = callback;
            _context.addListener((TicketListener) this);
        }
    }

    @Override
    public void submitWhenReady(String token, SyncRequest request, CompletionCallback callback)
    {
        _request = request;
        _callback = callback;

        int syncState = _context.getSessionInfo().getState();
        // In state 2 the request waits for an event. In state 3 the stored token is compared with
        // the given token: if they match, the request waits and that token is reported
        // invalidated; if they differ, the request is submitted now.
        if (2 == syncState)
        {
            _context.addListener((TicketListener) this);
        }
        else if (3 == syncState)
        {
            String currentToken = _context.getSessionInfo().getAccessToken();
            if (StringUtils.safeEquals(currentToken, token))
            {
                _context.addListener((TicketListener) this);
                ((ListStateListener) _context.getSessionInfo()).tokenInvalidated(token);
            }
            else
            {
                submit(request, callback);
            }
        }
    }

    @Override
    public void onEvent(TicketSource source, int sourceEvent, int extra, Object obj)
    {
        // extra is a bit set, and only bit 8 matters here. Example: extra 9 has bit 8 set and
        // resubmits, while extra 4 is ignored.
        if ((extra & 8) != 0)
        {
            if (_request != null)
            {
                submit(_request, _callback);
            }

            _context.removeListener((TicketListener) this);
        }
    }

    //! Sync context
    private SyncContext _context;

    //! Request to sync
    private SyncRequest _request;

    //! Completion callback
    private CompletionCallback _callback;
}
