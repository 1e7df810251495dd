/*
 * Sends a batch of locations to append_location and handles the reply. buildUrl builds the query
 * from since, the ticket id, the siblings flag and the token, all captured at construction.
 * buildLocationsJson encodes the list as a JSON array of rows, with each field sent as a
 * difference from the previous row. The body is built once and reused until cancel clears it.
 * cancel also swaps in a fresh response object for the next attempt.
 */
package com.briroto.android.sync;

import com.briroto.android.core.Location;
import com.briroto.android.hal.HalLinkedList;
import com.briroto.android.hal.StringUtils;

import java.util.Enumeration;

/**
 * Uploads a batch of locations as delta-encoded arrays.
 */
class LocationUploadRequest extends ServerRequest
{
    /**
     * since, the siblings flag and the speed-sharing flag are read from the context once here.
     * Later changes in the context do not alter this request.
     */
    public LocationUploadRequest( SyncContext context, TicketEntry ticket, HalLinkedList locations )
    {
        //  keep the context
        this.context = context;

        //  a null ticket leaves the ids parameter out
        ticketId = (null == ticket) ? null : ticket.getId();

        //  cache list
        this.locations = locations;

        //  ticket info
        includeSiblings = this.context.hasSiblings();
        since = this.context.getClock().getSince( true );
        sharingSpeed = this.context.getConfig().isSharingSpeed();

        //  reset cached data
        cachedBody = null;

        //  reset response class for parsing and assignment
        response = new UploadResponse();
        // Points the inherited parse target at the new response so the reply is parsed into it.
        responseTarget = response;
    }

    /**
     * Example: base "v1/", since 1200, ticket "abc", siblings on, token "t" gives
     * getBaseUrl()+"v1/tickets/append_location?since=1200&ids=abc&siblings=true&oauth_token=t".
     * With a null base, no prefix is added and the URL starts at "tickets/". since is always the
     * first parameter, so it alone takes '?'.
     */
    @Override
    public String buildUrl( String base, String token )
    {
        int capacity = 256;
        StringBuilder builder = new StringBuilder( capacity );
        if (null != base)
        {
            builder.append( ServerConfig.getBaseUrl() );
            builder.append( base );
        }
        builder.append( "tickets/append_location?since=" );
        builder.append( since );
        if (!StringUtils.isEmpty( ticketId ))
        {
            builder.append( "&ids=" );
            builder.append( ticketId );
        }
        if (includeSiblings)
        {
            builder.append( "&siblings=true" );
        }

        //  attach user token, prepending the &oauth_token= when not null
        if (null != token)
        {
            builder.append( "&oauth_token=" );
            builder.append( token );
        }

        return builder.toString();
    }

    /**
     * Each row is [time, latitude, longitude, speed, bearing, altitude, accuracy, vertical
     * accuracy]. Every value in a row is a difference from the row before, or the literal null
     * when absent.
     */
    @Override
    public String buildLocationsJson()
    {
        String result = null;

        //  return cached body when available
        if (false == StringUtils.isEmpty( cachedBody ))
        {
            // A built body is at least "[]", so it is never empty. This branch is therefore taken
            // on every call after the first, until cancel.
            result = cachedBody;
        }
        else
        {
            //  generate necessary body buffer
            final int lthEstimate = 100;
            StringBuilder builder = new StringBuilder( locations.size() * lthEstimate );

            //  begin array
            builder.append( '[' );

            //  grab enumerator
            int elementCount = locations.size();
            Location location;
            Enumeration enumeration = locations.elements();
            // The baselines start at zero, so the first row carries absolute values. For example,
            // its time delta equals its full getTime value.
            long last_time = 0L;
            double last_latitude = 0.0;
            double last_longitude = 0.0;
            float last_speed = 0;
            float last_bearing = 0;
            float last_altitude = 0;
            float last_accuracy = 0;
            float last_vertical_accuracy = 0;

            //  dump out all locations, each field as a delta to the previous one
            int index = 0;
            while(enumeration.hasMoreElements())
            {
                location = (Location)enumeration.nextElement();

                builder.append( "[" );
                long time_seconds = location.getTime();
                long delta_time_seconds = (time_seconds - last_time) ;
                builder.append( delta_time_seconds );

                builder.append( "," );
                //  coordinates are sent as deltas of values scaled by 1e6
                double latitude = location.getLatitude();
                // Coordinates are scaled by 1e6 and truncated before subtracting. For example,
                // 37.123456 becomes 37123456, and a next value of 37.1235 becomes 37123500, giving
                // a delta of 44. Because both values are truncated the same way, the deltas sum
                // back exactly to the truncated absolute value.
                int scaled_latitude = (int)(latitude * 1000000);
                int scaled_last_latitude = (int)(last_latitude * 1000000);
                builder.append( scaled_latitude - scaled_last_latitude );
                builder.append( ',' );

                double longitude = location.getLongitude();
                int scaled_longitude = (int)(longitude * 1000000);
                int scaled_last_longitude = (int)(last_longitude * 1000000);
                builder.append( (scaled_longitude - scaled_last_longitude) );
                builder.append( ',' );

                if (sharingSpeed && location.hasSpeed())
                {
                    float speed = location.getSpeed();
                    // Speed is scaled by 100 and truncated: 3.456 sends 345. When speed is absent
                    // or speed sharing is off, the row gets null and the baseline resets to 0. The
                    // next present speed is then sent whole.
                    int scaled_speed = (int)(speed * 100.0f);
                    int scaled_last_speed = (int)(last_speed * 100.0f);
                    builder.append( scaled_speed - scaled_last_speed );
                    last_speed = speed;
                }
                else
                {
                    builder.append( "null" );
                    last_speed = 0;
                }

                builder.append( ',' );

                if (location.hasBearing())
                {
                    float bearing = location.getBearing();
                    // Bearing, altitude and both accuracies are truncated to whole units without
                    // scaling. They follow the same rule of null plus a reset to 0.
                    int scaled_bearing = (int)bearing;
                    int scaled_last_bearing = (int)last_bearing;
                    builder.append( scaled_bearing - scaled_last_bearing );
                    last_bearing = bearing;
                }
                else
                {
                    builder.append( "null" );
                    last_bearing = 0;
                }

                builder.append( ',' );

                if (location.hasAltitude())
                {
                    float altitude = location.getAltitude();
                    int scaled_altitude = (int)altitude;
                    int scaled_last_altitude = (int)last_altitude;
                    builder.append( scaled_altitude - scaled_last_altitude );
                    last_altitude = altitude;
                }
                else
                {
                    builder.append( "null" );
                    last_altitude = 0;
                }

                builder.append( ',' );

                if (location.hasAccuracy())
                {
                    float accuracy = location.getAccuracy();
                    int scaled_accuracy = (int)accuracy;
                    int scaled_last_accuracy = (int)last_accuracy;
                    builder.append( scaled_accuracy - scaled_last_accuracy );
                    last_accuracy = accuracy;
                }
                else
                {
                    builder.append( "null" );
                    last_accuracy = 0;
                }

                builder.append( ',' );

                if (location.hasVerticalAccuracy())
                {
                    float vertical_accuracy = location.getVerticalAccuracy();
                    int scaled_vertical_accuracy = (int)vertical_accuracy;
                    int scaled_last_vertical_accuracy = (int)last_vertical_accuracy;
                    builder.append( scaled_vertical_accuracy - scaled_last_vertical_accuracy );
                    last_vertical_accuracy = vertical_accuracy;
                }
                else
                {
                    builder.append( "null" );
                    last_vertical_accuracy = 0;
                }

                builder.append( "]" );

                //  separate everything with commas except for the last
                if (index != (elementCount - 1))
                {
                    builder.append( ',' );
                }

                // Time and coordinates are always present, so their baselines advance on every
                // row.
                last_time = time_seconds;
                last_latitude = latitude;
                last_longitude = longitude;
                ++index;
            }

            //  wrap up array
            builder.append( ']' );

            //  cache data and assign to result
            cachedBody = builder.toString();
            result = cachedBody;
        }

        return result;
    }

    @Override
    public boolean handleResponse()
    {
        //  see if we finished successfully
        if (response.status.equals( "ok" ))
        {
            // The result is applied, and event 2048 raised, only for an "ok" status. Any other
            // status returns false and changes nothing.
            UploadResultHandler.apply( context, response );

            //  trigger event
            context.getNotifier().raise( 2048 );
            return true;
        }

        return false;
    }

    @Override
    public void cancel()
    {
        //  wipe cached data
        cachedBody = null;

        //  reset response class for parsing and assignment
        response = new UploadResponse();
        // A retry then rebuilds the body and parses into a new response object.
        responseTarget = response;
    }

    private SyncContext context;
    private String ticketId;
    private HalLinkedList locations;
    private boolean includeSiblings;
    private UploadResponse response;
    private String cachedBody;
    private long since;
    private boolean sharingSpeed;
}
