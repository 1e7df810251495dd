package com.briroto.android.hal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import com.briroto.android.api.Invite;
import com.briroto.android.sync.CalendarEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalendarProviderTest
{
    /** The calendar provider's instances (by time window) and attendees (by selection). */
    public static class EventsProvider extends ContentProvider
    {
        SQLiteDatabase db;

        @Override
        public boolean onCreate()
        {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE instances (event_id INTEGER, title TEXT, allDay INTEGER, begin INTEGER, eventLocation TEXT, organizer TEXT)");
            db.execSQL("CREATE TABLE attendees (event_id INTEGER, attendeeName TEXT, attendeeEmail TEXT, attendeeRelationship INTEGER)");
            return true;
        }

        public void event(long id, String title, long begin, String organizer)
        {
            db.execSQL("INSERT INTO instances VALUES (?, ?, 0, ?, 'Room 1', ?)", new Object[] { id, title, begin, organizer });
        }

        public void attendee(long event, String name, String email, int relationship)
        {
            db.execSQL("INSERT INTO attendees VALUES (?, ?, ?, ?)", new Object[] { event, name, email, relationship });
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
        {
            if ("instances".equals(uri.getPathSegments().get(0)))
            {
                return db.query("instances", projection, "begin BETWEEN ? AND ?",
                    new String[] { uri.getPathSegments().get(2), uri.getPathSegments().get(3) }, null, null, sortOrder);
            }
            return db.query("attendees", projection, selection, args, null, null, sortOrder);
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private HalVector events;

    @Test
    public void eventsAreReadWithTheirAttendees()
    {
        EventsProvider p = Robolectric.setupContentProvider(EventsProvider.class, "com.android.calendar");
        long now = Platform.getTime();
        p.event(1, "Standup", now + 3600000L, "");
        p.attendee(1, "Ann", "ann@example.com", 2);
        p.attendee(1, "Ben", "ben@example.com", 1);
        p.attendee(1, "Cid", "cid@example.com", 1);
        p.event(2, "Lunch", now - 3600000L, "dan@example.com");
        p.event(3, "Next week", now + 7 * 86400000L, "");

        CalendarProvider provider = HalFactory.createCalendarProvider(RuntimeEnvironment.getApplication());
        provider.start(new CalendarListener() {
            @Override
            public void onEventsLoaded(CalendarProvider loaded)
            {
                events = loaded.getEvents();
            }
        }, Platform.createScheduler());
        for (int i = 0; (null == events) && (i < 500); ++i)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Platform.sleep(10);
        }
        assertNotNull(events);

        assertEquals(2, events.size());
        CalendarEvent lunch = (CalendarEvent) events.at(0);
        assertEquals("Lunch", lunch.getTitle());
        assertEquals("dan@example.com", lunch.getOrganizer().getAddress());
        assertEquals(0, lunch.getAttendees().length());

        CalendarEvent standup = (CalendarEvent) events.at(1);
        assertEquals("Room 1", standup.getLocation());
        assertEquals(now + 3600000L, standup.getStartTime());
        assertEquals("ann@example.com", standup.getOrganizer().getAddress());
        assertEquals(2, standup.getAttendees().length());
        assertEquals("cid@example.com", ((Invite) standup.getAttendees().at(1)).getAddress());
        assertEquals(2, ((Invite) standup.getAttendees().at(0)).getType());
    }
}
