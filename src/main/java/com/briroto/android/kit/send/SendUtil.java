/*
 * Static helpers for the send screens: null-tolerant view updates, JSON reading and logging,
 * locale-aware formatting of speeds, durations, dates and elapsed times, a height animation, stack
 * logging, and lookups of location providers, locations and tickets. Several helpers read the
 * clock, location source or ticket registry through AppContext.getInstance(null).getBriroto(), so
 * that context must be set up before they are called. isMetricLocale keeps its answer in a static
 * cache shared by every call.
 */
package com.briroto.android.kit.send;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.briroto.android.api.Ticket;
import com.briroto.android.hal.StringUtils;
import com.briroto.android.sync.ErrorReporter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Common utility functions
 */
public abstract class SendUtil
{
    /////////////////////////////////////////////////////////////////////////////////////
    // Safety utility functions
    /////////////////////////////////////////////////////////////////////////////////////

    public static void setVisibilitySafe(View view, int visibility)
    {
        // A null view is ignored, and visibility is set only when it differs from the current
        // value, avoiding a redundant call.
        if ((null != view) && (view.getVisibility() != visibility))
        {
            view.setVisibility(visibility);
        }
    }

    public static void setTextIfChanged(TextView tv, String text)
    {
        // Null text is compared as StringUtils.toNonNull of it, so a TextView already showing the
        // same text is not set again.
        if ((null != tv) && (!tv.getText().toString().equals(StringUtils.toNonNull(text))))
        {
            tv.setText(text);
        }
    }

    public static void setTextResIfChanged(TextView tv, int resid)
    {
        // The resource is resolved to a string only to compare it with the current text; setText
        // is skipped when they match.
        if ((null != tv) && (!tv.getText().toString().equals(StringUtils.toNonNull(tv.getResources().getString(resid)))))
        {
            tv.setText(resid);
        }
    }

    public static void setSpannableText(TextView tv, TextBuilder text)
    {
        if ((null != tv) && (null != text))
        {
            tv.setText(text.getText(), TextView.BufferType.SPANNABLE);
        }
    }


    /////////////////////////////////////////////////////////////////////////////////////
    // JSON utility functions
    /////////////////////////////////////////////////////////////////////////////////////

    public static String optString(JSONObject json, String name)
    {
        String result = null;
        // Returns null when the name is missing, json is null, or getString fails for any other
        // reason.
        try { result = json.getString(name); } catch (Exception ex) {}
        return result;
    }

    public static void logJson(String label, JSONObject json)
    {
        try
        {
            // Pretty-prints the JSON with an indent of four spaces under a label line; any
            // failure, including a null json, is swallowed.
            ErrorReporter.log(2, "{" + label + "}\n" + json.toString(4));
        }
        catch (Exception ex)
        {
            // Ignore exceptions
        }
    }


    /////////////////////////////////////////////////////////////////////////////////////
    // Text formatting
    /////////////////////////////////////////////////////////////////////////////////////

    private static int metricCache = 0;

    public static boolean isMetricLocale()
    {
        // metricCache holds 0 until the first call, then 1 for a non-metric country and 2 for a
        // metric one; the locale is read only once, so a later locale change is not seen.
        if (0 == metricCache)
        {
            Locale locale = Locale.getDefault();
            String country = (null == locale) ? null : locale.getCountry();
            // A missing or empty country is treated like the three listed country codes, as
            // non-metric.
            if (StringUtils.isEmpty(country) || country.equalsIgnoreCase("US") || country.equalsIgnoreCase("MM") || country.equalsIgnoreCase("LR"))
            {
                metricCache = 1;
            }
            else
            {
                metricCache = 2;
            }
        }

        return (2 == metricCache);
    }

    public static String formatSpeed(float speed, boolean addUnit)
    {
        boolean metric = isMetricLocale();
        // The input is taken as metres per second: 3.6 converts to km/h and 2.23693629 converts to
        // mph. Example: 5 m/s in a metric locale gives 18.0, shown as "18km/h" with the unit; 2
        // m/s elsewhere gives about 4.47, shown as "4.5".
        double speedConversion = metric ? 3.6 : 2.23693629;
        double finalSpeed = speedConversion * speed;
        String unit = metric ? "km/h" : "mph";
        String formatted;

        // Format the speed. Use no decimal place for speeds greater than or equal to 10, otherwise use 1.
        if (finalSpeed < 0.0)
        {
            // Negative speeds, which only a negative input can produce, are shown as a
            // placeholder.
            formatted = "--";
        }
        else if (finalSpeed < 10.0)
        {
            formatted = String.format("%.1f", finalSpeed);
        }
        else
        {
            formatted = String.format("%.0f", finalSpeed);
        }

        if (addUnit)
        {
            formatted = formatted + unit;
        }

        return formatted;
    }

    public static String formatDurationText(long durationMs)
    {
        String result;
        // Each unit rounds up: adding one unit minus a millisecond before dividing makes any
        // remainder count. Example: 61000 ms gives (61000 + 59999) / 60000 = 2, so "2 minutes";
        // 59500 ms gives "60 seconds", because the seconds branch is chosen before rounding. Zero
        // gives "0 seconds".
        if (durationMs < 60000) // less than a minute
        {
            int seconds = (int) ((durationMs + 999) / 1000);
            result = seconds + " second" + (1 == seconds ? "" : "s");
        }
        else if (durationMs < 3600000) // less than an hour
        {
            int minutes = (int) ((durationMs + 59999) / 60000);
            result = minutes + " minute" + (1 == minutes ? "" : "s");
        }
        else if (durationMs < 86400000) // less than a day
        {
            int hours = (int) ((durationMs + 3599999) / 3600000);
            result = hours + " hour" + (1 == hours ? "" : "s");
        }
        else
        {
            int days = (int) ((durationMs + 86399999) / 86400000);
            result = days + " day" + (1 == days ? "" : "s");
        }

        return result;
    }

    public static long getTicketTimeLeft(Ticket ticket, long currentTime)
    {
        long tleft = 0;

        if (null != ticket)
        {
            int state = ticket.getState();
            // Tickets in state 64 report no time left; otherwise the result is the positive gap to
            // the expire time, or 0 when that time has passed.
            if (64 != state)
            {
                // A zero or negative currentTime falls back to the Briroto clock.
                if (currentTime <= 0)
                {
                    currentTime = AppContext.getInstance(null).getBriroto().getTime();
                }

                long expTime = ticket.getExpireTime();
                if (expTime > currentTime)
                {
                    tleft = expTime - currentTime;
                }
            }
        }

        return tleft;
    }

    public static String normalizeText(String text)
    {
        // Trim whitespace
        if (null != text) text = text.trim();
        return StringUtils.toNonNull(text);
    }

    /**
     * Pass 0 for currentTimeInMillis to use the Briroto clock.
     */
    public static String formatDayAndTime(Context context, long millis, long currentTimeInMillis)
    {
        if (0 == currentTimeInMillis)
        {
            currentTimeInMillis = AppContext.getInstance(null).getBriroto().getTime();
        }

        // Both instants are shifted by the default time zone's offset at that instant, so dividing
        // by one day counts local calendar days.
        long localMillis = millis + TimeZone.getDefault().getOffset(millis);
        long localCurrentMillis = currentTimeInMillis + TimeZone.getDefault().getOffset(currentTimeInMillis);

        // Work with day-ranges instead of millis
        int days = (int)(localMillis/86400000L);    // 24*60*60*1000
        int currentDay = (int)(localCurrentMillis/86400000L);

        // Format the date portion
        Date date = new Date(millis);
        String dateStr;
        // Example with currentDay 100: day 101 is Tomorrow and 99 is Yesterday; days 94 to 98 and
        // 102 to 106 give the weekday name; 93 or 107 fall back to the locale's date format.
        if (days == (1+currentDay))
        {
            dateStr = "Tomorrow";
        }
        else if (days == currentDay)
        {
            dateStr = "Today";
        }
        else if (days == (currentDay-1))
        {
            dateStr = "Yesterday";
        }
        else if (days > (currentDay-7) && days < (currentDay-1))
        {
            // The weekday name uses SimpleDateFormat with the default locale, while other dates
            // use the context's date format.
            dateStr = new SimpleDateFormat("EEEE").format(date);
        }
        else if (days < (currentDay+7) && days > currentDay)
        {
            dateStr = new SimpleDateFormat("EEEE").format(date);
        }
        else
        {
            dateStr = DateFormat.getDateFormat(context).format(date);
        }

        // Format the time portion
        String timeStr = DateFormat.getTimeFormat(context).format(date);

        // Combine them
        return dateStr + " - " + timeStr;
    }

    /**
     * Formats hours and minutes as H:MM, rounding down; leading zeros are wrapped in a color
     * pushed with same_size, so the text keeps an HH:MM shape with the padding in that color.
     * Example: 3,900,000 ms is 1 h 5 min, giving a colored "0" and then "1:05"; 540,000 ms gives a
     * colored "00:0" and then "9".
     */
    public static TextBuilder formatElapsed(long elapsed, int same_size)
    {
        int hours = (int)( elapsed / (60*60*1000) );
        int minutes = (int)( elapsed / (60*1000) ) % 60;
        TextBuilder text = null;

        if (hours >= 10)
        {
            text = new TextBuilder()
                .beginGroup()
                .append(hours)
                .append(':')
                .append(String.format("%02d", minutes))
                .endGroup();
        }
        else if (hours > 0)
        {
            text = new TextBuilder()
                .beginGroup()
                .pushColor(same_size)
                .append('0')
                .popColor()
                .append(hours)
                .append(':')
                .append(String.format("%02d", minutes))
                .endGroup();
        }
        else if (minutes >= 10)
        {
            text = new TextBuilder()
                .beginGroup()
                .pushColor(same_size)
                .append("00")
                .popColor()
                .append(':')
                .append(minutes)
                .endGroup();
        }
        else if (minutes > 0)
        {
            text = new TextBuilder()
                .beginGroup()
                .pushColor(same_size)
                .append("00:0")
                .popColor()
                .append(minutes)
                .endGroup();
        }
        else
        {
            // Anything under one minute, including zero and negative values, shows the
            // placeholder, and it is not grouped.
            text = new TextBuilder()
                .pushColor(same_size)
                .append("--:--")
                .popColor();
        }

        return text;
    }


    /////////////////////////////////////////////////////////////////////////////////////
    // Visual utility functions
    /////////////////////////////////////////////////////////////////////////////////////

    public static Animation animateHeightChange(final View view, final boolean doCollapse, int durationMs)
    {
        // Measure the view at most as wide as its parent and as tall as it likes. The view must
        // have a parent that is a View.
        view.measure(
            View.MeasureSpec.makeMeasureSpec(((View)view.getParent()).getMeasuredWidth(), View.MeasureSpec.AT_MOST),     // at most the parent's width
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));                           // any height

        // Get the measured height from the measure() call above
        final int targetHeight = view.getMeasuredHeight();
        // The starting height is the full measured height for a collapse and zero for an expand;
        // either way the view is made visible before the first frame.
        view.getLayoutParams().height = doCollapse ? targetHeight : 0;

        // Make the view visible
        SendUtil.setVisibilitySafe(view, View.VISIBLE);

        // Create the animation
        Animation animation = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation transform)
            {
                // On the last frame only an expand changes anything, restoring WRAP_CONTENT so the
                // view can follow later content changes; a collapse keeps the height set by the
                // frame before.
                if (interpolatedTime == 1)
                {
                    if (!doCollapse)
                    {
                        view.getLayoutParams().height = LayoutParams.WRAP_CONTENT; // reset back to wrap content height
                    }
                }
                else
                {
                    // The height moves linearly between zero and the measured height. Example: a
                    // target of 200 at interpolated time 0.25 gives 150 when collapsing and 50
                    // when expanding.
                    float dpHeight = doCollapse ? (targetHeight * (1.0f - interpolatedTime)) : (targetHeight * interpolatedTime);
                    view.getLayoutParams().height = (int)dpHeight;
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds()
            {
                // Tells the animation framework that the view's bounds change while the animation
                // runs.
                return true;
            }
        };
        animation.setDuration(durationMs);

        // Actually start the animation and return it for reference
        view.startAnimation(animation);
        return animation;
    }

    // Utility stuff for easy debugging
    public static void logWithCaller(String msg)
    {
        // Frames before index 3 are skipped as belonging to the stack walk and to this method, so
        // frame 3 is reported as the caller; a shorter trace logs the message alone.
        StackTraceElement[] callerStack = Thread.currentThread().getStackTrace();
        String finalMsg = ((null != callerStack) && (callerStack.length > 3))
            ? ("at " + callerStack[3].getClassName() + "." + callerStack[3].getMethodName() + "(" +
                callerStack[3].getFileName() + ":" + callerStack[3].getLineNumber() + ") " + msg)
            : msg;
        ErrorReporter.log(5, finalMsg);
    }

    public static void logStack(boolean includeAnonymous, String msg)
    {
        StackTraceElement[] callerStack = Thread.currentThread().getStackTrace();
        if ((null != callerStack) && (callerStack.length > 3))
        {
            // Frames are appended from the caller outward, one per line.
            for (int i=3; i<callerStack.length; ++i)
            {
                StackTraceElement elem = callerStack[i];
                String className = elem.getClassName();
                // Without includeAnonymous, the trace stops at the first frame outside com.briroto
                // packages.
                if (!includeAnonymous && !className.startsWith("com.briroto"))
                {
                    break;
                }
                msg = msg + "\n   at " + className +
                    "." + elem.getMethodName() + "(" +
                    elem.getFileName() + ":" + elem.getLineNumber() + ") ";
            }
        }
        ErrorReporter.log(5, msg);
    }


    /////////////////////////////////////////////////////////////////////////////////////
    // Helpers
    /////////////////////////////////////////////////////////////////////////////////////

    public static boolean isHoneycombOrLater()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);
    }

    public static LocationProviders getLocationProviders(Context context)
    {
        android.location.LocationManager lman = (android.location.LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        LocationProviders providers = new LocationProviders();

        // GPS
        try
        {
            providers.gpsEnabled = lman.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
            // A provider counts as available when it is enabled or when the manager returns a
            // provider object for it.
            providers.gpsAvailable = providers.gpsEnabled ? true : ( null != lman.getProvider(android.location.LocationManager.GPS_PROVIDER) );
        }
        catch (Exception ex)
        {
            // A failure is reported without rethrowing and the network check still runs; the GPS
            // flags then keep whatever values LocationProviders starts with.
            ErrorReporter.report(ex, false);
        }

        // Network
        try
        {
            providers.networkEnabled = lman.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
            providers.networkAvailable = providers.networkEnabled ? true : ( null != lman.getProvider(android.location.LocationManager.NETWORK_PROVIDER) );
        }
        catch (Exception ex)
        {
            ErrorReporter.report(ex, false);
        }

        // Report the network provider as available only if it is enabled, when the app context asks for it
        if (providers.networkAvailable && AppContext.getInstance(null).isNetworkRestricted())
        {
            providers.networkAvailable = providers.networkEnabled;
        }

        return providers;
    }

    public static Intent createLocationSettingsIntent()
    {
        return new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    }

    public static void setBackgroundKeepPadding(View view, int resid)
    {
        // Use this method so padding doesn't get reset when changing
        // the background resource
        int pb = view.getPaddingBottom();
        int pt = view.getPaddingTop();
        int pr = view.getPaddingRight();
        int pl = view.getPaddingLeft();
        view.setBackgroundResource(resid);
        view.setPadding(pl, pt, pr, pb);
    }

    /**
     * Example: "  !!abc " is trimmed, then leading bangs and the spaces after each are stripped
     * one at a time, giving "abc" and finally "!abc". A null or empty key is not trimmed and
     * yields a bang followed by StringUtils.toNonNull of it.
     */
    public static String toBangKey(String key)
    {
        // Add one bang to the beginning of invite key (and trim whitespaces)
        if (!StringUtils.isEmpty(key))
        {
            key = key.trim();
            while (key.startsWith("!"))
            {
                key = key.substring(1).trim();
            }
        }
        return ("!" + StringUtils.toNonNull(key));
    }

    public static com.briroto.android.core.Location getInviteLocation(com.briroto.android.api.InviteLocation il)
    {
        return (null == il) ? null : getBestLocation(il.getServiceState(), il.getTicket());
    }

    /**
     * When the service state is active and a location source exists, that source's location is
     * returned as is, even if null; otherwise the ticket's last recorded location is used.
     */
    public static com.briroto.android.core.Location getBestLocation(com.briroto.android.api.ServiceState ss, com.briroto.android.api.Ticket ticket)
    {
        // Use the current location source first, if active
        if ((null != ss) && ss.isActive())
        {
            com.briroto.android.api.LocationSource lsrc = AppContext.getInstance(null).getBriroto().getLocationSource();
            if (null != lsrc)
            {
                return lsrc.getLocation();
            }
        }

        return getLastTicketLocation(ticket);
    }

    public static com.briroto.android.core.Location getLastTicketLocation(com.briroto.android.api.Ticket ticket)
    {
        com.briroto.android.core.Location loc = null;
        if (null != ticket)
        {
            com.briroto.android.api.TicketDetails ticketDetails = ticket.getTicketDetails();
            if (null != ticketDetails)
            {
                com.briroto.android.core.GList items = ticketDetails.getLocations();
                if ((null != items) && items.length() > 0)
                {
                    // The last entry of the location list is returned; a missing or empty list
                    // gives null.
                    loc = (com.briroto.android.core.Location) items.getLast();
                }
            }
        }
        return loc;
    }

    public static LinkedList findTicketsForContact(com.briroto.android.api.Contact _contact)
    {
        // Stays null unless a ticket is found, so callers get null rather than an empty list.
        LinkedList found = null;

        // Try and find any tickets for this recipient
        String name = (null != _contact) ? _contact.getName() : null;
        if (!StringUtils.isEmpty(name))
        {
            com.briroto.android.api.TicketRegistry tickets = AppContext.getInstance(null).getBriroto().getTicketRegistry();
            if (null != tickets)
            {
                long currentTime = AppContext.getInstance(null).getBriroto().getTime();

                for (Ticket ticket : (Iterable<Ticket>) StringUtils.toIterable(tickets.getTickets()))
                {
                    // The scan stops at the first ticket whose expire time is before now, so
                    // tickets after it in registry order are never checked.
                    if (ticket.getExpireTime() >= currentTime)
                    {
                        for (com.briroto.android.api.Invite invite : (Iterable<com.briroto.android.api.Invite>) StringUtils.toIterable(ticket.getInvites()))
                        {
                            // Only invites of type 7 are compared, by case-insensitive equality of
                            // their address with the contact's name.
                            if (7 == invite.getType())
                            {
                                String inviteName = StringUtils.toNonNull(invite.getAddress());
                                if (name.equalsIgnoreCase(inviteName))
                                {
                                    if (null == found)
                                    {
                                        found = new LinkedList();
                                    }
                                    found.add(ticket);
                                    // Breaking after the first matching invite adds each ticket at
                                    // most once.
                                    break;
                                }
                            }
                        }
                    }
                    else
                    {
                        break;
                    }
                }
            }
        }

        return found;
    }
}
