package com.briroto.android.hal;

import android.content.ContentResolver;
import android.net.Uri;

public class CalendarAlertsCompat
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
        
        static Class calendarAlertsClass = null;
        static Uri contentUri = null;

        static void initialize(ContentResolver resolver)
        {
            // See if we have already attempted this
            if (!initialized)
            {
                // Set first so the class and field lookup is attempted only once.
                initialized = true;

                // Get classes for reflection
                try
                {
                    calendarAlertsClass = Class.forName("android.provider.CalendarContract$CalendarAlerts");
                }
                catch(Throwable t)
                {
                }
                
                // If we got classes, get probe methods/properties
                if (null != calendarAlertsClass)
                {
                    try
                    {
                        // Reads the static CONTENT_URI field, hence the null target passed to get.
                        contentUri = (Uri)(calendarAlertsClass.getField("CONTENT_URI").get(null));
                    }
                    catch(Throwable t)
                    {
                    }
                }
            }
            
            // If we were not able to get the Uri for the content provider, see if the helper class retrieved
            // it using legacy methods. 
            if (null == contentUri)
            {
                // Unlike the attendees helper, this fallback sits outside the once-only block, so
                // it is tried again on every call while contentUri is still null.
                if (null != CalendarProvider.getBaseUri(resolver))
                {
                    contentUri = Uri.withAppendedPath(CalendarProvider.getBaseUri(resolver), "calendar_alerts");
                }
            }
        }
    }

    /**
     * May return null when neither CalendarContract nor CalendarProvider gives a URI.
     */
    public static Uri getContentUri(ContentResolver resolver)
    {
        CalendarAlertsCompat.CalendarContractReflection.initialize(resolver);
        return CalendarAlertsCompat.CalendarContractReflection.contentUri;
    }
}
