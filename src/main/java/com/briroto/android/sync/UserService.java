/*
 * Declares the store that keeps the device's own user and the other known users. Callers see users
 * as ServiceState, while code in the sync package sees them as UserEntry, and users and tickets
 * can be found by numeric ticket id or by string ticket code. start receives the SyncContext and a
 * saved GJson state. The user lists and the selected users come back as GArray, and the
 * prioritized users as an Enumeration.
 */
package com.briroto.android.sync;

import com.briroto.android.api.ServiceState;
import com.briroto.android.api.Ticket;
import com.briroto.android.api.TicketDetails;
import com.briroto.android.api.TicketPair;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GJson;

import java.util.Enumeration;

/**
 * The user store: the device's own user, the known users, the selected (persisted) users and the
 * prioritized ones.
 */
public interface UserService
{
    public void start(SyncContext context, GJson state);

    public void stop();

    public void setActive(boolean active);

    public void save();

    public GArray getUsers();

    public ServiceState getSelf();

    public TicketDetails getSelfRecord();

    public void setSortEnabled(boolean enable);

    public boolean hasActiveSelected();

    public GArray getSelectedUsers();

    public void setPersist(boolean persist);

    /**
     * Prioritizes every selected user but the device's own.
     */
    public void activateAll();

    public void setUsersPaused(boolean paused);

    /**
     * @return the user's new reference count, or -1 for a user that is not selected or anonymous
     */
    public int prioritize(ServiceState user);

    /**
     * Pairs with prioritize on the same ServiceState; the -1 rule stated there is promised only
     * for prioritize.
     */
    public int deprioritize(ServiceState user);

    public int getPriority(ServiceState user);

    public Enumeration getOrderedEnumeration();

    public boolean hasActiveOrdered();

    public ServiceState getUserById(String userId);

    public ServiceState findUserByTicketId(long ticketId);

    public ServiceState findUserByTicketCode(String ticketCode);

    public Ticket getTicketById(long ticketId);

    public Ticket getTicketByCode(String ticketCode);

    public Ticket addTicket(TicketPair pair);

    public void selectUser(String id, boolean persist);

    /**
     * Returns a UserEntry, which may be a different object from the one passed in.
     */
    public UserEntry mergeUser(UserEntry entry);

    public UserEntry getOrCreateUser(String id, boolean reload);

    public void addUserToList(UserEntry entry);

    public void removeUser(UserEntry entry);

    public void addSelectedUser(UserEntry entry);

    public void removeSelectedUser(UserEntry entry);

    public void refreshUser(UserEntry entry);

    public void fetchUser(UserEntry entry);

    public void sendTicketRequest(String requestId, long ticketId, String code, GJson params);

    public void markDirty();
}
