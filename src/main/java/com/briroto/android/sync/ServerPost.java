package com.briroto.android.sync;

import com.briroto.android.api.EventSink;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.Group;
import com.briroto.android.api.Invite;
import com.briroto.android.api.Member;
import com.briroto.android.api.Ticket;
import com.briroto.android.api.TicketDetails;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GJson;
import com.briroto.android.core.Location;
import com.briroto.android.hal.HalLinkedList;
import com.briroto.android.hal.HalVector;
import com.briroto.android.hal.StringUtils;
import com.briroto.android.hal.Platform;

import java.util.Enumeration;

/**
 * Sends posts to the server.
 */
class ServerPost implements PostListener, ListStateListener, SessionInfo
{
    /**
     * Saved context.
     */
    private SyncContext         context;

    /**
     * Cached reference to the session store.
     */
    private SessionStore        store;

    /**
     * Cached reference to the event sink.
     */
    private EventSink           endpoint;

    /**
     * Cached reference to flush scheduled task.
     */
    private Runnable            flushTask;

    /**
     * Requests waiting to be posted.
     */
    private HalVector           pending = new HalVector(16);

    /**
     * True if the last batch was split and more requests remain queued.
     */
    private boolean             batchInFlight = false;

    /**
     * Locations waiting to be posted.
     */
    private LocationSource      pendingLocations = new Track();

    /**
     * Session state.
     */
    private int                 state = 1;

    /**
     * Currently queued request(s).
     */
    private HttpTask            currentBatch;

    /**
     * Timestamp of last successfully posted locations.
     */
    private long                lastPostTime = 0L;

    /**
     * Maximum time between locations posts.
     */
    private int                 maxInterval = 30 * 1000;

    /**
     * Current time between locations posts.
     */
    private int                 currentInterval = maxInterval;

    /**
     * Current url for posts.
     */
    private String              postUrl;

    /**
     * Current url for gets.
     */
    private String              pollUrl;

    /**
     * Saved base api url.
     */
    private String              baseUrl;

    /**
     * Cached reference to the authenticator.
     */
    private TicketPoster        authenticator;

    /**
     * Timer used to post locations.
     */
    private Runnable            pollTask;

    /**
     * User name.
     */
    private String              userName;

    /**
     * User password.
     */
    private String              password;

    /**
     * Server auth token.
     */
    private String              token;

    /**
     * Pending flags.
     */
    private int                 pendingFlags = 0;

    /**
     * Initializes the object.
     */
    public ServerPost()
    {
    }

    /**
     * Starts the sender.
     *
     * @param   context     context to use
     * @param   state       saved session state
     */
    @Override
    public void start(SyncContext context, GJson state)
    {
        // Save context
        this.context = context;
        // Methods that dereference context, store or endpoint assume start() has run and stop()
        // has not; stop() nulls all three.
        endpoint = this.context.getEventSink();
        store = this.context.getSessionStore();

        // Build the urls from the server address
        postUrl = UrlUtil.buildPostUrl(this.context.getServerAddress());
        // Post and poll urls both come from the server address, while the base url comes from the
        // separate base address.
        pollUrl = UrlUtil.buildPollUrl(this.context.getServerAddress());
        baseUrl = UrlUtil.buildBaseUrl(this.context.getBaseAddress());

        // Start up the server post timer
        pollTask = new ServerPostTimer(asCallback());

        // Set up initial values
        lastPostTime = Platform.getTime();

        // Process initial json
        if (null != state) {
            // Read user name and password
            userName = state.getString("un");
            // Credentials come from the saved state but the token comes from the store, so a
            // session can resume on a stored token alone.
            password = state.getString("psw");
            token = store.loadToken();

            // Reset the session store if the saved access key doesn't match
            if (!StringUtils.isEqual(state.getString("key"), this.context.getApiKey())) {
                // A saved api key that differs from the current one resets the store with the
                // saved credentials. The token field was loaded above, before this reset, and is
                // cleared here.
                store.reset(userName, password);
                token = null;
            }
        }

        // Create ticket sender
        authenticator = new TicketSender();
        // Authentication results arrive through the PostListener methods of this object, such as
        // tokenReceived and authenticationFailed.
        authenticator.setListener(asPostListener());
        authenticator.setContext(this.context);
    }

    /**
     * Stops the sender.
     */
    @Override
    public void stop()
    {
        // Stop the authentication object, if started
        if (null != authenticator)
        {
            authenticator.stop();
            authenticator = null;
        }

        // Cancel timer tasks
        cancelPoll();
        pollTask = null;
        // Runs while context is still set, because restorePending reports pending flags only when
        // context is non-null.
        abortBatch();
        // A flush already handed to the scheduler is not cancelled; only the reference is dropped,
        // so scheduleFlush can post a new one after a restart.
        flushTask = null;

        // Release any resources we're holding on to
        context = null;
        store = null;
        endpoint = null;
        // Only the in-memory token is dropped; the copy in the store is kept for the next start().
        token = null;
    }

    /**
     * Sets the active state of the post object.
     */
    @Override
    public void setActive(boolean active)
    {
        // Leave the poll timer alone in background mode 2
        if (2 != Platform.getBackgroundMode())
        {
            // Create or update the timer task
            if (active)
            {
                // Restart timer if we should be active again
                pollTask = new ServerPostTimer(asCallback());
            }
            else
            {
                // Otherwise cancel the timer task
                cancelPoll();
                // With no poll task, cancelPoll and reschedulePoll do nothing until
                // setActive(true) creates a new one.
                pollTask = null;
            }
        }

        // See if we don't have a current request
        if (active && !hasBatch())
        {
            // Are we connected with a token?
            if (3 == state)
            {
                // Reconnect if the token is gone
                token = store.loadToken();
                // The token is reloaded on every activation. If the store no longer has it, the
                // state drops to 1 so connect() picks credentials or anonymous login.
                if (null == token)
                {
                    state = 1;
                    connect();
                }
            }
        }
    }

    /**
     * Blocks or unblocks posting before the sender is started.
     *
     * @param   paused      true to block posting; false otherwise
     */
    @Override
    public void setPaused(boolean paused)
    {
        // Only valid while no context is set
        if (null == context)
        {
            // This only applies before start(). Pausing sets state 3 with a placeholder batch, so
            // hasBatch() is true, doPost() does nothing and connect() ignores state 3. Unpausing
            // restores state 1 with no batch.
            if (paused)
            {
                state = 3;
                currentBatch = new HttpTask();
            }
            else
            {
                state = 1;
                currentBatch = null;
            }
        }

    }

    /**
     * Adds a location to the current set of pending points.
     *
     * @param   timestamp    time of location
     * @param   location     location to add
     */
    @Override
    public void addLocation(long timestamp, Location location)
    {
        // Store the new location
        pendingLocations.add(location);
        // It is the device's last location too: the self record, kept for the same two days.
        LocationSource record = (LocationSource) context.getUserStore().getSelfRecord();
        record.setLastLocation(location);
        record.trim(timestamp, false, 2 * 24 * 60 * 60 * 1000L);

        // Trim out old locations if we have too many
        int before = pendingLocations.length();
        // Keeps only points within two days (2 * 24 * 60 * 60 * 1000 = 172,800,000 ms) of the new
        // timestamp. A true result is logged as lost points, counted as the length difference.
        if (pendingLocations.trim(timestamp, false, 2 * 24 * 60 * 60 * 1000L))
        {
            int after = pendingLocations.length();
            ErrorReporter.log(4, "[ServerPost.addLocation] Locations were lost: " + StringUtils.toString(before - after));
        }

        // See if we should send an early post because we're background and it's been a while
        if (!context.isActive())
        {
            // Compute time since last post
            long delta = timestamp - lastPostTime;
            // The delta is measured from the new location's timestamp, not the clock. The early
            // post happens only in background mode 1, when delta exceeds currentInterval and no
            // split batch is left. A split batch is drained by batchCompleted instead.
            ErrorReporter.log(3, "[ServerPost.addLocation] last posted:" + StringUtils.toString(delta));

            // Send post if we're in background mode 1, it's been too long, and there is no split batch
            if (1 == Platform.getBackgroundMode() &&
                delta > currentInterval &&
                !batchInFlight)
            {
                // Flip active briefly
                context.getJobQueue().setActive(true);
                // The job queue is left inactive again before posting.
                context.getJobQueue().setActive(false);

                // Now post data
                doPost();
            }
        }
    }

    /**
     * Returns the current url used for posts.
     *
     * @return  current url to use
     */
    @Override
    public String getPostUrl()
    {
        // Return the url
        return postUrl;
    }

    /**
     * Returns the current url used for gets.
     *
     * @return  current url to use
     */
    @Override
    public String getPollUrl()
    {
        // Return the url
        return pollUrl;
    }

    /**
     * Returns the base url for api calls.
     *
     * @return  base url
     */
    @Override
    public String getBaseUrl()
    {
        // Return the base url
        return baseUrl;
    }

    /**
     * Sets the maximum interval between posts.
     *
     * @param   newInterval     new time in milliseconds
     */
    @Override
    public void setMaxInterval(int newInterval)
    {
        // Remember the max interval
        maxInterval = newInterval;
    }

    /**
     * Returns current poll interval.
     *
     * @return  current interval
     */
    @Override
    public int getCurrentInterval()
    {
        // Set by updateInterval. hasPendingData also uses it as a point-count threshold.
        return currentInterval;
    }

    /**
     * Queues a message and destination for a ticket.
     *
     * @param   ticket      ticket to send
     * @param   message     new message
     * @param   place       new destination
     */
    @Override
    public void sendTicketDetails(Ticket ticket, String message, GPlace place)
    {
        // An entry is added only for a non-empty message or a non-null place. If both are missing,
        // nothing is queued or flushed.
        GJson payload = new JsonValue(1);
        long timestamp = context.getClock().getTime();
        if (!StringUtils.isEmpty(message))
        {
            payload.addObject(buildMessageEntry(timestamp, message));
        }
        if (null != place)
        {
            payload.addObject(buildDestinationEntry(timestamp, place));
        }
        if (payload.size() > 0)
        {
            pending.addElement(new PostEntry(context, ticket.getId(), payload));
            scheduleFlush();
        }
    }

    /**
     * Queues eta and route for a ticket.
     *
     * @param   ticket          ticket to send
     * @param   etaTimestamp    eta timestamp
     * @param   eta             eta value
     * @param   route           route object
     * @param   reset           true to send empty eta and route
     */
    @Override
    public void sendEtaAndRoute(Ticket ticket, long etaTimestamp, long eta, TicketDetails route, boolean reset)
    {
        // Send current ticket state
        long timestamp = context.getClock().getTime();
        // Unlike the other senders, this queues the entry even when the payload is empty. It
        // flushes only on reset, so a plain eta or route update waits for the next flush or poll.
        GJson payload = new JsonValue(1);
        if (reset)
        {
            // Send reset eta
            payload.addObject(buildEntry(timestamp, 0L, "eta", new JsonValue()));

            // Send reset route
            payload.addObject(buildEntry(timestamp, 0L, "route", new JsonValue()));
        }
        else
        {
            // Send eta entry if we have a valid eta
            if (0 != eta)
            {
                // An eta of 0 is treated as no eta; it can only be cleared through reset.
                payload.addObject(buildEtaEntry(timestamp, etaTimestamp, eta));
            }

            // Send route entry if we have a valid route
            if (null != route)
            {
                payload.addObject(buildRouteEntry(timestamp, route));
            }
        }

        // Add the entry to the list
        pending.addElement(new PostEntry(context, ticket.getId(), payload));
        if (reset)
        {
            scheduleFlush();
        }
    }

    /**
     * Queues a reset of message and/or destination for a ticket.
     *
     * @param   ticket      ticket to send
     * @param   resetMsg    reset message
     * @param   resetDest   reset destination
     */
    @Override
    public void resetMessageAndDestination(Ticket ticket, boolean resetMsg, boolean resetDest)
    {
        // Send current ticket state
        GJson payload = new JsonValue(1);
        long timestamp = context.getClock().getTime();
        if (resetMsg)
        {
            // A reset is an ordinary entry whose value is an empty JsonValue, with pid 0.
            payload.addObject(buildEntry(timestamp, 0L, "message", new JsonValue()));
        }
        if (resetDest)
        {
            payload.addObject(buildEntry(timestamp, 0L, "destination", new JsonValue()));
        }

        if (payload.size() > 0)
        {
            pending.addElement(new PostEntry(context, ticket.getId(), payload));
        }

        // The flush is scheduled even when nothing was added; scheduleFlush ignores an empty
        // queue.
        scheduleFlush();
    }

    /**
     * Called when a ticket property changes.
     *
     * @param   ticketEntry     entry the property is attached to
     * @param   pid             pid of the property
     * @param   name            name of the property
     * @param   val             value of the property
     */
    @Override
    public void sendProperty(TicketEntry ticketEntry, long pid, String name, GJson val)
    {
        long timestamp = context.getClock().getTime();
        GJson vehicle = new JsonValue(1);
        vehicle.addObject(buildEntry(timestamp, pid, name, val));
        PostEntry entry = new PostEntry(context, ticketEntry.getId(), vehicle);
        pending.addElement(entry);
        // Each property change becomes its own single-entry post and is flushed right away.
        scheduleFlush();
    }

    /**
     * Sends a late ticket fetch.
     *
     * @param   ticket      ticket that was fetched
     */
    @Override
    public void requestTicket(Ticket ticket)
    {
        // Send the ticket fetch
        pending.addElement(new TicketSyncRequest(context, ticket));
        // Like every flush, this is sent only in state 3. In other states the request waits for
        // the doPost started by resumeSession.
        scheduleFlush();
    }

    /**
     * Sends a late invite fetch.
     *
     * @param   invite      invite that was fetched
     */
    @Override
    public void requestInvite(Invite invite)
    {
        // Send the invite fetch
        pending.addElement(new InviteSyncRequest(context, invite));
        scheduleFlush();
    }

    /**
     * Connect to server.
     */
    @Override
    public void connect()
    {
        // Make sure we need to connect
        if (1 == state)
        {
            // Make sure we have a token
            if (null != token)
            {
                // Use it
                resumeSession();
            }
            // Without a token, log in with credentials if we have them
            else if (null != userName &&
                     null != password)
            {
                // Authenticate with server
                loginWithCredentials();
            }
            else
            {
                // Connect anonymous
                connectAnonymous();
            }
        }
    }

    /**
     * Connect anonymously.
     */
    private void connectAnonymous()
    {
        // Transition
        state = 2;

        // Connect anonymous
        if (!authenticator.send(context.getApiKey()))
        {
            // If anonymous login cannot be started, error 4 goes through sessionFailed, which
            // moves to state 4 and stops the context.
            authenticationFailed(true, 4);
        }
    }

    /**
     * Login with credentials.
     */
    private void loginWithCredentials()
    {
        // Transition
        state = 2;

        // Authenticate with server
        if (!authenticator.sendForAccount(context.getApiKey(), userName, password))
        {
            // If credential login cannot be started, it is reported as error 32, with the same
            // state 4 and context stop.
            sessionFailed(32);
        }
    }

    /**
     * Resume session.
     */
    private void resumeSession()
    {
        // Transition
        state = 3;

        // Ensure the user's ticket is in the list
        UserService users = context.getUserStore();
        // The user's ticket is added back on every resume if it is missing from the list.
        UserEntry userTicket = (UserEntry) users.getSelf();
        if (null == userTicket.getManager())
        {
            users.addUserToList(userTicket);
        }

        // Kick off the request
        BatchState batchState = (BatchState) context.getEventSink();
        // Order: the event sink is unsuspended and the first post is started before the
        // authenticated event is reported.
        batchState.setSuspended(false);
        doPost();

        // Report the authenticated state
        context.onEvent(context, 1, 8, null);
    }

    /**
     * Returns the state.
     *
     * @return  state of sync session
     */
    @Override
    public int getState()
    {
        return state;
    }

    /**
     * Fetches the current authentication token.
     *
     * @return  current auth token
     */
    @Override
    public String getToken()
    {
        return token;
    }

    @Override
    public String getAccessToken()
    {
        // Before log-in, requests are sent with the API key
        return (null != token) ? token : ((null == context) ? null : context.getApiKey());
    }

    @Override
    public String getAgent()
    {
        return "BrirotoSync/1.0 (Android)";
    }

    @Override
    public String getHost()
    {
        return baseUrl;
    }

    /**
     * Logs the user in with their name and password.
     *
     * @param   userName        name of user
     * @param   password        password for user
     */
    @Override
    public void login(String userName, String password)
    {
        // Store user name and password
        this.userName = userName;
        // Unlike connect(), this does not check the state before starting a credential login.
        this.password = password;

        context.getUserStore().selectUser(this.userName, true);

        // Now update authentication state
        context.onEvent(context, 1, 2, null);

        // Go with authorized logon
        loginWithCredentials();
    }

    /**
     * Ignored by this sender.
     *
     * @param   site            site
     * @param   token           token for user
     * @param   secret          secret for user
     */
    @Override
    public void loginWithSite(String site, String token, String secret)
    {
        // Do nothing here
    }

    /**
     * Called once we have a token for the user.
     *
     * @param   userToken       user authentication token
     * @param   connectionTime  connection time
     */
    @Override
    public void tokenReceived(String userToken, long connectionTime)
    {
        // If the store doesn't already have a user name, set the credentials
        if (null == store.getUserName())
        {
            // Credentials are written to the store only when it has no user name yet; existing
            // stored credentials are kept.
            store.reset(userName, password);
        }

        // Now store the token locally
        store.saveToken(userToken, connectionTime);
        // Saved to the store before resuming, so start() and setActive() can reload it later.
        token = userToken;

        // Finally, connect using the auth token
        resumeSession();
    }

    /**
     * Called if there was an error authenticating.
     *
     * @param   bail            true if unrecoverable
     * @param   error           the cause of the failure
     */
    @Override
    public void authenticationFailed(boolean bail, int error)
    {
        // bail is not consulted; every authentication failure ends the session through
        // sessionFailed.
        sessionFailed(error);
    }

    /**
     * Called if there was an error from a post.
     *
     * @param   error           the cause of the post failing
     */
    @Override
    public void sessionFailed(int error)
    {
        // Transition
        state = 4;
        // The error code is sent as the event flags before the context is stopped.
        context.onEvent(context, 1, error, null);

        // Stop the context
        context.stop();
    }

    /**
     * Adds ticket to post list.
     *
     * @param   ticket      ticket to send
     */
    @Override
    public void postTicket(TicketEntry ticket)
    {
        // The shared ticket is one of the device user's own tickets (the hub's ticket registry).
        ((UserEntry) context.getUserStore().getSelf()).addTicket(ticket);
        GJson payload = new JsonValue(1);
        // Every entry built here carries the ticket's start time, not the current clock.
        long timestamp = ticket.getStartTime();
        String message = ticket.getMessage();
        if (!StringUtils.isEmpty(message))
        {
            payload.addObject(buildMessageEntry(timestamp, message));
        }
        GPlace dest = ticket.getDestination();
        if (null != dest)
        {
            payload.addObject(buildDestinationEntry(timestamp, dest));
        }
        long eta = ticket.getRouteDuration();
        if (0L != eta)
        {
            payload.addObject(buildEtaEntry(timestamp, ticket.getRouteStart(), eta));
        }
        TicketDetails route = ticket.getRoute();
        if (null != route)
        {
            payload.addObject(buildRouteEntry(timestamp, route));
        }
        for (Enumeration e = ticket.getPropertyIds(); e.hasMoreElements(); )
        {
            Long pid = (Long) e.nextElement();
            long pidVal = pid;
            // Property id 0 is skipped. Each key of a property object becomes its own entry under
            // the same pid.
            if (0L != pidVal)
            {
                GJson vehicle = ticket.getProperties(pid);
                for (Enumeration e2 = vehicle.getKeys(); e2.hasMoreElements(); )
                {
                    String key = (String) e2.nextElement();
                    payload.addObject(buildEntry(timestamp, pidVal, key, vehicle.getObject(key)));
                }
            }
        }
        if (payload.size() > 0)
        {
            pending.addElement(new PostEntry(context, ticket.getId(), payload));
        }
        // When location is enabled in the store, the last known location is queued as a one-point
        // upload for this ticket, retimed to the ticket start. setTime acts on the object returned
        // by copy().
        Location location = context.getLocationManager().getLastLocation();
        if (null != location &&
            store.isLocationEnabled())
        {
            MutableLocation clone = (MutableLocation) location.copy();
            clone.setTime(timestamp);
            HalLinkedList list = new HalLinkedList();
            list.addLast(clone);
            pending.addElement(new LocationUploadRequest(context, ticket, list));
        }

        // If we have any outstanding invites, post them to server.
        GArray invites = ticket.getInvites();
        // Each invite queues its own request and flush. The final scheduleFlush covers a ticket
        // with no invites.
        for (int i = 0; i < invites.length(); ++i)
        {
            InviteEntry invite = (InviteEntry) invites.at(i);
            sendInvite(ticket, invite);
        }

        scheduleFlush();
    }

    /**
     * Sends an invitation for a ticket.
     *
     * @param   ticket      origin ticket
     * @param   invite      invitation to add
     */
    @Override
    public void sendInvite(TicketEntry ticket, InviteEntry invite)
    {
        // Type 0 invites never reach the server or the invite history. They are marked state 8 and
        // an event is raised on the ticket.
        if (0 == invite.getType())
        {
            // Type 0 invites are not sent; update their state locally
            invite.setState(8);
            ticket.onEvent(context, 4, 65536, ticket);
        }
        else
        {
            // Update local state
            context.getInviteHistory().addRoute(invite);

            // Send the invite to the server
            InviteRequest request = new InviteRequest(ticket, invite, context);
            pending.addElement(request);
            scheduleFlush();
        }
    }

    /**
     * Cancels an invite for a ticket.
     *
     * @param   ticket      origin ticket
     * @param   invite      invitation to cancel
     */
    @Override
    public void cancelInvite(TicketEntry ticket, InviteEntry invite)
    {
        // Send the cancellation to the server
        InviteCancelRequest request = new InviteCancelRequest(context, ticket, invite);
        pending.addElement(request);
        scheduleFlush();
    }

    /**
     * Add a new generic request.
     *
     * @param   request         request to add
     * @param   flush           whether to flush the queue, true, if so
     */
    @Override
    public void addRequest(PendingRequest request, boolean flush)
    {
        pending.addElement(request);
        if (flush)
        {
            scheduleFlush();
        }
    }

    /**
     * Builds a message entry.
     *
     * @param   timestamp       timestamp
     * @param   message         message text
     *
     * @return  message packet
     */
    private GJson buildMessageEntry(long timestamp, String message)
    {
        // Every message built is recorded in the message history, including the resends from
        // postTicket.
        context.getMessageHistory().addMessage(message);
        return buildEntry(timestamp, 0L, "message", new JsonValue(message));
    }

    /**
     *  Builds destination entry.
     *
     * @param   timestamp       timestamp
     * @param   dest            destination place
     *
     * @return  Destination packet
     */
    private GJson buildDestinationEntry(long timestamp, GPlace dest)
    {
        // Record the place
        context.getPlaceHistory().addPlace(dest);

        // Build up the destination
        GJson payload = new JsonValue(2);
        // Latitude and longitude are always sent; the name only when it is non-empty.
        payload.put("lat", dest.getLatitude());
        payload.put("lng", dest.getLongitude());
        String name = dest.getName();
        if (!StringUtils.isEmpty(name))
        {
            payload.put("name", name);
        }

        return buildEntry(timestamp, 0L, "destination", payload);
    }

    /**
     * Builds an eta entry.
     *
     * @param   timestamp       timestamp
     * @param   endTime         eta timestamp
     * @param   endEta          eta value
     *
     * @return  Eta packet
     */
    private GJson buildEtaEntry(long timestamp, long endTime, long endEta)
    {
        // "eta" holds the eta value and "eta_ts" the eta timestamp, both wrapped in an entry named
        // "eta" with pid 0.
        GJson configuration = new JsonValue(2);
        configuration.put("eta", endEta);
        configuration.put("eta_ts", endTime);
        return buildEntry(timestamp, 0L, "eta", configuration);
    }

    /**
     * Build route packet.
     *
     * @param   timestamp       timestamp
     * @param   route           route object
     *
     * @return  Route packet
     */
    private GJson buildRouteEntry(long timestamp, TicketDetails route)
    {
        GJson payload = new JsonValue(2);
        String points = PathEncoder.encode(route);
        payload.put("points", points);

        // The route must be a LocationSource. A zero source or distance is left out of the packet.
        int src = ((LocationSource)route).getSource();
        if (0 != src) {
            payload.putObject("src", new JsonValue((long) src));
        }

        int distance = ((LocationSource)route).getDistance();
        if (0 != distance) {
            payload.putObject("distance", new JsonValue((long) distance));
        }

        return buildEntry(timestamp, 0L, "route", payload);
    }

    /**
     * Builds generic entry.
     *
     * @param   timestamp       timestamp
     * @param   pid             pid
     * @param   name            name
     * @param   v               value
     *
     * @return  entry
     */
    @Override
    public GJson buildEntry(long timestamp, long pid, String name, GJson v)
    {
        // Every ticket entry has the form {t, pid, n, v}. Ticket-level fields use pid 0, e.g.
        // {"t": now, "pid": 0, "n": "message", "v": "text"}.
        GJson payload = new JsonValue(2);
        payload.put("t", timestamp);
        payload.put("pid", pid);
        payload.put("n", name);
        payload.putObject("v", v);
        return payload;
    }

    /**
     * Schedules an immediate flush of the outgoing queue.
     */
    private void scheduleFlush()
    {
        // At most one flush is outstanding; flushTask stays set until doPost clears it. A flush is
        // posted only in state 3 with a non-empty queue.
        if ((null == flushTask) &&
            (0 != pending.size()))
        {
            if (3 == state)
            {
                flushTask = new ServerPostTimer(asCallback());
                context.getScheduler().post(flushTask);
            }
        }
    }

    /**
     * Clears the currently scheduled flush task.
     */
    private void clearFlushTask()
    {
        flushTask = null;
    }

    /**
     * Returns whether there are any pending posts.
     *
     * @return  true if there is something ready to post
     */
    @Override
    public boolean hasPendingData()
    {
        // Any queued request counts right away. Locations count once there is at least one per
        // second of interval, e.g. 30 points at 30,000 ms. Below 1,000 ms the integer threshold is
        // 0, so this is always true.
        return (pending.size() > 0) || (pendingLocations.length() >= currentInterval / 1000);
    }

    /**
     * Returns whether there are any pending locations.
     *
     * @return  true if there are any pending locations
     */
    @Override
    public boolean hasPendingLocations()
    {
        // Unlike hasPendingData, a single point is enough here.
        return (pendingLocations.length() > 0);
    }

    /**
     * Reschedules tracker timer.
     */
    private void reschedulePoll()
    {
        // Make sure we have a context and the timer task
        if (context != null &&
            pollTask != null)
        {
            // Adjust interval
            cancelPoll();

            // Don't bother if we're not active and not in background mode 2
            if (context.isActive() || (2 == Platform.getBackgroundMode()))
            {
                // Now reschedule the timer
                if (context.canPost())
                {
                    // The poll is rescheduled only when active or in background mode 2, and only
                    // if canPost(). Otherwise no poll remains after cancelPoll above.
                    context.getScheduler().postDelayed(pollTask, currentInterval);
                    // The event data is the delay in milliseconds.
                    endpoint.onEvent(context, 5, 16, new Long(currentInterval));
                }
            }
        }
    }

    /**
     * Cancels the next poll.
     */
    private void cancelPoll()
    {
        // Make sure we haven't been stopped
        if (context != null &&
            pollTask != null)
        {
            context.getScheduler().cancel(pollTask);
        }
    }

    /**
     * Returns the poll interval for the current state of the world.
     *
     * @return  computed interval
     */
    private int computeInterval()
    {
        // Compute interval
        int interval = -1;
        // Returns the active interval from the store as soon as one ticket qualifies. It must be
        // valid, have an entry and a location with a nonzero time, and be unexpired or within the
        // grace period.
        long now = context.getClock().getTime();
        int active = (int) store.getActiveInterval();

        // See if we have any active tickets
        for (Enumeration e = context.getUserStore().getUsers().elements(); e.hasMoreElements(); )
        {
            // Fetch the entry for this ticket
            UserEntry item = (UserEntry) e.nextElement();
            TicketEntry entry = (TicketEntry) item.getTicket();
            Location location = item.getLocation();

            // Make sure it is valid, has an entry and a location
            if (!item.isAnonymous() &&
                (null != location) &&
                (null != entry) &&
                (0L != location.getTime()))
            {
                // Check if ticket is still active, lingering for the grace period as well
                long expireTime = entry.getExpireTime();
                // Grace period of 15,000 ms after expiry.
                if (expireTime + 15000L >= now)
                {
                    // Use the active interval unless the location is stale and the ticket has an update time
                    long timeSinceLastLocation = now - location.getTime();
                    // A location older than 180,000 ms disqualifies the ticket only when its entry
                    // has a nonzero update time.
                    if (!(timeSinceLastLocation >= 3 * 60 * 1000L &&
                        entry.getLastUpdate() != 0))
                    {
                        interval = active;
                        break;
                    }
                }
            }
        }

        // See if we have any groups
        if (-1 == interval)
        {
            // Loop through the list of groups
            for (Enumeration e = context.getGroupList().elements(); e.hasMoreElements(); )
            {
                Group group = (Group) e.nextElement();

                // Proceed if the group is active and has an id
                if ((4 == group.getState()) &&
                    (null != group.getId()))
                {
                    // An active group with an id sets 60,000 ms. Any member ticket with a state
                    // bit in 0x18 returns the active interval at once.
                    interval = 60 * 1000;

                    // Loop through every member of the group
                    GArray members = group.getMembers();
                    for (int ii = 0, iiMax = members.length(); ii < iiMax; ++ii)
                    {
                        Member member = (Member) members.at(ii);

                        // Fetch the member's ticket
                        Ticket ticket = member.getTicket();
                        if ((null != ticket) &&
                            0 != (ticket.getState() & 0x18))
                        {
                            return active;
                        }
                    }
                }
            }
        }

        // Assign the default inactive interval if we never found an active ticket
        if (-1 == interval)
        {
            // The default of 30,000 ms applies when no ticket or group qualified.
            interval = 30 * 1000;
        }

        return interval;
    }

    /**
     * Setup time intervals
     */
    private void updateInterval()
    {
        // Capture maximum interval
        int maximum = maxInterval;

        // Refresh context state
        context.updateState();

        // Set interval to maximum unless we have an active ticket
        if (context.isActive())
        {
            // Compute new interval
            int newInterval = computeInterval();

            // Bound it by max
            if (newInterval >= maximum)
            {
                // It was >= max; use max
                newInterval = maximum;
            }

            // Assign the new interval
            currentInterval = newInterval;
        }
        else
        {
            // Otherwise we're inactive, use max
            currentInterval = maximum;
        }
    }

    /**
     * Posts if enough time has passed since the last post, otherwise reschedules.
     *
     * @param   maxWait     time since the last post after which a post is done
     */
    @Override
    public void checkPost(int maxWait)
    {
        long time = context.getTime();
        long timeSince = time - lastPostTime;
        // When enough time has passed but canPost() is false, nothing is rescheduled on this
        // branch.
        if (timeSince >= maxWait)
        {
            // See if we are ready to post
            if (context.canPost())
            {
                // Do the deed
                doPost();
            }
        }
        else
        {
            // Reset interval
            updateInterval();

            // Reschedule poller
            reschedulePoll();
        }
    }

    /**
     * Initiates locations upload to the server
     */
    @Override
    public void doPost()
    {
        // Make sure we aren't already posting (or not in error)
        flushTask = null;
        // flushTask is cleared first so a later scheduleFlush can post again, even when this call
        // does nothing. Posting needs a context, no batch in progress and state 3.
        if ((null != context) &&
            (!hasBatch()) &&
            (3 == state))
        {
            // Exceptions are reported, and the poll is still rescheduled below.
            try
            {
                // Cancel next interval to avoid re-entry
                cancelPoll();

                // Now proceed
                if (!batchInFlight)
                {
                    // Go through every ticket in the list and add the ones that aren't invalid
                    if (context.isActive())
                    {
                        // Loop through each ticket posting its subpackets
                        for (Enumeration e = context.getUserStore().getUsers().elements(); e.hasMoreElements(); )
                        {
                            // Fetch the entry for this ticket
                            UserEntry item = (UserEntry) e.nextElement();
                            TicketEntry entry = (TicketEntry) item.getTicket();
                            // When active, each valid ticket with a state bit in 0x18 adds a
                            // merger request on every post. Group members below follow the same
                            // rule.
                            if (!item.isAnonymous() &&
                                (null != entry) &&
                                (0 != (entry.getState() & 0x18)))
                            {
                                pending.addElement(new TicketMerger(context, item, entry));
                            }
                        }

                        // Loop through every group
                        for (Enumeration g = context.getGroupList().elements(); g.hasMoreElements(); )
                        {
                            Group group = (Group) g.nextElement();
                            if ((4 == group.getState()) &&
                                (null != group.getId()))
                            {
                                // Send up the group
                                pending.addElement(new GroupRequest(context, group));

                                // Loop through every member of the group
                                GArray members = group.getMembers();
                                for (int i = 0, iMax = members.length(); i < iMax; ++i)
                                {
                                    // Fetch the entry for this ticket
                                    GroupMember member = (GroupMember) members.at(i);
                                    UserEntry item = member.getTicketItem();
                                    TicketEntry entry = (TicketEntry) member.getTicket();
                                    if (!item.isAnonymous() &&
                                        (null != entry) &&
                                        (0 != (entry.getState() & 0x18)))
                                    {
                                        pending.addElement(new GroupMemberRequest(context, group, member, item, entry));
                                    }
                                }
                            }
                        }
                    }

                    // Post away
                    int count = pendingLocations.length();
                    if (count != 0)
                    {
                        // Large backlogs go out in chunks of 610 points. For example, with 1,000
                        // points, 610 are sent now and 390 stay in pendingLocations for the next
                        // doPost.
                        if (count > 512 + 98)
                        {
                            // To avoid long http requests (and premature timeouts)
                            // will grab only small chunk of locations (512 + 98)
                            // and post it to server.

                            ErrorReporter.log(3, "[ServerPost.doPost] First chunk of location points is prepared");

                            // Original packet
                            HalLinkedList havelist = pendingLocations.getLocations();

                            // New packet
                            HalLinkedList posting = new HalLinkedList();
                            final int chunkSize = 512 + 98;

                            for (int i = 0; i < chunkSize; ++i)
                            {
                                // Grab "head" and remove from original pack
                                Location l = (Location) havelist.getFirst();
                                havelist.removeFirst();

                                // Append to posting packet
                                posting.addLast(l);
                            }

                            // Pack new part of locations
                            pending.addElement(new LocationUploadRequest(context, null, posting));
                        }
                        else
                        {
                            // The whole track goes to the request and is replaced, so later points
                            // collect in a fresh Track.
                            pending.addElement(new LocationUploadRequest(context, null, pendingLocations.getLocations()));
                            pendingLocations = new Track();
                        }
                    }
                    else
                    {
                        // No pending locations; reset the pending store if it needs it
                        if (context.getPendingStore().needsReset() && context.isActive())
                        {
                            context.getPendingStore().reset();
                        }
                    }
                }

                // Now start the batch if needed
                if (hasPendingData())
                {
                    // A batch starts only if hasPendingData() holds. A few locations below the
                    // threshold stay queued.
                    startBatch();
                }
            }
            catch (Exception e)
            {
                // Report it as an exception
                ErrorReporter.report(e, true);
            }

            // Reschedule poller
            reschedulePoll();
        }
    }

    /**
     * Returns true if we have a request.
     *
     * @return  true if we have a request
     */
    @Override
    public boolean hasBatch()
    {
        return null != currentBatch;
    }

    /**
     * Starts batch request.
     */
    private void startBatch()
    {
        // The event is sent before the batch is split or submitted.
        endpoint.onEvent(context, 5, 32, null);

        // Cleared on every batch and set again only when more than 16 requests are queued.
        batchInFlight = false;

        int inLine = pending.size();

        // Check for too many requests
        if (16 < inLine)
        {
            ErrorReporter.log(3, "[ServerPost.startBatch] First chunk of api endpoints is prepared");

            // Start just the batch we can handle
            batchInFlight = true;

            // Pack into separate collection
            HalVector batch = new HalVector(16);
            // For example, 40 queued requests send the first 16 and leave 24. With batchInFlight
            // set, doPost skips collecting new tickets and locations until the queue is drained.
            for (int i = 0; i < 16; ++i)
            {
                batch.addElement((PendingRequest) pending.elementAt(i));
            }

            // Delete packed items
            pending.removeRange(0, 16);

            // Create new request
            currentBatch = new CombinedBatchRequest(context, asBatchListener(), batch);

            // Ask http to do it
            context.getJobQueue().enqueue(currentBatch);
        }
        else if (inLine != 0)
        {
            // Take the whole pending list
            HalVector batch = pending;

            // Start a new pending list
            pending = new HalVector();

            // Create new request
            currentBatch = new CombinedBatchRequest(context, asBatchListener(), batch);

            // Ask http to do it
            context.getJobQueue().enqueue(currentBatch);
        }
    }

    /**
     * Aborts the currently running batch.
     */
    private void abortBatch()
    {
        // See if we have a request in progress
        if (hasBatch())
        {
            // Go ahead and abort it
            currentBatch.abort();
        }
    }

    /**
     * Restores pending items.
     *
     * @param   saved       list of pending items
     */
    private void restorePending(HalVector saved)
    {
        // Report pending flags if we have a context
        if ((0 != pendingFlags) &&
            (null != context))
        {
            // Flags gathered by addPendingFlags are reported once when a batch completes or
            // aborts, then cleared.
            context.onEvent(context, 1, pendingFlags, null);
            pendingFlags = 0;
        }

        // Clear out current batch
        currentBatch = null;

        // Check if we got any saved batch items back
        if ((null != saved) && (saved.size() > 0))
        {
            // Assign the restored list to the pending list
            HalVector newPending = saved;

            // Copy over any new pending items
            for (Enumeration e = pending.elements(); e.hasMoreElements(); )
            {
                // Returned items go first, then anything queued while the batch ran, keeping the
                // original order. The saved vector itself becomes the new pending list.
                Object item = e.nextElement();
                newPending.addElement(item);
            }

            // Assign the newly merged list to the pending value
            pending = newPending;
        }
    }

    /**
     * Called when a request has successfully completed.
     *
     * @param   saved       pending work to restore
     */
    @Override
    public void batchCompleted(HalVector saved)
    {
        // Restore any pending items
        restorePending(saved);

        // Make sure we have a context
        if (context != null)
        {
            // Update tracker internals
            updateInterval();

            // See what's next
            if (hasPendingData())
            {
                // Flush whatever we have going.
                doPost();
            }
            else
            {
                // Nope, nothing left to post.  Reschedule periodic timer.
                reschedulePoll();
            }

            // Remember when we last posted
            lastPostTime = context.getTime();
        }
    }

    /**
     * Called when a request has been aborted.
     *
     * @param   saved       pending work to restore
     */
    @Override
    public void batchAborted(HalVector saved)
    {
        // Restore any pending items
        restorePending(saved);
    }

    /**
     * Called when the server rejects a token.
     *
     * @param   expiredToken    the rejected token
     */
    @Override
    public void tokenInvalidated(String expiredToken)
    {
        // Only if connected with no token or with this token
        if ((3 == state) &&
            ( (null == token) || (token.equals(expiredToken)) ) )
        {
            // Flag the failure for the next report
            addPendingFlags(64);

            // Reset state
            state = 1;
            // Cleared in memory and in the store before connect(), so connect() uses credentials
            // or anonymous login. Flag 64 is reported when the next batch ends.
            token = null;
            store.clearToken();

            // Get things back into action
            connect();
        }
    }

    /**
     * Adds flags to report when the current batch finishes.
     *
     * @param   flags       flags to add
     */
    @Override
    public void addPendingFlags(int flags)
    {
        // Flags accumulate by bitwise OR until restorePending reports them.
        pendingFlags |= flags;
    }

    /**
     * Returns this object as a session info.
     *
     * @return  this as SessionInfo
     */
    private SessionInfo asCallback()
    {
        return (SessionInfo) this;
    }

    /**
     * Returns this object as a post listener.
     *
     * @return  this as PostListener
     */
    private PostListener asPostListener()
    {
        return (PostListener) this;
    }

    /**
     * Returns this object as a batch listener.
     *
     * @return  this as ListStateListener
     */
    private ListStateListener asBatchListener()
    {
        return (ListStateListener) this;
    }
}
