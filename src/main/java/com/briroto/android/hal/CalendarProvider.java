/*
 * Loads calendar instances in a time window on a worker thread and posts the result to the
 * caller's scheduler. There, it replaces the event list and notifies the listener. The loader
 * field, guarded by the object's lock, allows one load at a time. start must come first, since
 * refresh needs the listener and the scheduler it stores. stop unregisters the observer and clears
 * the listener, which blocks new loads and silences delivery.
 */
package com.briroto.android.hal;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.briroto.android.api.Invite;
import com.briroto.android.core.Scheduler;
import com.briroto.android.sync.CalendarEvent;
import com.briroto.android.sync.CoreFactory;
import com.briroto.android.sync.ErrorReporter;

/**
 * Reads the device calendar's events from 16 hours ago to a day ahead, each with its organizer and
 * attendees, on a background thread, and hands them to its listener on the scheduler. It reloads
 * when a calendar alert changes.
 */
public class CalendarProvider
{
    /**
     * 16 hours in milliseconds (16 × 3,600,000); AHEAD_MS is 24 hours.
     */
    private static final long PAST_MS = 57600000L;
    private static final long AHEAD_MS = 86400000L;
    /**
     * The address type passed to CoreFactory.createInvite for every invite built here.
     */
    private static final int INVITE_EMAIL = 2;
    /**
     * The attendeeRelationship value that marks a row as the event's organizer.
     */
    private static final int RELATIONSHIP_ORGANIZER = 2;
    /**
     * load reads these columns by index, so the order must not change: 0 id, 1 title, 2 all-day
     * flag, 3 begin, 4 location, 5 organizer.
     */
    private static final String[] EVENT_PROJECTION = { "event_id", "title", "allDay", "begin", "eventLocation", "organizer" };
    /**
     * By index: 0 name, 1 email, 2 relationship.
     */
    private static final String[] ATTENDEE_PROJECTION = { "attendeeName", "attendeeEmail", "attendeeRelationship" };

    private final Context context;
    private CalendarListener listener;
    private Scheduler scheduler;
    private ContentObserver observer;
    /**
     * Non-null while a load runs. It is set in refresh and cleared in loaded, both under this
     * object's lock.
     */
    private Thread loader;
    /**
     * Starts empty and is replaced as a whole on the scheduler thread, never changed in place.
     */
    private HalVector events = new HalVector();

    CalendarProvider(Context context)
    {
        this.context = context;
    }

    /**
     * @return the calendar provider's root, content://com.android.calendar or, on the oldest
     *         devices, content://calendar; null without a calendar
     */
    public static Uri getBaseUri(ContentResolver resolver)
    {
        // The authorities are tried in order, and the first one with a provider wins.
        for (String authority : new String[] { "com.android.calendar", "calendar" })
        {
            ContentProviderClient client = resolver.acquireContentProviderClient(authority);
            if (null != client)
            {
                // The client only serves as a probe for the provider, so it is released at once.
                client.release();
                return Uri.parse("content://" + authority);
            }
        }
        return null;
    }

    public void start(CalendarListener listener, Scheduler scheduler)
    {
        this.listener = listener;
        this.scheduler = scheduler;
        Uri alerts = CalendarAlertsCompat.getContentUri(context.getContentResolver());
        if (null != alerts)
        {
            // With a null handler, onChange runs on a binder thread; it only calls the
            // synchronized refresh.
            observer = new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange)
                {
                    refresh();
                }
            };
            // notifyForDescendants true also reports changes to rows under the alerts URI.
            context.getContentResolver().registerContentObserver(alerts, true, observer);
        }
        // Loads once right away, without waiting for the first alert change.
        refresh();
    }

    public void stop()
    {
        if (null != observer)
        {
            context.getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
        // With the listener null, refresh starts nothing, and a load already running still clears
        // loader but notifies no one.
        listener = null;
    }

    /**
     * Starts a reload unless one is running.
     */
    public synchronized void refresh()
    {
        // A request while a load runs is dropped, not queued, so a change during a load is seen
        // only at the next refresh.
        if ((null == loader) && (null != listener))
        {
            loader = new Thread(new Runnable() {
                @Override
                public void run()
                {
                    // The query runs on this thread; only the handoff to loaded runs on the
                    // scheduler.
                    final HalVector loaded = load();
                    scheduler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            loaded(loaded);
                        }
                    });
                }
            });
            loader.start();
        }
    }

    public HalVector getEvents()
    {
        return events;
    }

    private void loaded(HalVector loaded)
    {
        // Clearing loader under the lock lets the next refresh start a new load.
        synchronized (this)
        {
            loader = null;
        }
        // The events are replaced even after stop, though no one is told.
        events = loaded;
        if (null != listener)
        {
            listener.onEventsLoaded(this);
        }
    }

    private HalVector load()
    {
        HalVector result = new HalVector();
        ContentResolver resolver = context.getContentResolver();
        Uri base = getBaseUri(resolver);
        if (null == base)
        {
            // Without a calendar provider, the list is empty rather than null.
            return result;
        }
        long now = Platform.getTime();
        // The instances/when/begin/end path lists each occurrence of recurring events in the
        // window. With now 100,000,000, it spans 42,400,000 to 186,400,000.
        Uri instances = base.buildUpon().appendPath("instances").appendPath("when")
            .appendPath(Long.toString(now - PAST_MS)).appendPath(Long.toString(now + AHEAD_MS)).build();
        Cursor c = null;
        try
        {
            c = resolver.query(instances, EVENT_PROJECTION, null, null, "begin ASC");
            while ((null != c) && c.moveToNext())
            {
                Invite organizer = null;
                HalVector attendees = new HalVector();
                // Column 0 is event_id, so the attendee rows belong to this event.
                Cursor a = CalendarAttendeesCompat.query(resolver, c.getLong(0), ATTENDEE_PROJECTION);
                while ((null != a) && a.moveToNext())
                {
                    Invite invite = CoreFactory.createInvite(INVITE_EMAIL, a.getString(1), a.getString(0));
                    // An organizer row becomes the organizer instead of an attendee; if there are
                    // several, the last one wins.
                    if (RELATIONSHIP_ORGANIZER == a.getInt(2))
                    {
                        organizer = invite;
                    }
                    else
                    {
                        attendees.addElement(invite);
                    }
                }
                if (null != a)
                {
                    a.close();
                }
                // With no organizer attendee, the organizer column's address is used, with no
                // name.
                if ((null == organizer) && !StringUtils.isEmpty(c.getString(5)))
                {
                    organizer = CoreFactory.createInvite(INVITE_EMAIL, c.getString(5), null);
                }
                // From left: title, all-day when the flag is nonzero, begin time, location.
                result.addElement(new CalendarEvent(c.getString(1), 0 != c.getInt(2), c.getLong(3), c.getString(4), organizer, attendees));
            }
        }
        catch (Throwable t)
        {
            // Any failure is reported, and the events read so far are still returned.
            ErrorReporter.report(t, false);
        }
        // The cursor is closed after the catch, so it is closed on both the normal path and the
        // failing one.
        if (null != c)
        {
            c.close();
        }
        return result;
    }
}
