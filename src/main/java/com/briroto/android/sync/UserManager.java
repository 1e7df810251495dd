package com.briroto.android.sync;

import com.briroto.android.api.ServiceState;
import com.briroto.android.api.Ticket;
import com.briroto.android.api.TicketDetails;
import com.briroto.android.api.TicketPair;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GJson;
import com.briroto.android.hal.GFileStorage;
import com.briroto.android.hal.HalVector;
import com.briroto.android.hal.StringUtils;

import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Tracks the current user ("self"), every known user, the persisted selected users and reference
 * counts of prioritized users. start() adds self first to both usersList and selectedUsers, so
 * index 0 of selectedUsers is always self while started.
 */
class UserManager implements UserService
{
    //  The entry representing the current user.
    private UserEntry                           self;
    private SelfListener                        selfListener;
    private LocationSource                      selfRecord;

    //  All users in the list, and lookup tables by ID.
    private HalVector                           usersList = new HalVector();
    /**
     * Filled by registerUser(). getUserById() reads usersByName instead, so an entry that is
     * registered but never added to the list cannot be found by ID.
     */
    private Hashtable                           usersById = new Hashtable();
    /**
     * Filled by addUserToList() and selectUser(); entries with an empty ID are never added here.
     */
    private Hashtable                           usersByName = new Hashtable();

    //  The collection of selected UserEntry objects, which are persisted.
    private HalVector                           selectedUsers = new HalVector();

    //  Reference counts of prioritized users.
    private RefCounter                          userIndex = new RefCounter();

    //  List sorting control
    private boolean                             sortEnabled = false;
    private Comparator                          userComparator = new DefaultUserOrder();
    /**
     * Set by markDirty() and cleared only by sortIfDirty(). While it stays set, further
     * markDirty() calls fire no event.
     */
    private boolean                             dirty = false;

    //  State management
    private SyncContext                         context;
    private StateStore                          storage = new StateStore();
    private boolean                             persistUsers = true;
    /**
     * True only while stored users are read. persistState() returns early then, so the
     * addSelectedUser() calls during loading do not rewrite the store being read.
     */
    private boolean                             loading = false;

    //  Constructor
    public UserManager()
    {
    }

    //============================================================================================
    // UserService Interface
    //============================================================================================

    @Override
    public GArray getUsers()
    {
        //  If the sort queue has changes, calculate the new sort order first.
        sortIfDirty();

        // Returns the live list held by this manager, not a copy.
        return usersList;
    }

    @Override
    public ServiceState getSelf()
    {
        return self;
    }

    @Override
    public TicketDetails getSelfRecord()
    {
        return selfRecord;
    }

    @Override
    public void setSortEnabled(boolean enable)
    {
        sortEnabled = enable;
        // Marks the list dirty so the next getUsers() applies the new setting. The event fires
        // only if the list was not already dirty.
        markDirty();
    }

    @Override
    public boolean hasActiveSelected()
    {
        return anyTicketActive(selectedUsers.elements());
    }

    @Override
    public GArray getSelectedUsers()
    {
        return selectedUsers;
    }

    @Override
    public void setPersist(boolean persist)
    {
        //  Assign the new value.  If turning off, save right away.
        persistUsers = persist;
        if (!persistUsers) {
            // With persistence off, persistState() writes only the "self" object, so this save
            // drops stored users from the store.
            save();
        }
    }

    @Override
    public void activateAll()
    {
        int count = selectedUsers.size();
        // Starts at 1 to skip self. Each call adds one reference per user, so calling it twice
        // needs two releases to undo.
        for (int ii = 1; ii < count; ++ii) {
            prioritize((ServiceState) selectedUsers.elementAt(ii));
        }
    }

    @Override
    public void setUsersPaused(boolean paused)
    {
        if (paused) {
            //  Clear out the index.
            userIndex.clear();
        } else {
            //  Release each selected user from the index.
            int count = selectedUsers.size();
            // Also skips self, and releases one reference per selected user.
            for (int ii = 1; ii < count; ++ii) {
                deprioritize((ServiceState) selectedUsers.elementAt(ii));
            }
        }
    }

    @Override
    public int prioritize(ServiceState user)
    {
        int ret = -1;

        //  Only selected users which are not anonymous are counted.
        if (selectedUsers.contains(user) && !user.isAnonymous()) {
            // ret is the new reference count. It stays -1 for users that are not selected or are
            // anonymous.
            ret = userIndex.retain(user);

            //  On the first reference, set the timeout back to 5 seconds.
            if ((1 == ret) && (null != context)) {
                // Only on the 0-to-1 transition. It is skipped before start() and after stop(),
                // when there is no context.
                context.getSessionInfo().setMaxInterval(5000);
            }
        }

        return ret;
    }

    @Override
    public int deprioritize(ServiceState user)
    {
        return userIndex.release(user);
    }

    @Override
    public int getPriority(ServiceState user)
    {
        // Reads the current reference count without changing it.
        return userIndex.count(user);
    }

    @Override
    public Enumeration getOrderedEnumeration()
    {
        return userIndex.keys();
    }

    @Override
    public boolean hasActiveOrdered()
    {
        return anyTicketActive(userIndex.keys());
    }

    @Override
    public ServiceState getUserById(String userId)
    {
        // An empty ID returns null without touching the table.
        return StringUtils.isEmpty(userId) ? null : (ServiceState) usersByName.get(userId);
    }

    @Override
    public ServiceState findUserByTicketId(long ticketId)
    {
        //  Pretty expensive to find this.
        Enumeration list = usersList.elements();
        // Linear scan over every user and every ticket. Anonymous users are skipped, and the first
        // match in list order wins.
        while (list.hasMoreElements()) {
            ServiceState user = (ServiceState) list.nextElement();
            if (!user.isAnonymous()) {
                GArray tickets = user.getTickets();
                int count = tickets.length();
                for (int ii = 0; ii < count; ++ii) {
                    TicketEntry ticket = (TicketEntry) tickets.at(ii);
                    if (ticket.getTicketId() == ticketId) {
                        //  Found it.
                        return user;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public ServiceState findUserByTicketCode(String ticketCode)
    {
        //  Parse the code into a ticket ID.
        long id = IdParser.parse(ticketCode);
        // A parsed ID of 0 is treated as an unparseable code.
        return 0L == id ? null : findUserByTicketId(id);
    }

    @Override
    public Ticket getTicketById(long ticketId)
    {
        //  Pretty expensive to find this.
        Enumeration list = usersList.elements();
        while (list.hasMoreElements()) {
            ServiceState user = (ServiceState) list.nextElement();
            if (!user.isAnonymous()) {
                GArray tickets = user.getTickets();
                int count = tickets.length();
                for (int ii = 0; ii < count; ++ii) {
                    TicketEntry ticket = (TicketEntry) tickets.at(ii);
                    if (ticket.getTicketId() == ticketId) {
                        //  Found it!
                        return ticket;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public Ticket getTicketByCode(String ticketCode)
    {
        //  Parse the code into a ticket ID.
        long id = IdParser.parse(ticketCode);
        // A parsed ID of 0 is treated as an unparseable code.
        return 0L == id ? null : getTicketById(id);
    }

    //============================================================================================
    //  Manager Interface
    //============================================================================================

    @Override
    public void start(SyncContext context, GJson state)
    {
        //  Save sync context reference.
        this.context = context;

        //  Always start state management.
        storage.start(context, null, "users_v2");

        //  Create the "self" entry.
        self = new DefaultUserEntry();
        // Self has no ID yet, so addUserToList() keeps it out of usersByName. The persistState()
        // inside addSelectedUser() also returns early, because self's ID is null.
        self.setSelf(true);
        addUserToList(self);
        addSelectedUser(self);

        //  Instantiate self ticket and listen on its record.
        TicketEntry ticket = new SelfTicket(true);
        self.addTicket(ticket);
        // The self ticket's record becomes the self record returned by getSelfRecord().
        selfRecord = (LocationSource) ticket.getRecord();
        selfListener = new SelfListener(selfRecord);
        context.addListener(selfListener);

        //  Read the user name from the state.
        String username = null;
        if (null != state) {
            // selectUser() is called here before loading, so self has an ID when
            // parseStoredUsers() compares it with the stored one.
            username = state.getString("un");

            //  Select that user without persisting.
            selectUser(username, false);
        }

        //  Now load anything that we have stored from the past.
        parseStoredUsers(username);
    }

    /**
     * Order matters. The final save needs self, which clear() sets to null. clear() fires events
     * on the context, so the context is nulled last.
     */
    @Override
    public void stop()
    {
        //  Remove self listener.
        context.removeListener(selfListener);
        selfListener = null;

        //  Force a final save.
        persistState();

        //  Stop state storage.
        storage.stop();

        //  Clear all existing state.
        clear();

        //  Remove context.
        context = null;
    }

    @Override
    public void setActive(boolean active)
    {
        //  Update active state on the tickets of all non-anonymous users.
        Enumeration list = usersList.elements();
        while (list.hasMoreElements()) {
            ServiceState user = (ServiceState) list.nextElement();
            if (!user.isAnonymous()) {
                GArray tickets = user.getTickets();
                int count = tickets.length();
                for (int ii = 0; ii < count; ++ii) {
                    ((TicketEntry) tickets.at(ii)).setActive(active);
                }
            }
        }

        //  Persist state.
        if (!active) {
            // Deactivation also saves, but only while a context exists.
            save();
        }
    }

    @Override
    public void save()
    {
        //  Only perform a save if the context is active.
        if (null != context) {
            persistState();
        }
    }

    /**
     * Builds the file name from the same "users_v2" key that start() passes to the state store, so
     * it deletes that user's stored file.
     */
    public static void deleteUserFile(GFileStorage file, String userId)
    {
        //  Delete the user's stored file.
        String filename = StateStore.fileName(userId, "users_v2");
        file.deleteFile(filename);
    }

    /**
     * Returns null on a null pair, a null user or ticket, an anonymous user, an empty user ID, a
     * ticket ID of 0, or a ticket already held by the known user. Otherwise it returns the ticket
     * and fires the add event.
     */
    @Override
    public Ticket addTicket(TicketPair pair)
    {
        UserEntry user = null;
        boolean alreadySelected = false;

        //  Start by eliminating any bad values.
        if (null == pair) {
            return null;
        }
        user = (UserEntry) pair.getUser();
        TicketEntry ticket = (TicketEntry) pair.getEntry();
        if ((null == user) || (null == ticket))
        {
            return null;
        }
        String id = user.getId();
        long ticketId = ticket.getTicketId();
        if (user.isAnonymous() || StringUtils.isEmpty(id) || (0L == ticketId)) {
            return null;
        }

        //  Merge into the existing users set.
        boolean create = true;
        // Looks up through usersByName, so only users already in the list are merged into.
        UserEntry merged = (UserEntry) getUserById(id);
        if (null == merged) {
            //  Add to list.
            addUserToList(user);

            //  Check whether or not the ticket exists in this brand new user.
            create = (null == user.findTicket(ticketId));
        } else {
            //  User found.  If the ticket is already part of this user,
            //  there is nothing to add.
            TicketEntry existing = merged.findTicket(ticketId);
            if (null != existing) {
                // The ticket already exists on this user, so no event fires and nothing is
                // selected again.
                return null;
            }

            //  A user that already has a ticket is not selected again.
            alreadySelected = (null != merged.getTicket());

            //  Rebind to the existing user so the rest of this works.
            user = merged;
        }

        //  Add the ticket if needed.
        if (create) {
            // A brand-new user that already carries this ticket does not get it a second time.
            user.addTicket(ticket);
        }

        //  Add the user to the selected set.
        if (!alreadySelected) {
            // addSelectedUser() does not check for duplicates; this flag is what prevents a second
            // entry.
            addSelectedUser(user);
        }

        //  Fire the ticket add event.
        ticket.onEvent(context, 4, 4, ticket);

        return ticket;
    }

    /**
     * id must not be null, since Hashtable rejects null keys. Self is put into both lookup tables.
     */
    @Override
    public void selectUser(String id, boolean persist)
    {
        //  Set ID on self.
        self.setId(id);

        //  Add to the lookup tables and refresh.
        registerUser(self);
        usersByName.put(id, self);
        refreshUser(self);

        //  Persist the state if requested.
        if (persist) {
            persistState();
        }
    }

    /**
     * Returns null for an empty ID. A known entry is updated in place and returned, so the caller
     * gets the existing instance, not the argument. A new entry is registered but not added to the
     * list.
     */
    @Override
    public UserEntry mergeUser(UserEntry entry)
    {
        //  If this entry has no ID, do nothing.
        String id = entry.getId();
        if (StringUtils.isEmpty(id)) {
            return null;
        }

        //  Get current value in the local store.
        UserEntry merged = (UserEntry) usersById.get(id);
        if (null == merged) {
            //  Not known yet, register the entry as-is.
            merged = entry;
            registerUser(entry);
        } else {
            //  Merge the changes from the entry.
            merged.mergeFrom(entry, context);
        }

        return merged;
    }

    /**
     * A created entry is only put into usersById; it is neither listed nor selected. reload
     * applies only to newly created entries.
     */
    @Override
    public UserEntry getOrCreateUser(String id, boolean reload)
    {
        //  Try to find by user ID, if none found, create a new one.
        UserEntry entry = (UserEntry) usersById.get(id);
        if (null == entry) {
            //  Create.
            entry = new DefaultUserEntry();
            entry.setId(id);

            //  Register and refresh.
            registerUser(entry);
            if (reload) {
                refreshUser(entry);
            }
        }

        return entry;
    }

    /**
     * The request is attached to the request context only when a context exists.
     */
    private void registerUser(UserEntry entry)
    {
        //  Force the request object to set the active context.
        if (null != context) {
            ((SyncRequest) entry.getRequest()).attach(context.getRequestContext());
        }

        //  Store in lookup tables.
        usersById.put(entry.getId(), entry);
    }

    /**
     * Needs a started context, because the event is fired through it. An entry with an empty ID
     * goes into the list but not into usersByName.
     */
    @Override
    public void addUserToList(UserEntry entry)
    {
        //  Add user to list.
        usersList.addElement(entry);

        //  Set on named lookup table if valid.
        String id = entry.getId();
        if (!StringUtils.isEmpty(id)) {
            usersByName.put(id, entry);
        }

        //  Link context to object, and then dispatch notification.
        entry.setContext(context);
        context.onEvent(context, 1, 8192,
                entry);

        //  Mark dirty to ensure events get sent.
        entry.markDirty();
    }

    /**
     * Leaves usersById and selectedUsers untouched; the entry's context is detached before the
     * removal event.
     */
    @Override
    public void removeUser(UserEntry entry)
    {
        //  Remove context from object.
        entry.setContext(null);
        usersList.removeElement(entry);

        //  Remove from named lookup.
        String id = entry.getId();
        if (!StringUtils.isEmpty(id)) {
            usersByName.remove(id);
        }

        //  Notify.
        context.onEvent(context, 1, 16384,
                entry);
    }

    /**
     * Every call persists, unless loading or self has no ID.
     */
    @Override
    public void addSelectedUser(UserEntry entry)
    {
        //  Add the user to the persisted list.
        selectedUsers.addElement(entry);

        //  Register as currently selected.
        entry.onSelected();

        //  Notify.
        context.onEvent(context, 65538, 32,
                entry);

        //  Persist.
        persistState();
    }

    /**
     * Only removable tickets are dropped, and the entry is then deselected and one prioritize
     * reference released.
     */
    @Override
    public void removeSelectedUser(UserEntry entry)
    {
        //  Remove each ticket which is removable.
        GArray tickets = entry.getTickets();
        int count = tickets.length();
        HalVector removable = new HalVector(count);
        for (int ii = 0; ii < count; ++ii) {
            TicketEntry ticket = (TicketEntry) tickets.at(ii);
            if (ticket.isRemovable()) {
                removable.addElement(ticket);
            }
        }
        // Removal runs in a second pass so that ticket positions do not shift while the ticket
        // array is being scanned.
        count = removable.length();
        for (int ii = 0; ii < count; ++ii)
        {
            entry.removeTicket((TicketEntry) removable.at(ii));
        }

        //  Remove from the persisted list.
        selectedUsers.removeElement(entry);
        // Releases only one reference, so a user prioritized several times can stay in the index.
        userIndex.release(entry);

        //  Register as no longer selected.
        entry.onDeselected();

        //  Notify.
        context.onEvent(context, 65538, 64,
                entry);

        //  Persist.
        persistState();
    }

    @Override
    public void refreshUser(UserEntry entry)
    {
        //  Update anonymous count if necessary.
        if (entry.isAnonymous()) {
            // Anonymous refreshes are counted in the statistics before the task is submitted.
            context.getStatistics().increment(1);
        }

        //  Create task to do this work and submit it.
        RefreshUserTask task = new RefreshUserTask(context, entry);
        context.getSessionInfo().addRequest(task, true);
    }

    @Override
    public void fetchUser(UserEntry entry)
    {
        FetchUserTask task = new FetchUserTask(context, entry);
        context.getSessionInfo().addRequest(task, true);
    }

    @Override
    public void sendTicketRequest(String requestId, long ticketId, String code, GJson params)
    {
        //  Create a request object.
        SessionInfo session = context.getSessionInfo();
        GJson request = session.buildEntry(context.getTime(), ticketId, code,
            params);
        session.addRequest(new SendTicketTask(context, requestId, request), true);
    }

    /**
     * Fires at most one event until sortIfDirty() clears the flag. Without a context, the flag is
     * set but no event fires.
     */
    @Override
    public void markDirty()
    {
        if (!dirty) {
            dirty = true;
            if (null != context) {
                context.onEvent(context, 1, 65536,
                        null);
            }
        }
    }

    /**
     * The flag is cleared even when sorting is off, so the next markDirty() fires again.
     */
    private void sortIfDirty()
    {
        if (dirty) {
            //  The list is not dirty anymore.
            dirty = false;

            //  If sort is currently enabled, perform the update.
            if (sortEnabled) {
                usersList.sort(userComparator);
            }
        }
    }

    private void parseStoredUsers(String username)
    {
        //  Flag loading so that nothing is persisted while reading.
        loading = true;
        loadUsers(username);
        loading = false;
    }

    /**
     * If the stored self ID differs from username, the whole store is removed and nothing is
     * loaded.
     */
    private void loadUsers(String username)
    {
        //  Fetch state object.
        GJson state = storage.load();
        if (null == state) {
            return;
        }

        //  Load this only if it matches the current user's one.
        GJson self = state.getObject("self");
        if (null != self) {
            UserEntry loaded = new DefaultUserEntry();
            loaded.fromJson(self);

            //  If the state store user ID does not match the provided one,
            //  then delete all state and return.
            if (!StringUtils.equalStrings(username, loaded.getId())) {
                storage.remove();
                return;
            }

            //  Merge state into the in-memory copy.
            this.self.mergeFrom(loaded, context);
        }

        //  Now we load the remainder of the users.  Only keep the ones
        //  which still contain tickets.
        if (persistUsers) {
            // Stored users are loaded only while persistence is on.
            long now = context.getTime();
            GJson users = state.getObject("users");
            if (null != users) {
                //  Parse each entry, one by one.
                int count = users.size();
                for (int ii = 0; ii < count; ++ii) {
                    GJson entryData = users.getObjectAt(ii);

                    //  Fetch and load the entry.
                    UserEntry entry = new DefaultUserEntry();
                    entry.fromJson(entryData);

                    //  Scan and remove any tickets which expired more than 2
                    //  days ago.
                    GArray tickets = entry.getTickets();
                    int ticketCount = tickets.length();
                    for (int jj = 0; jj < ticketCount; ++jj) {
                        //  If the ticket is more than 2 days old,
                        //  remove from internal structures.
                        Ticket ticket = (Ticket) tickets.at(jj);
                        // 2 days is 2*24*60*60*1000 = 172,800,000 ms. Tickets that expired more
                        // than that long ago are dropped.
                        if (now - ticket.getExpireTime() > (2L * 24L * 60L * 60L * 1000L)) {
                            entry.removeTicket((TicketEntry) ticket);
                            // Step back so the element that moves into slot jj after the removal
                            // is not skipped.
                            --jj;
                            --ticketCount;
                        }
                    }

                    //  We only register the entry if it has a non-zero ticket count.
                    if (0 != tickets.length()) {
                        // Registered before being listed so the entry ends up in both lookup
                        // tables. The save inside addSelectedUser() is skipped while loading.
                        registerUser(entry);
                        addUserToList(entry);
                        addSelectedUser(entry);
                    }
                }
            }
        }
    }

    /**
     * Writes self under "self", and when persistence is on, every other selected user under
     * "users".
     */
    private void persistState()
    {
        //  If there is no real user, or we're loading, skip persisting.
        if ((null == self.getId()) || loading) {
            return;
        }

        //  Construct complete object.
        GJson state = new JsonValue(2);

        //  Add "self" to the store.
        JsonValue selfState = new JsonValue(2);
        self.toJson(selfState, 0);
        state.putObject("self", selfState);

        //  Add "users" to the store.
        if (persistUsers) {
            int count = selectedUsers.size();
            GJson users = new JsonValue(1);
            // Starts at 1 because self, at index 0, is already stored under "self".
            for (int ii = 1; ii < count; ++ii) {
                UserEntry selectedUser = (UserEntry) selectedUsers.elementAt(ii);
                JsonValue userState = new JsonValue(2);
                selectedUser.toJson(userState, 1);
                users.addObject(userState);
            }
            state.putObject("users", users);
        }

        //  Finally write out the complete store.
        storage.save(state);
    }

    /**
     * removeUser() takes each entry out of usersList, so the loop ends. It needs the context to
     * still be set.
     */
    private void clear()
    {
        //  Remove from tracked list.
        while (usersList.size() > 0) {
            UserEntry user = (UserEntry) usersList.elementAt(0);
            removeUser(user);
        }

        //  Clear managed structures.
        selectedUsers.removeAllElements();
        usersById.clear();
        userIndex.clear();

        //  Clear self.
        self = null;
    }

    private boolean anyTicketActive(Enumeration list)
    {
        while (list.hasMoreElements()) {
            UserEntry entry = (UserEntry) list.nextElement();
            Ticket ticket = entry.getTicket();
            // The entry's primary ticket counts as active if any bit of 0x18 is set in its state.
            // Entries without a ticket are skipped.
            if ((null != ticket) && ((ticket.getState() & 0x18) != 0)) {
                return true;
            }
        }
        return false;
    }
}
