/*
 * Receives ad destinations for the route from a request. It keeps the first as the current
 * destination and handles it in one of three ways: showing it on the map, scheduling a re-check,
 * or requesting its details. In the details case it also posts its bitmap to the UI handler as
 * message 2406 and schedules event 2407. Event 2407 refreshes `AppSettings`, and any other event
 * goes to the current `ActionHandler`. The static `currentActivity` is the activity every info or
 * shop screen is started from. `cancel` sets the flag checked here and by `ActionHandler`.
 */
package se.pridatra.android.client.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import se.pridatra.android.client.activity.BaseActivity;
import se.pridatra.android.client.activity.DestinationInfoActivity;
import se.pridatra.android.client.activity.ShowMapActivity;
import se.pridatra.sound.AppContext;
import se.pridatra.sound.AppSettings;
import se.pridatra.sound.request.BillingHelper;
import se.pridatra.sound.net.LoadState;
import se.pridatra.sound.request.RequestListener;
import se.pridatra.sound.net.ShopEventListener;
import se.pridatra.sound.route.AdDestination;
import se.pridatra.route.Destination;

/**
 * Handles the ad destinations received for the route and the actions on them.
 */
public final class RouteController implements RequestListener, ShopEventListener
{
    /**
     * Replaced on each successful result. The image of the destination it replaces is recycled
     * first.
     */
    private AdDestination currentDestination = null;
    /**
     * Marked complete on a usable result and failed on an empty or cancelled one.
     */
    private LoadState loader = new LoadState();
    private int pendingCount = 0;
    private long lastUpdateTime = 0;
    private int bitmapHeight = 0;
    
    /**
     * Must be set before `openDestinationInfo` or any `ActionHandler` action that starts an
     * activity.
     */
    public static BaseActivity currentActivity;

    /**
     * Together with a destination's `adOnly` flag, this decides whether the ad is shown on the
     * map.
     */
    public boolean mapVisible = false;

    ActionHandler actionHandler;
    private Handler handler;

    /**
     * Package-private so that `ActionHandler` can suppress event 2402 after `cancel`.
     */
    boolean cancelled = false;
    
    /**
     * `actionHandler` stays null until the first destination that is not ad-only arrives, so
     * earlier events other than 2407 are ignored.
     */
    public RouteController(Handler handler)
    {
        this.handler = handler;
    }

    public RouteController(AdDestination aDest) 
    {
        // Here the action handler gets a null UI handler, so event 2402 is tracked but posts no
        // message.
        this.currentDestination = aDest;
        this.actionHandler = new ActionHandler(this, aDest, null);
    }

    /**
     * Opens the Destination Info Activity
     */
    public static void openDestinationInfo(Destination anInfoDestination) 
    {
        // The receivers are set up by `IntentReceivers` before the destination is added as an
        // extra.
        Intent anIntent = IntentReceivers.startActivityWithReceivers(currentActivity, DestinationInfoActivity.class);
        DestinationInfoActivity.putDestinationExtra(anIntent, anInfoDestination);
        currentActivity.startActivityForResult(anIntent, 0);
    }

    @Override
    public final void onRequestFinished(BillingHelper helper, int event, Object aRawDestination)
    {
        // The result must be an `AdDestination` array. Only its first element is used.
        AdDestination[] dests = (AdDestination[])aRawDestination;
        // An empty array or a cancelled controller fails the loader and leaves the current
        // destination unchanged.
        if (dests.length > 0 && !cancelled) 
        {
            loader.complete();

            AdDestination aDest = dests[0];

            // The old image is cast to `RecyclableBitmap` and freed before the reference is
            // replaced.
            if (null != currentDestination && null != currentDestination.image) 
            {
                // recycle the current bitmap
                ((RecyclableBitmap)currentDestination.image).recycle();
            }

            currentDestination = aDest;
            String anAdvMessage = dests[0].trackingId;

            // An ad-only destination is shown on the map if the map is visible. Otherwise the next
            // check is only scheduled. A full destination is handled in the last branch.
            if (currentDestination.adOnly && mapVisible) {
                // Show the ad on the map
                if (currentActivity instanceof ShowMapActivity)
                {
                    ((ShowMapActivity)currentActivity).showClientAd();
                }
            }
            else if (currentDestination.adOnly) 
            {
                // Delay until the destination's next update. An update time 60 000 ms ahead of now
                // gives a delay of 60 000.
                long nextCheckTime = currentDestination.getNextUpdateTime() - System.currentTimeMillis();
                AppContext.getInstance().scheduler.schedule(nextCheckTime, (short) 2407, this);
            }
            else 
            {
                // Event 2402 for this destination is scheduled at most once, and the stored
                // handler is replaced so later events act on the new destination.
                new ActionHandler(this, currentDestination, handler).requestDetails(currentDestination);
                actionHandler = new ActionHandler(this, dests[0], handler);

                // The image must be a `RecyclableBitmap`. Its height is kept until `cancel` resets
                // it.
                RecyclableBitmap brb = (RecyclableBitmap)currentDestination.image;
                
                Bitmap bit = brb.getBitmap();
                bitmapHeight = bit.getHeight();
                Message updateDestinationMessage = handler.obtainMessage();
                String ad = currentDestination.trackingId;
                // Message 2406 carries the bitmap itself to the UI handler.
                updateDestinationMessage.what = 2406;
                updateDestinationMessage.obj = bit;
                handler.sendMessage(updateDestinationMessage);
                
                long nextCheckTime = currentDestination.getNextUpdateTime() - System.currentTimeMillis();
                AppContext.getInstance().scheduler.schedule(nextCheckTime, (short) 2407, this);

                // The map ad is hidden, since a full destination was received.
                if (currentActivity instanceof ShowMapActivity)
                {
                    ((ShowMapActivity)currentActivity).hideClientAd();
                }
            }
        }
        else 
        {
            loader.fail();
        }
    }

    @Override
    public final void onRequestStatus(BillingHelper request, int code, byte status, Object data)
    {
        // Forward the status to the application context
        AppContext.getInstance().showError(status, data);
    }

    public final void cancel()
    {
        // Only clears the stored height and sets the flag. Requests and scheduled events still
        // arrive and are ignored where the flag is checked.
        bitmapHeight = 0;
        cancelled = true;
    }

    @Override
    public final void onEvent(short eventType, Object eventData)
    {
        // Scheduled refresh event
        if (2407 == eventType) 
        {
            // Event 2407 refreshes the settings and returns, so it never reaches the action
            // handler.
            AppSettings settings = AppSettings.getInstance();
            settings.refresh();
            return;
        }

        // Otherwise redirect it to action handler
        if (null != actionHandler)
        {
            // The controller itself is passed as the event data instead of the original
            // `eventData`.
            actionHandler.onEvent( eventType, this );
        }
    }
}
