/*
 * Reacts to events for one destination. `onEvent` switches on the event type. Each branch records
 * a tracking event with the destination's tracking id and the current position. It then posts the
 * event to the UI handler, opens the destination info screen, views an address, or starts a shop
 * or find activity. Image requests started here use a fresh `ActionHandler` as listener, and their
 * results reach the info screen through `onRequestFinished`. `requestDetails` schedules event 2402
 * at most once per `AdDestination`. The owner's `cancelled` flag gates event 2402. Branches that
 * start activities need `RouteController.currentActivity` to be set.
 */
package se.pridatra.android.client.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import se.pridatra.android.client.BillingManager;
import se.pridatra.android.client.activity.BaseActivity;
import se.pridatra.android.client.activity.DestinationInfoActivity;
import se.pridatra.android.client.activity.FindGeneralActivity;
import se.pridatra.android.client.activity.FindPlacesActivity;
import se.pridatra.android.client.activity.ShopActivity;
import se.pridatra.android.client.activity.ShopProductActivity;
import se.pridatra.android.config.Dimensions;
import se.pridatra.sound.AppContext;
import se.pridatra.sound.AppSettings;
import se.pridatra.sound.EventTracker;
import se.pridatra.sound.NavigationState;
import se.pridatra.sound.map.ImageSource;
import se.pridatra.map.TextUtil;
import se.pridatra.sound.request.BillingHelper;
import se.pridatra.sound.request.RequestListener;
import se.pridatra.sound.net.ShopEventListener;
import se.pridatra.sound.route.AdDestination;
import se.pridatra.route.Destination;
import se.pridatra.sound.route.ImageContent;
import se.pridatra.sound.route.NamedDestination;
import se.pridatra.route.PositionFix;

/**
 * Handles the events and actions of a single destination.
 */
public final class ActionHandler implements RequestListener, ShopEventListener
{
    /**
     * Controller that created this handler. Its `cancelled` flag is read for event 2402, and it is
     * passed on to every handler created here for image requests and scheduled events.
     */
    final RouteController owner;

    /**
     * Destination the events refer to. Events 2403 and 2408 need it to be an `AdDestination`,
     * since those branches dereference the cast result.
     */
    private Destination item;

    /**
     * Target for UI messages. It can be null, as `RouteController(AdDestination)` passes null, so
     * event 2402 checks it before posting.
     */
    private Handler uiHandler;

    public ActionHandler( RouteController aRouteController, Destination aItem, Handler theHandler ) 
    {
        this.owner = aRouteController;
        this.item = aItem;
        this.uiHandler = theHandler;
    }

    @Override
    public final void onEvent(short eventType, Object aData)
    {
        // Everything a branch might need is gathered once up front: settings, navigation state,
        // tracker, the ad view of the destination and the current position fix.
        Destination dest = this.item;
        AppSettings settings = AppSettings.getInstance();
        NavigationState navState = AppContext.getInstance().navigationState;
        EventTracker eventNotifier = AppContext.getInstance().tracker;
        int locale = settings.locale;
        // Null when the destination is a plain `Destination`, and then the tracking id passed to
        // every `track` call is null as well.
        AdDestination detailedDest = dest instanceof AdDestination ? (AdDestination) dest : null ;
        String aTrk = detailedDest != null ? detailedDest.trackingId : null ;
        PositionFix posFix = AppContext.getInstance().positionManager.getPosition() ;
        int lErrorCode = aData instanceof Integer ? (Integer) aData : -1;

        switch (eventType) 
        {
            // Event 2402 is what `requestDetails` schedules. Once the owner is cancelled, nothing
            // is tracked and no message is posted.
            case 2402:
                if (!owner.cancelled) 
                {
                    eventNotifier.track( (short) 0, null, aTrk, posFix );

                    if (null != uiHandler) 
                    {
                        // `obtainMessage` binds the message to `uiHandler`, so the same event type
                        // reaches that handler's `handleMessage` on its own thread.
                        Message msg = uiHandler.obtainMessage();
                        msg.what = eventType;
                        uiHandler.sendMessage( msg );
                    }
                }
                break;

            case 2403:
            {
                // Track dest selection (advertisement package)
                switch (detailedDest.actionType) 
                {
                    // Action 0 shows the destination's details. The content is chosen in three
                    // ways: a text placeholder when there is no content, a loading placeholder
                    // plus an image request when only an "image" property exists, or else the
                    // already loaded detail image.
                    case 0:
                        // track the destination info request
                        if (!detailedDest.hasContent()) 
                        {
                            Bitmap lClipBitmap = Bitmap.createBitmap( Dimensions.values[61], Dimensions.values[62], Bitmap.Config.ARGB_8888 );
                            Canvas lClipCanvas = new Canvas(lClipBitmap);
                            lClipCanvas.drawText(TextUtil.getText(1030), 10, 10, new Paint());
                            RecyclableBitmap placeholder = new RecyclableBitmap(lClipBitmap);
                            detailedDest.content = new ImageContent(placeholder);
                        }
                        else if (null == detailedDest.detailImage && detailedDest.hasProperty("image")) 
                        {
                            int imageSize = Dimensions.values[56];
                            // Image kind 0 is requested at the size `Dimensions.values[56]`. The
                            // new handler is the listener, so the loaded image goes through
                            // `onRequestFinished` to the open info screen and replaces the
                            // placeholder there.
                            BillingHelper.requestImage( aTrk, 0, imageSize, new ActionHandler( owner, detailedDest, uiHandler ));
                            ImageSource placeholder = createPlaceholderImage();
                            detailedDest.content = new ImageContent(placeholder);
                        }
                        else 
                        {
                            ImageSource image = detailedDest.detailImage;
                            detailedDest.content = new ImageContent(image);
                        }

                        // A pending action id is read once and reset to -1, so this step is
                        // skipped on later selections of the same destination.
                        if (detailedDest.actionId != -1) 
                        {
                            int intent = detailedDest.actionId;
                            detailedDest.actionId = -1;
                        }

                        if (detailedDest.hasContent()) 
                        {
                            eventNotifier.track( (short) 1, null, aTrk, posFix );
                        }

                        // The info screen is opened at once in every case of action 0, even while
                        // the image is still loading.
                        RouteController.openDestinationInfo( detailedDest );
                        break;                  

                    case 1: 
                    {
                        // Action 1 views `actionData` as an address. It is tracked with the raw
                        // address before any scheme is added.
                        eventNotifier.track( (short) 10, detailedDest.actionData, aTrk, posFix );
                        final String browserPrefix = "http://";
                        final String marketPrefix = "market://";
                        final String secureBrowserPrefix = "https://";

                        // `currentActivity` is the context used to start the viewer, so it must be
                        // non-null here.
                        Context context = RouteController.currentActivity;
                        String url = detailedDest.actionData;
                        // Addresses without a known scheme are opened as web pages
                        Uri uri = Uri.parse( !url.startsWith( browserPrefix ) 
                                && !url.startsWith( secureBrowserPrefix )
                                && !url.startsWith( marketPrefix ) ? browserPrefix + url : url );
                        Intent viewerActivityIntent = new Intent( Intent.ACTION_VIEW, uri );
                        // Android resolves `ACTION_VIEW` to whichever app handles the scheme. If
                        // no app handles it, `startActivity` throws `ActivityNotFoundException`.
                        context.startActivity( viewerActivityIntent );
                    }
                    break;
                    case 2:
                        // Blank data counts as no data. For example, "  " becomes null and opens
                        // the shop front, while "abc" opens the product screen with category id
                        // "abc".
                        detailedDest.actionData = detailedDest.actionData != null && detailedDest.actionData.trim().length() > 0 ? detailedDest.actionData : null;
                        eventNotifier.track( (short) 12, detailedDest.actionData, aTrk, posFix );

                        String shopNext = detailedDest.actionData;

                        // The billing state is reset before either shop screen starts.
                        BillingManager.getInstance().reset();                        
                        Intent result;
                        if ( shopNext == null )
                        {
                        	result = IntentReceivers.startActivityWithReceivers( RouteController.currentActivity, ShopActivity.class );
                        }
                        else 
                        {
                        	result = IntentReceivers.startActivityWithReceivers( RouteController.currentActivity, ShopProductActivity.class );
                            ShopProductActivity.putCategoryId( result, shopNext );
                        }
                        // Request code 0 is used for every activity this handler starts.
                        RouteController.currentActivity.startActivityForResult( result, 0 );
                        break;
                    // Action 3 is only tracked, with its data. Nothing else happens.
                    case 3:
                        eventNotifier.track( (short) 13, detailedDest.actionData, aTrk, posFix );
                        break;

                    // Actions 4 and 5 both open `FindGeneralActivity` and differ only in tracking
                    // type, behaviour value (6 or 4) and activity context (2 or 3).
                    case 4: 
                    {
                        eventNotifier.track( (short) 14, null, aTrk, posFix );

                        Intent intent = IntentReceivers.startActivityWithReceivers( RouteController.currentActivity, FindGeneralActivity.class ); 
                        BaseActivity.setActivityBehaviour( intent, 6 );
                        IntentReceivers.setActivityContext( intent, 2 );
                        RouteController.currentActivity.startActivityForResult( intent, 0 );
                    }
                    break;

                    case 5: 
                    {
                        eventNotifier.track( (short) 15, null, aTrk, posFix );

                        Intent intent = IntentReceivers.startActivityWithReceivers( RouteController.currentActivity, FindGeneralActivity.class );
                        BaseActivity.setActivityBehaviour( intent, 4 );
                        IntentReceivers.setActivityContext( intent, 3 );
                        RouteController.currentActivity.startActivityForResult( intent, 0 );
                    }
                    break;

                    // Action 6 opens `FindPlacesActivity` with no extra values on the intent.
                    case 6: 
                    {
                        eventNotifier.track( (short) 16, null, aTrk, posFix );

                        Intent intent = IntentReceivers.startActivityWithReceivers( RouteController.currentActivity, FindPlacesActivity.class );
                        RouteController.currentActivity.startActivityForResult( intent, 0 );
                    }
                    break;

                    default:
                        // No op
                }
                break;
            }
                                
            case 2408:
            {
                // Event 2408 shows the linked destination. The request below uses this
                // destination's tracking id, not the linked one's.
                eventNotifier.track( (short) 6, null, aTrk, posFix );

                // While the linked destination has no extra image, image kind 1 is requested and a
                // loading placeholder is shown. Otherwise the extra image already held is shown
                // directly.
                if (detailedDest.linkedDestination.extraImage == null) 
                {
                    int imageSize = Dimensions.values[56];
                    BillingHelper.requestImage( aTrk, 1, imageSize, new ActionHandler( owner, detailedDest, uiHandler ));

                    AdDestination linked = detailedDest.linkedDestination;
                    ImageSource placeholder = createPlaceholderImage();
                    linked.content = new ImageContent( placeholder );
                } 
                else 
                {
                    ImageSource image = detailedDest.linkedDestination.extraImage;
                    detailedDest.linkedDestination.content = new ImageContent(image);
                }                        

                // The info screen is opened for the linked destination, not for this one.
                RouteController.openDestinationInfo( detailedDest.linkedDestination );
            }
            break;

            case 2410:
            {
                // aData must be a String here. The new destination takes the current destination's
                // location and origin 7.
                Destination namedDest = new NamedDestination( (String)aData, dest.position );
                namedDest.origin = 7;

                RouteController.openDestinationInfo( namedDest );
            }
            break;                    
        }
    }

    /**
     * Creates the placeholder image shown while an image is loading.
     */
    private static ImageSource createPlaceholderImage()
    {
        // Same size as the no-content placeholder in action 0, but drawn with text 1020. It is
        // wrapped as a `RecyclableBitmap` so its owner can free it later.
        Bitmap lClipBitmap = Bitmap.createBitmap( Dimensions.values[61], Dimensions.values[62], Bitmap.Config.ARGB_8888 );
        new Canvas( lClipBitmap ).drawText( TextUtil.getText(1020), 10, 10, new Paint() );
        return new RecyclableBitmap( lClipBitmap );
    }

    /**
     * Schedules the view event for the destination, once.
     */
    public final void requestDetails( AdDestination d ) 
    {
        // The flag is set before scheduling, so a second call for the same destination does
        // nothing. After `AdDestination.requestDelay` the scheduler delivers event 2402 to a new
        // handler bound to `d`.
        if (!d.detailsRequested) 
        {
            d.detailsRequested = true;
            AppContext.getInstance().scheduler.schedule( AdDestination.requestDelay, (short) 2402, new ActionHandler( owner, d, uiHandler ));
        }
    }

    @Override
    public final void onRequestStatus(BillingHelper request, int code, byte status, Object data)
    {
        // The status and data go to `AppContext.showError`, just as in `RouteController`.
        AppContext.getInstance().showError(status, data);
    }

    @Override
    /* Forward the request result to the destination info screen */
    public final void onRequestFinished(BillingHelper request, int code, Object data)
    {            
        // The result travels as message type 2 with the data in `obj`. `dispatchMessage` runs the
        // info screen handler on the current thread instead of queueing. With no info screen
        // handler registered, the result is dropped.
        Message msg = Message.obtain();
        msg.what = 2;                
        msg.obj = data;

        if (DestinationInfoActivity.currentHandler != null){
            DestinationInfoActivity.currentHandler.dispatchMessage(msg);
        }
    }

}
