package com.briroto.android.sync;

import com.briroto.android.core.GJson;
import com.briroto.android.hal.AppenderFactory;
import com.briroto.android.hal.HalVector;
import com.briroto.android.hal.StringUtils;

/**
 * Helper object for sending a ticket append request.
 */
class TicketSender implements PostListener, TicketPoster, ListStateListener
{
    /**
     * Constructs a ticket sender object.
     */
    public TicketSender()
    {
    }

    @Override
    public void setContext(SyncContext context)
    {
        // Save values.
        _context = context;
    }

    @Override
    public void stop()
    {
        // Cancels before dropping references, so no task or request keeps running.
        cancel();

        _listener = null;
        // With _context null, every callback below returns without acting, so results that arrive
        // after stop are dropped.
        _context = null;
    }

    @Override
    public void setListener(PostListener listener)
    {
        _listener = listener;
    }

    @Override
    public boolean send(String ticketId)
    {
        boolean started = false;

        // One send at a time: while a task or request is pending this returns false.
        if ((_task == null) && (_activeRequest == null))
        {
            // Extract the stored ticket from the context.
            GJson post = _context.getStoredTicket();
            // Task choice goes in order: a stored ticket first, then the account path, then the
            // plain task.
            if (post != null)
            {
                // Create an append ticket task.
                _task = new JsonAppendTask(_context.getConfig(), post);
            }
            else
            {
                // If account is being used, send using the account.
                if (_context.isAccountEnabled())
                {
                    // Create account-based append task.
                    _task = AppenderFactory.create(_context.getContextHolder().getContext(), _context.getConfig(), _context.getAccount());
                }
                else
                {
                    // Create a plain append ticket task.
                    _task = new LegacyAppendTask();
                }
            }

            // Specify the listener for the task.
            _task.setListener(getTaskListener());

            // Send the task.
            if (_task.send(ticketId) == false)
            {
                // Task did not send; fall back to a server request.
                _task = null;
                // If the task declines to send, a create-ticket request is queued instead. started
                // is still reported as true.
                startRequest(null, null, null);
            }

            // Signal success.
            started = true;
        }

        // Report whether the send was started.
        return started;
    }


    /**
     * Follows the same single-send rule as send(), but goes straight to a token request with no
     * task.
     */
    @Override
    public boolean sendForAccount(String accountId, String serverToken, String sessionToken)
    {
        boolean started = false;

        // If we're not already processing a request.
        if ((_task == null) && (_activeRequest == null)) {
            startAccountRequest(serverToken, sessionToken);


            // Signal success.
            started = true;
        }

        // Report whether the send was started.
        return started;
    }

    /**
     * Cancels the update process immediately.
     */
    public void cancel()
    {
        // Check if we've got a pending task;
        if (_task != null)
        {
            // Shutdown.
            _task.cancel();
            _task = null;
        }

        // Check if we've got a pending request.
        if (_activeRequest != null)
        {
            // Shutdown.
            _activeRequest.abort();
            _activeRequest = null;
        }
    }

    @Override
    public void login(
        String ticketId,
        String inviteId)
    {
        // Sanity.
        if (_context != null)
        {
            // Clear the finished task and request.
            _task = null;
            // Both fields are cleared so the next send() can start.
            _activeRequest = null;

            // Notify the listener.
            if (_listener != null)
            {
                _listener.login(ticketId, inviteId);
            }
        }
    }

    @Override
    public void loginWithSite(
        String ticketId,
        String destId,
        String destToken)
    {
        // Sanity.
        if (_context != null)
        {
            // Clear the finished task and request.
            _task = null;
            // Cleared first because startRequest fills _activeRequest again.
            _activeRequest = null;

            // Ask the server to create this ticket.
            startRequest(ticketId, destId, destToken);
        }
    }

    @Override
    public void authenticationFailed(
        boolean serverError,
        int errorCode)
    {
        // A failure while a task was running that the server did not cause retries once through a
        // server request. That leaves _task null, so a second failure reaches the listener.
        if (_context != null)
        {
            // Reset task.
            boolean retry = (_task != null) && !serverError;
            _task = null;
            _activeRequest = null;

            // Should we retry?
            if (retry)
            {
                // Re-request this ticket.
                startRequest(null, null, null);
            }
            else
            {
                if (_listener != null)
                {
                    _listener.authenticationFailed(serverError, errorCode);
                }
            }
        }
    }

    @Override
    public void tokenReceived(
        String inviteId,
        long inviteExpire)
    {
        // Sanity.
        if (_context != null)
        {
            // Notify the listener.
            _activeRequest = null;
            // Only the request is cleared here, so a task still in progress stays in _task.
            if (_listener != null)
            {
                _listener.tokenReceived(inviteId, inviteExpire);
            }
        }
    }

    @Override
    public void sessionFailed(int errorCode)
    {
        // Sanity
        if (_context != null)
        {
            // Reset active job.
            _activeRequest = null;
            if (_listener != null)
            {
                _listener.sessionFailed(errorCode);
            }
        }
    }

    /**
     * Batch list callbacks are accepted but ignored. The jobs report through the PostListener
     * methods via getTaskListener().
     */
    @Override
    public void batchCompleted(HalVector tickets) {
    }

    @Override
    public void batchAborted(HalVector tickets) {
    }

    @Override
    public void tokenInvalidated(String error) {
    }

    private void reset()
    {
        // Start a new request.
        startRequest(null, null, null);
    }

    /**
     * Queues a batch holding one CreateTicketJob. The job reports to this sender's PostListener
     * side and the batch to its list hooks. Needs _context to be set.
     */
    private void startRequest(
            String ticketId,
            String destId,
            String destToken)
    {
        HalVector list = new HalVector();
        list.addElement(new CreateTicketJob(_context, getTaskListener(), ticketId, destId, destToken));
        _activeRequest = new CombinedBatchRequest(_context, getSinkListener(), list);
        _context.getJobQueue().enqueue(_activeRequest);
    }



    /**
     * Like startRequest, but the single job is a TokenTicketJob built from the two tokens.
     */
    private void startAccountRequest(
            String serverToken,
            String sessionToken)
    {
        HalVector list = new HalVector();
        list.addElement(new TokenTicketJob(_context, serverToken, sessionToken, getTaskListener()));
        _activeRequest = new CombinedBatchRequest(_context, getSinkListener(), list);
        _context.getJobQueue().enqueue(_activeRequest);
    }

    private PostListener getTaskListener()
    {
        return (PostListener)this;
    }

    private ListStateListener getSinkListener()
    {
        return (ListStateListener)this;
    }

    private PostListener _listener;
    private SyncContext _context;

    /**
     * send() and sendForAccount() start only when both of these are null.
     */
    private AppendTask _task;
    private HttpTask _activeRequest;
}
