/*
 * Holds one user's id, flags, location and ticket list, and raises change events through its
 * EventSource base once attached to a context. Adding a ticket skips one the list already
 * contains. Lookups and merges match tickets by ticket id. fromJson and toJson carry the id and
 * tickets through GJson.
 */
package com.briroto.android.sync;

import com.briroto.android.api.EventSink;
import com.briroto.android.api.Ticket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GJson;
import com.briroto.android.core.Location;
import com.briroto.android.hal.HalVector;
import com.briroto.android.hal.StringUtils;

/**
 * A user with its tickets. A user without an id is anonymous.
 */
class DefaultUserEntry extends EventSource implements UserEntry
{
    /**
     * Holds TicketEntry objects, and getTicket treats the first one as the user's ticket.
     */
    private final HalVector tickets = new HalVector();
    private String id;
    private boolean self;
    private boolean selected;
    private boolean dirty;
    /**
     * Null until setContext is called; while it is null, markDirty sets the flag but sends no
     * event.
     */
    private SyncContext context;
    private Location location;
    private SyncRequest request;

    DefaultUserEntry()
    {
        super("User");
    }

    @Override public String getId()                      { return id; }
    @Override public void setId(String id)               { this.id = id; }
    @Override public void setSelf(boolean isSelf)        { self = isSelf; }
    @Override public boolean isAnonymous()               { return StringUtils.isEmpty(id); }
    @Override public boolean isActive()                  { return selected; }
    @Override public GArray getTickets()                 { return tickets; }
    @Override public EventSink getObservable()           { return this; }
    /**
     * Returns null rather than failing for a user with no tickets.
     */
    @Override public Ticket getTicket()                  { return tickets.isEmpty() ? null : (Ticket) tickets.at(0); }
    /**
     * @return the request that reads this user from the server (users/ID)
     */
    @Override
    public Object getRequest()
    {
        // Built once and cached, so the URL keeps the id seen on the first call. A later setId
        // does not change it, and a null id gives users/null.
        if (null == request)
        {
            request = new SyncRequest("users/" + id);
        }
        return request;
    }
    @Override public void setContext(SyncContext c)      { context = c; }
    @Override public SyncContext getManager()            { return context; }
    @Override public void onSelected()                   { selected = true; }
    @Override public void onDeselected()                 { selected = false; }
    @Override public void setLocation(Location location) { this.location = location; }
    @Override public Location getLocation()              { return location; }

    @Override
    public void addTicket(TicketEntry ticket)
    {
        // A ticket is held once, however often it is added (a ticket posted again).
        if (!tickets.contains(ticket))
        {
            tickets.addElement(ticket);
            // Only a real addition marks the entry dirty, so adding the same ticket again raises
            // no event.
            markDirty();
        }
    }

    @Override
    public void removeTicket(TicketEntry ticket)
    {
        tickets.removeElement(ticket);
        // Marks the entry dirty even when the ticket was not in the list.
        markDirty();
    }

    @Override
    public TicketEntry findTicket(long ticketId)
    {
        // Linear scan: the first ticket with a matching id wins, and null means no match.
        for (int i = 0; i < tickets.length(); ++i)
        {
            TicketEntry ticket = (TicketEntry) tickets.at(i);
            if (ticket.getTicketId() == ticketId)
            {
                return ticket;
            }
        }
        return null;
    }

    /**
     * Listeners hear of a change to the user (event 1, 0x10000) while it is attached to a context.
     */
    @Override
    public void markDirty()
    {
        dirty = true;
        if (null != context)
        {
            // The context is passed as the event source and the entry itself as the data.
            onEvent(context, 1, 0x10000, this);
        }
    }

    @Override
    public void mergeFrom(UserEntry other, SyncContext context)
    {
        // An id already set is kept; only an empty one is taken from the other entry.
        if (StringUtils.isEmpty(id))
        {
            id = other.getId();
        }
        GArray others = other.getTickets();
        for (int i = 0; i < others.length(); ++i)
        {
            TicketEntry ticket = (TicketEntry) others.at(i);
            // Matches by ticket id, not by identity: unknown tickets are added (marking the entry
            // dirty), and known ones take the other ticket's data through merge.
            TicketEntry existing = findTicket(ticket.getTicketId());
            if (null == existing)
            {
                addTicket(ticket);
            }
            else
            {
                existing.merge(ticket, context, true, false);
            }
        }
    }

    /**
     * Reads the id and the stored tickets.
     */
    @Override
    public void fromJson(GJson json)
    {
        // Replaces the whole state: the list is cleared before reading, so tickets missing from
        // the JSON are dropped, and no change event is sent.
        id = json.getString("id");
        tickets.removeAllElements();
        GJson list = json.getObject("tickets");
        // A missing tickets object reads as zero tickets.
        for (int i = 0, n = (null == list) ? 0 : list.size(); i < n; ++i)
        {
            // Each stored ticket is rebuilt as a new TicketImpl instead of reusing existing
            // entries.
            TicketEntry ticket = new TicketImpl(false);
            ticket.fromJson(list.getObjectAt(i));
            tickets.addElement(ticket);
        }
    }

    /**
     * @param flags 1 writes the user's tickets too
     */
    @Override
    public void toJson(GJson json, int flags)
    {
        InviteData.putString(json, "id", id);
        // flags 0 writes only the id, while flags 1 also writes an array with one object per
        // ticket.
        if (0 != (flags & 1))
        {
            GJson list = new JsonValue(1);
            for (int i = 0; i < tickets.length(); ++i)
            {
                GJson ticket = new JsonValue(2);
                ((TicketEntry) tickets.at(i)).toJson(ticket, 0);
                list.addObject(ticket);
            }
            json.putObject("tickets", list);
        }
    }
}
