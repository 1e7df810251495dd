/*
 * Holds one ticket's state in plain fields and moves it to and from a flat JSON object, which is
 * also how copyFrom, copy and merge carry one ticket into another. Setters for most fields the
 * JSON carries raise the dirty flag, which stays up until markClean; poll times, state bits,
 * ownership, id and snapshot change without it. Invites sit in a vector that refuses equal
 * duplicates, data items in a table keyed "scope/name", and points in a Track that appendTrack
 * extends and reset or fromJson replace. Listeners are told of changes through onEvent only once
 * setOwner or merge has given the ticket a sync context.
 */
package com.briroto.android.sync;

import com.briroto.android.api.Cause;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.Group;
import com.briroto.android.api.Invite;
import com.briroto.android.api.Ticket;
import com.briroto.android.api.TicketDetails;
import com.briroto.android.api.TravelMode;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GJson;
import com.briroto.android.core.StateSnapshot;
import com.briroto.android.hal.HalVector;
import com.briroto.android.hal.StringUtils;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A ticket: a timed share with its invites, message, destination, route, data items and track. Its
 * fields are kept as JSON (toJson/fromJson); every change marks it dirty until markClean.
 */
public class TicketImpl extends EventSource implements TicketEntry
{
    /**
     * @param persist whether the ticket is kept by its owner; a ticket that is not kept may be
     *                removed with its user
     */
    public TicketImpl(boolean persist)
    {
        // The name handed to EventSource is the same for every ticket, so it tells tickets apart
        // from other event sources, not one ticket from another.
        super("Ticket");
        // Read back only by isRemovable and passed on by copy, so a copy keeps the original's kept
        // or removable status.
        this.persist = persist;
        // Stamped once here from the wall clock; fromJson and copyFrom never overwrite it, so a
        // copy gets its own creation time.
        this.createdTime = System.currentTimeMillis();
    }

    // Ticket //////////////////////////////////////////////////////////////////////////////////////

    @Override public String getId()                    { return id; }
    /**
     * Either the string id or the numeric ticketId is enough; a ticket built fresh has neither
     * until fromJson or setId gives it one.
     */
    @Override public boolean isValid()                 { return (null != id) || (0L != ticketId); }
    @Override public int getState()                    { return state; }
    @Override public long getStartTime()               { return startTime; }
    @Override public long getExpireTime()              { return expireTime; }
    @Override public int getDuration()                 { return duration; }
    @Override public String getMessage()               { return message; }
    @Override public GPlace getDestination()           { return destination; }
    @Override public GArray getInvites()               { return invites; }
    /**
     * A route set through setTrack takes precedence; without one the ticket's own collected
     * locations are returned.
     */
    @Override public TicketDetails getTicketDetails()  { return (null != track) ? track : locations; }

    /**
     * Tickets the server knows are equal by id; others by their content.
     */
    @Override
    public boolean isEqual(Ticket other)
    {
        // A null other is never equal, even to a ticket with no id or content.
        if (null == other)
        {
            return false;
        }
        // If either side has a server id, only the ids are compared, so two tickets with the same
        // message and duration but one id between them are judged by that id alone.
        if ((null != id) || (null != other.getId()))
        {
            return StringUtils.isEqual(id, other.getId());
        }
        // Without ids the tickets are compared by duration, message and destination; two null
        // destinations count as equal, a null against a set one does not.
        return (duration == other.getDuration()) && StringUtils.isEqual(message, other.getMessage())
            && ((null == destination) ? (null == other.getDestination()) : destination.isEqual(other.getDestination()));
    }

    /**
     * The one-argument form always asks for the listener event; setFrom uses the two-argument form
     * to add silently.
     */
    @Override
    public void addInvite(Invite invite)
    {
        addInvite(invite, true);
    }

    @Override
    public void clearInvites()
    {
        // Marks dirty even when the list was already empty.
        invites.removeAllElements();
        dirty = true;
    }

    /**
     * A duration of -1, or a null message or destination, leaves that field as it is (clearFields
     * clears them).
     */
    @Override
    public void modify(int duration, String message, GPlace destination)
    {
        // -1 is the only duration that means leave it; 0 or any other negative value is stored as
        // given.
        if (-1 != duration)
        {
            setDuration(duration);
        }
        if (null != message)
        {
            setMessage(message);
        }
        if (null != destination)
        {
            setPlace(destination);
        }
    }

    @Override
    public void clearFields(boolean clearMessage, boolean clearDestination)
    {
        if (clearMessage)
        {
            setMessage(null);
        }
        if (clearDestination)
        {
            setPlace(null);
        }
    }

    // TicketEntry ///////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean updateRecent(long recentUntilSeconds)
    {
        // Reports a change only when the value differs, so repeating the same time returns false
        // and the caller can skip work.
        boolean changed = (recentUntil != recentUntilSeconds);
        recentUntil = recentUntilSeconds;
        return changed;
    }

    /**
     * The next poll is the later of the wanted time and the one the server allows.
     */
    @Override
    public void setNextSync(long desiredNextSync, long serverNextSync)
    {
        // The server's time is a floor: wanting 100 when the server allows 250 gives nextPoll 250,
        // while wanting 400 gives 400.
        nextPoll = Math.max(desiredNextSync, serverNextSync);
    }

    /**
     * Appends the source's points up to time + duration to this ticket's locations.
     */
    @Override
    public void appendTrack(long time, long duration, TicketDetails source)
    {
        // The cut-off is time + duration, e.g. time 1000 and duration 60 take the source's points
        // up to 1060; Track.appendFrom also skips any point not newer than the last one held.
        locations.appendFrom(source, time + duration);
        // lastUpdate is set to time, not time + duration, and is not kept from moving backwards as
        // in propertyChanged.
        lastUpdate = time;
    }

    @Override public String getName()                 { return name; }
    @Override public void setName(String name)        { this.name = name; dirty = true; }
    @Override public long getLastUpdate()             { return lastUpdate; }
    @Override public long getNextPoll()               { return nextPoll; }
    @Override public void setNextPoll(long time)      { nextPoll = time; }
    @Override public long getLastPoll()               { return lastPoll; }
    @Override public void setLastPoll(long time)      { lastPoll = time; }
    @Override public void setPlace(GPlace place)      { destination = place; dirty = true; }
    @Override public boolean isSynced()               { return 0L != ticketId; }
    @Override public int getFlags()                   { return flags; }
    /**
     * All requested bits must be set: with flags 0b0110, hasFlags(0b0010) is true but
     * hasFlags(0b0011) is false; hasFlags(0) is always true.
     */
    @Override public boolean hasFlags(int flags)      { return (this.flags & flags) == flags; }
    @Override public void setPhotoUrl(String url)     { photoUrl = url; dirty = true; }
    @Override public void setSnapshot(StateSnapshot s){ snapshot = s; }
    @Override public StateSnapshot getSnapshot()      { return snapshot; }
    @Override public SyncContext getContext()         { return context; }
    @Override public String getOwnerId()              { return ownerId; }
    /**
     * Bit 8 of state carries the expired mark; other bits are kept, e.g. state 0x10 becomes 0x18
     * and back.
     */
    @Override public void setExpired(boolean expired) { if (expired) { state |= 8; } else { state &= ~8; } }
    @Override public void setCause(Cause cause)       { this.cause = cause; }
    @Override public void setTrack(TicketDetails t)   { track = t; }
    @Override public boolean isDirty()                { return dirty; }
    @Override public void markClean()                 { dirty = false; }
    /**
     * Bit 2 of state carries the paused mark, independent of the expired bit, e.g. 0x18 paused
     * becomes 0x1A.
     */
    @Override public void setPaused(boolean paused)   { if (paused) { state |= 2; } else { state &= ~2; } }
    @Override public String getSource()               { return source; }
    @Override public void setSource(String source)    { this.source = source; dirty = true; }
    /**
     * Falls back to the base-36 code when there is no string id, and is null when neither is set.
     */
    @Override public String getReference()            { return (null != id) ? id : getTicketCode(); }
    @Override public TicketContainer getOwner()       { return owner; }
    @Override public long getCreatedTime()            { return createdTime; }
    @Override public void setId(String id)            { this.id = id; }
    @Override public void setActive(boolean active)   { this.active = active; }
    @Override public boolean isActive()               { return active; }
    @Override public void setDuration(int duration)   { this.duration = duration; dirty = true; }
    @Override public void setMessage(String message)  { this.message = message; dirty = true; }
    @Override public void setStartTime(long time)     { startTime = time; dirty = true; }
    @Override public long getTicketId()               { return ticketId; }
    /**
     * The code is ticketId in base 36, e.g. 46655 gives "zzz"; 0 means not synced and gives null.
     */
    @Override public String getTicketCode()           { return (0L == ticketId) ? null : Long.toString(ticketId, 36); }
    @Override public TicketDetails getLocations()     { return locations; }
    @Override public TicketDetails getRecord()        { return null; }
    /**
     * Only tickets created without persist may be removed.
     */
    @Override public boolean isRemovable()            { return !persist; }
    @Override public boolean isUserTicket()           { return null != ownerId; }
    @Override public void changeState(int state)      { this.state = state; }
    @Override public void setEndTime(long endTime)    { this.endTime = endTime; }
    @Override public Group getGroup()                 { return group; }
    @Override public void setGroup(Group group)       { this.group = group; dirty = true; }
    @Override public long getRouteStart()             { return routeStart; }
    @Override public long getRouteDuration()          { return routeDuration; }
    @Override public TravelMode getTravelMode()       { return travelMode; }
    @Override public void setTravelMode(TravelMode m) { travelMode = m; dirty = true; }

    @Override
    public void setRoute(long routeStart, long routeDuration)
    {
        this.routeStart = routeStart;
        this.routeDuration = routeDuration;
        dirty = true;
    }

    /**
     * A data item is a value kept under a scope and a name.
     */
    @Override
    public void setItem(String scope, String name, String value)
    {
        // Scope and name are joined with '/', e.g. scope "12" and name "color" give key
        // "12/color"; an existing value under that key is replaced.
        items.put(scope + '/' + name, value);
        // Passing 0 as event info never lowers lastUpdate, so setting an item only marks the
        // ticket dirty.
        propertyChanged(name, 0L);
    }

    @Override
    public void clearItem(String scope, String name)
    {
        // Clearing a key that is not held still marks the ticket dirty.
        items.remove(scope + '/' + name);
        propertyChanged(name, 0L);
    }

    /**
     * @return the keys ("scope/name") of the data items
     */
    @Override
    public Enumeration getProperties()
    {
        return items.keys();
    }

    @Override
    public void propertyChanged(String propertyName, long eventInfo)
    {
        // lastUpdate only moves forward: at 5000, an event at 3000 leaves it at 5000 while one at
        // 7000 raises it.
        lastUpdate = Math.max(lastUpdate, eventInfo);
        dirty = true;
    }

    @Override
    public Invite findInvite(String inviteCode)
    {
        // Linear scan in insertion order; the first invite whose code matches wins, and a null
        // code matches through StringUtils.isEqual as that method decides.
        for (int i = 0; i < invites.length(); ++i)
        {
            Invite invite = (Invite) invites.at(i);
            if (StringUtils.isEqual(inviteCode, invite.getInviteCode()))
            {
                return invite;
            }
        }
        return null;
    }

    /**
     * A message from the server: its node's text becomes the ticket's message.
     */
    @Override
    public void addMessage(long time, String messageId, GJson node)
    {
        // A null node clears the message, since addEvent stores the text as given.
        addEvent(time, (null == node) ? null : node.getString());
    }

    @Override
    public void addEvent(long time, String text)
    {
        // The message is overwritten outright, while lastUpdate is only raised, never lowered.
        message = text;
        lastUpdate = Math.max(lastUpdate, time);
    }

    @Override
    public void removeInvite(Invite invite)
    {
        // Removes just the first invite equal to the given one and marks dirty only when one was
        // found.
        for (int i = 0; i < invites.length(); ++i)
        {
            if (((Invite) invites.at(i)).isEqual(invite))
            {
                invites.removeElementAt(i);
                dirty = true;
                return;
            }
        }
    }

    /**
     * An invite equal to one the ticket holds is not added twice.
     * @param generateEvent whether the ticket's listeners hear of the new invite (event 4, 0x2000)
     */
    @Override
    public void addInvite(Invite invite, boolean generateEvent)
    {
        // Null and duplicates are dropped before anything changes, so a refused invite neither
        // marks dirty nor fires an event.
        if ((null == invite) || (null != findEqualInvite(invite)))
        {
            return;
        }
        invites.addElement(invite);
        dirty = true;
        // Without a context, set by setOwner or merge, the invite is still added but no event is
        // sent.
        if (generateEvent && (null != context))
        {
            onEvent(context, 4, 0x2000, this);
        }
    }

    private Invite findEqualInvite(Invite invite)
    {
        for (int i = 0; i < invites.length(); ++i)
        {
            if (((Invite) invites.at(i)).isEqual(invite))
            {
                return (Invite) invites.at(i);
            }
        }
        return null;
    }

    /**
     * Takes over the other ticket's fields, invites, data items and locations.
     */
    @Override
    public void copyFrom(TicketEntry other)
    {
        // The other ticket is written out with flag 1 so its locations come along, then read back
        // in; fields outside the JSON, such as group, travel mode, poll times, active, snapshot,
        // owner and context, keep this ticket's values.
        JsonValue json = new JsonValue(2);
        other.toJson(json, 1);
        fromJson(json);
        // Set after fromJson, which does not touch the flag, so every copy counts as a change to
        // send.
        dirty = true;
    }

    @Override
    public TicketEntry copy()
    {
        // The copy takes this ticket's persist value so its removability matches.
        TicketImpl copy = new TicketImpl(persist);
        copy.copyFrom(this);
        // Cleared after copyFrom raised it, so a fresh copy starts out as unchanged.
        copy.dirty = false;
        return copy;
    }

    /**
     * Takes over the replacement's fields. With generateEvent, the ticket's listeners hear of the
     * change (event 4, 0x10); with getShare, the replacement's owner and context come along.
     */
    @Override
    public void merge(TicketEntry replacement, SyncContext context, boolean generateEvent, boolean getShare)
    {
        // Owner and context stay this ticket's unless getShare asks for the replacement's.
        copyFrom(replacement);
        // setOwner replaces both context and owner together, so the replacement's null values
        // would be taken too.
        if (getShare)
        {
            setOwner(replacement.getContext(), replacement.getOwner());
        }
        // The event goes through the context given here, which may differ from the ticket's own.
        if (generateEvent && (null != context))
        {
            onEvent(context, 4, 0x10, this);
        }
    }

    @Override
    public void setOwner(SyncContext context, TicketContainer destination)
    {
        this.context = context;
        this.owner = destination;
    }

    /**
     * Sets the expire time; refresh asks for the ticket to be sent again.
     */
    @Override
    public void updateTime(long time, boolean refresh)
    {
        // Without refresh the expire time changes silently and the ticket is not sent again on
        // that account.
        expireTime = time;
        if (refresh)
        {
            dirty = true;
        }
    }

    @Override
    public GJson toJson(Long time)
    {
        // Flag 0 leaves the locations out, keeping this form short.
        JsonValue json = new JsonValue(2);
        toJson(json, 0);
        // The time entry is added only when a time is passed, on top of the ticket's own fields.
        if (null != time)
        {
            json.put("time", time.longValue());
        }
        return json;
    }

    /**
     * Clears what the server gave: ids, state, poll times and locations.
     */
    @Override
    public void reset()
    {
        // Invites, message, destination, items and other content stay, so the ticket can be sent
        // again as new.
        id = null;
        ticketId = 0L;
        state = 0;
        lastPoll = nextPoll = 0L;
        // A fresh Track replaces the old one rather than emptying it, so any holder of the
        // previous track keeps its points.
        locations = new Track();
        dirty = true;
    }

    // Persistable ///////////////////////////////////////////////////////////////////////////////////

    @Override
    public void fromJson(GJson json)
    {
        // Every field this method reads is overwritten from the JSON, whatever the ticket held
        // before.
        id = json.getString("id");
        ticketId = json.getLong("tid");
        ownerId = json.getString("owner");
        state = (int) json.getLong("st");
        flags = (int) json.getLong("fl");
        startTime = json.getLong("start");
        expireTime = json.getLong("exp");
        endTime = json.getLong("end");
        duration = (int) json.getLong("dur");
        message = json.getString("msg");
        name = json.getString("name");
        source = json.getString("src");
        photoUrl = json.getString("photo");
        routeStart = json.getLong("rs");
        routeDuration = json.getLong("rd");
        lastUpdate = json.getLong("upd");
        // A destination is rebuilt as a new PlaceImpl; with no "dest" object any previous
        // destination is dropped.
        GJson dest = json.getObject("dest");
        if (null == dest)
        {
            destination = null;
        }
        else
        {
            PlaceImpl place = new PlaceImpl();
            place.fromJson(dest);
            destination = place;
        }
        // The invite list is emptied and refilled in the JSON's order, so invites are replaced,
        // not merged, and equal duplicates in the JSON are not filtered out here.
        invites.removeAllElements();
        GJson list = json.getObject("inv");
        for (int i = 0, n = (null == list) ? 0 : list.size(); i < n; ++i)
        {
            InviteData invite = new InviteData();
            invite.fromJson(list.getObjectAt(i));
            invites.addElement(invite);
        }
        // Items are replaced the same way, each key taken as stored, already in "scope/name" form.
        items.clear();
        GJson map = json.getObject("items");
        if (null != map)
        {
            for (Enumeration e = map.getKeys(); e.hasMoreElements(); )
            {
                String key = (String) e.nextElement();
                items.put(key, map.getString(key));
            }
        }
        // A new Track is made even when the JSON has no "loc", so a ticket read without locations
        // ends with none.
        locations = new Track();
        GJson track = json.getObject("loc");
        if (null != track)
        {
            locations.fromJson(track);
        }
    }

    /**
     * @param flags 1 writes the ticket's locations too
     */
    @Override
    public void toJson(GJson json, int flags)
    {
        // Keys match those fromJson reads, so writing and reading back give the same fields;
        // InviteData.putString handles the string entries.
        InviteData.putString(json, "id", id);
        json.put("tid", ticketId);
        InviteData.putString(json, "owner", ownerId);
        json.put("st", (long) state);
        json.put("fl", (long) this.flags);
        json.put("start", startTime);
        json.put("exp", expireTime);
        json.put("end", endTime);
        json.put("dur", (long) duration);
        InviteData.putString(json, "msg", message);
        InviteData.putString(json, "name", name);
        InviteData.putString(json, "src", source);
        InviteData.putString(json, "photo", photoUrl);
        json.put("rs", routeStart);
        json.put("rd", routeDuration);
        json.put("upd", lastUpdate);
        if (null != destination)
        {
            GJson dest = new JsonValue(2);
            // The destination is copied into a PlaceImpl from latitude, longitude and name, so any
            // GPlace writes the same three values and nothing else it may hold.
            new PlaceImpl(destination.getLatitude(), destination.getLongitude(), destination.getName()).toJson(dest, 0);
            json.putObject("dest", dest);
        }
        // "inv" is written even when there are no invites, so a reader sees an empty list rather
        // than a missing one.
        GJson list = new JsonValue(1);
        for (int i = 0; i < invites.length(); ++i)
        {
            GJson invite = new JsonValue(2);
            InviteData.write((Invite) invites.at(i), invite);
            list.addObject(invite);
        }
        json.putObject("inv", list);
        // Items go out under their full "scope/name" keys, as fromJson expects.
        GJson map = new JsonValue(2);
        for (Enumeration e = items.keys(); e.hasMoreElements(); )
        {
            String key = (String) e.nextElement();
            map.put(key, (String) items.get(key));
        }
        json.putObject("items", map);
        // Locations are written only when bit 1 of flags is set, as copyFrom asks for.
        if (0 != (flags & 1))
        {
            GJson track = new JsonValue(2);
            locations.toJson(track, 0);
            json.putObject("loc", track);
        }
    }

    /**
     * Fixed at construction; decides isRemovable and is handed on to copies.
     */
    private final boolean persist;
    /**
     * Invite objects; addInvite keeps them free of equal duplicates, fromJson does not check.
     */
    private final HalVector invites = new HalVector();
    /**
     * Keys are "scope/name", values are item strings; getPropertyIds and getProperties split the
     * key at the first '/'.
     */
    private final Hashtable items = new Hashtable();
    /**
     * Replaced, not cleared, by reset and fromJson; appendTrack adds to it.
     */
    private LocationSource locations = new Track();
    private String id;
    /**
     * 0 means not synced: isSynced, isValid and getTicketCode all test for it.
     */
    private long ticketId;
    private String ownerId;
    /**
     * Bit field: setExpired uses 8, setPaused uses 2, and changeState or fromJson set all bits at
     * once.
     */
    private int state;
    private int flags;
    private long startTime;
    private long expireTime;
    private long endTime;
    private int duration;
    private String message;
    private GPlace destination;
    private String name;
    private String source;
    private String photoUrl;
    private Group group;
    private long routeStart;
    private long routeDuration;
    private TravelMode travelMode;
    private long createdTime;
    private long lastUpdate;
    private long lastPoll;
    private long nextPoll;
    private long recentUntil;
    /**
     * Raised by content setters, copyFrom and updateTime with refresh; only markClean and copy
     * lower it.
     */
    private boolean dirty;
    private boolean active;
    private StateSnapshot snapshot;
    private Cause cause;
    private TicketDetails track;
    private TicketContainer owner;
    private SyncContext context;

    @Override
    public TicketDetails getRoute()
    {
        return track;
    }

    @Override
    public Enumeration getPropertyIds()
    {
        // Collects each distinct scope as a Long; duplicates are kept out with contains, which
        // compares Long values by equals.
        java.util.Vector ids = new java.util.Vector();
        for (Enumeration e = items.keys(); e.hasMoreElements(); )
        {
            // The limit of 2 splits only at the first '/', so "7/a/b" gives scope "7"; a key
            // without '/' is its own scope.
            String scope = ((String) e.nextElement()).split("/", 2)[0];
            // Each scope string is turned into a number by IdParser.parse, and that number is the
            // property id handed out.
            Long pid = Long.valueOf(IdParser.parse(scope));
            if (!ids.contains(pid))
            {
                ids.addElement(pid);
            }
        }
        return ids.elements();
    }

    @Override
    public GJson getProperties(Long pid)
    {
        // Returns a new object each call with the names and values of every item whose scope
        // parses to pid; an unknown pid gives an empty object.
        GJson properties = new JsonValue(2);
        for (Enumeration e = items.keys(); e.hasMoreElements(); )
        {
            // Split at the first '/' only, e.g. "7/color" gives "7" and "color", so joining the
            // two parts again rebuilds the table key exactly.
            String[] key = ((String) e.nextElement()).split("/", 2);
            if (IdParser.parse(key[0]) == pid.longValue())
            {
                properties.put(key[1], (String) items.get(key[0] + '/' + key[1]));
            }
        }
        return properties;
    }

    @Override
    public void prepare()
    {
        // Sets the start time once, from Platform.getTime, only if none was set; a ticket that
        // already has one keeps it.
        if (0L == startTime)
        {
            setStartTime(com.briroto.android.hal.Platform.getTime());
        }
    }

    @Override
    public void setFrom(InviteData from)
    {
        // Clearing marks dirty, then the one invite is added without an event, so the ticket ends
        // with that single invite unless it was null.
        clearInvites();
        addInvite(from, false);
    }
}
