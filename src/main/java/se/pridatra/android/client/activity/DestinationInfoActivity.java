/*
 * Shows the details of one Destination and fetches what it lacks. The destination comes from a
 * serialized intent extra tagged with its concrete type, or from the favourite store when started
 * with the show-destination action. onCreate and onResume work out which parts are missing (image,
 * address, routes, weather) and ask for them in one BillingHelper request with this activity as
 * listener. Replies arrive in onRequestFinished, which stores strings or a weather bitmap in
 * fields and posts UPDATE_VIEW to uiHandler. The handler rebuilds the whole inner layout through
 * showDestination, which walks the destination's section names in order. The static
 * destinationType and infoMode are shared by every instance and outlive it.
 */
package se.pridatra.android.client.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.briroto.android.lite.GBrirotoLite;
import com.briroto.android.lite.GListenerLite;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.android.client.Application;
import se.pridatra.android.client.DetourController;
import se.pridatra.android.client.util.ColorUtil;
import se.pridatra.android.client.util.DestinationRequest;
import se.pridatra.android.client.util.IntentReceivers;
import se.pridatra.android.client.util.NameFormatter;
import se.pridatra.android.client.util.ObjectRegistry;
import se.pridatra.android.client.util.RecyclableBitmap;
import se.pridatra.android.client.widget.BottomBarButton;
import se.pridatra.sound.AppContext;
import se.pridatra.sound.AppSettings;
import se.pridatra.sound.NavigationState;
import se.pridatra.sound.logging.Logger;
import se.pridatra.route.Address;
import se.pridatra.route.AlertMessage;
import se.pridatra.sound.route.CurrentLocation;
import se.pridatra.sound.route.FavouriteStore;
import se.pridatra.route.Destination;
import se.pridatra.route.ExtraInfo;
import se.pridatra.route.GeoPoint;
import se.pridatra.route.ItemList;
import se.pridatra.sound.route.ObjectHolder;
import se.pridatra.route.PositionFix;
import se.pridatra.route.ReviewRating;
import se.pridatra.sound.route.SearchResult;
import se.pridatra.sound.route.plan.Route;
import se.pridatra.sound.route.traffic.Disruption;
import se.pridatra.sound.request.BillingHelper;
import se.pridatra.sound.billing.PurchaseController;
import se.pridatra.sound.request.RequestListener;
import se.pridatra.map.TextUtil;
import se.pridatra.map.Tokenizer;

/**
 * A general-purpose UI for viewing information on a {@link Destination} object.
 * <p>
 * This activity expects an intent with an extra "se.pridatra.android.client.destination", which
 * is the Destination to show information about, or a "FavId" extra when started with the
 * show-destination action.
 */
public class DestinationInfoActivity extends BaseActivity implements GListenerLite, RequestListener
{
	// ************************************************************************
	// *** Constants. ***
	public static Handler currentHandler;
	///
	private static int destinationType = 0;
	///
	private static int infoMode = 0;
	///
	private static final String SAVE_DIALOG_STATE_KEY       = "SaveDialogIsUp";
	/**
	 * Bundle keys under which onSaveInstanceState stores whether the save dialog was up and its
	 * text; onCreate reads both back to show the dialog again after recreation.
	 */
	private static final String SAVE_DIALOG_MESSAGE_KEY     = "SaveDialogMessage";
	/** Activity extra key. */
	public static String handlerKey = "destinationInfo.handler";


	// ************************************************************************
	// *** Member variables. ***
	private boolean retainedState;
	//
	private boolean addressPending; // the address has been requested
	/**
	 * Set together with routeInfoPending in onCreate; cleared by a type-4 reply in
	 * onRequestFinished, by a null (timed-out) reply, or by any status report for the current
	 * request.
	 */
	boolean routeLoadPending; // any route details requested?
	/**
	 * Cleared by a type-5 reply, by the timeout path in onRequestFinished, or by onRequestStatus.
	 */
	boolean routeInfoPending; // any route info details requested?

	/// Pending info request for the destination
	private BillingHelper mapRenderer;
	/// Dialog restored after a configuration change
	AlertDialog saveDialog;
	/**
	 * Message of the save dialog, set from the "SaveDialogMessage" extra of a child result and
	 * written to the bundle so the dialog can be rebuilt with the same text.
	 */
	private String saveDialogMessage;
	/**
	 * Spinner shown while a share request runs; dismissed by the type-24 reply, by any
	 * onRequestStatus call, or in onStop, and set to null each time so it is never dismissed
	 * twice.
	 */
	private ProgressDialog progressDialog;
	///
	AppSettings settings;
	///
	public Object currentTarget;
	/// The destination shown
	Destination destination;
	/** 0 = driving, 1 = walking, 2 = public transport */
	int routeMode = 0;
	/**
	 * Time in milliseconds at which weatherImage was decoded. It starts at 0, so the one-hour age
	 * test in onCreate is true on every fresh instance: now is far beyond 0 + 3,600,000.
	 */
	private long imageTimestamp;
	/**
	 * imagePosition is where the weather image was fetched for; if the destination is more than
	 * 5000 away (as measured by GeoPoint.distanceTo), the image is dropped and fetched again.
	 */
	private GeoPoint imagePosition, routePosition;
	/**
	 * Decoded from the bytes of a type-7 reply; when non-null the weather section shows it as a
	 * clickable row, and it suppresses a new automatic weather request.
	 */
	private Bitmap weatherImage;
	/**
	 * Filled from a type-4 reply (info[2] to info[4]); routeSummary is the text the drive button
	 * shows. Setting a new start position nulls the summary and detail.
	 */
	String
		routeSummary = null,
		routeDetail = null,
		routeExtra = null;
	/**
	 * Count from info[5] of a type-4 reply.
	 */
	int
		routeCount = 0;
	/**
	 * Filled from a type-5 reply; addressSummary is the text the walk button shows.
	 */
	String
		addressSummary = null,
		addressDetail = null,
		addressExtra = null;
	/**
	 * Count from info[5] of a type-5 reply.
	 */
	private int
		addressCount = 0;
	/** Is the save dialog showing? */
	boolean saveDialogShown = false;
	/** Cleared by the "noShare" section. */
	private boolean shareEnabled = true;
	/** Set when paused with a destination, so that onResume refreshes the view. */
	private boolean resumePending = false;

	// ************************************************************************
	// *** Static methods. ***
	/**
	 * Add the given destination as an extra to the given intent. 
	 * @param intent the intent to put the extra on
	 * @param destination A {@link Destination}.
	 */
	public static void putDestinationExtra(Intent intent, Destination destination)
	{
		// If serialization throws, the type extra below is never written, so loadDestination falls
		// back to the static destinationType.
		try
		{
			IntentReceivers.putSerialized(intent, "se.pridatra.android.client.destination", destination);
			// Exact class comparison, not instanceof. A subclass of these four types matches no
			// branch and leaves destinationType at whatever the previous call set. The type is also
			// stored on the intent, which loadDestination reads to pick the class to deserialize.
			if (destination.getClass() == AlertMessage.class) // caution: we do not use 'instanceof' here!
				destinationType = 1;
			else if (	destination.getClass() == SearchResult.class	)
				destinationType = 2;
			else if (	destination.getClass() == Destination.class	)
				destinationType = 0;
			else if (	destination.getClass() == CurrentLocation.class	)
				destinationType = 3;
			// loadDestination reads this value to choose the class to deserialize. Because
			// destinationType is static, an intent built without this extra inherits whatever type
			// was last stored here.
			intent.putExtra("se.pridatra.android.client.destinationType", destinationType);
		}
		catch (IOException e)
		{
			Logger.debugLog.log("Failed to put Destination in intent", e);
		}
	}


	// ************************************************************************
	// *** Overrides. ***

	@Override
	protected void onSaveInstanceState(Bundle outInstanceState)
	{
		// The flag is written to the bundle before it is cleared below, so a dialog that was up is
		// stored as showing and rebuilt by onCreate.
		super.onSaveInstanceState(outInstanceState);
		outInstanceState.putBoolean(SAVE_DIALOG_STATE_KEY, saveDialogShown);
		outInstanceState.putString(SAVE_DIALOG_MESSAGE_KEY, saveDialogMessage);
		// Dismissing here keeps the dialog window from outliving the activity that is about to be
		// destroyed; the new instance creates its own.
		if (saveDialog != null)
		{
			saveDialog.dismiss();
			saveDialogShown = false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Everything below runs only when ensureInitialized returns true; otherwise no content
		// view is set and no destination is loaded.
		if(ensureInitialized()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			settings = AppSettings.getInstance();
			// Registers for briroto events, which arrive in eventsOccurred; onDestroy removes the
			// listener only when the initialized flag is set.
			if (AppContext.getInstance().briroto != null) AppContext.getInstance().briroto.addListener(this);

			setContentView(R.layout.activity_destination_info);

			// Check if the activity was started with a specific mode.
			Bundle extras = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
			// Saved state takes priority over the intent. A missing key yields -1, which leaves
			// the static infoMode at its previous value, and addFooter reads that value.
			int mode = extras.getInt("DestinationInfoMode", -1);
			if (mode >= 0) infoMode = mode;

			// load destination
			if ("se.pridatra.android.client.intent.action.SHOW.DESTINATION".equals(getIntent().getAction()))
				{
				try
				{
					// A missing "FavId" gives 0. Any exception from the lookup, such as an id that
					// is not in the store, shows a toast and closes the activity.
					int favId = getIntent().getIntExtra("FavId", 0);
					FavouriteStore store = PurchaseController.getFavouriteStore();
					int id = store.findIndexById(favId);
					destination = store.get(id);
					// The favourite is handled as a plain Destination, so the type check in
					// addImages and a later putDestinationExtra do not keep a value from an
					// earlier destination.
					destinationType = 0;
				}
				catch (Exception e)
				{
					// The favourite is not in the store
					Toast.makeText(this, R.string.INFO_DESTINATION_HAS_BEEN_DELETED, Toast.LENGTH_SHORT).show();
					// finish only schedules the close; onCreate carries on with destination still
					// null and ends in the "No destination found" branch below.
					finish();
				}
				}
			else
				destination = loadDestination();

			if (destination != null)
			{
				// now drives the age test: 1000*60*60 = 3,600,000 ms, so weather data older than
				// one hour, or fetched for a point more than 5000 away, is discarded.
				long now = System.currentTimeMillis();
				// Non-null only for an AlertMessage; it decides getPic.
				AlertMessage alert = ((destination instanceof AlertMessage) ? (AlertMessage) destination : null);
				//
				GeoPoint
					pos = destination.position;
				NavigationState
					navigation = AppContext.getInstance().navigationState;
				// meters is -1 when the destination has no valid position, which keeps getRoutes
				// false. A destination at distance 1 also gives no route request, because the test
				// is meters > 1.
				int
					meters = (pos == null || ! pos.isValid()) ? -1 : (int) AppContext.getInstance().positionManager.getPosition().distanceTo(pos);
				//
				if (( now > imageTimestamp+1000*60*60 ) || ( imagePosition != null && pos != null && pos.isValid() && imagePosition.distanceTo(pos) > 5000 ))
					{
					// Our data is too old to use!
					weatherImage = null;
					imagePosition = null;
					}
				if (( routePosition != null && pos != null && pos.isValid() ))
					{
					routePosition.distanceTo(pos);
					}
				// An image holder that is no longer valid is dropped, so getImage becomes true and
				// the image is requested again.
				if ((destination.image != null) && ( ! destination.image.isValid() ))
					{
					Logger.debugLog.log("Reset destination image");
					destination.image = null; // Ghost Image
					}
				// mark the destination as loaded and tell the controller
				if (!destination.loaded)
					{
					// The controller is told only the first time a destination is marked loaded;
					// onResume sets the flag without calling update.
					destination.loaded = true;
					PurchaseController.getInstance().update(false, false);
					}
				// Both flags are raised before the request, so the replies of type 4 and 5 can
				// each clear their own flag.
				routeLoadPending = routeInfoPending = true;
				// Each flag asks for one part of a single combined request. Image and weather are
				// skipped while settings.isAbroadMode(). A request is created only while mapRenderer is
				// null, so at most one is outstanding from here.
				boolean
					getImage   = ((destination.imageId != 0) && (destination.image == null) && !settings.isAbroadMode()),
					getPic     = ((alert != null) && (alert.resolvedId != 0)),
					getResult  = ((destination instanceof SearchResult) && (destination.resolvedId != 0)),
					getAddr    = ((destination.address == null) && (pos != null && pos.isValid()) && destination.hasSection("address")),
					getRoutes  = (AppContext.getInstance().positionManager.isFixed() && meters > 1 && ! navigation.isNavigating() && destination.hasSection("routeButtons")),
					getWeather = ((pos != null && pos.isValid()) && (weatherImage == null) && destination.hasSection("weather") && ! settings.isAbroadMode());
				//
				if ( ( getImage || getPic || getResult || getAddr || getRoutes || getWeather ) && mapRenderer == null )
					{
					// Need to get some additional info
					addressPending = getAddr;
					//
					PositionFix
						pf = AppContext.getInstance().positionManager.isFixed() ? AppContext.getInstance().positionManager.getPosition() : null;
					// dWidth is the display width in pixels, passed both as the map width and as a
					// second size argument. txtHeight is the default text size of a throwaway
					// TextView, in pixels.
					int
						dWidth = getWindowManager().getDefaultDisplay().getWidth(),
						txtHeight = (int) (new TextView(this)).getTextSize();

					// The position fix is passed only when routes are wanted. The address-lookup
					// flag is true for any positioned destination without an address, whatever its
					// sections. Replies come back through the RequestListener methods
					// onRequestFinished and onRequestStatus.
					mapRenderer = BillingHelper.create(
						destination, dWidth,
						getRoutes ? pf : null,
						settings.mapStyle, getPic, getResult,
						(destination.position != null && destination.address == null),
						getWeather,
						dWidth, txtHeight, ColorUtil.toPaintColor(getResources().getColor(R.color.COL_FG)),
						ColorUtil.toPaintColor(getResources().getColor(R.color.COL_DESTINFO_IMAGE_OUTLINE)),
						settings.mapType, this);
					}
				// Consume the destination note
				if (destination.noteHeader != null || destination.noteText != null)
				{
					// Header and text are nulled once read, so the note shows once per destination
					// object. Example: header "A" and text "B" give the formatted header, then
					// ":\n\n", then "B"; with only one of them, no separator is added.
					StringBuffer s = new StringBuffer();
					if (destination.noteHeader != null)
					{
						s.append(TextUtil.formatMessage(471, destination.noteHeader));
						if (destination.noteText != null) s.append(":\n\n");
						destination.noteHeader = null;
					}
					if (destination.noteText != null)
					{
						s.append(destination.noteText);
						destination.noteText = null;
					}
					// A one-button dialog with no action on OK.
					createDialog(getString(R.string.GENERAL_INFORMATION), s.toString(), R.string.BUTTON_OK, null).show();
				}
				// update screen
				showDestination(destination);
			}
			else{
				Logger.debugLog.log("No destination found!");
			}

			// The retained object is a Boolean returned by onRetainNonConfigurationInstance; with
			// no retained instance the value is false.
			retainedState = (getLastNonConfigurationInstance() == null ? false: (Boolean)getLastNonConfigurationInstance());
			if(savedInstanceState != null) {
				// Test if we are waiting for position
				if(savedInstanceState.getBoolean("waitingForPos")) {
					// If the saved state says a wait for position was in progress, the wait is
					// restarted for this destination with the saved pedestrian flag.
					DetourController.getInstance().waitForPosition(this, destination,
							savedInstanceState.getBoolean("waitingPedestrian"), 0);
				}
				// The save dialog is rebuilt with its stored message, and its OK button clears the
				// flag again, as in showSaveMessage.
				saveDialogShown = savedInstanceState.getBoolean(SAVE_DIALOG_STATE_KEY);
				if (saveDialogShown)
				{
					saveDialogMessage = savedInstanceState.getString(SAVE_DIALOG_MESSAGE_KEY);
					String message = saveDialogMessage;
					saveDialogShown = true;
					saveDialog = createDialog(
							getString(R.string.GENERAL_INFORMATION),
							message,
							R.string.BUTTON_OK,
							new Runnable() { public void run() { saveDialogShown = false; } } );
					saveDialog.show();
				}
			}
		}
	}


	@Override
	protected void onStart()
	{
		// One Flurry event is logged per start, so a return from a child activity counts again.
		super.onStart();
		// Make flurry log
		FlurryAgent.logEvent("Display destination details");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// isFinishing covers the case where onCreate already called finish after a missing
		// favourite.
		if (!isFinishing() && ensureInitialized()) {
			// Other code can post to this activity through the static handler while it is in the
			// foreground; onPause sets it back to null.
			currentHandler = uiHandler;
			// Always update when user is returning to Activity
			if (resumePending) {
				// resumePending is set in onPause only when destination is non-null, so
				// destination can be read here. This refresh does not run on the first resume
				// after onCreate.
				long now = System.currentTimeMillis();
				AlertMessage alert = ((destination instanceof AlertMessage) ? (AlertMessage) destination : null);
				GeoPoint pos = destination.position;
				if ((now > imageTimestamp + 1000 * 60 * 60) || ( imagePosition != null && pos != null && imagePosition.distanceTo(pos) > 5000 )) {
					// Our data is too old to use! Dropping the request that brought the image lets
					// a new one fetch it again.
					if (weatherImage != null)
						mapRenderer = null;
					// weatherImage and imagePosition are cleared together, so the next weather
					// check asks for a new image.
					weatherImage = null;
					imagePosition = null;
				}
				if (routePosition != null && pos != null) {
					routePosition.distanceTo(pos);
				}
				if ((destination.image != null) && ( ! destination.image.isValid() )) {
					Logger.debugLog.log("Reset destination image");
					destination.image = null; // Ghost Image
				}
				// Unlike onCreate, marking the destination loaded here does not notify the
				// controller.
				if (!destination.loaded) {
					destination.loaded = true;
				}
				// These flags test only pos != null, not pos.isValid(), and there is no route
				// flag: the position fix is passed whenever one exists.
				boolean
					getImage   = ((destination.imageId != 0) && (destination.image == null) && !settings.isAbroadMode()),
					getPic     = ((alert != null) && (alert.resolvedId != 0)),
					getResult  = ((destination instanceof SearchResult) && (destination.resolvedId != 0)),
					getAddr    = ((destination.address == null) && (pos != null) && destination.hasSection("address")),
					getWeather = ((pos != null) && (weatherImage == null) && destination.hasSection("weather") && !settings.isAbroadMode());
				// A new request is made only when none is held. mapRenderer stays set until a
				// status report, a timed-out reply, or the weather age check above clears it.
				if (mapRenderer == null) {
					// Need to get some additional info
					addressPending = getAddr;
					PositionFix pf = AppContext.getInstance().positionManager.isFixed() ? AppContext.getInstance().positionManager.getPosition() : null;
					final int dWidth = getWindowManager().getDefaultDisplay().getWidth();
					int txtHeight = (int) (new TextView(this)).getTextSize();
					mapRenderer = BillingHelper.create(destination, dWidth,
							pf, settings.mapStyle, getPic, getResult,
							(destination.position != null && destination.address == null),
							getWeather, dWidth, txtHeight,
							ColorUtil.toPaintColor(getResources().getColor(R.color.COL_FG)), ColorUtil.toPaintColor(getResources()
							.getColor(R.color.COL_DESTINFO_IMAGE_OUTLINE)),
							settings.mapType, this);
				}
				// Rebuilds the view even when no request was made, so changes made by a child
				// activity show up.
				showDestination(destination);
			}
			else if(Logger.debugLog != null) {
				Logger.debugLog.log("No destination found!");
			}
		}
	}

	@Override
    public void onConfigurationChanged(Configuration orientation) {
		// Re-selects the button that matches routeMode, with drive as the default. findViewById
		// returns null when the route buttons were never added, for example when an active route
		// shows only the add-stop button.
		super.onConfigurationChanged(orientation);
		// Re-select the route mode button after the new view has been drawn.
		BottomBarButton button = (BottomBarButton) findViewById(R.id.driveButton);
		if(routeMode == 1) {
			button = (BottomBarButton) findViewById(R.id.walkButton);
		} 
		else if(routeMode == 2) {
			button = (BottomBarButton) findViewById(R.id.publicTransportButton);
		}
		if(button != null) {
			button.setChecked(true);
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() { return retainedState; }

	@Override
	protected void onPause() {
		super.onPause();
		// No other code can post to this activity through the static handler while it is paused.
		currentHandler = null;
		if (destination != null) {
			// Once set the flag stays true, so every later resume rebuilds the view.
			resumePending = true;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The spinner is closed so its window does not outlive the visible activity; a share reply
		// arriving later finds progressDialog null.
		if(progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		// Pairs with the waitForPosition calls made in onCreate and by the route buttons.
		DetourController.getInstance().unregister(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The initialized flag guards removal, matching the registration that only happens after
		// ensureInitialized in onCreate.
		if (initialized && AppContext.getInstance().briroto != null) AppContext.getInstance().briroto.removeListener(this);
	}

	/**
	 * The class to deserialize comes from the type putDestinationExtra stored on the intent, or
	 * the static destinationType when the intent has none.
	 * An IOException or an unmatched type returns null, which onCreate logs.
	 */
	private Destination loadDestination() {
		// Type tags follow putDestinationExtra: 1 AlertMessage, 2 SearchResult, 0 Destination, 3
		// CurrentLocation. Any other value, or an IOException, returns null.
		Destination dest = null;
		// Also updates the static field, which addImages later checks for type 3.
		destinationType = getIntent().getIntExtra("se.pridatra.android.client.destinationType", destinationType);

		try {
			if(destinationType == 1) {
				dest = (Destination) IntentReceivers.getSerialized(getIntent(), "se.pridatra.android.client.destination", AlertMessage.class);
			} else if(	destinationType == 2	) { 
				dest = (Destination) IntentReceivers.getSerialized(getIntent(), "se.pridatra.android.client.destination", SearchResult.class);
			} else if(	destinationType == 0	) {
				dest = (Destination) IntentReceivers.getSerialized(getIntent(), "se.pridatra.android.client.destination", Destination.class);
			} else if(	destinationType == 3	) {
				dest = (Destination) IntentReceivers.getSerialized(getIntent(), "se.pridatra.android.client.destination", CurrentLocation.class);
			}

		} catch (IOException e) {
			// Ignore
		}
		return dest;
	}

	/**
	 * Clears and rebuilds the inner layout from scratch. It is called from onCreate, from onResume
	 * and for each UPDATE_VIEW, so each reply redraws every section.
	 */
	private void showDestination(final Destination dest)
	{
		GeoPoint position = dest.position;
		Address address = dest.address;
		// What the user is viewing, which a late reply (a geocoded position) refreshes.
		currentTarget = dest;

		((LinearLayout) findViewById(R.id.destinationInfoInnerLayout)).removeAllViews();
		// The title comes from the current name, so a name changed by a child activity appears on
		// the next rebuild.
		setTitle(dest.getName());
		// Tell where the destination came from
		if (dest.origin != 4)
		{
			// Origin 4 shows no toast; 6 and 5 each show their own toast; any other origin shows
			// none. The toast repeats on each rebuild.
			if (dest.origin == 6)
				showToast(getString(R.string.FAVOURITES_RECEIVED_DESTINATION));
			else if (dest.origin == 5)
				showToast(getString(R.string.FAVOURITES_OLD_SEARCH_RESULT));
		}

			// Layout order follows the section order in the destination. Unknown names add
			// nothing, and "foote" and "foo" are treated as "footer".
			Vector<String> sections = dest.getSections();
			int sectionLength = sections.size();
			// layout from the destination object
			for (int i = 0; i < sectionLength; i++)	{
				String location = sections.get(i);
				Logger.debugLog.log("Destination Info Layout: " + location);
				if (location.equals("foote") || location.equals("foo")) location = "footer";
					// Route buttons need a valid position; without one, this section adds nothing,
					// including its category and review rows.
					if (location.equals("routeButtons") && position != null && position.isValid()) {
						addRouteButtons();
						// The category row is added only for an AlertMessage whose label is not
						// blank after trimming.
						if (!sections.contains("noTopIcon") && dest != null) 
							{
							LinearLayout layout2 = (LinearLayout) findViewById(R.id.destinationInfoInnerLayout);
							final LayoutInflater categoryAndRatingFactory =  getLayoutInflater();
							LinearLayout ratingView = (LinearLayout) categoryAndRatingFactory.inflate(R.layout.composite_destination_info_category_and_rating, layout2, false);
							if (dest instanceof AlertMessage) {
								String label = ((AlertMessage)dest).getLabel(); 
								TextView categoryTV = ((TextView)ratingView.findViewById(R.id.text1));
								categoryTV.setText(label);
								if(label!=null && ! label.trim().equals("")) {
									categoryTV.setVisibility(View.VISIBLE);
									layout2.addView(ratingView);
								}
							}
							}
						// The category row uses the same layout, so if it was added its rating bar
						// is reused; otherwise a new copy of that layout is inflated just for the
						// rating.
						if (sections.contains("review")) {
							ReviewRating review = dest.getReview(); 
							if (review!=null) { 						
								LinearLayout layout2 = (LinearLayout) findViewById(R.id.destinationInfoInnerLayout);
								RatingBar ratingBar = (RatingBar)layout2.findViewById(R.id.ratingBar);
								TextView nrOfReviewsVew = (TextView) layout2.findViewById(R.id.nrOfReviews);
								if (ratingBar==null) {
									final LayoutInflater categoryAndRatingFactory =  getLayoutInflater();
									LinearLayout ratingView = (LinearLayout) categoryAndRatingFactory.inflate(
											R.layout.composite_destination_info_category_and_rating, layout2, false);
									layout2.addView(ratingView);
									ratingBar = (RatingBar)ratingView.findViewById(R.id.ratingBar);
									nrOfReviewsVew = (TextView) ratingView.findViewById(R.id.nrOfReviews);
								}
								// The bar shows getStars() stars filled to getRating(), and
								// getText() is shown beside it.
								ratingBar.setNumStars(review.getStars());
								ratingBar.setRating(review.getRating());
								ratingBar.setVisibility(View.VISIBLE);
								nrOfReviewsVew.setText(review.getText());
								nrOfReviewsVew.setVisibility(View.VISIBLE);
						}

					}
					} else if (location.equals("image")) {
						addImages(dest);
					} else if (location.equals("info")) {
						addInfo(dest);
					} else if (location.equals("address")) {
					// Shows the formatted address if known. While addressPending is set, it shows
					// a waiting text ending in "..."; otherwise it shows a fixed text.
					String addressString = (address != null ? address.getFormatted() : (addressPending) ? 
							TextUtil.getText(325) + "..." : TextUtil.getText(443));
					final LayoutInflater addressViewFactory =  getLayoutInflater();
					LinearLayout layout2 = (LinearLayout) findViewById(R.id.destinationInfoInnerLayout);
					addSeparator();
					LinearLayout addressButton = (LinearLayout) addressViewFactory.inflate(R.layout.composite_destination_info_address, layout2, false);
					layout2.addView(addressButton);
					// The row opens the map only for a valid position when the intent lacks a true
					// "disableMap" extra; otherwise its arrow is hidden and it is not clickable.
					if (position != null && position.isValid() && !getIntent().getBooleanExtra("disableMap", false)) {
						addressButton.setClickable(true);
						addressButton.setFocusable(true);
						addressButton.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								showOnMap();
							}
						});
					}
					else
						addressButton.findViewById(R.id.arrow1).setVisibility(View.INVISIBLE);
					((TextView) addressButton.findViewById(R.id.addressTextView)).setText(addressString);
				} else if (location.equals("weather")) {
					LinearLayout layout2 = (LinearLayout) findViewById(R.id.destinationInfoInnerLayout);
					// With a fetched image, the row opens the forecast for the destination's lat
					// and lon. Without one, a button is shown only in abroad mode, because
					// getWeather skips the automatic request then.
					if (!(dest.position ==  null)) {
						// With a fetched image, the row opens the forecast. Without one, a button
						// is offered only while settings.isAbroadMode(), because getWeather skips the
						// automatic request in that state.
						if (weatherImage != null) {
							{ // header here
								addHeader(layout2, R.string.WEATHER_WEATHER);
							}
							LinearLayout weatherButton = new LinearLayout(this);
							layout2.addView(weatherButton);
							ImageView	weatherImageView = new ImageView(this);
							weatherImageView.setImageBitmap(weatherImage);
							LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							layoutParams.weight = 1;
							weatherImageView.setLayoutParams(layoutParams);
							weatherButton.setBackgroundResource(R.drawable.destination_info_address_button_background);
							weatherButton.addView(weatherImageView);
							weatherButton.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									Intent i = new Intent(DestinationInfoActivity.this, ShowWeatherActivity.class);
									i.putExtra("position", new float[] {dest.position.lat, dest.position.lon});
									startActivity(i);
								}
							});
							// The "more" arrow is inflated with no parent and gets frame layout
							// params, centred vertically.
							ImageView weatherMoreImageView = (ImageView)	getLayoutInflater().inflate(R.layout.composite_destination_info_more_button, null);
							weatherMoreImageView.setLayoutParams(new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.FILL_PARENT, Gravity.CENTER_VERTICAL));
							// Right padding of 8 dp, converted to pixels: at density 2.0 this
							// gives 16 px.
							weatherMoreImageView.setPadding(0, 0, (int) (8* this.getResources().getDisplayMetrics().density) , 0);
							weatherButton.addView(weatherMoreImageView);
						} else if(settings.isAbroadMode() ) {
							addHeader(layout2, R.string.WEATHER_WEATHER);
							Button weatherButton = new Button(this);
							weatherButton.setText(R.string.BUTTON_GET_WEATHER_24H);
							weatherButton.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									// Request only the weather for this destination
									int dWidth = getWindowManager().getDefaultDisplay().getWidth();
									// Requests only the weather (the sole true flag) and replaces
									// any request held in mapRenderer. The type-7 reply sets
									// weatherImage, and the rebuild then shows the image row
									// instead of this button.
									mapRenderer = BillingHelper.create(dest, dWidth, null, settings.mapStyle,
											false, false, false, true, dWidth,
											(int) (new TextView(DestinationInfoActivity.this)).getTextSize(),
											ColorUtil.toPaintColor(getResources().getColor(R.color.COL_FG)),
											ColorUtil.toPaintColor(getResources().getColor(R.color.COL_DESTINFO_IMAGE_OUTLINE)),
											settings.mapType, DestinationInfoActivity.this);
								}
							});
							weatherButton.setBackgroundColor(Color.WHITE);
							layout2.addView(weatherButton);
						}
					}	
				} else if (location.equals("footer")) {
					// The footer reads infoMode and may start an address lookup for a search
					// result that still needs a geocode.
					addFooter(dest, position);
				} else if (location.equals("contact")) {
					addContacts(dest);
				} else if (location.equals("couponButt")) {
					// The click handler goes to sendLocationRequest, which casts dest to
					// CurrentLocation, so this section needs a CurrentLocation destination.
					if (dest != null)	{
						LinearLayout layout2 = (LinearLayout) findViewById(R.id.destinationInfoInnerLayout);
						final LayoutInflater viewFactory =  getLayoutInflater();
						LinearLayout couponButton = (LinearLayout) viewFactory.inflate(R.layout.composite_destination_info_coupon, null);
						couponButton.setOnClickListener(new OnClickListener() {
							public void onClick(View v)	{
								sendLocationRequest(dest);
							}
						});
						addSeparator();
						layout2.addView(couponButton);
					}
				} else if(location.equals("noShare")) {
					// Nothing in this class sets the flag back, so once cleared the share menu
					// item stays hidden for this activity.
					shareEnabled = false;
				}
			}
		// With no section list, only images and info are shown, in that order.
		if (sectionLength <= 0)	{
			addImages(dest);
			addInfo(dest);
		}
	}

	/**
	 * The destination goes to the map through ObjectRegistry rather than serialization. The field
	 * destination is preferred, then a DestinationHolder in currentTarget; with neither, no
	 * "Destination" extra is added.
	 */
	private void showOnMap() {
		FlurryAgent.logEvent("Display address on map");
		Intent intent = IntentReceivers.startActivityWithReceivers(this, ShowMapActivity.class);
		intent.putExtra("doNotEndGuide", true);
		int registeredId = -1;
		if (destination != null) {
			System.out.println("destination available");
			registeredId = ObjectRegistry.register(destination);
		} else if (currentTarget != null && currentTarget instanceof DestinationHolder) {
			registeredId = ObjectRegistry.register(((DestinationHolder) currentTarget).getDestination());
		}
		if (registeredId >= 0) {
			intent.putExtra("Destination", registeredId);
		}
		startActivityForResult(intent, 0);
	}

	/**
	 * The destination is passed through ShowMoreInfoActivity's own helper, and any result comes
	 * back in onActivityResult.
	 */
	private void openReviews() {
		Intent intent = IntentReceivers.startActivityWithReceivers(this, ShowMoreInfoActivity.class);
		ShowMoreInfoActivity.setDestination(intent, destination);
		startActivityForResult(intent, 0);
	}

	/**
	 * The name field is set from getName() before the request is built. DestinationRequest keeps
	 * this activity in a static field, so the last activity to send is the one it holds.
	 */
	private void sendLocationRequest(Destination dest) {
		CurrentLocation location = (CurrentLocation) dest;
		location.nameField.setValue(location.getName());
		DestinationRequest request = new DestinationRequest(location);
		DestinationRequest.activity = this;
		request.send((short) 2408, null);
	}

	/**
	 * With an infos array, only flagged entries of type 2, 3 and 4 are used, and a later entry of
	 * the same type replaces an earlier one; they are added photo, logo, picto. Without infos, the
	 * destination image is used, or for type 3 the CurrentLocation photo.
	 */
	private void addImages(Destination dest) {
		ObjectHolder logo = null;
		LinearLayout layout = (LinearLayout) findViewById(R.id.destinationInfoInnerLayout);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// 8 dp margins on every side, e.g. 12 px at density 1.5.
		int margin = (int) (8 * this.getResources().getDisplayMetrics().density);
		params.setMargins(margin, margin, margin, margin);
		params.gravity = Gravity.CENTER_HORIZONTAL;

		if (dest.infos != null) {
			ObjectHolder picto = null;
			ObjectHolder photo = null;
			for (ExtraInfo e: dest.infos) {
				if (e != null && e.isFlagged()) {
					switch (e.type)	{
						case 2:
							picto = e.getHolder();
							break;
						case 3:
							photo = e.getHolder();
							break;
						case 4:
							logo = e.getHolder();
							break;
					}
				}
			}

			if (photo != null) {
				addImage(layout, params, (RecyclableBitmap)photo.value);
			}
			if (logo != null)	{
				addImage(layout, params, (RecyclableBitmap)logo.value);
			}
			if (picto != null)	{
				addImage(layout, params, (RecyclableBitmap)picto.value);
			}
		}
		else {
			if (dest.image != null) {
				// image object
				addImage(layout, params, (RecyclableBitmap)dest.image.value);
			}
			else {
				if (destinationType == 3  && (dest instanceof CurrentLocation)) {
					CurrentLocation currLoc = (CurrentLocation) dest;
					if (currLoc.photo != null) {
						addImage(layout, params, (RecyclableBitmap)currLoc.photoHolder.content);
					}
				}
			}
		}
	}

	/**
	 * A null bitmap wrapper adds nothing, so holders without content leave no gap.
	 */
	private void addImage(LinearLayout layout, LinearLayout.LayoutParams params, RecyclableBitmap image) {
		if (image != null) {
			ImageView iv = new ImageView(this);
			iv.setLayoutParams(params);
			iv.setImageBitmap(image.getBitmap());
			layout.addView(iv);
		}
	}

	/**
	 * With an active route, this returns without adding anything if the destination is already on
	 * it; otherwise it may offer an add-stop button. Without a route, the three mode buttons work
	 * as a radio group whose listeners keep routeMode and the summary text in step.
	 */
	private void addRouteButtons(){
		final LayoutInflater viewFactory = getLayoutInflater();
		final LinearLayout layout = (LinearLayout) findViewById(R.id.destinationInfoInnerLayout);
		layout.setVisibility(View.VISIBLE);
		//Display "Add stop" button when a route exists
		Route route = AppContext.getInstance().navigationState.getRoute();
		if(route != null) {
			// Do not display the button when this destination is already part of the route
			Iterator iterator = AppContext.getInstance().navigationState.getRoute().getDestinations().iterator();
			while (iterator.hasNext()) {
				if(((Destination) iterator.next()).equals(destination)) {
					return;
				}
			}
			if(settings.allowAddStop && !route.isRoundTrip()) {
				View addStopButton = viewFactory.inflate(R.layout.composite_destination_info_route_button, layout, false);
				TextView buttonText = (TextView)addStopButton.findViewById(R.id.buttonText);
				buttonText.setText(R.string.BUTTON_ADD_STOP);
				buttonText.setGravity(Gravity.CENTER);
				addStopButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = IntentReceivers.startActivityWithReceivers(DestinationInfoActivity.this, FindActivity.class);
						startActivityForResult(i, 0);
					}
				});
				layout.addView(addStopButton);
			}
		}
		else {//Display route types
			final View routeButtons = viewFactory.inflate(R.layout.destination_info_directions_view, layout, false);
			BottomBarButton driveButton = (BottomBarButton) routeButtons.findViewById(R.id.driveButton);
			BottomBarButton walkButton = (BottomBarButton) routeButtons.findViewById(R.id.walkButton);
			BottomBarButton publicTransportButton = (BottomBarButton) routeButtons.findViewById(R.id.publicTransportButton);
            final TextView routeTypeText = (TextView) routeButtons.findViewById(R.id.routeTypeText);

			// The public transport button is made visible only when the setting allows it.
			if (settings.showPublicTransport == true)
					publicTransportButton.setVisibility(View.VISIBLE);

			// The pedestrian flag is true only in walk mode (routeMode 1).
			final OnClickListener startRoute = new OnClickListener() {
				public void onClick(View v) {
					DetourController.getInstance().waitForPosition(DestinationInfoActivity.this, destination,
							routeMode == 1, 0);
				}
			};

			final OnClickListener showRoute = new OnClickListener() {
				public void onClick (View v) {
					showOnMap();
				}
			};


			// Checking one button unchecks the other two; their listeners ignore isChecked ==
			// false, so this does not recurse.
			driveButton
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								routeMode = 0;
								((BottomBarButton) routeButtons.findViewById(R.id.walkButton)).setChecked(false);
								((BottomBarButton) routeButtons.findViewById(R.id.publicTransportButton)).setChecked(false);
								routeTypeText.setText(routeSummary);
								routeTypeText.setOnClickListener(startRoute);
								routeButtons.setOnClickListener(showRoute);
							}
						}
					});
			walkButton
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								routeMode = 1;
								((BottomBarButton) routeButtons.findViewById(R.id.driveButton)).setChecked(false);
								((BottomBarButton) routeButtons.findViewById(R.id.publicTransportButton)).setChecked(false);
								routeTypeText.setText(addressSummary);
								routeTypeText.setOnClickListener(startRoute);
								routeButtons.setOnClickListener(showRoute);
							}
						}
					});

			publicTransportButton
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								routeMode = 2;
								((BottomBarButton) routeButtons.findViewById(R.id.driveButton)).setChecked(false);
								((BottomBarButton) routeButtons.findViewById(R.id.walkButton)).setChecked(false);
								// Public transport shows no summary and does not replace the map
								// click listener set by an earlier mode.
								routeTypeText.setText("");
								routeTypeText.setOnClickListener(startRoute);
							}
						}
					});

			// The listeners are attached first, so this initial check fires one of them and fills
			// routeTypeText.
			if (routeMode == 0) {
				driveButton.setChecked(true);
			}
			else if (routeMode == 1) {
				walkButton.setChecked(true);
			}
			else if(routeMode == 2) {
				publicTransportButton.setChecked(true);
			}
			layout.addView(routeButtons);
		}
	}
	
	/**
	 * Phone numbers are split on ';' and capped at five rows: "1;2;3;4;5;6" gives rows for 1 to 5.
	 * A separator goes between phones and website only when both exist.
	 */
	private void addContacts(Destination dest) {
		String phone = dest.phone;
		String url = dest.website;
		if (phone != null || url != null) {
			LinearLayout layout = (LinearLayout) findViewById(R.id.destinationInfoInnerLayout);
			final LayoutInflater viewFactory =  getLayoutInflater();
			{
				addHeader(layout, R.string.DESTINATIONINFO_CONTACT_DETAILS);
			}
			if (phone != null) {
				Tokenizer	t = new Tokenizer(dest.phone, ';');
				int n = t.countTokens();
				if (n > 5) n = 5;
				for (int i = 0; i < n; i++) {
					final String number = t.nextToken();
					LinearLayout phoneButton = (LinearLayout) viewFactory.inflate(R.layout.composite_destination_info_phone, null);
					layout.addView(phoneButton);
					phoneButton.setClickable(true);
					phoneButton.setFocusable(true);
					phoneButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v)	{
							startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
						}
					});
					((ImageView)phoneButton.findViewById(R.id.buttonIcon)).setImageResource(R.drawable.call);
					((TextView)phoneButton.findViewById(R.id.addressTextView)).setText(number);
				}
			}
			if (url != null) {
				if (phone != null) {
					addSeparator();
				}
				LinearLayout websiteButton = (LinearLayout) viewFactory.inflate(R.layout.composite_destination_info_url, null);
				layout.addView(websiteButton);
				websiteButton.setClickable(true);
				websiteButton.setFocusable(true);
				websiteButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v)	{
						// The click reads the website of the field destination at click time, not
						// the url captured when the row was built.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(destination.website)));
					}
				});
				((ImageView)websiteButton.findViewById(R.id.buttonIcon)).setImageResource(R.drawable.open_url);
				((TextView)websiteButton.findViewById(R.id.addressTextView)).setText(url);
			}
		}
	}
	
	/**
	 * With an infos array, each non-null entry gets an empty wrapper row, and its type adds
	 * content: 8 header plus subtitle, 0 header plus text row, 1 separator plus text row, 9
	 * reviews button, 7 link button. Other types add only the wrapper. Without infos, the
	 * description is split at bold tags.
	 */
	private void addInfo(Destination dest) {
		String info = dest.description;
		LinearLayout layout = (LinearLayout) findViewById(R.id.destinationInfoInnerLayout);
		if (dest.infos != null) {
			int infoLength = dest.infos.length;
			// Use info Destination object
			for (int i = 0; i < infoLength; i++) {
				final ExtraInfo ii = dest.infos[i];
				// display info to user?
				if (ii != null) {
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						LinearLayout linearLayout = new LinearLayout(this);
						linearLayout.setLayoutParams(params);
						TextView tv = new TextView(this);
						tv.setTextColor(getResources().getColorStateList(R.drawable.destination_info_address_button_textcolor));
							switch (ii.type)	{
								case 8:
									addHeader(layout, ii.title);
									tv.setText(ii.subtitle);
									linearLayout.addView(tv);
									break;
								case 0:
									addHeader(layout, ii.title);
									addInfoText(ii);
									break;
								case 1:
									addSeparator();
									addInfoText(ii);
									break;
								case 9:
									{
										addSeparator();
										String text = ii.title.trim();
										final LayoutInflater viewFactory =  getLayoutInflater();
										LinearLayout layout2 = (LinearLayout) findViewById(R.id.destinationInfoInnerLayout);
										LinearLayout moreInfoButton = (LinearLayout) viewFactory.inflate(
												R.layout.composite_destination_info_text, layout2, false);
										layout2.addView(moreInfoButton);
										moreInfoButton.setClickable(true);
										moreInfoButton.setFocusable(true);
										moreInfoButton.setOnClickListener(new OnClickListener() {
											public void onClick(View v) {
												openReviews();
											}
										});
										((TextView)moreInfoButton.findViewById(R.id.TestTextView)).setText(text);
									}
									break;
								case 7:
									// open url
									{
										addSeparator();
										final LayoutInflater viewFactory =  getLayoutInflater();
										LinearLayout layout2 = (LinearLayout) findViewById(R.id.destinationInfoInnerLayout);
										LinearLayout moreInfoButton = (LinearLayout) viewFactory.inflate(
												R.layout.composite_destination_info_text, layout2, false);
										layout2.addView(moreInfoButton);
										moreInfoButton.setClickable(true);
										moreInfoButton.setFocusable(true);
										moreInfoButton.setOnClickListener(new OnClickListener() {
											public void onClick(View v) {
												// The link is the trimmed subtitle, read when
												// clicked; the button text is the title.
												startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ii.subtitle.trim())));
											}
										});
										((TextView)moreInfoButton.findViewById(R.id.TestTextView)).setText(ii.title);
									}
									break;
							}
						layout.addView(linearLayout);
				}
			}
		}
		else {
			if(info != null) {
				// A compact destination gets no "more information" header above the text.
				if (!dest.isCompact()) {
					addHeader(layout, R.string.DESTINATIONINFO_MORE_INFORMATION);
				}
				// Split the text at <b>...</b> parts, which become headers
				for (;;)
				{
					// Example: "Intro <b>Hours</b> 9-5" adds text "Intro", header "Hours", then
					// loops with "9-5", where idx0 is -1, so "9-5" is added and the loop ends.
					// When the tag is at index 0, no text row is added.
					int idx0 = info.indexOf("<b>", 0);
					if (	idx0 != 0	)	{
						String text;
						if (	idx0 == -1	)
							text = info;
						else
							text = info.substring(0, idx0).trim();
						if (	text.length() > 0	)	{
							final LayoutInflater viewFactory =  getLayoutInflater();
							LinearLayout infoText = (LinearLayout) viewFactory.inflate(
									R.layout.composite_destination_info_text, layout, false);
							((TextView)infoText.findViewById(R.id.TestTextView)).setText(text);
							((ImageView)infoText.findViewById(R.id.arrowImage)).setVisibility(View.GONE);
							layout.addView(infoText);
						}
					}
					//
					if (	idx0 == -1	)
						break;
					//
					int idx1 = info.indexOf("</b>", idx0);
					// 3 and 4 are the lengths of "<b>" and "</b>". Each "<b>" needs a matching
					// "</b>" after it, or substring is handed -1 and throws.
					String headerStr = info.substring(idx0 + 3, idx1);
					addHeader(layout, headerStr);
					//
					info = info.substring(idx1 + 4).trim();
				}
			}
		}
	}

	/**
	 * The separator spans the width less the standard side margin on each side; its height comes
	 * from a dimension resource.
	 */
	private void addSeparator() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.destinationInfoInnerLayout);
		View separatorView = new View(this);
		separatorView.setBackgroundResource(R.color.COL_LIST_SEPARATOR);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
			getResources().getDimensionPixelSize(R.dimen.list_item_separator_height));
		params.leftMargin = getResources().getDimensionPixelSize(R.dimen.margin_side_standard);
		params.rightMargin = getResources().getDimensionPixelSize(R.dimen.margin_side_standard);
		layout.addView(separatorView, params);
	}
	
	/**
	 * Text over 280 characters shows 277 characters plus "..." (280 in all), and the row opens a
	 * dialog with the full text. Shorter text is shown in full, the row is made not clickable and
	 * the arrow is hidden.
	 */
	private void addInfoText(ExtraInfo ii) {
		String text = ii.subtitle.trim();
		final LayoutInflater viewFactory =  getLayoutInflater();
		LinearLayout layout = (LinearLayout) findViewById(R.id.destinationInfoInnerLayout);
		LinearLayout moreInfoButton = (LinearLayout) viewFactory.inflate(
							R.layout.composite_destination_info_text, layout, false);
		layout.addView(moreInfoButton);
		moreInfoButton.setClickable(true);
		moreInfoButton.setFocusable(true);
		final String dialogText = text;
		moreInfoButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							createDialog(getString(R.string.DESTINATIONINFO_MORE_INFORMATION), dialogText,
									R.string.BUTTON_OK, null).show();
						}
					});
		TextView tv = (TextView)moreInfoButton.findViewById(R.id.TestTextView);
		if (text != null) {
			if (text.length() > 280) {
				tv.setText(text.substring(0, 277) + "...");
			}
			else {
				tv.setText(text);
				moreInfoButton.setClickable(false);
				moreInfoButton.setFocusable(false);
				((ImageView)moreInfoButton.findViewById(R.id.arrowImage)).setVisibility(View.GONE);
			}
		}		
	}
	
	/**
	 * Both overloads inflate the same header layout; this one takes a string resource id, the
	 * other a literal title.
	 */
	private void addHeader(LinearLayout layout, int titleId) {
		View headerView = getLayoutInflater().inflate(R.layout.composite_header_with_line,
			layout, false);
		TextView headerTextView = (TextView) headerView.findViewById(R.id.headerTextView);
		headerTextView.setText(titleId);
		layout.addView(headerView);
	}

	private void addHeader(LinearLayout layout, String title) {
		View headerView = getLayoutInflater().inflate(R.layout.composite_header_with_line,
			layout, false);
		TextView headerTextView = (TextView) headerView.findViewById(R.id.headerTextView);
		headerTextView.setText(title);
		layout.addView(headerView);
	}

	private void addFooter(Destination dest, GeoPoint position) {
		StringBuffer sb = new StringBuffer();
		// && binds tighter than ||, so location text is built for infoMode 0 or 2, or for infoMode
		// 3 only when the destination is a CurrentLocation with a fix.
		if (infoMode == 0 || infoMode == 2 || infoMode == 3 && dest instanceof CurrentLocation && ((CurrentLocation)dest).isFixed()) {
			// get location text?
			if (position == null || ! position.isValid()) {
				// Only a search result still needing a geocode with resolvedId 0 starts a lookup;
				// its reply, code 1 in onRequestFinished, stores the position and rebuilds, and
				// the footer then shows coordinates.
				if (((dest instanceof SearchResult) && (((SearchResult) dest).needsGeocode)) && (dest.resolvedId == 0)) {
					String latLon = Logger.Strings.get(332) + "...";
					sb.append(latLon);
					
					// The result is reported to onRequestResult.
					BillingHelper.lookupAddress(dest.address, position, true, dest, this);
				}
				else
					sb.append(Logger.Strings.get(587));
			}
			else {
				// valid position
				if ((position.lat != 0) || (position.lon != 0))
					sb.append(position.formatLatitude() + ", " + position.formatLongitude());
			}
		}
		// add timestamp for last item visited
		if (dest instanceof CurrentLocation)
		{
			CurrentLocation loc = (CurrentLocation) dest;
			// The visit time is added only when the timestamp exists and is after the epoch.
			if (loc.getTimestamp() != null && loc.getTimestamp().getMillis() > 0) sb.append("\n\n" + TextUtil.formatMessage(831, TextUtil.formatDate(loc.getTimestamp(), true)));
		}
		// Is there some source?
		String	ss = null, su = null;
		if (	dest != null	)
		{
			ss = dest.getSourceName();
			su = dest.getSourceUrl();
		}
		// any image tag in extras?
		int c;
		ObjectHolder
			imgHolder = null;
		if (	dest != null && dest.infos != null	)
		{
			c = dest.infos.length;
			for (int i = 0; i < c; i++)
			{
				ExtraInfo obj = dest.infos[i];
				if (	obj != null	)
				{
	    			switch (obj.type)	{
    				case 6: // image
    					// A later flagged type-6 entry replaces an earlier one as the footer
    					// image.
    					if (obj.isFlagged())
    						imgHolder = obj.getHolder();
		            break;
	    			}
				}
			}
		}
		RecyclableBitmap
			img = imgHolder != null ? (RecyclableBitmap) imgHolder.value : null;
		// The footer, with its source and image, appears only when there is location or time text;
		// otherwise nothing is added.
		if (sb.length() > 0)	{
			// Location text
			String msg = sb.toString();
			LinearLayout layout = (LinearLayout) findViewById(R.id.destinationInfoInnerLayout);
			addSeparator();
			final LayoutInflater textInfo =  getLayoutInflater();
			LinearLayout foot = (LinearLayout) textInfo.inflate(R.layout.composite_destination_info_footer, null);
			((TextView) foot.findViewById(R.id.footerLocation)).setText(msg);
			LinearLayout sourceLayout = (LinearLayout) foot.findViewById(R.id.destinationInfoFooterSourceButton);
			TextView footerSource = (TextView) foot.findViewById(R.id.footerSource);
			if (ss != null) {
				
				footerSource.setText(Logger.Strings.get(64) + ": " + ss);
				// With a source URL, the source line is underlined and the row opens the URL.
				if (su != null) {
					SpannableString content = new SpannableString(Logger.Strings.get(64) + ": " + ss);
					content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
					footerSource.setText(content);
					final String sourceUrl = su;
					sourceLayout.setOnClickListener(new OnClickListener() {
						public void onClick(View v)
						{
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sourceUrl)));
						}
					});
					sourceLayout.setFocusable(true);
				}
			}
			else
				footerSource.setVisibility(View.GONE);
			ImageView sourceImage = (ImageView) foot.findViewById(R.id.footerImage);
			if (img != null) {
				sourceImage.setImageBitmap(img.getBitmap());
			}
			else {
				sourceImage.setVisibility(View.GONE);
			}
			layout.addView(foot);
		}
	}

	@Override
	public final void onRequestFinished(BillingHelper request, int code, Object result)
	{
		// The codes handled are 1, 11, 23, 24 and 25; any other code is ignored.
		switch (code)	{
		case 1:
			{
			// The geocoded position of a search result
			Object[] resultParts = (Object[])result;
			// result holds the geocode list and the SearchResult to update; the first item's
			// position is copied into it.
			Destination	des = ((ItemList) resultParts[0]).get(0);
			// Where to save new coords
			SearchResult sr = (SearchResult) resultParts[1];
			GeoPoint pos = des.position;
			Destination currentDest = (Destination) currentTarget;
			sr.needsGeocode = false;
			sr.position = pos;
			// User STILL waiting for result?
			if (	sr == currentDest	)
			{
				uiHandler.sendEmptyMessage(UPDATE_VIEW);
				// Update screen
				currentDest.notifyChanged();
			}
			}
		        break;

		case 11:
			{
			Object[] objects = (Object[])result;
			int unitId = (Integer) objects[0];
			String name = (String) objects[1];
			String information = (String) objects[2];
			((Boolean) objects[3]).booleanValue();
			// Title and description are replaced only when currentTarget is a Disruption whose id
			// matches the unit id in the reply.
			if(currentTarget instanceof Disruption) {
				Disruption disruption = (Disruption) currentTarget;
				if(disruption.disruptionId == unitId) {
					disruption.title = name;
					disruption.description = information;
				}
			}
			}
			break;
				
		case 23:
			if (result != null)
			{
			Object[] info = (Object[])result;
			//
			Destination destination = (Destination) info[0];
			// info[1] selects the part that arrived; each case fills fields that the rebuild
			// posted below then shows.
			switch ((Integer) info[1])	{
				case 1:
					{
					addressPending = false;
					String shortName;
					if (destination.address != null)
						shortName = destination.address.getShortName();
					else
						shortName = null;
					// Example: name "Cafe" with short name "X" toasts "Cafe X"; with no address,
					// just "Cafe".
					String displayName = destination.getName() + (shortName != null ? " " + shortName : "");
					showToast(displayName);
					// Destinations with origin 10 are not saved.
					if (	destination.origin != 10	)
					{
						PurchaseController.getInstance().saveDestination(destination);
					}
					}
					break;

				case 4:
					routeLoadPending = false;
					routeSummary = (String) info[2];
					routeDetail = (String) info[3];
					routeExtra = (String) info[4];
					routeCount = (Integer) info[5];
					break;

				case 5:
					routeInfoPending = false;
					addressSummary = (String) info[2];
					addressDetail = (String) info[3];
					addressExtra = (String) info[4];
					addressCount = (Integer) info[5];
					break;

				case 7:
					{
					byte[] bytes = (byte[]) info[2];
					// The bitmap is decoded from the reply bytes; the time and position recorded
					// here feed the one-hour and 5000 checks in onCreate and onResume.
					weatherImage = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
					imagePosition = destination.position;
					imageTimestamp = System.currentTimeMillis();
					}
					break;
			}
			///
			uiHandler.sendEmptyMessage(UPDATE_VIEW);
			break;
			}
			// Request is terminated due to timeout
			routeLoadPending = false;
			routeInfoPending = false;
			addressPending = false;
			mapRenderer = null;
			break;

		case 24:
			{
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			// info[5] is the suffix added to the shared text; subject and text are built from the
			// field destination.
			Object[] info = (Object[])result;
			///
			FlurryAgent.logEvent("Shared destination");
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			String subject = NameFormatter.getDisplayName(destination);
			String extraText = NameFormatter.getDisplayNameWithSuffix(destination,(String)info[5]);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			sendIntent.putExtra(Intent.EXTRA_TEXT, extraText);
			startActivity(Intent.createChooser(sendIntent, TextUtil.getText(286)));
			}
		        break;

		case 25: {
			Vector destinations = (Vector) result;
			// An empty list is not passed to the controller.
			if (destinations.size() > 0)
				PurchaseController.getInstance().purchased(destinations);
			break;
		}
		}
	}

	/** A dialog with one button, which runs onOk (or nothing). */
	private AlertDialog createDialog(String title, String message, int okButton, Runnable onOk) {
		// listener(null) returns null, so the button just closes the dialog.
		return createDialogWithListener(title, message, okButton, listener(onOk));
	}

	private AlertDialog createDialog(String title, String message, int cancelButton, Runnable onCancel,
			int okButton, Runnable onOk) {
		return createConfirmDialog(title, message, cancelButton, listener(onCancel), okButton, listener(onOk));
	}

	/** Shows a spinner; cancelling it runs onCancel. */
	private ProgressDialog createProgressDialog(Context context, String title, String message, boolean indeterminate,
			boolean cancelable, final Runnable onCancel) {
		// onCancel is run on cancel without a null check, so callers must pass a Runnable.
		return showSpinnerDialog(context, title, message, indeterminate, cancelable, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) { onCancel.run(); }
		});
	}

	/**
	 * Wraps a Runnable as a dialog click listener; a null Runnable gives a null listener.
	 */
	private static DialogInterface.OnClickListener listener(final Runnable r) {
		return r == null ? null : new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { r.run(); }
		};
	}

	/** The message of a save, in a dialog that onSaveInstanceState keeps. */
	private void showSaveMessage(String message) {
		// The flag is set before showing, and OK clears it; onSaveInstanceState stores it so the
		// dialog returns after recreation.
		saveDialogShown = true;
		saveDialog = createDialog(getString(R.string.GENERAL_INFORMATION), message, R.string.BUTTON_OK,
				new Runnable() { public void run() { saveDialogShown = false; } });
		saveDialog.show();
	}

	@Override
	public void onRequestStatus(BillingHelper request, int code, byte status, Object data)
	{
		// A failed info request may be asked again; a failed share closes its progress.
		if (request == mapRenderer) {
			mapRenderer = null;
			routeLoadPending = routeInfoPending = addressPending = false;
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		handleServiceEvent(request, code, status, data);
	}

	/**
	 * The only message uiHandler handles; replies post it instead of rebuilding the view in the
	 * listener method.
	 */
	private static final int
		UPDATE_VIEW       = 1;

	/**
	 * Created while the activity is constructed on the main thread, so a Handler with no arguments
	 * runs handleMessage on that thread.
	 */
	private Handler uiHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)	{
			case UPDATE_VIEW:
				if (	destination != null	)
					showDestination(destination);
				break;
			}
		}
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// With no destination, this returns false, and the menu is not shown.
		boolean retval = false;
		if(destination != null) {
			boolean hasRoute = destination.hasSection("routeButtons");
			// Origins 4 and 6 both count as imported; edit and delete need that plus a position,
			// and so does pin to home screen unless shortcuts are disabled.
			boolean imported = (destination.origin == 4);
			boolean sentSomewhere = (destination.origin == 6);
			byte origin = destination.origin;
			imported = imported || sentSomewhere;
			boolean hasPosition = (destination.position != null);
			if(destination.canAddToFavourites()) {
				menu.add(R.string.BUTTON_ADD_TO_FAVOURITES);
			}
			destination.prepareMenu();
			// Editable destinations?
			if(hasPosition && (imported || sentSomewhere)) {
				menu.add(R.string.BUTTON_EDIT_INFO);
				menu.add(R.string.BUTTON_DELETE);
			}
			if(hasPosition && hasRoute) {
				menu.add(R.string.BUTTON_FIND_NEARBY);
			}
			if(destination.canSetAsStart()) {
				menu.add(R.string.BUTTON_SET_AS_START);
			}
			if(shareEnabled) {
				menu.add(R.string.BUTTON_SHARE);
			}
			if ((imported || sentSomewhere) && !Application.disableShortcuts) {
				menu.add(R.string.BUTTON_PIN_TO_HOME_SCREEN);
			}
			retval = super.onCreateOptionsMenu(menu);
		}
		return retval;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items are added without ids, so each one is known by comparing its title with the
		// resource strings used in onCreateOptionsMenu.
		String title = item.toString();
		Resources resources = getResources();
		if(title.equals(resources.getString(R.string.BUTTON_EDIT_INFO))) {
			Intent intent = new Intent(this, EditInfoActivity.class);
			intent.putExtra("Destination", ObjectRegistry.register(destination));
			startActivityForResult(intent, 0);
		} else if(title.equals(resources.getString(R.string.BUTTON_SET_AS_START))) {
			// Moves the current fix to the destination, then clears the route and address
			// summaries so distances are worked out again from the new start.
			PositionFix fix = new PositionFix(destination.position.lat, destination.position.lon, 0);
			AppContext.getInstance().positionManager.setFix(fix, 4);
			// Force new calculation of distances
			routeSummary = addressSummary = null;
			routeDetail = addressDetail = null;
			showToastResource(R.string.SETASSTART_CURRENT_POSITION_HAS_BEEN_MOVED);
		} else if(title.equals(resources.getString(R.string.BUTTON_ADD_TO_FAVOURITES))) {
			Intent intent = new Intent(this, EditInfoActivity.class);
			intent.putExtra("Destination", ObjectRegistry.register(destination));
			startActivityForResult(intent, 0);
			FlurryAgent.logEvent("Saved as favourite");
		} else if(title.equals(resources.getString(R.string.BUTTON_SHARE))) {
			FlurryAgent.logEvent("Shared destination");
			// The share request reports to this activity; reply 24 closes the spinner and opens
			// the chooser, and cancelling the spinner cancels the request.
			final BillingHelper sharer = BillingHelper.create(this, destination, "", "");
			progressDialog = createProgressDialog(this, null,
				TextUtil.getText(323), false, true,
				new Runnable() { public void run() { sharer.cancel(); }});
		} else if(title.equals(resources.getString(R.string.BUTTON_FIND_NEARBY))) {
			Intent i = IntentReceivers.startActivityWithReceivers(this, FindPlacesActivity.class);
			FindPlacesActivity.putDestinationExtra(i, destination);
			startActivityForResult(i, 0);
		} else if(title.equals(resources.getString(R.string.BUTTON_PIN_TO_HOME_SCREEN))) {
			Intent addToHome = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
			addToHome.putExtra(Intent.EXTRA_SHORTCUT_NAME, destination.getName());
			// Asks the launcher not to add a second copy of the same shortcut.
			addToHome.putExtra("duplicate", false);

			// Set Action and category for shortcut Intent. 
			Intent shortcutIntent = new Intent("se.pridatra.android.client.intent.action.SHOW.DESTINATION");
			shortcutIntent.addCategory(Intent.CATEGORY_DEFAULT);
			shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			// onCreate resolves this id through the favourite store; if it is no longer there, the
			// toast is shown and the activity closes.
			shortcutIntent.putExtra("FavId", destination.id);
			// Adds the shortcut Intent to the addToHome intent.
			addToHome.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			// Sets the custom shortcut's icon  
			addToHome.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this,
					R.drawable.largeicon)); 
			sendBroadcast(addToHome); 
		} else if(title.equals(resources.getString(R.string.BUTTON_DELETE))) {
			AlertDialog deleteDialog = createDialog(
			    getString(R.string.DELETEDESTINATION_DELETE_DESTINATION),
			    TextUtil.formatMessage(794, destination.getName()),
			    R.string.BUTTON_CANCEL, null,  R.string.BUTTON_DELETE,
			    new Runnable() { public void run() {
			    	// The destination is removed from the favourite store and the activity closes;
			    	// Cancel has no action.
			    	PurchaseController.getFavouriteStore().remove(destination);
			    	finish();
			    }})
			    ;
			deleteDialog.show();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Every child is started with request code 0, so only the result code matters; code 2
		// means a destination came back through ObjectRegistry.
		switch(resultCode) {
		case 2:
			{
			destination = (Destination) ObjectRegistry.release(intent.getIntExtra("Destination", -1));
			if (	destination != null	)
			{
				Destination storedDest = PurchaseController.getFavouriteStore().find(destination);
				// The stored favourite is preferred when the store has a matching entry, so the
				// view shows the saved copy.
				destination = storedDest == null ? destination : storedDest;
				
				///
				uiHandler.sendEmptyMessage(UPDATE_VIEW);
				// reset intent extra
				putDestinationExtra(getIntent(), destination);
			}
			// The save message from the child is shown even when no destination came back.
			saveDialogMessage = intent.getStringExtra("SaveDialogMessage");
			showSaveMessage(saveDialogMessage);
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void eventsOccurred(GBrirotoLite aBriroto, int aEvents, Object aOne, Object aTwo)
	{
		// Bits are tested in this order and only the first match is logged. Example: aEvents 6
		// (bits 4 and 2) logs only "Ticket created".
		if (  0 != ( aEvents & 4 ) ) Log.e("DestinationInfoActivity", "Ticket created");
		else if ( 0 != ( aEvents & 0x200 ) ) Log.e( "", "Invite updated" );
		else if ( 0 != ( aEvents & 8 ) ) Log.e( "", "Ticket expired" );
		else if ( 0 != ( aEvents & 2 ) ) Log.e( "", "Synced with server" );
		else if ( 0 != ( aEvents & 0x10 ) ) Log.e( "", "Ticket removed (most likely ownership transferred)" );
		else if ( 0 != ( aEvents & 1 ) ) Log.e( "", "Authentication error: Please check that you are using a valid API key" );
	}

}
