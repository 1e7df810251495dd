package com.briroto.android.hal;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.briroto.android.sync.ErrorReporter;

import java.lang.reflect.Method;

/**
 * Queries the attendees of one calendar event through CalendarContract.Attendees when it exists,
 * or else by URI with a selection on event_id.
 */
public class CalendarAttendeesCompat
{
    /**
     * Android uses different APIs to access calendar data, depending on version.
     * For compatibility with any platforms, use reflection to
     * attempt to load methods the first time they are needed.
     */
    private static class CalendarContractReflection
    {
        //! Prevents attempts to reload methods after they have already failed 
        static boolean initialized = false;
        
        static Class attendeesClass = null;
        static Method queryMethod = null;
        static Uri contentUri = null;

        static void initialize(ContentResolver resolver)
        {
            // See if we have already attempted this
            if (!initialized)
            {
                // Runs once, with the resolver from the first call; resolvers passed later do not
                // change the URI found.
                initialized = true;

                // Get classes for reflection
                try
                {
                    attendeesClass = Class.forName("android.provider.CalendarContract$Attendees");
                }
                catch(Throwable t)
                {
                }
                
                // If we got classes, get probe methods/properties
                if (null != attendeesClass)
                {
                    try
                    {
                        // Looks for the static query(ContentResolver, long, String[]), which is
                        // why invoke gets a null target below.
                        queryMethod = attendeesClass.getMethod("query", ContentResolver.class, long.class, String[].class);
                    }
                    catch(Throwable t) 
                    {
                    }
                    
                    try
                    {
                        contentUri = (Uri)(attendeesClass.getField("CONTENT_URI").get(null));
                    }
                    catch(Throwable t)
                    {
                    }
                }

                // If we were not able to get the Uri for the content provider, see if the helper class retrieved
                // it using legacy methods. 
                if (null == contentUri)
                {
                    // Fallback used only when CONTENT_URI could not be read; appends "attendees"
                    // to the base URI from CalendarProvider.
                    if (null != CalendarProvider.getBaseUri(resolver))
                    {
                        contentUri = Uri.withAppendedPath(CalendarProvider.getBaseUri(resolver), "attendees");
                    }
                }
            }
        }
    }

    public static Cursor query(ContentResolver resolver,
                               long eventId,
                               String[] projection)
    {
        CalendarContractReflection.initialize(resolver);

        // Execute the query method if we have it loaded.
        if (null != CalendarContractReflection.queryMethod)
        {
            try
            {
                // eventId is boxed to Long for invoke; if the call throws, the query falls through
                // to the direct one below.
                return (Cursor)CalendarContractReflection.queryMethod.invoke(null, resolver, eventId, projection);
            }
            catch(Throwable t)
            {
                // Report any exception we encounter
                ErrorReporter.report(t, false);
            }
        }
        
        // With the id of the content provider, we can use it directly for query.
        // If we could not get the calendar content provider we will be querying a null Uri.
        Uri baseUri = CalendarAttendeesCompat.CalendarContractReflection.contentUri;
        // The id is a long, so it is put into the selection directly instead of passing selection
        // arguments.
        String selection = "event_id=" + eventId;
        return resolver.query(baseUri, projection, selection, null, null);
    }
}
