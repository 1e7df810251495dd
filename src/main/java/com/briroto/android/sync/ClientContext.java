/*
 * Builds the SDK's hub over a database and an optional account. The constructor opens the
 * account's session and pending stores, starts the job queue and each component with the hub as
 * their context, and then starts and connects the sync engine. Most interface getters return the
 * hub itself or one of its components, so the engine, stores and requests reach each other through
 * this object. Sync is suspended or resumed through setSuspended, which the battery check and
 * setEnabled both feed, and a resume on a started hub makes the engine post. stop shuts the
 * components down in the reverse of their start order.
 */
package com.briroto.android.sync;

import com.briroto.android.api.ServiceManager;
import com.briroto.android.api.ServiceState;
import com.briroto.android.api.TicketRegistry;
import com.briroto.android.core.GJson;
import com.briroto.android.core.Location;
import com.briroto.android.core.Scheduler;
import com.briroto.android.hal.ContextHolder;
import com.briroto.android.hal.Database;
import com.briroto.android.hal.GFileStorage;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Platform;
import com.briroto.android.hal.StringUtils;

/**
 * The SDK's hub behind CoreFactory.createTicketSource: it owns the sync engine (ServerPost), the
 * user store, the stores kept on the device, the battery monitor, the extensions and the job
 * queue, starts them when created and stops them in stop(). Listeners added to it hear every
 * event of the SDK. Its local search (a ShareFactory) is its extra 65537, the type of the event that
 * brings the places back.
 */
class ClientContext extends EventSource
    implements SyncContext, BatchState, Notifier, Statistics, LocationManager, MessageHistory, RequestManager,
    ServiceManager, com.briroto.android.api.LocationSource
{
    /** The API's path on the server (under briroto.serverUrl). */
    private static final String API_PATH = "v1/";

    /** The files an account keeps on the device. */
    private static final String[] FILES = { "session", "pending", "recipients_v2", "places_v2", "favorites_v2" };

    private final ContextHolder holder;
    private final String account;
    private final String apiKey;
    /**
     * Backs the job queue and is returned by both getScheduler and getHandler.
     */
    private final Scheduler scheduler = Platform.createScheduler();
    private final TaskQueue jobQueue = new TaskQueue(scheduler);
    /**
     * One timer serves getTimeSync, getClock and getTime.
     */
    private final SyncDelayTimer clock = new SyncDelayTimer();
    private final Diagnostics diagnostics = new Diagnostics();
    private final SessionStore sessionStore;
    private final PendingStore pendingStore;
    private final UserManager userStore = new UserManager();
    /**
     * Also returned as the session info, so requests queued through getSessionInfo land here.
     */
    private final ServerPost serverPost = new ServerPost();
    private final BatteryMonitor battery = new BatteryMonitor();
    private final ExtensionManager extensions = new ExtensionManager();
    private final RecipientStore recipients = new RecipientStore();
    private final PlaceStoreImpl places = new PlaceStoreImpl();
    private final GroupManagerImpl groups = new GroupManagerImpl();
    private final DeferredRequest requests = new DeferredRequest();
    private final SearchController search = new SearchController();
    private boolean started;
    /**
     * Starts false, so a first setSuspended(false) posts nothing.
     */
    private boolean suspended;

    /**
     * Creates and starts the hub.
     *
     * @param   user        the account's user name, or null to sign up anonymously
     * @param   password    the account's password
     * @param   apiKey      the application's API key
     */
    public ClientContext(Database database, String user, String password, String apiKey)
    {
        super("ClientContext");
        this.holder = database;
        this.account = user;
        this.apiKey = apiKey;
        sessionStore = new SessionStore(database, user);
        pendingStore = new PendingStore(database, user);
        // Stays null for an anonymous hub; both the user store and the engine receive it.
        GJson state = null;
        if (null != user)
        {
            state = new JsonValue(2);
            state.put("un", user);
            state.put("psw", password);
            state.put("key", apiKey);
        }
        // Set before any component starts, so an isStarted check made while the components start
        // already sees true.
        started = true;
        // Components start in this order: job queue, users, recipients, places, requests,
        // extensions, battery, search, then the engine; stop runs the exact reverse.
        jobQueue.startThreads(1);
        userStore.start(this, state);
        recipients.start(this);
        places.attach(database, user);
        places.start(this);
        requests.attach(this);
        extensions.start(this);
        battery.start(this);
        search.start(this);
        // The hub listens to its own search, so the search's events reach the hub.
        search.addListener(this);
        putExtra(65537, search);
        serverPost.start(this, state);
        serverPost.setActive(true);
        // The engine connects only after it is made active.
        serverPost.connect();
    }

    /**
     * Deletes the files kept on the device for the account.
     */
    static void deleteData(Database database, String account)
    {
        // Static, so the files can be removed without a running hub.
        GFileStorage files = HalFactory.openFileStorage(database.getContext(), null, true);
        for (String name : FILES)
        {
            // Each of the five per-account files is named from the account and the file name.
            files.deleteFile(StateStore.fileName(account, name));
        }
        // This file is named with a null account, so it is deleted along with any account's data.
        files.deleteFile(StateStore.fileName(null, "users_v2"));
    }

    @Override
    public void stop()
    {
        // A second call does nothing, because started is cleared only after the whole shutdown.
        if (started)
        {
            serverPost.stop();
            search.stop();
            battery.stop();
            extensions.stop();
            requests.stop();
            places.stop();
            recipients.stop();
            userStore.stop();
            jobQueue.shutdown(false);
            started = false;
        }
    }

    @Override public boolean isStarted()                  { return started; }
    @Override public boolean isActive()                   { return started; }
    /**
     * Posting needs both a started hub and a battery that allows sync.
     */
    @Override public boolean canPost()                    { return started && battery.allowsSync(); }
    @Override public boolean hasSyncManager()             { return started; }
    @Override public boolean isAuthRequired()             { return 4 == serverPost.getState(); }
    @Override public void updateState()                   { }
    // The SDK reads back none of these: the active extension, the last batch's result, the event
    // counts and the sent messages.
    @Override public void selectExtension(String key)     { }
    @Override public void setLastResult(boolean success)  { }
    @Override public void increment(int counter)          { }
    @Override public void addMessage(String message)      { }
    @Override public String getApiKey()                   { return apiKey; }
    @Override public ContextHolder getContextHolder()     { return holder; }
    @Override public Scheduler getScheduler()             { return scheduler; }
    @Override public Scheduler getHandler()               { return scheduler; }
    @Override public SessionInfo getSessionInfo()         { return serverPost; }
    @Override public com.briroto.android.api.EventSink getEventSink() { return this; }
    @Override public SyncDelayTimer getTimeSync()         { return clock; }
    @Override public SyncDelayTimer getClock()            { return clock; }
    @Override public WorkQueue getJobQueue()              { return jobQueue; }
    @Override public Diagnostics getDiagnostics()         { return diagnostics; }
    @Override public long getTime()                       { return clock.getTime(); }
    @Override public UserService getUserStore()           { return userStore; }
    @Override public SessionStore getSessionStore()       { return sessionStore; }
    @Override public PendingStore getPendingStore()       { return pendingStore; }
    @Override public String getServerAddress()            { return API_PATH; }
    @Override public String getBaseAddress()              { return API_PATH; }
    /**
     * A new config is made on each call.
     */
    @Override public SyncConfig getConfig()               { return new SyncConfig(true); }
    @Override public GJson getStoredTicket()              { return null; }
    @Override public boolean isAccountEnabled()           { return false; }
    @Override public String getAccount()                  { return account; }
    @Override public boolean hasSiblings()                { return false; }
    @Override public Notifier getNotifier()               { return this; }
    @Override public Statistics getStatistics()           { return this; }
    @Override public LocationManager getLocationManager() { return this; }
    @Override public RouteStore getInviteHistory()        { return recipients; }
    @Override public MessageHistory getMessageHistory()   { return this; }
    @Override public PlaceStore getPlaceHistory()         { return places; }
    @Override public GroupManager getGroupList()          { return groups; }
    @Override public ExtensionRegistry getComponents()    { return extensions; }
    @Override public SyncContext getRequestContext()      { return this; }
    @Override public RequestManager getRequestManager()   { return this; }
    @Override public ServiceManager getServiceManager()   { return this; }
    @Override public ServiceState getServiceState()       { return userStore.getSelf(); }
    /**
     * The self record must be a UserEntry, or this cast throws ClassCastException.
     */
    @Override public TicketRegistry getTicketRegistry()   { return (UserEntry) userStore.getSelf(); }
    @Override public com.briroto.android.api.LocationSource getLocationSource() { return this; }
    @Override public Location getLocation()               { return getLastLocation(); }

    /**
     * Reads the battery's verdict: sync is suspended while the battery does not allow it.
     */
    @Override
    public void updateSyncState()
    {
        // Suspends while the battery forbids sync and resumes once it allows it again.
        setSuspended(!battery.allowsSync());
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // Disabling is the same as suspending, so re-enabling can trigger a post.
        setSuspended(!enabled);
    }

    /**
     * A resumed hub posts what waited.
     */
    @Override
    public void setSuspended(boolean suspended)
    {
        // Only a change from suspended to running counts: with suspended true, setSuspended(false)
        // gives resumed true and the engine posts, while a second setSuspended(false) gives
        // resumed false and posts nothing.
        boolean resumed = this.suspended && !suspended;
        this.suspended = suspended;
        // A stopped hub records the state but does not post.
        if (resumed && started)
        {
            serverPost.doPost();
        }
    }

    @Override
    public void raise(int flags)
    {
        // Passes the flags on as a type 2 event from the hub, with no data attached.
        onEvent(this, 2, flags, null);
    }

    @Override
    public Location getLastLocation()
    {
        LocationSource record = (LocationSource) userStore.getSelfRecord();
        // Returns null when there is no self record or it is empty; otherwise it returns the last
        // point of the record's start point.
        return ((null == record) || (0 == record.length())) ? null : (Location) record.getStartPoint().getLast();
    }

    @Override
    public void submit(SyncRequest request, String url)
    {
        // The url argument is not used; the request is queued in the engine with the same true
        // flag that BaseRequest.send passes.
        serverPost.addRequest(request, true);
    }
}
