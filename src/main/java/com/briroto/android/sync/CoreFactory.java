package com.briroto.android.sync;

import android.content.Context;

import com.briroto.android.api.GPlace;
import com.briroto.android.api.Invite;
import com.briroto.android.api.Login;
import com.briroto.android.api.ServiceState;
import com.briroto.android.api.Ticket;
import com.briroto.android.api.TicketSource;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.Location;
import com.briroto.android.core.LocationProfile;
import com.briroto.android.core.Position;
import com.briroto.android.hal.Database;
import com.briroto.android.hal.GFileStorage;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.PhotoLoader;
import com.briroto.android.lite.GBrirotoLite;
import com.briroto.android.lite.GTicketLite;

/**
 * Creates instances of the core, api and lite interfaces.
 */
public class CoreFactory
{
    /**
     * Creates a login object for the given string.
     *
     * @param urlBase String handed to the login object.
     * @return login instance
     */
    public static Login createLogin( String urlBase )
    {
        // The login object is a request task built from the given string.
        return new RequestTask( urlBase );
    }

    /**
     * Creates a new ticket source on top of the application's backing database.
     *
     * @param app Context whose application context opens the database.
     * @param user First string handed to the ticket source.
     * @param password Second string handed to the ticket source.
     * @param apiKey Third string handed to the ticket source.
     * @return new ticket source instance
     */
    public static TicketSource createTicketSource( Context app, String user, String password, String apiKey )
    {
        //  open the backing database
        Database database = HalFactory.openDatabase( app.getApplicationContext() );

        // The ticket source is the client context itself; createPhotoLoader casts a ticket source
        // back to SyncContext.
        return new ClientContext( database, user, password, apiKey );
    }

    /**
     * Creates an empty JSON value.
     *
     * @param type 1 an array, 2 an object.
     * @return new JSON value
     */
    public static com.briroto.android.core.GJson createJson( int type )
    {
        return new JsonValue( type );
    }

    /**
     * Creates a new location object with a timestamp and position; all other fields start as NaN.
     *
     * @param timeMs Timestamp of the location.
     * @param latitude Latitude of location in degrees.
     * @param longitude Longitude of location in degrees.
     * @return new location object
     */
    public static Location createLocation( long timeMs, double latitude, double longitude )
    {
        return new LocationFix( timeMs, latitude, longitude, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN);
    }

    /**
     * Creates a new position object.
     *
     * @param latitude Latitude in degrees.
     * @param longitude Longitude in degrees.
     * @param altitude Altitude value.
     * @param source Name of the source.
     * @return new position object
     */
    public static Position createPosition( double latitude, double longitude, double altitude, String source )
    {
        // The fourth position value is always 0.0.
        return new PositionImpl( latitude, longitude, altitude, 0.0, source );
    }

    /**
     * Creates a location profile with the given settings.
     *
     * @return new location profile
     */
    public static LocationProfile createLocationProfile( int provider, int mode, int source, double timeout, int flags )
    {
        LocationProfileImpl profile = new LocationProfileImpl();
        profile.setProvider(provider);
        profile.setMode(mode);
        profile.setSource(source);
        profile.setTimeout( timeout );
        profile.setFlags( flags );

        return profile;
    }

    /**
     * Creates a new, empty location list.
     *
     * @return new location list instance
     */
    public static LocationSource createLocationList()
    {
        return new Track();
    }

    /**
     * Creates a blank instance for population through the various setter functions.
     *
     * @return  new blank instance for population
     */
    public static UserEntry createEmptyTicket()
    {
        // Returns a UserEntry despite the method name.
        return new DefaultUserEntry();
    }

    /**
     * Creates a ticket for population through the various setter functions.
     *
     * @param persist Flag handed to the ticket.
     * @return  new ticket instance for population
     */
    public static TicketEntry createTicketBuilder(boolean persist)
    {
        return new TicketImpl(persist);
    }

    /**
     * Creates an invite builder.
     *
     * @param persist Flag handed to the builder.
     * @return  new invite builder instance
     */
    public static InviteBuilder createInviteBuilder(boolean persist)
    {
        return new InviteBuilderImpl(persist);
    }

    /**
     * Creates a new invite object with specified type, address and name.
     *
     * @param type The invite type.
     * @param address Address of the recipient.
     * @param name Name to assign to recipient.
     * @return new invite instance
     */
    public static Invite createInvite( int type, String address, String name )
    {
        return InviteFactory.create( type, address, name );
    }

    /**
     * Creates a new place object with specified lat/lng and name.
     *
     * @param lat The latitude of the place.
     * @param lng The longitude of the place.
     * @param name Name to assign to place.
     * @return new place instance
     */
    public static GPlace createPlace( double lat, double lng, String name )
    {
        return new PlaceImpl(lat, lng, name );
    }

    /**
     * Creates a preferences object.
     *
     * @param state Service state handed to the preferences.
     * @param ticket Ticket handed to the preferences.
     * @return new preferences instance
     */
    public static Preferences createPreferences( ServiceState state, Ticket ticket )
    {
        return new PreferencesImpl( state, ticket );
    }

    /**
     * Creates an empty item collection.
     *
     * @return  new item collection instance
     */
    public static ItemCollection createTaskBuilder()
    {
        // Returns an item collection despite the method name.
        return new ItemCollectionImpl();
    }

    /**
     * Creates a photo loader and registers it with the given ticket source.
     *
     * @param ticketSource Ticket source to register the loader with.
     * @param context Android context for the loader.
     * @return new photo loader instance
     */
    public static PhotoLoader createPhotoLoader( TicketSource ticketSource, Context context )
    {
        final PhotoLoader loader = HalFactory.newPhotoLoader( context );
        // The ticket source must be a SyncContext; any other implementation fails this cast.
        SyncContext core = (SyncContext)ticketSource;
        // Registering the hook ties the loader to this ticket source's components.
        core.getComponents().addExtension( new PhotoLoaderHook(loader) );
        return loader;
    }

    /**
     * Creates a new refreshable list instance.
     *
     * @return new list instance
     */
    public static Refreshable createPlaceList()
    {
        // The refreshable list is a CalendarMonitor.
        return new CalendarMonitor();
    }

    /**
     * Creates a new group list instance.
     *
     * @return new group list instance
     */
    public static GroupManager createGroupList()
    {
        return new GroupManagerImpl();
    }

    /**
     * Creates a contact manager instance on top of the backing database.
     *
     * @param context Context whose application context opens the database.
     * @param user String handed to the contact manager.
     * @return  new contact manager instance
     */
    public static ContactManager createContactManager( Context context, String user )
    {
        //  open the backing database
        Database database = HalFactory.openDatabase( context.getApplicationContext() );

        // Like createTicketSource, each call opens the database through the application context.
        return new ContactManagerImpl( database, user );
    }

    /**
     * Creates a contact list instance.
     *
     * @return new contact list instance
     */
    public static ContactList createContactList()
    {
        return new ContactListImpl();
    }

    /**
     * Creates a new session instance from the specified arguments.
     *
     * @return new session instance
     */
    public static Session createSession( long id, String name, String displayId, String chatAddr, String chatGroup )
    {
        return new SessionImpl( id, name, displayId, chatAddr, chatGroup );
    }

    /**
     * Creates a new event list instance.
     *
     * @return new event list instance.
     */
    public static EventList createEventList()
    {
        return new EventListImpl();
    }

    /**
     * Creates an entry for a drawable without a type.
     *
     * @param drawable Drawable to manage.
     * @return new entry instance
     */
    public static DrawableEntry createDrawableEntry( GDrawable drawable )
    {
        // Untyped entries carry a null type.
        return new DrawableEntryImpl( null, drawable );
    }


    /**
     * Creates an entry for a drawable with the given type.
     *
     * @param type Type string of the entry.
     * @param drawable Drawable to manage.
     * @return new entry instance
     */
    public static DrawableEntry createTypedDrawableEntry( String type, GDrawable drawable )
    {
        return new DrawableEntryImpl( type, drawable );
    }

    /**
     * Deletes the data stored for the given id in the backing database.
     * @param app Application context.
     * @param id Id handed to the delete call.
     */
    public static void deleteDatabase( Context app, String id )
    {
        Database database = HalFactory.openDatabase( app.getApplicationContext() );
        // The database is opened only to delete the data for id.
        ClientContext.deleteData( database, id );
    }

    /**
     * Deletes the user file for the given id, if file storage is available.
     * @param app Android context.
     * @param id Id handed to the delete call.
     */
    public static void removeUserFile( Context app, String id )
    {
        // File storage may be unavailable; nothing is deleted then.
        GFileStorage fileStorage = HalFactory.openFileStorage( app, null, true );
        if (null != fileStorage)
        {
            UserManager.deleteUserFile(fileStorage, id);
        }
    }

    /**
     * Wraps the given ticket source in a lite interface.
     *
     * @param context The ticket source to wrap.
     * @return new lite instance
     */
    public static GBrirotoLite createLite( TicketSource context )
    {
        return new LiteWrapper( context );
    }

    /**
     * Creates a lite ticket for the given values and place.
     *
     * @param protocol Integer handed to the ticket.
     * @param urlBase String handed to the ticket.
     * @param place Place handed to the ticket.
     * @return new lite ticket instance
     */
    public static GTicketLite createTicketLite( int protocol, String urlBase, GPlace place )
    {
        return new TicketLiteImpl( protocol, urlBase, place );
    }
}
