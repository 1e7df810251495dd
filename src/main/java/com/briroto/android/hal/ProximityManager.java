package com.briroto.android.hal;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GChangeListener;
import com.briroto.android.core.GObservable;
import com.briroto.android.core.GObservableListener;
import com.briroto.android.core.GRegion;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

//! Implementation of Proximity Manager interface
class ProximityManager implements GObservable<GChangeListener, GObservableListener, GRegion>
{
    //! List of active regions
    private Hashtable regions;
    //! Observable listener
    GObservableListener listener;
    //! Android: Needed for creating Intents
    private Context context;
    //! Android: Needed for notifying Android of geofences
    private LocationManager locationManager;

    //! Prefix for the action intents
    private static final String regionActionPrefix = "com.briroto.android.hal.proximity.REGION";



    //----------------------------------------------------------------------------------------
    // Constructors
    //----------------------------------------------------------------------------------------

    /**
     * Construct our Proximity Manager instance
     */
    public ProximityManager(Context context)
    {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.regions = new Hashtable();
    }



    //----------------------------------------------------------------------------------------
    // GObservable Implementation
    //----------------------------------------------------------------------------------------

    /**
     * @see com.briroto.android.core.GObservable#addDoneListener(com.briroto.android.core.GObservableListener)
     */
    @Override
    public void addDoneListener(GObservableListener listener)
    {
        // Only one done listener is kept; a later call replaces the earlier one.
        this.listener = listener;
    }

    /**
     * @see com.briroto.android.core.GObservable#addChangeListener(com.briroto.android.core.GChangeListener)
     */
    @Override
    public void addChangeListener(GChangeListener listener)
    {
        // Not used
    }

    /**
     * @see com.briroto.android.core.GObservable#getItems()
     */
    @Override
    public GArray getItems()
    {
        // Convert hashtable to array 
        HalVector regionArray = new HalVector(regions.size());
        // Keys are copied first because removeSubscriber changes the Hashtable, which must not
        // happen while it is being enumerated.
        Enumeration regionIterator = regions.keys();
        while (regionIterator.hasMoreElements())
        {
            regionArray.addElement(regionIterator.nextElement());
        }

        // Remove regions from active set
        for (Iterator i = regionArray.iterator(); i.hasNext();)
        {
            GRegion region = (GRegion)i.next();
            removeSubscriber(region);
        }

        return regionArray;
    }


    /**
     * @see com.briroto.android.core.GObservable#setItems(com.briroto.android.core.GArray)
     */
    @Override
    public void setItems(GArray items)
    {
        // Add every region in the set
        Iterator i = ((Iterable) items).iterator();
        while (i.hasNext())
        {
            GRegion region = (GRegion)i.next();
            addSubscriber(region);
        }
    }

    /**
     * @see com.briroto.android.core.GObservable#addSubscriber(com.briroto.android.core.GRegion)
     */
    @Override
    public void addSubscriber(GRegion region)
    {
        // Add this region to the active list if not there
        if (!regions.containsKey(region))
        {
            // The region's hashCode goes into the action name so each region's broadcast reaches
            // only its own receiver.
            String actionName = regionActionPrefix + "_" + region.hashCode();
            // The location service adds whether the device entered, so the intent stays mutable,
            // which Android 12 and later want said, for a named package (Android 14).
            Intent intent = new Intent(actionName).setPackage(context.getPackageName());
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);
            ProximityReceiver proximityReceiver = new ProximityReceiver(ProximityManager.this, pendingIntent, region);
            IntentFilter filter = new IntentFilter(actionName);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                context.registerReceiver(proximityReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            }
            else
            {
                context.registerReceiver(proximityReceiver, filter);
            }

            // Register for OS geofence broadcast message
            locationManager.addProximityAlert(region.getLatitude(), region.getLongitude(), (float)region.getRadius(), -1, pendingIntent);

            // Track this in active region list (used for remove proximity call)
            regions.put(region, proximityReceiver);
        }
    }

    /**
     * @see com.briroto.android.core.GObservable#removeSubscriber(com.briroto.android.core.GRegion)
     */
    @Override
    public void removeSubscriber(GRegion region)
    {
        // See if this region is running
        ProximityReceiver proximityReceiver = (ProximityReceiver)regions.get(region);
        if (null != proximityReceiver)
        {
            // Unregister this proximity broadcast message
            locationManager.removeProximityAlert(proximityReceiver.getPendingIntent());
            context.unregisterReceiver(proximityReceiver); 

            // No longer active
            regions.remove(region);
        }
    }
}
