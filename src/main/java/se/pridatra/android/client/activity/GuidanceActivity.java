/*
 * Runs the turn-by-turn guidance screen over a GL map. It shows maneuver icons, sign text, lane
 * arrows, speed and arrival figures, and it can switch to a pannable overview map. The renderer,
 * navigator, map view and detour controller all post numbered messages to one shared handler,
 * which calls the panel update methods on the UI thread. The static viewState (1 guidance, 2
 * overview) decides which engine feeds mapView, and it gates the menu, the guidance panel and the
 * back key. Open dialogs, the detour and the map center are saved in onSaveInstanceState, partly
 * as ObjectRegistry keys, and rebuilt in onCreate. Ending a trip goes through endNavigation, which
 * sends the trip report and shows the arrival dialog.
 */
package se.pridatra.android.client.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.android.client.Application;
import se.pridatra.android.client.DetourController;
import se.pridatra.android.client.debug.DebugConfig;
import se.pridatra.android.client.debug.LogDumper;
import se.pridatra.android.client.opengl.GLSurfaceViewTouch;
import se.pridatra.android.client.opengl.MapRenderer;
import se.pridatra.android.client.opengl.NavigationGLEngine;
import se.pridatra.android.client.sensor.SensorListener;
import se.pridatra.android.client.sound.AndroidSoundPlayer;
import se.pridatra.android.client.util.ActivityUtils;
import se.pridatra.android.client.util.AndroidNotificationManager;
import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.android.client.util.IntentReceivers;
import se.pridatra.android.client.util.MemoryDebugLogger;
import se.pridatra.android.client.util.NameFormatter;
import se.pridatra.android.client.util.NotificationCallback;
import se.pridatra.android.client.util.ObjectRegistry;
import se.pridatra.android.client.util.EmptyBase;
import se.pridatra.android.client.util.ResultReceiver;
import se.pridatra.android.client.widget.MapPopupView;
import se.pridatra.sound.AppContext;
import se.pridatra.sound.AppSettings;
import se.pridatra.sound.DisplayTheme;
import se.pridatra.sound.ManeuverProvider;
import se.pridatra.sound.NavigationState;
import se.pridatra.sound.logging.Logger;
import se.pridatra.sound.logging.UnitConverter;
import se.pridatra.sound.request.BillingHelper;
import se.pridatra.sound.request.RequestListener;
import se.pridatra.route.Category;
import se.pridatra.route.GeoPoint;
import se.pridatra.route.Destination;
import se.pridatra.route.PositionFix;
import se.pridatra.sound.route.TripRecord;
import se.pridatra.sound.route.guidance.Maneuver;
import se.pridatra.sound.route.guidance.RouteInfo;
import se.pridatra.sound.route.traffic.DetourInfo;
import se.pridatra.sound.route.traffic.RoadSign;
import se.pridatra.sound.route.traffic.TrafficEvent;
import se.pridatra.core.map.CameraEvent;
import se.pridatra.sound.util.MapFeatures;
import se.pridatra.map.TextUtil;

/**
 * Serves as RequestListener for the share request started in shareRoute and as
 * NotificationCallback, so the notification manager can report clicks, dismissals and which
 * notification is showing.
 */
public class GuidanceActivity
    extends BaseActivity
    implements RequestListener, NotificationCallback
{
    protected static HashMap cache = new HashMap<>();
    /**
     * Static and assigned in onCreate from AppSettings.getInstance(). toggleMapLayer,
     * isMapLayerEnabled and the display updates read it, so onCreate must have run before any of
     * them.
     */
    protected static AppSettings settings;
    /**
     * Static spinner created by shareRoute. onRequestFinished and onRequestStatus dismiss it and
     * null it; onStop only dismisses it.
     */
    public static ProgressDialog progressDialog;
    protected static String statusText = "";
    private static TextView debugText;
    /**
     * Static, so it survives the instance. 1 is the guidance view and 2 the overview. onCreate
     * resets it to 1 before restoring a saved state, and setViewState, toggleMenu, onKeyDown and
     * the panel logic all branch on it.
     */
    static int viewState = 1;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;
    private SensorListener sensorListener;
    private GLSurfaceViewTouch mapView;
    ImageView laneView;
    ImageView junctionView;
    /**
     * The intrinsic pixel size of lane_bg_center, read in onCreate. createLaneBitmap sizes each
     * lane slot and the strip height with it.
     */
    int laneWidth;
    int laneHeight;
    private Matrix rotationMatrix;
    private TextView distanceText;
    private TextView arrivalText;
    private TextView timeText;
    private TextView speedText;
    Dialog menuDialog;
    AlertDialog moreMenuDialog;
    AlertDialog addStopMenuDialog;
    AlertDialog viaPointMissedDialog;
    private AlertDialog reachedDestinationDialog;
    private String reachedDestinationMessage;
    private AlertDialog pedestrianInfoDialog;
    /**
     * The shared navigation state taken from AppContext in onCreate. Several paths check it for
     * null before use, and onNewIntent treats null as a sign the screen was never set up.
     */
    NavigationState navigator;
    /**
     * Engine for the guidance view. setViewState swaps mapView between it and mapController, and
     * setNotificationId moves its lane offset.
     */
    MapRenderer renderer;
    /**
     * Engine for the overview map. It is built once in onCreate, or in onNewIntent if missing, and
     * the zoom, position and layer buttons all act on it.
     */
    NavigationGLEngine mapController;
    boolean foreground = true;
    public static float zoomScale;
    /**
     * Set by setNotificationId and cleared by dismissNotification. While it is true,
     * setGuidancePanelVisible keeps the guidance panel hidden.
     */
    public boolean notificationShowing = false;
    /**
     * Cleared at the start of each setNotificationId call and set again there only when the
     * notification id is 7.
     */
    public boolean alertPending = false;
    AlertDialog followMeDialog = null;
    /**
     * Row-major 3x3 values loaded into rotationMatrix in onCreate. The -1 x-scale and 1 y-scale
     * with zero translation describe a horizontal mirror.
     */
    private float[] rotationValues = { -1.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 1.0F };
    /**
     * The last lane flag array delivered by message 102. It is stored before the strip bitmap is
     * built from it.
     */
    byte[] laneData = null;
    /**
     * Set when the pedestrian info dialog's OK is pressed. It is saved under
     * hasShownPedestrianInfo, so a recreated activity does not show the dialog again.
     */
    boolean pedestrianInfoShown = false;

    /**
     * Cleared when the overview opens with the bottom bar forced hidden, and then toggleMenu
     * refuses to open the menu. Every real view change sets it back to true first.
     */
    private boolean menuEnabled = true;

    private Button zoomInButton = null;
    private Button zoomOutButton = null;
    /**
     * The detour currently on display. onCreate and onNewIntent set it, onSaveInstanceState
     * registers it, and every setViewState call clears it.
     */
    private DetourInfo detour = null;
    /**
     * Slot 0 holds the current maneuver and slot 1 the next one, as last drawn by
     * updateInstructionPanel. Their icon bitmaps are rebuilt only when a new maneuver differs from
     * the cached one. Message 101 redraws from these cached values.
     */
    private Maneuver[] instructionSigns = new Maneuver[2];
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * posted messages run on the UI thread. msg.what picks the action, and codes not listed here
     * are ignored.
     */
    Handler handler = new Handler()
    {
      @Override
      public void handleMessage(Message msg)
      {
        switch (msg.what) {
        case 100:
          GuidanceActivity.this.updateSpeedDisplay();
          break;
        case 101:
          GuidanceActivity.this.updateGuidance(GuidanceActivity.this.instructionSigns[0],
            GuidanceActivity.this.instructionSigns[1]);
          break;
        case 102:
          // Message 102 carries the lane flags in obj. A null array makes createLaneBitmap return
          // null, and the lane view is then set to GONE.
          GuidanceActivity.this.laneData = (byte[])msg.obj;
          Bitmap lanes = GuidanceActivity.this.createLaneBitmap(GuidanceActivity.this.laneData);
          GuidanceActivity.this.laneView.setImageBitmap(lanes);
          GuidanceActivity.this.laneView.setVisibility(lanes != null ? View.VISIBLE : View.GONE);
          break;
        case 103:
          // arg1 equal to 1 asks for the panel and any other value hides it. A request to show is
          // still refused in the overview or while a notification is up.
          GuidanceActivity.this.setGuidancePanelVisible(msg.arg1 == 1);
          break;
        case 104:
          GuidanceActivity.this.showViaPointMissed((Destination)msg.obj);
          break;
        case 105:
          GuidanceActivity.this.showViaPointReached((Destination)msg.obj);
          break;
        case 106:
          GuidanceActivity.this.showFollowMeDialog();
          break;
        case 107:
          // showTrafficOverview ignores its arguments and always enters the overview with the
          // bottom bar forced hidden, which also disables the menu.
          GuidanceActivity.this.showTrafficOverview(2, true);
          break;
        case 111:
          GuidanceActivity.this.onDestinationReached();
          break;
        default:
          break;
        }
      }
    };

  /**
   * Builds one horizontal strip from lane flags, one laneWidth slot per byte. The array is drawn
   * from the last index to the first, left to right, so the last entry gets the left-edge
   * background and entry 0 the right-edge one; a single lane gets the left one. Bit 0 set overlays
   * lane_selected. For example, 3 lanes of width 40 give a 120-pixel strip with lanes[2] at x 0,
   * lanes[1] at 40 and lanes[0] at 80. The strip is then scaled to the screen size.
   */
  private Bitmap createLaneBitmap(byte[] lanes)
  {
    Bitmap bitmap = null;
    if (lanes != null) {
      int laneCount = lanes.length;
      int width = laneCount * laneWidth;
      int height = laneHeight;
      Paint paint = new Paint();
      // ARGB_4444 stores 4 bits per channel, half the memory of ARGB_8888 for the same strip.
      bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
      MemoryDebugLogger.logMemory(GuidanceActivity.class, null);
      Canvas canvas = new Canvas(bitmap);
      canvas.scale(1.0F, 1.0F);
      Camera camera = new Camera();
      Matrix matrix = new Matrix();
      camera.save();
      camera.getMatrix(matrix);
      int pivotX = (int)(width * 1.0F);
      int pivotY = (int)(height * 1.0F);
      matrix.preTranslate(-pivotX, -pivotY);
      matrix.postTranslate(pivotX, pivotY);
      canvas.concat(matrix);
      camera.restore();
      canvas.scale(1.0F, 1.0F);
      canvas.translate(width * 0.0F, 0.0F);
      int x = 0;
      for (int lane = laneCount - 1; lane >= 0; lane--) {
        byte laneFlags = lanes[lane];
        int background = R.drawable.lane_bg_center;
        if (lane == laneCount - 1) {
          background = R.drawable.lane_bg_left;
        } else if (lane == 0) {
          background = R.drawable.lane_bg_right;
        }
        // Drawing copies the pixels into the strip, so each decoded resource can be recycled right
        // after its drawBitmap call.
        Bitmap backgroundBitmap = BitmapFactory.decodeResource(getResources(), background);
        canvas.drawBitmap(backgroundBitmap, x, 0.0F, paint);
        backgroundBitmap.recycle();
        if ((laneFlags & 1) == 1) {
          Bitmap selectedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.lane_selected);
          canvas.drawBitmap(selectedBitmap, x, 0.0F, paint);
          selectedBitmap.recycle();
        }
        x = laneWidth + x;
      }
    }
    // scale relative to a 1280 dp long screen side
    float scale = (getResources().getDisplayMetrics().widthPixels
      > getResources().getDisplayMetrics().heightPixels
      ? (float)getResources().getDisplayMetrics().widthPixels
      : getResources().getDisplayMetrics().heightPixels)
      / (1280.0F * getResources().getDisplayMetrics().density);
    // Example of the scale above: a 1920x1080 screen at density 2 gives 1920 / 2560 = 0.75, so a
    // 120x60 strip becomes 90x45. At density 1.5 the scale is exactly 1.0.
    Bitmap scaled;
    if (bitmap != null) {
      scaled = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * scale), (int)(scale * bitmap.getHeight()),
        false);
      MemoryDebugLogger.logMemory(GuidanceActivity.class, null);
      MemoryDebugLogger.logBitmaps();
      bitmap.recycle();
    } else {
      scaled = null;
    }
    return scaled;
  }

  /**
   * Injects sample notifications for the debug entries of the options menu, which map to items 4
   * to 10 in list order. Each case builds a fake camera, detour, traffic, flow or trip-status
   * event at the current position and hands it to the notification manager. Other item numbers do
   * nothing.
   */
  private void showTestNotification(int item)
  {
    switch (item) {
    case 4: {
      CameraEvent alert = new CameraEvent(AppContext.getInstance().positionManager.getPosition(), 70, 100, (byte)50);
      ((AndroidNotificationManager)AppContext.getInstance().notifications).insertCameraWarning(alert);
      break;
    }
    case 5: {
      CameraEvent alert = new CameraEvent(AppContext.getInstance().positionManager.getPosition(), 100, -1, (byte)47);
      ((AndroidNotificationManager)AppContext.getInstance().notifications).insertCameraInfo(alert);
      break;
    }
    case 6: {
      CameraEvent alert = new CameraEvent(AppContext.getInstance().positionManager.getPosition(), 70, 150, (byte)50);
      ((AndroidNotificationManager)AppContext.getInstance().notifications).insertCameraDistance(alert);
      break;
    }
    // If building or inserting the detour throws, the failure is only logged and nothing is shown.
    case 7:
      try {
        DetourInfo detourInfo = new DetourInfo();
        ((AndroidNotificationManager)AppContext.getInstance().notifications).insertWarning(detourInfo);
        break;
      } catch (Exception e) {
        Log.e("GuidanceActivity", "Failed to insert detour info");
        break;
      }
    case 8: {
      TrafficEvent event = new TrafficEvent();
      // Category and severity come from the DebugConfig test settings, and the remaining fields
      // are fixed sample text.
      event.category = (byte)DebugConfig.getInstance(getApplicationContext()).getTestCategory();
      event.title = "Reduced accessibility";
      event.endOffset = 1100.0F;
      event.startOffset = 400.0F;
      event.location = "B1112 towards ICKLINGHAM: ICKLINGHAM A11 - ERISWELL A1065 Direction: One way";
      event.description = "Animals on the road. One lane closed. Speed limit 70 km/h";
      event.severity = (byte)DebugConfig.getInstance(getApplicationContext()).getTestSeverity();
      ((AndroidNotificationManager)AppContext.getInstance().notifications).insertRouteMessage(event);
      break;
    }
    case 9: {
      TrafficEvent event = new TrafficEvent();
      event.startOffset = 400.0F;
      event.endOffset = 1100.0F;
      event.disruptionId = (int)(Math.random() * 100.0);
      // (1100 − 400) / 167 ≈ 4.19. Multiplied by 3.6 that gives about 15.1, which
      // Logger.units.convert turns into the road sign text.
      float speed = (event.endOffset - event.startOffset) / 167.0F;
      UnitConverter converter = Logger.units;
      event.title = TextUtil.getText(860) + " "
        + DebugConfig.getInstance(getApplicationContext()).getTestRoadName();
      // A configured severity above 2 becomes 3 and anything else becomes 2, so 4 gives 3 and 1
      // gives 2.
      event.severity = (byte)(DebugConfig.getInstance(getApplicationContext()).getTestSeverity() > 2 ? 3 : 2);
      // If the RoadSign cannot be built, the event is still inserted, just without a label.
      try {
        event.label = new RoadSign("" + Logger.units.convert(speed * 3.6F), null);
      } catch (Exception e) {
        Logger.debugLog.log("Missing road sign info", e);
      }
      ((AndroidNotificationManager)AppContext.getInstance().notifications).insertFlowMessage(event);
      break;
    }
    case 10:
      ((AndroidNotificationManager)AppContext.getInstance().notifications).insertTripStatus();
      break;
    default:
      break;
    }
  }

  private void showTrafficOverview(int requestedState, boolean hideBottomBar)
  {
    setViewState(2, true);
  }

  /**
   * Flips the shared settings flag. The layer button reads it back through isMapLayerEnabled to
   * set its selected state and then refreshes the overview map.
   */
  private void toggleMapLayer(Context context)
  {
    settings.mapLayerEnabled = !settings.mapLayerEnabled;
  }

  /**
   * Refreshes the instruction panel from navigator state according to the guidance mode. Mode 0
   * hides the panel. Modes 2 and 4 show either the road type and street name (within 10 of the
   * maneuver) or a bare distance. Mode 3 shows the full instruction with sign text and the current
   * and next icons from ManeuverProvider. Other modes leave the panel as it is.
   */
  private void updateGuidance(Maneuver current, Maneuver next)
  {
    RouteInfo route = navigator.getRouteInfo();
    int mode = navigator.getGuidanceMode();
    int distance = navigator.getDistanceToManeuver();
    String distanceString;
    // Off route the distance string is null. Modes 2 and 4 then format the raw distance anyway,
    // while mode 3 passes null and the distance view is hidden.
    if (route.isOffRoute()) {
      distanceString = null;
    } else {
      distanceString = TextUtil.formatDistanceRounded((float)distance);
    }
    Maneuver maneuver = navigator.getCurrentManeuver();
    switch (mode) {
    case 0:
      ((LinearLayout)findViewById(R.id.guidance_guide)).setVisibility(View.GONE);
      break;
    case 2:
    case 4:
      ((LinearLayout)findViewById(R.id.guidance_guide)).setVisibility(View.VISIBLE);
      if (distance < 10) {
        String roadType = TextUtil.getRoadTypeText(navigator.getRoadType());
        String streetName = navigator.getStreetName();
        // The street name is appended only when it is non-blank. For example, "Motorway" with a
        // blank street gives "Motorway", and with "E4" it gives "Motorway: E4".
        String text = streetName != null && streetName.trim().length() > 0 ? roadType + ": " + streetName : roadType;
        TextView streetView = (TextView)findViewById(R.id.guidance_streetName);
        if (streetView.getVisibility() != View.VISIBLE) {
          streetView.setVisibility(View.VISIBLE);
        }
        streetView.setText(text);
        break;
      }
      // The empty debug string keeps the street line visible but blank, and the null sign array
      // selects the plain panel layout without sign info.
      updateInstructionPanel("", null, navigator.getInstructionDistance(), null,
        distanceString == null ? TextUtil.formatDistanceRounded((float)distance) : distanceString, null);
      break;
    case 3: {
      ((LinearLayout)findViewById(R.id.guidance_guide)).setVisibility(View.VISIBLE);
      Maneuver currentManeuver = ManeuverProvider.getCurrent();
      Maneuver nextManeuver = ManeuverProvider.getNext();
      // -1000 in the distance slot tells updateInstructionPanel to hide the current icon when
      // ManeuverProvider has no current maneuver.
      updateInstructionPanel(maneuver.streetName, navigator.getSignInfo(), -1000, currentManeuver, distanceString, nextManeuver);
      break;
    }
    default:
      break;
    }
  }

  /**
   * Opens the category finder for a new stop and attaches a ResultReceiver typed for Destination,
   * so the picked place reaches onResultReceived. NO_HISTORY keeps the finder off the back stack
   * once the user leaves it.
   */
  private void showCategorySearch(Category category)
  {
    Intent intent = IntentReceivers.startActivityWithReceivers(this, FindCategoryActivity.class);
    FindCategoryActivity.putCategory(intent, category, null);
    IntentReceivers.addReceiver(intent,
      new ResultReceiver(this, Destination.class, EmptyBase.class));
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    startActivityForResult(intent, 0);
  }

  /** A place picked for a new stop, kept until the picker's result comes back here. */
  private static Destination pickedStop;

  /** A picker hands its place to the receiver the add-stop menu registered (Destination). */
  protected static boolean onResultReceived(ResultReceiver rr, Object result)
  {
    // The field is static because this callback is static. A second result arriving before it is
    // used overwrites the first.
    pickedStop = (Destination)result;
    return true;
  }

  /** The picked place becomes the next stop of a new route. */
  @Override
  protected boolean onResultReceived(ResultReceiver rr, int requestCode, int resultCode, Intent data)
  {
    // Both values must be present. The field is cleared after the detour route starts, so a later
    // result with no new pick starts nothing.
    if (pickedStop != null && navigator != null) {
      DetourController.getInstance().start(this, navigator.createRoute(pickedStop, false, false));
      pickedStop = null;
    }
    return true;
  }

  /**
   * Shows at most one missed-via-point dialog at a time and skips the call while the previous one
   * is showing. Ignore only dismisses; Reroute builds the add-stop menu and opens it. The dialog
   * is kept in viaPointMissedDialog so onSaveInstanceState can pass it on through ObjectRegistry.
   */
  private void showViaPointMissed(Destination place)
  {
    if (viaPointMissedDialog == null || !viaPointMissedDialog.isShowing()) {
      String message = TextUtil.formatMessage(497, place.getName());
      DialogInterface.OnClickListener ignoreListener = new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialogInterface, int which)
        {
          dialogInterface.dismiss();
        }
      };
      AlertDialog dialog = createConfirmDialog(null, message, R.string.BUTTON_IGNORE, ignoreListener, R.string.BUTTON_REROUTE,
        new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialogInterface, int which)
          {
            // showAddStopMenu creates addStopMenuDialog afresh, so it must run before show.
            GuidanceActivity.this.showAddStopMenu();
            GuidanceActivity.this.addStopMenuDialog.show();
          }
        });
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialogInterface)
        {
          dialogInterface.dismiss();
        }
      });
      viaPointMissedDialog = dialog;
      viaPointMissedDialog.show();
    }
  }

  private void showDestinationInfo(Destination place, boolean fromDialog)
  {
    Intent intent = IntentReceivers.startActivityWithReceivers(this, DestinationInfoActivity.class);
    DestinationInfoActivity.putDestinationExtra(intent, place);
    startActivityForResult(intent, 0);
  }

  /**
   * Shown on message 105. This dialog is not kept in a field, so it is neither deduplicated nor
   * saved across recreation. Details opens the info screen for the via point, and OK closes.
   */
  private void showViaPointReached(final Destination place)
  {
    AlertDialog dialog = createConfirmDialog(null, TextUtil.formatMessage(498, place.getName()),
      R.string.BUTTON_DETAILS,
      new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialogInterface, int which)
        {
          GuidanceActivity.this.showDestinationInfo(place, false);
        }
      }, R.string.BUTTON_OK, null);
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialogInterface)
      {
        dialogInterface.dismiss();
      }
    });
    dialog.show();
  }

  /**
   * Searches for places around the given point. The add-stop menu passes the route destination
   * here.
   */
  private void showFindPlaces(Destination place)
  {
    Intent intent = IntentReceivers.startActivityWithReceivers(this, FindPlacesActivity.class);
    FindPlacesActivity.putDestinationExtra(intent, place);
    startActivityForResult(intent, 0);
  }

  /**
   * Builds the follow-me share request from the destination, current position, arrival offset,
   * converted remaining distance, transport mode and follow-me state, then shows a cancelable
   * spinner. Cancelling the spinner cancels the request. The result path closes the spinner
   * through the static progressDialog.
   */
  private void shareRoute()
  {
    FlurryAgent.logEvent("Shared route");
    Destination destination = navigator.getRouteInfo().getDestination();
    PositionFix position = AppContext.getInstance().positionManager.getPosition();
    int transportMode = navigator.getTransportMode();
    final BillingHelper request = BillingHelper.createShareRequest(this, destination, position,
      TextUtil.formatDateOffset(navigator.getRemainingTime()), "", "",
      Logger.units.convert(navigator.getRemainingDistance()), transportMode, navigator.followMe.active, "");
    progressDialog = showSpinnerDialog(this, null, TextUtil.getText(323), false, true,
      new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialogInterface)
        {
          request.cancel();
        }
      });
  }

  /**
   * Reached only from the follow-me dialog's Cancel button, after showFollowMeDialog has assigned
   * the field.
   */
  private void dismissFollowMeDialog()
  {
    followMeDialog.dismiss();
  }

  private boolean isMapLayerEnabled()
  {
    return settings.mapLayerEnabled;
  }

  /**
   * Builds a new dialog on every call, from message 106 or the options menu share item. OK starts
   * shareRoute and Cancel dismisses.
   */
  private void showFollowMeDialog()
  {
    AlertDialog.Builder builder = createDialogBuilder(getString(R.string.BUTTON_SHARE), null);
    builder.setView(LayoutInflater.from(this).inflate(R.layout.follow_me_dialog, null));
    builder.setPositiveButton(R.string.BUTTON_OK, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialogInterface, int which)
      {
        GuidanceActivity.this.shareRoute();
      }
    });
    builder.setNegativeButton(R.string.BUTTON_CANCEL, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialogInterface, int which)
      {
        GuidanceActivity.this.dismissFollowMeDialog();
      }
    });
    followMeDialog = builder.create();
    followMeDialog.show();
  }

  private void showFavourites()
  {
    startActivityForResult(IntentReceivers.startActivityWithReceivers(this, FavouritesActivity.class), 0);
  }

  /**
   * Leaves guidance. It turns guidance off, detaches the detour controller from this handler and
   * starts ShowMapActivity with CLEAR_TOP, which finishes the activities above an existing
   * ShowMapActivity in the task.
   */
  private void exitToMap()
  {
    navigator.setGuidanceActive(false);
    DetourController.getInstance().setHandler((Handler)null);
    Intent intent = IntentReceivers.startActivityWithReceivers(this, ShowMapActivity.class);
    intent.putExtra("GoToLauncher", true);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
  }

    /**
     * Wires the screen in order: it checks initialization, hooks the sound player and sensors,
     * loads the shared state, sets the layout and starts the guidance renderer. It gives the one
     * handler to every message source, builds the menu dialog and the button listeners, and
     * restores dialogs, view state, detour and map center from the bundle. Pedestrian info is
     * shown last. setContentView must precede every findViewById, and mapController must exist
     * before setViewState or the zoom logic runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    super.onCreate(savedInstanceState);
    
    // On failure it returns before any view or handler is set up. onResume repeats the same check
    // before it touches sensors or views.
    if (!ensureInitialized())
      return;
    ((AndroidSoundPlayer)Logger.soundPlayer).setActivity(this);
    
    sensorManager = ((SensorManager)getSystemService(Context.SENSOR_SERVICE));
    // The accelerometer and the magnetic field sensor. The listener is registered in
    // onResume and unregistered in onPause.
    accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    sensorListener = new SensorListener();
    
    navigator = AppContext.getInstance().navigationState;
    settings = AppSettings.getInstance();
    
    initLayout();
    
    setContentView(R.layout.activity_guidance);
    
    // FLAG_KEEP_SCREEN_ON keeps the screen on while this window is visible.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    
    laneView = ((ImageView)findViewById(R.id.guidance_lanes));
    // Lane slots use the intrinsic pixel size of the center background, so every lane drawable is
    // expected to match it.
    laneWidth = getResources().getDrawable(R.drawable.lane_bg_center).getIntrinsicWidth();
    laneHeight = getResources().getDrawable(R.drawable.lane_bg_center).getIntrinsicHeight();
    junctionView = ((ImageView)findViewById(R.id.junction_view));
    
    // The position manager must already return a position object here, because toString is called
    // on it directly.
    PositionFix gpsPos = AppContext.getInstance().positionManager.getPosition();
    Logger.debugLog.log("gpsPos: " + gpsPos.toString());
    
    renderer = MapRenderer.getInstance();
    renderer.attach(this);
    renderer.start();
    renderer.setPosition(gpsPos);
    // All sources share the same handler, so their messages go through the one switch defined
    // above.
    renderer.setHandler(this.handler);
    navigator.setHandler(this.handler);
    
    mapView = ((GLSurfaceViewTouch)findViewById(R.id.guidance_view));
    mapView.setHandler(this.handler);
    mapView.setMapRenderer(renderer);

    DetourController.getInstance().setHandler(this.handler);

    // Orientation 2 is ORIENTATION_LANDSCAPE. There the detour view gets width / 2.3 and the full
    // height, so 1280x720 gives 556x720. In portrait it gets width + 40 and height − 100, so
    // 720x1280 gives 760x1180.
    if (getResources().getConfiguration().orientation == 2) {
      DetourController.getInstance().setViewSize((int)(getWindowManager().getDefaultDisplay().getWidth() / 2.3D), 
        getWindowManager().getDefaultDisplay().getHeight());
    }
    else {
      DetourController.getInstance().setViewSize(getWindowManager().getDefaultDisplay().getWidth() + 40, 
        getWindowManager().getDefaultDisplay().getHeight() - 100);
    }

    debugText = (TextView)findViewById(R.id.debug);
    
    this.rotationMatrix = new Matrix();
    this.rotationMatrix.setValues(this.rotationValues);
    
    distanceText = ((TextView)findViewById(R.id.guidance_distance_text));
    arrivalText = ((TextView)findViewById(R.id.guidance_arrival_text));
    timeText = ((TextView)findViewById(R.id.guidance_time_text));
    speedText = ((TextView)findViewById(R.id.speedText));
    
    // Walking routes get no speed row: the grandparent layout of the speed text is hidden.
    if ((speedText != null) && (navigator != null) && 
      (navigator.isPedestrian())) {
      ((LinearLayout)speedText.getParent().getParent()).setVisibility(View.GONE);
    }
    
    String unit;
    if (settings.isImperial()) {
      unit = getResources().getString(R.string.UNIT_MPH);
    } else {
      unit = getResources().getString(R.string.UNIT_KMH);
    }
    
    ((TextView)findViewById(R.id.speedUnit)).setText(unit);
    
    menuDialog = new Dialog(this);
    menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

    Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
      .getDefaultDisplay();
    boolean manuallySetDisplaySize = false;

    // On embedded builds, a display no larger than 720 pixels on both sides is treated like the
    // square orientation when the menu layout is chosen.
    if (Application.embedded) {
      DisplayMetrics metrics = new DisplayMetrics();
      disp.getMetrics(metrics);
      if ((metrics.heightPixels <= 720) && (metrics.widthPixels <= 720)) {
        manuallySetDisplaySize = true;
      }
    }

    View menu;
    // Orientation 3 (square) or a small embedded display selects the square menu. A small screen
    // in portrait (1) selects the small-screen menu. Everything else uses the normal menu.
    if ((getResources().getConfiguration().orientation == 3) || 
      (manuallySetDisplaySize))
      menu = View.inflate(this, 
        R.layout.composite_guidance_menu_square, null);
    else if ((isSmallScreen) && (getResources().getConfiguration().orientation == 1))
    {
      menu = View.inflate(this, R.layout.composite_guidance_menu_small_screen, 
        null);
    }
    else menu = View.inflate(this, R.layout.composite_guidance_menu, null);
    

    // Rotations 1 and 3 are 90 and 270 degrees. In those cases the menu root gets WRAP_CONTENT
    // (-2) for both width and height.
    if ((disp.getRotation() == 1) || (disp.getRotation() == 3)) {
      menu.setLayoutParams(new RelativeLayout.LayoutParams(
        -2, -2));
    }
    
    menuDialog.setContentView(menu);
    menuDialog.setCanceledOnTouchOutside(true);
    // STREAM_MUSIC: volume keys in the menu adjust media volume.
    menuDialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // The add-destination button is hidden each time the menu appears whenever the route is a
    // walking one.
    menuDialog.setOnShowListener(new DialogInterface.OnShowListener()
    {
      @Override
      public void onShow(DialogInterface dialog)
      {
        if ((GuidanceActivity.this.navigator != null) && (GuidanceActivity.this.navigator.isPedestrian())) {
          GuidanceActivity.this.menuDialog
            .findViewById(R.id.guidance_add_destination_button)
            .setVisibility(View.GONE);
        }
      }
    });
    
    View menuItem = menu.findViewById(R.id.guidance_overview_button);
    menuItem.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        GuidanceActivity.this.menuDialog.dismiss();
        GuidanceActivity.this.switchView(2);
      }
      
    });
    menuItem = menu.findViewById(R.id.guidance_more_button);
    menuItem.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        GuidanceActivity.this.menuDialog.dismiss();
        // The options dialog is rebuilt on each open, so the simulate label and the debug entries
        // reflect the current state.
        GuidanceActivity.this.showMoreMenu();
        GuidanceActivity.this.moreMenuDialog.show();
      }
      
    });
    menuItem = menu.findViewById(R.id.guidance_add_destination_button);
    menuItem.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        GuidanceActivity.this.menuDialog.dismiss();
        GuidanceActivity.this.showAddStopMenu();
        GuidanceActivity.this.addStopMenuDialog.show();
      }
      
    });
    menuItem = menu.findViewById(R.id.guidance_traffic_button);
    menuItem.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        GuidanceActivity.this.menuDialog.dismiss();
        GuidanceActivity.this.showTrafficOverview(2, true);
      }
      
    });
    menuItem = menu.findViewById(R.id.guidance_mute_button);
    menuItem.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Toggles the shared sound player's mute state, then closes the menu.
        AndroidSoundPlayer player = (AndroidSoundPlayer)Logger.soundPlayer;
        player.setMuted(!player.isMuted());

        GuidanceActivity.this.menuDialog.dismiss();
      }
    });


    menuItem = menu.findViewById(R.id.guidance_night_colors_button);
    menuItem.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // A global theme flag. updateInstructionPanel reads it to pick the night or day speed sign
        // background.
        DisplayTheme.night = !DisplayTheme.night;

        GuidanceActivity.this.menuDialog.dismiss();
      }

    });
    menuItem = menu.findViewById(R.id.guidance_cancel_navigation);
    menuItem.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        GuidanceActivity.this.menuDialog.dismiss();
        GuidanceActivity.this.confirmStopNavigation();
      }
      
    });
    // Reopens whatever dialogs onSaveInstanceState recorded as showing, using the same keys. The
    // traffic count is recomputed first, because the menu is shown here without going through
    // toggleMenu. An open add-stop menu also reopens the main menu beneath it.
    if (savedInstanceState != null) {
      if (savedInstanceState.getBoolean("menuIsUp", false)) {
        if ((navigator != null) && 
          (settings.trafficInfoEnabled)) {
          int gridlockJamLength = navigator.getMessageCount(1);
          int travelDelay = gridlockJamLength + navigator.getJamCount(2);
          TextView trafficAmount = (TextView)menuDialog.findViewById(R.id.guidance_traffic_amount);
          trafficAmount.setText("" + travelDelay); }
        menuDialog.show();
      }
      if (savedInstanceState.getBoolean("moreMenuIsUp", false)) {
        showMoreMenu();
        moreMenuDialog.show();
      }
      if (savedInstanceState.getBoolean("addStopMenuIsUp", false)) {
        menuDialog.show();
        showAddStopMenu();
        addStopMenuDialog.show();
      }
      if (savedInstanceState.getBoolean("reachedDestinationIsUp", false)) {
        showDestinationReached(savedInstanceState.getString("reachedDestinationMessage"));
      }

      if (savedInstanceState.getBoolean("viaPointMissedIsUp", false)) {
        // Only the dialog reference comes back from ObjectRegistry; nothing in this block calls
        // show on it.
        this.viaPointMissedDialog = ((AlertDialog)ObjectRegistry.release(savedInstanceState.getInt("viaPointMissedKey")));
      }

      this.pedestrianInfoShown = savedInstanceState
        .getBoolean("hasShownPedestrianInfo");
    }
    
    findViewById(R.id.bottom_bar).findViewById(R.id.radio1).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // radio1 switches to the overview and radio2 back to guidance.
        GuidanceActivity.this.switchView(2);
      }
    });
    findViewById(R.id.bottom_bar).findViewById(R.id.radio2).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        GuidanceActivity.this.switchView(1);
      }
    });
    zoomInButton = ((Button)findViewById(R.id.zoom_in_button));
    zoomInButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Each press doubles the zoom scale, and zoom out halves it. updateZoomButtons then
        // enables or disables the buttons against the engine's zoom limits.
        GuidanceActivity.this.mapController.setZoomScale(GuidanceActivity.this.mapController.getZoom() * 2.0F);
        GuidanceActivity.this.mapController.refresh();
        GuidanceActivity.this.updateZoomButtons();
      }
      
    });
    zoomOutButton = ((Button)findViewById(R.id.zoom_out_button));
    zoomOutButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        GuidanceActivity.this.mapController.setZoomScale(GuidanceActivity.this.mapController.getZoom() / 2.0F);
        GuidanceActivity.this.mapController.refresh();
        GuidanceActivity.this.updateZoomButtons();
      }
      
    });
    Button positionButton = (Button)findViewById(R.id.myposition_button);
    positionButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        GuidanceActivity.this.mapController.setCenter(AppContext.getInstance().positionManager.getPosition());
        GuidanceActivity.this.mapController.refresh();
      }
      
    });
    Button layerButton = (Button)findViewById(R.id.map_layer_button);
    layerButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        GuidanceActivity.this.toggleMapLayer(GuidanceActivity.this);
        v.setSelected(GuidanceActivity.this.isMapLayerEnabled());
        GuidanceActivity.this.mapController.refresh();
      }
    });
    // The engine is created only if it is missing, because onNewIntent may already have made one.
    // attach runs either way, so the engine is bound to this activity.
    if (this.mapController == null) {
      this.mapController = new NavigationGLEngine(this);
      View label = findViewById(R.id.map_note_label);
      this.mapController.setPopupView((MapPopupView)label);
    }
    this.mapController.attach(this);
    
    // A center handed over by onRetainNonConfigurationInstance across a configuration change. A
    // centerPosition in the bundle, applied further down, overrides it.
    GeoPoint savedPosition = (GeoPoint)getLastNonConfigurationInstance();
    if (savedPosition != null) {
      this.mapController.setCenter(savedPosition);
      this.mapController.refresh();
    }
    // The reset to 1 makes a saved state of 2 count as a change, because setViewState acts only
    // when the state differs from viewState.
    viewState = 1;
    if (savedInstanceState != null) {
      // A saved showBottomBar of true becomes forceHideBottomBar false, and false becomes true.
      setViewState(savedInstanceState.getInt("currentViewState"), 
        savedInstanceState.getBoolean("showBottomBar") != true);

      // avoidVisibility is the saved View visibility constant of the avoid panel. It is applied to
      // both the panel and the accept button.
      findViewById(R.id.avoidTrafficPanel).setVisibility(
        savedInstanceState.getInt("avoidVisibility"));
      findViewById(R.id.acceptRouteButton).setVisibility(
        savedInstanceState.getInt("avoidVisibility"));
      try {
        if (savedInstanceState.getInt("avoidVisibility") == View.VISIBLE) {
          // The detour is released only after setViewState, which clears the field. A missing
          // detour throws into the catch, which logs the failure and finishes the activity.
          detour = ((DetourInfo)ObjectRegistry.release(savedInstanceState.getInt("detour", -1)));

          if (detour == null)
            throw new Exception();
          mapController.showDetour(detour);
          updateAvoidTrafficPanel(detour);
        }
      }
      catch (Exception e) {
        Logger.debugLog.log("Could not show a detour!", e);
        finish();
      }
    }
    
    // pixPerLon is the value saved from getZoom, and it goes back through setZoomScale.
    if ((savedInstanceState != null) && savedInstanceState.containsKey("centerPosition")) {
      GeoPoint center = (GeoPoint)ObjectRegistry.release(savedInstanceState.getInt("centerPosition"));
      float pixPerLon = savedInstanceState.getFloat("pixPerLon");
      this.mapController.setCenter(center);
      this.mapController.setZoomScale(pixPerLon);
      this.mapController.refresh();
    }
    
    updateSpeedDisplay();
    // Pedestrian info is shown only on walking routes, when it has not been acknowledged before
    // and the text is not blank.
    if ((navigator != null) && (navigator.isPedestrian()) && 
      (!this.pedestrianInfoShown)) {
      String info = navigator.getRouteInfo().pedestrianInfo;
      
      if ((info != null) && (!info.trim().equals(""))) {
        this.pedestrianInfoDialog = createDialogWithListener(null, info, R.string.BUTTON_OK, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              GuidanceActivity.this.pedestrianInfoShown = true;
            }
            
          });
        this.pedestrianInfoDialog.show();
      }
    }
    }
    
    
  private void setMapButtonsVisible(boolean visible) {
    RelativeLayout buttonLayout = (RelativeLayout)findViewById(R.id.mapButtonsLayout);
    if (visible) {
      buttonLayout.setVisibility(View.VISIBLE);
    }
    else
      buttonLayout.setVisibility(View.GONE);
  }
  
  /**
   * Returns true only when the zoom level lies strictly between minZoom and maxZoom, the one case
   * that enables both buttons. At a limit only the button pointing past it is disabled, and the
   * other keeps its previous state.
   */
  final boolean updateZoomButtons() {
    boolean success = false;
    if (mapController.getZoomLevel() >= mapController.maxZoom)
      zoomInButton.setEnabled(false);
    else if (mapController.getZoomLevel() <= mapController.minZoom)
      zoomOutButton.setEnabled(false);
    else {
      zoomOutButton.setEnabled(true);
      zoomInButton.setEnabled(true);
      success = true;
    }
    return success;
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back first collapses an expanded notification and is consumed if it stays expanded.
    // Otherwise guidance asks to stop and overview returns to guidance. Back is always consumed.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (((AndroidNotificationManager)AppContext.getInstance().notifications).dismissExpanded()) {
        return true;
      }
      switch (viewState) {
      case 1: 
        confirmStopNavigation();
        break;
      case 2: 
        setViewState(1, false);
        break;
      default:
        break;
      }
      return true;
    }
    // The menu key toggles the menu and still passes on to super.
    if (keyCode == KeyEvent.KEYCODE_MENU) {
      toggleMenu();
    }
    return super.onKeyDown(keyCode, event);
  }
  
  /**
   * Removes the one listener from both sensors, so no readings arrive while the screen is paused.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    if (this.sensorManager != null)
    {
      this.sensorManager.unregisterListener(this.sensorListener);
    }
  }
  
  /**
   * The GL view is paused on stop and resumed in onResume. Any share spinner still showing is
   * dismissed here.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    this.mapView.onPause();
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
    Logger.debugLog.log("Stop GuidaceActivity");
  }
  
  @Override
  protected void onStart()
  {
    super.onStart();
    
    FlurryAgent.endTimedEvent("Drive to");
  }
  
  /**
   * Notification updates start only for non-pedestrian routes, and both sensors are registered at
   * normal rate. Panel heights are scaled by the system font scale, so a 60-pixel dimension with
   * fontScale 1.3 becomes 78 pixels. Zoom buttons are refreshed only when the overview is active.
   */
  @Override
  protected void onResume()
  {
    super.onResume();
    if ((this.blocked) || (!ensureInitialized())) {
      return;
    }
    if ((this.navigator != null) && (!this.navigator.isPedestrian())) {
      ((AndroidNotificationManager)AppContext.getInstance().notifications).setListener(this);
      ((AndroidNotificationManager)AppContext.getInstance().notifications).startUpdates();
    }
    this.sensorManager.registerListener(this.sensorListener, this.accelerometer, 
      SensorManager.SENSOR_DELAY_NORMAL);
    this.sensorManager.registerListener(this.sensorListener, this.magnetometer, 
      SensorManager.SENSOR_DELAY_NORMAL);
    if (findViewById(R.id.guidance_panel) != null) {
      LinearLayout guidancePanel = (LinearLayout)findViewById(R.id.guidance_panel);
      ViewGroup.LayoutParams params = guidancePanel.getLayoutParams();
      params.height = ((int)(getResources().getDimension(R.dimen.guidance_bottom_bar) * 
        getResources().getConfiguration().fontScale));
      guidancePanel.setLayoutParams(params);
    }
    if (findViewById(R.id.speedTextLabel) != null) {
      LinearLayout speedLayout = (LinearLayout)findViewById(R.id.speedTextLabel);
      ViewGroup.LayoutParams params = speedLayout.getLayoutParams();
      params.height = ((int)(getResources().getDimension(R.dimen.guidance_speed_text) * 
        getResources().getConfiguration().fontScale));
      speedLayout.setLayoutParams(params);
    }
    this.mapView.onResume();
    Logger.debugLog.log("Resuming GuidaceActivity");

    if (viewState == 2)
      updateZoomButtons();
  }
  
  /**
   * GL resources are released by tasks queued on each engine's GL thread, where their context
   * lives. The handler and the notification listener are then detached, so no further messages or
   * callbacks reach this instance.
   */
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    if (this.renderer != null) {
      this.renderer.runOnGLThread(new MapRenderer.Task()
      {
        public void execute(GL10 gl)
        {
          GuidanceActivity.this.renderer.performShutdown(gl);
        }
      });
    }
    if (this.mapController != null) {
      this.mapController.runOnGLThread(new MapRenderer.Task()
      {
        public void execute(GL10 gl)
        {
          GuidanceActivity.this.mapController.performShutdown(gl);
        }
      });
    }
    
    if (this.navigator != null) {
      this.navigator.removeHandler(this.handler);
    }
    if (this.renderer != null) {
      this.renderer.setHandler((Handler)null);
    }
    DetourController.getInstance().setHandler((Handler)null);
    ((AndroidNotificationManager)AppContext.getInstance().notifications).stopUpdates();
    ((AndroidNotificationManager)AppContext.getInstance().notifications).setListener((NotificationCallback)null);
    
    Logger.debugLog.log("Destroying guidance activity");
  }
  
  /**
   * Records which dialogs are showing and dismisses them, and onCreate reopens them from the same
   * keys. Objects that cannot go into a Bundle are registered with ObjectRegistry and only their
   * int key is saved: the missed-via-point dialog, the detour and the map center. The center is
   * saved only when it is non-null and valid, together with its zoom.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    
    if (this.menuDialog != null) {
      outState.putBoolean("menuIsUp", this.menuDialog.isShowing());
      this.menuDialog.dismiss();
    }
    if (this.moreMenuDialog != null) {
      outState.putBoolean("moreMenuIsUp", this.moreMenuDialog.isShowing());
      this.moreMenuDialog.dismiss();
    }
    if (this.addStopMenuDialog != null) {
      outState.putBoolean("addStopMenuIsUp", this.addStopMenuDialog.isShowing());
      this.addStopMenuDialog.dismiss();
    }
    if (this.reachedDestinationDialog != null) {
      outState.putBoolean("reachedDestinationIsUp", this.reachedDestinationDialog.isShowing());
      // The message text is saved alongside the flag so the same arrival text can be shown again.
      outState.putString("reachedDestinationMessage", this.reachedDestinationMessage);
      this.reachedDestinationDialog.dismiss();
    }
    
    if ((this.viaPointMissedDialog != null) && 
      (this.viaPointMissedDialog.isShowing())) {
      outState.putBoolean("viaPointMissedIsUp", true);
      int viaPointMissedKey = ObjectRegistry.register(this.viaPointMissedDialog);
      outState.putInt("viaPointMissedKey", viaPointMissedKey);
      this.viaPointMissedDialog.dismiss();
    }

    outState.putInt("currentViewState", viewState);
    // Saved as the raw View constant, which onCreate applies to both the avoid panel and the
    // accept button.
    outState.putInt("avoidVisibility", 
      findViewById(R.id.avoidTrafficPanel).getVisibility());
    // Saved as whether the bar is shown. onCreate inverts it into the forceHideBottomBar argument.
    outState.putBoolean("showBottomBar", 
      findViewById(R.id.bottom_bar).getVisibility() == View.VISIBLE);
    outState.putBoolean("hasShownPedestrianInfo", this.pedestrianInfoShown);
    
    if (this.pedestrianInfoDialog != null) {
      this.pedestrianInfoDialog.dismiss();
    }
    
    if (this.detour != null) {
      int detourId = ObjectRegistry.register(this.detour);
      outState.putInt("detour", detourId);
    }
    
    GeoPoint center = this.mapController.getCenter();
    float pixPerLon = this.mapController.getZoom();
    if ((center != null) && (center.isValid())) {
      int centerRef = ObjectRegistry.register(center);
      outState.putInt("centerPosition", centerRef);
      outState.putFloat("pixPerLon", pixPerLon);
    }
  }
  
  /**
   * Rebuilds the options dialog from the guidance_more array. While simulation runs, the simulate
   * entry is relabelled to stop. If DebugConfig enables them, the log dump entry and seven
   * notification test entries are appended after it. The click handler turns a list position back
   * into an action using the length of strings.
   */
  final void showMoreMenu() {
    AlertDialog.Builder builder = createDialogBuilder(null, null);
    
    CompositeAdapter adapter = new CompositeAdapter(this, 
      R.layout.composite_list_item_14);
    
    String[] strings = getResources().getStringArray(R.array.guidance_more);
    
    for (String string : strings) {
      // The stop label replaces the simulate entry only while the position manager is simulating.
      if ((string.equalsIgnoreCase(getString(R.string.BUTTON_SIMULATE))) && 
        (AppContext.getInstance().positionManager.isSimulating())) {
        string = getString(R.string.BUTTON_SIMULATE_STOP);
      }
      adapter.add(new GuidanceItem(this, string));
    }
    
    if (DebugConfig.getInstance(getApplicationContext()).isLogDumpEnabled()) {
      adapter.add(new GuidanceItem(this, "Dump logs to SD"));
    }

    if (DebugConfig.getInstance(getApplicationContext()).isNotificationTestEnabled()) {
      adapter.add(new GuidanceItem(this, "Display Camera Warning Notification"));
      adapter.add(new GuidanceItem(this, "Display Speed Limit Notification"));
      adapter.add(new GuidanceItem(this, "Display Camera Distance Notification"));
      adapter.add(new GuidanceItem(this, "Display Faster Route Notification"));
      adapter.add(new GuidanceItem(this, "Display Traffic Info Notification"));
      adapter.add(new GuidanceItem(this, "Display Flow Info Notification"));
      adapter.add(new GuidanceItem(this, "Display Traffic disruptions Notification"));
    }
    

    View layout = View.inflate(this, R.layout.composite_guidance_menu2, null);
    
    ((ListView)layout.findViewById(R.id.guidance_menu_list))
      .setAdapter(adapter);
    builder.setView(layout);
    
    this.moreMenuDialog = builder.create();
    this.moreMenuDialog.setTitle(R.string.BUTTON_OPTIONS);
    
    ((ListView)layout.findViewById(R.id.guidance_menu_list))
      .setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
        {
          GuidanceActivity.this.moreMenuDialog.dismiss();
          // The guidance_more entries do their jobs; the dump item after them dumps the logs, and
          // the test items after that go to showTestNotification as 4 to 10 in list order.
          if (pos < strings.length) {
            GuidanceActivity.this.onMoreItem(pos);
          } else {
            // For example, with 4 base entries and log dumping on, position 4 dumps the logs.
            // Position 5 gives 5 − 5 + 4 = 4, the camera warning, and position 11 gives 10, the
            // trip status.
            int first = strings.length;
            if (DebugConfig.getInstance(GuidanceActivity.this.getApplicationContext()).isLogDumpEnabled()) {
              first++;
            }
            if (pos >= first) {
              GuidanceActivity.this.showTestNotification(pos - first + 4);
            } else {
              LogDumper.dumpLogs();
            }
          }
        }
      });
  }

  /** The guidance_more entries: travel plan, share the trip, simulate, settings. */
  private void onMoreItem(int pos)
  {
    switch (pos) {
    case 0:
      startActivity(new Intent(this, TravelPlanActivity.class));
      break;
    case 1:
      showFollowMeDialog();
      break;
    case 2:
      // Toggles simulation on the shared position manager, so the next menu build shows the other
      // label.
      AppContext.getInstance().positionManager.setSimulating(!AppContext.getInstance().positionManager.isSimulating());
      break;
    // Every position from 3 upward opens the navigation settings.
    default:
      startActivity(new Intent(this, SettingsNavigationActivity.class));
      break;
    }
  }

  /**
   * Builds the add-stop dialog afresh from seven fixed entries, where the first two depend on
   * whether the route is walking or driving. A click dismisses the dialog and starts the matching
   * search. Only the category searches register the ResultReceiver that feeds onResultReceived.
   */
  final void showAddStopMenu()
  {
    String[] menuEntries = new String[7];


    if (AppContext.getInstance().navigationState.isPedestrian()) {
      menuEntries[0] = getString(R.string.BUTTON_NEAREST_ATM);
      menuEntries[1] = getString(R.string.BUTTON_NEAREST_FOOD_STOP);
    } else {
      menuEntries[0] = getString(R.string.BUTTON_NEAREST_GAS_STOP);
      menuEntries[1] = getString(R.string.BUTTON_NEAREST_FOOD_STOP);
    }
    menuEntries[2] = getString(R.string.BUTTON_ALONG_ROUTE);
    menuEntries[3] = getString(R.string.BUTTON_NEAR_DESTINATION);
    menuEntries[4] = getString(R.string.BUTTON_FAVOURITES);
    menuEntries[5] = getString(R.string.GUIDANCE_SELECT_FROM_MAP);
    menuEntries[6] = getString(R.string.BUTTON_MORE_OPTIONS);
    
    AlertDialog.Builder builder = createDialogBuilder(null, null);
    
    CompositeAdapter adapter = new CompositeAdapter(this, 
      R.layout.composite_list_item_14);
    
    for (CharSequence s : menuEntries) {
      adapter.add(new GuidanceItem(this, s.toString()));
    }
    View layout = View.inflate(this, R.layout.composite_guidance_menu2, null);
    
    ((ListView)layout.findViewById(R.id.guidance_menu_list))
      .setAdapter(adapter);
    builder.setView(layout);
    
    this.addStopMenuDialog = builder.create();
    this.addStopMenuDialog.setTitle(R.string.BUTTON_ADD_STOP);
    
    ((ListView)layout.findViewById(R.id.guidance_menu_list))
      .setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
        {
          GuidanceActivity.this.addStopMenuDialog.dismiss();

          // Positions follow menuEntries; the nearest places by category, as the travel plan has them.
          boolean walking = GuidanceActivity.this.navigator.isPedestrian();
          switch (pos) {
          case 0:
            // The walking flag picks the category id, and the entry's own text becomes the
            // category name.
            GuidanceActivity.this.showCategorySearch(new Category(walking ? 3500 : 3000, menuEntries[0], 0, null));
            break;
          case 1:
            GuidanceActivity.this.showCategorySearch(new Category(walking ? 4500 : 4000, menuEntries[1], 0, null));
            break;
          case 6:
            GuidanceActivity.this.startActivity(new Intent(GuidanceActivity.this, FindActivity.class));
            break;
          case 2: 
            // The along-route entry passes a null category to the finder.
            GuidanceActivity.this.showCategorySearch(null);
            break;
          case 3: 
            GuidanceActivity.this.showFindPlaces(GuidanceActivity.this.navigator.getRouteInfo().getDestination());
            break;
          case 4: 
            GuidanceActivity.this.showFavourites();
            break;
          case 5: 
            // Selecting from the map switches to the overview view.
            GuidanceActivity.this.switchView(2);
            break;
          default:
            break;
          }
          
        }
        
      });
  }

  /**
   * Fills the detour comparison panel. The new arrival, duration and length are the current
   * remaining values plus detour.extraTime and detour.extraDistance, and the old ones are the
   * current values. For example, 1200 s remaining with extraTime 300 shows a 1500 s duration on
   * the new side.
   */
  private void updateAvoidTrafficPanel(DetourInfo detour)
  {
    View detourPanel = findViewById(R.id.avoidTrafficPanel);
    
    ((TextView)detourPanel.findViewById(R.id.new_eta)).setText(TextUtil
      .formatDateOffset(navigator.getRemainingTime() + detour.extraTime));
    
    ((TextView)detourPanel.findViewById(R.id.new_time))
      .setText(TextUtil.formatDuration(detour.extraTime + AppContext.getInstance().navigationState
      .getRemainingTime(), true, 1));
    
    float detourLength = detour.extraDistance + navigator.getRemainingDistance();
    ((TextView)detourPanel.findViewById(R.id.new_length))
      .setText(TextUtil.formatDistance(detourLength, false));
    
    ((TextView)detourPanel.findViewById(R.id.old_eta))
      .setText(TextUtil.formatDateOffset(navigator
      .getRemainingTime()));
    
    ((TextView)detourPanel.findViewById(R.id.old_time)).setText(
      TextUtil.formatDuration(navigator.getRemainingTime(), true, 1));
    
    ((TextView)detourPanel.findViewById(R.id.old_length)).setText(
      TextUtil.formatDistance(navigator.getRemainingDistance(), false));
  }

  /**
   * Runs on message 100 and once from onCreate. The arrival, distance and time texts change only
   * while the guidance panel is visible, but the speed and unit always update. timeText shows
   * clock arrival or duration according to showArrivalTime, while arrivalText always gets the
   * duration. Any exception, such as a missing position, is logged and leaves the display
   * unchanged.
   */
  final void updateSpeedDisplay()
  {
    try
    {
      int eta = navigator.getRemainingTime();
      float speed = AppContext.getInstance().positionManager.getPosition().speed;
      String distance = TextUtil.formatDistanceRounded(navigator.getRemainingDistance());
      
      String formatedTime = settings.showArrivalTime ? 
        TextUtil.formatDateOffset(eta) : 
        TextUtil.formatDuration(eta, true, 1);
      String speedString = ActivityUtils.formatSpeed(this, speed, false, false, false);
      if (findViewById(R.id.guidance_panel).getVisibility() == View.VISIBLE) {
        arrivalText.setText(TextUtil.formatDuration(eta, true, 1));
        distanceText.setText(distance);
        timeText.setText(formatedTime);
      }
      if (speedText != null) {
        speedText.setText(speedString);
      }
      
      String unit = settings.isImperial() ? 
        getResources().getString(R.string.UNIT_MPH) :
        getResources().getString(R.string.UNIT_KMH);
      
      ((TextView)findViewById(R.id.speedUnit)).setText(unit);
    }
    catch (Exception e)
    {
      Log.w("GuidanceActivity", "Failed to update speed", e);
    }
  }
  
  /**
   * Lays out the instruction panel in one of two forms. With sign info it uses the sign
   * background, the sign strings and a distance in the sign row; without it, the plain background,
   * a distance and the street or debug line. It then redraws the current and next icons only when
   * they differ from instructionSigns, and finally updates the speed limit sign.
   */
  private void updateInstructionPanel(String debug, String[] signInfo, int distance, Maneuver man, String distToMan, Maneuver nextMan)
  {
    ImageView instructionImage = (ImageView)findViewById(R.id.guidance_instructionToDraw);
    ImageView nextInstructionImage = (ImageView)findViewById(R.id.guidance_nextInstructionToDraw);
    LinearLayout noInfoS1_1 = (LinearLayout)findViewById(R.id.guidance_withoutSignInfo);
    LinearLayout signInfo1_1 = (LinearLayout)findViewById(R.id.guidance_withSignInfo);
    LinearLayout distanceNoSign = (LinearLayout)findViewById(R.id.guidance_sign_and_distance);
    
    LinearLayout instructionFill = (LinearLayout)findViewById(R.id.guidance_instructionSeparator);
    LinearLayout nextInstructionFill = (LinearLayout)findViewById(R.id.guidance_nextInstructionSeparator);
    LinearLayout ll = (LinearLayout)findViewById(R.id.guidance_guide);
    if ((signInfo != null) && (signInfo.length > 0)) {
      ll.setBackgroundDrawable(getResources().getDrawable(
        R.drawable.shape_guidance_panel_signinfo));
      LinearLayout signeString = (LinearLayout)findViewById(R.id.guidance_sign);
      
      noInfoS1_1.setVisibility(View.GONE);
      signInfo1_1.setVisibility(View.VISIBLE);
      distanceNoSign.setVisibility(View.VISIBLE);
      
      // Separator colours are applied only when a separator has exactly two children.
      if (instructionFill.getChildCount() == 2) {
        instructionFill.getChildAt(0).setBackgroundColor(getResources().getColor(R.color.COL_GUIDANCE_PANEL_SIGNINFO_SEPARATOR_L));
        
        instructionFill.getChildAt(1).setBackgroundColor(getResources().getColor(R.color.COL_GUIDANCE_PANEL_SIGNINFO_SEPARATOR_R));
      }
      
      if (nextInstructionFill.getChildCount() == 2) {
        nextInstructionFill.getChildAt(0).setBackgroundColor(getResources().getColor(R.color.COL_GUIDANCE_PANEL_SIGNINFO_SEPARATOR_L));
        
        nextInstructionFill.getChildAt(1).setBackgroundColor(getResources().getColor(R.color.COL_GUIDANCE_PANEL_SIGNINFO_SEPARATOR_R));
      }
      
      TextView distanceToManeuver = (TextView)findViewById(R.id.guidance_distanceSignString);
      distanceToManeuver.setVisibility(View.VISIBLE);
      
      if (distToMan == null) {
        distanceToManeuver.setVisibility(View.GONE);
      } else {
        distanceToManeuver.setText(distToMan);
      }
      
      TextView signInfo1 = (TextView)findViewById(R.id.guidance_signInfo1String);
      TextView signInfo2 = (TextView)findViewById(R.id.guidance_signInfo2String);
      
      // A non-empty sign array must hold at least two entries. Entry 1 fills the separate sign
      // string and entry 0 is the main text split below.
      if ((signInfo[1] != null) && (signInfo[1].length() > 0)) {
        signeString.setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.guidance_signString)).setText(signInfo[1]);
      }
      else
      {
        signeString.setVisibility(View.GONE);
      }
      
      String s1 = signInfo[0];
      String s2 = null;
      // The width comes from the last layout pass. Before the first pass it is 0, so any text
      // counts as too wide.
      float width = signInfo1_1.getMeasuredWidth();
      TextPaint paint = signInfo1.getPaint();
      float textWidth = paint.measureText(s1);
      int index = s1.lastIndexOf('/');
      String s1Prim = s1;
      // split the sign text at '/' until the first part fits the panel
      while ((textWidth > width) && (index != -1)) {
        // Each step cuts at the last '/' of the part that still has to fit. It drops one character
        // before the slash and the slash plus one after it, which removes " / " separators. For
        // example, "A / B / C" first becomes "A / B" with s2 "C", and if still too wide becomes
        // "A" with s2 "B / C", because s2 is always cut from the full text.
        s1Prim = s1.substring(0, index - 1);
        s2 = s1.substring(index + 2);
        index = s1Prim.lastIndexOf('/');
        textWidth = paint.measureText(s1Prim);
      }
      
      signInfo2.setText("");
      // The cut-off part goes on the second line unless its trimmed text already appears in the
      // first part.
      if ((s2 != null) && (s2.length() > 0)) {
        if (!s1Prim.contains(s2.trim()))
          signInfo2.setText(s2);
      }
      s1 = s1Prim;
      
      signInfo1.setText(s1);
    } else {
      ll.setBackgroundDrawable(getResources().getDrawable(
        R.drawable.shape_guidance_panel));
      
      noInfoS1_1.setVisibility(View.VISIBLE);
      signInfo1_1.setVisibility(View.GONE);
      distanceNoSign.setVisibility(View.GONE);
      
      if (instructionFill.getChildCount() == 2) {
        instructionFill.getChildAt(0).setBackgroundColor(getResources().getColor(R.color.COL_ANDROID_NATIVE_PANEL_SEPARATOR_L));
        
        instructionFill.getChildAt(1).setBackgroundColor(getResources().getColor(R.color.COL_ANDROID_NATIVE_PANEL_SEPARATOR_R));
      }
      
      if (nextInstructionFill.getChildCount() == 2) {
        nextInstructionFill.getChildAt(0).setBackgroundColor(getResources().getColor(R.color.COL_ANDROID_NATIVE_PANEL_SEPARATOR_L));
        
        nextInstructionFill.getChildAt(1).setBackgroundColor(getResources().getColor(R.color.COL_ANDROID_NATIVE_PANEL_SEPARATOR_R));
      }
      
      TextView distanceToManeuver = (TextView)findViewById(R.id.guidance_distanceString);
      distanceToManeuver.setVisibility(View.VISIBLE);
      
      TextView directionText = (TextView)findViewById(R.id.guidance_streetName);
      
      if (distToMan == null) {
        distanceToManeuver.setVisibility(View.GONE);
      } else {
        distanceToManeuver.setText(distToMan);
      }
      // A null debug string hides the street line, and an empty one shows it blank.
      if (debug == null) {
        directionText.setVisibility(View.GONE);
      } else {
        if (directionText.getVisibility() != View.VISIBLE) {
          directionText.setVisibility(View.VISIBLE);
        }
        directionText.setText(debug);
      }
    }
    
    // With no maneuver, the icon is hidden only for the -1000 marker. The cached slot is cleared,
    // so the next maneuver is always redrawn.
    if (man == null) {
      if (distance == -1000) {
        instructionImage.setVisibility(View.INVISIBLE);
      }
      
      this.instructionSigns[0] = null;
    }
    else if ((this.instructionSigns[0] == null) || 
      (!this.instructionSigns[0].equals(man))) {
      instructionImage.setVisibility(View.VISIBLE);
      this.instructionSigns[0] = man;
      // Type 36 mirrors when the exit falls in the first half, using integer division: exitCount 5
      // gives 5 / 2 = 2, so exits 0 and 1 mirror. Every other type mirrors when getSide() is 1.
      boolean mirror = man.getType() == 36 ? 
        man.exitNumber < man.exitCount / 2 : man
        .getSide() == 1;
      int id = ActivityUtils.getManeuverIcon(man, false, settings.maneuverIconSet);
      
      // Type 32 draws the exit number onto the icon, flipped first when mirror is set. A detached
      // TextView uses the icon as its background and is drawn into a new bitmap of the icon's
      // size.
      if (man.getType() == 32) {
        Bitmap originalImage = BitmapFactory.decodeResource(getResources(), 
          id);
        int width = originalImage.getWidth();
        int height = originalImage.getHeight();
        // A pixel dimension divided by density gives the value in dp, which setTextSize treats as
        // sp. For example, 48 pixels at density 2 gives 24.
        int textSize = 
          (int)(getResources().getDimension(R.dimen.textSizeXLarge) / 
          getResources().getDisplayMetrics().density);
        
        Matrix matrix = new Matrix();
        if (mirror) {
          matrix.setScale(-1.0F, 1.0F);
          matrix.postTranslate(width, 0.0F);
        }
        Bitmap rotatedBitmap = Bitmap.createBitmap(originalImage, 0, 0, width, height, matrix, false);
        
        BitmapDrawable bg = new BitmapDrawable(getResources(), 
          rotatedBitmap);
        
        TextView exit = new TextView(this);
        
        exit.setTextSize(textSize);
        exit.setText("" + man.exitNumber);
        
        exit.setPadding(0, 0, 0, 0);
        exit.setMaxLines(1);
        exit.setTextColor(getResources().getColor(R.color.COL_ANDROID_NATIVE_PANEL_FG_MAIN));
        
        exit.getPaint().setFakeBoldText(true);
        exit.setBackgroundDrawable(bg);
        exit.setDrawingCacheEnabled(true);
        exit.setGravity(Gravity.CENTER);
        // Measuring and laying out by hand gives the detached TextView a size, so draw renders it
        // at the icon's dimensions.
        exit.measure(width, height);
        exit.layout(0, 0, width, height);
        exit.buildDrawingCache();
        
        Bitmap drawableFinal = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        
        Canvas canvas = new Canvas(drawableFinal);
        exit.draw(canvas);
        exit.setDrawingCacheEnabled(false);
        instructionImage.setImageBitmap(drawableFinal);
      }
      else if (!mirror) {
        instructionImage.setImageResource(id);
      } else {
        // The mirror scales x by −1 and then shifts by the width, so the flipped image lands back
        // in 0..width.
        Bitmap originalImage = BitmapFactory.decodeResource(getResources(), 
          id);
        
        Bitmap mirroredBitmap = 
          Bitmap.createBitmap(originalImage.getWidth(), originalImage.getHeight(), Bitmap.Config.ARGB_8888);
        
        Canvas canvas = new Canvas(mirroredBitmap);
        Matrix m = new Matrix();
        
        m.setScale(-1.0F, 1.0F);
        m.postTranslate(originalImage.getWidth(), 0.0F);
        Paint paint = new Paint();
        canvas.drawBitmap(originalImage, m, paint);
        instructionImage.setImageBitmap(mirroredBitmap);
      }
    }
    
    // Without a next maneuver, both its icon and its separator are hidden and the cache slot is
    // cleared.
    if (nextMan == null) {
      nextInstructionImage.setVisibility(View.GONE);
      findViewById(R.id.guidance_nextInstructionSeparator).setVisibility(View.GONE);
      this.instructionSigns[1] = null;
    }
    else if ((this.instructionSigns[1] == null) || 
      (!this.instructionSigns[1].equals(nextMan))) {
      this.instructionSigns[1] = nextMan;
      nextInstructionImage.setVisibility(View.VISIBLE);
      findViewById(R.id.guidance_nextInstructionSeparator).setVisibility(View.VISIBLE);
      
      int nextID = ActivityUtils.getManeuverIcon(nextMan, true, 
        settings.maneuverIconSet);
      // Uses the same mirroring rule as the current maneuver: exit position for type 36, side 1
      // for every other type.
      boolean mirrorNext = nextMan.getType() == 36 ? 
        nextMan.exitNumber < nextMan.exitCount / 2 : nextMan
        .getSide() == 1;
      
      if (mirrorNext) {

        Bitmap originalNextImage = BitmapFactory.decodeResource(
          getResources(), nextID);
        Bitmap mirroredNextBitmap = 
          Bitmap.createBitmap(originalNextImage.getWidth(), 
          originalNextImage.getHeight(), 
          Bitmap.Config.ARGB_8888);
        
        Canvas canvasNext = new Canvas(mirroredNextBitmap);
        Matrix mn = new Matrix();
        
        mn.setScale(-1.0F, 1.0F);
        mn.postTranslate(originalNextImage.getWidth(), 0.0F);
        Paint paint = new Paint();
        canvasNext.drawBitmap(originalNextImage, mn, paint);
        
        nextInstructionImage.setImageBitmap(mirroredNextBitmap);
      }
      else {
        nextInstructionImage.setImageResource(nextID);
      }
    }
    
    TextView speedSign = (TextView)findViewById(R.id.speedSign);
    // A limit of 0 or less hides the sign but keeps its space. Otherwise night mode and
    // MapFeatures.isSpeeding together pick one of four backgrounds.
    int maxSpeed = navigator.getSpeedLimit();
    if (maxSpeed > 0) {
      speedSign.setVisibility(View.VISIBLE);
      speedSign.setText(ActivityUtils.formatSpeed(this, maxSpeed, false, false, true));
      

      if (MapFeatures.isSpeeding()) {
        speedSign.setBackgroundResource(DisplayTheme.night ? 
          R.drawable.speed_sign_warning_night : 
          R.drawable.speed_sign_warning);
      } else
        speedSign.setBackgroundResource(DisplayTheme.night ? 
          R.drawable.speed_sign_night : 
          R.drawable.speed_sign);
    } else {
      speedSign.setVisibility(View.INVISIBLE);
      speedSign.setText("");
    }
  }
  
  /**
   * Hides the junction image and asks for the guidance panel, which setGuidancePanelVisible still
   * withholds in the overview or while a notification is up.
   */
  public void onJunctionViewClicked(View view) {
    findViewById(R.id.junction_view).setVisibility(View.GONE);
    setGuidancePanelVisible(true);
  }
  
  @Override
  public void onNotificationClicked(View view) {
    if (view != null) {
      // The lane strip is hidden before the notification manager toggles the clicked notification.
      this.laneView.setVisibility(View.GONE);

      ((AndroidNotificationManager)AppContext.getInstance().notifications).onToggleClicked(view);
    }
  }
  
  @Override
  public void onNotificationDismissed(View view)
  {
    if (view != null) {
      FlurryAgent.logEvent("Notification closed");
      // A click on the composite dismiss view is redirected to removeNotificationClick inside
      // whichever panel is on screen: the front panel while the expanded one is GONE, the expanded
      // panel otherwise.
      if (view.getId() == R.id.composite_notification_dismiss_view) {
        View back = findViewById(R.id.expandedNotificationPanel);
        
        if (back.getVisibility() == View.GONE) {
          view = findViewById(R.id.frontNotificationPanel);
        } else {
          view = back;
        }
        view = view.findViewById(R.id.removeNotificationClick);
      }
      ((AndroidNotificationManager)AppContext.getInstance().notifications).onDismissClicked(view);

      // After a dismissal, a visible lane strip on a driving route with no notification still
      // showing is moved back to the normal lane offset.
      if ((this.laneView.getVisibility() == View.VISIBLE) && (!this.notificationShowing) && 
        (!this.navigator.isPedestrian())) {
        this.renderer.setLaneOffset(MapRenderer.LANE_OFFSET_NORMAL);
      }
    }
  }
  
  /**
   * Opens the menu only when it is not already showing, is enabled and the guidance view is
   * active; every other call dismisses it, so it never opens in the overview. Before showing, the
   * traffic button is disabled for walking routes or when traffic is unavailable. The traffic
   * count is refreshed when traffic info is on, and a failure there is logged while the menu still
   * opens.
   */
  public final void toggleMenu() {
    if ((!this.menuDialog.isShowing()) && (this.menuEnabled) && (viewState == 1))
    {
      try {
        if ((navigator.isPedestrian()) || (!AppSettings.getInstance().isTrafficAvailable())) {
          this.menuDialog.findViewById(R.id.guidance_traffic_button)
            .setClickable(false);
          this.menuDialog.findViewById(R.id.guidance_traffic_button)
            .setFocusable(false);
          this.menuDialog.findViewById(R.id.guidance_traffic_amount)
            .setBackgroundResource(R.drawable.shape_guidance_menu_traffic_disabled);
        }
        else
        {
          this.menuDialog.findViewById(R.id.guidance_traffic_button)
            .setClickable(true);
          this.menuDialog.findViewById(R.id.guidance_traffic_button)
            .setFocusable(true);
          this.menuDialog.findViewById(R.id.guidance_traffic_amount)
            .setBackgroundResource(R.drawable.shape_guidance_menu_traffic);
        }
        
        if (AppSettings.getInstance().trafficInfoEnabled) {
          int gridlockJamLength = navigator.getMessageCount(1);
          int travelDelay = gridlockJamLength + navigator.getJamCount(2);
          TextView trafficAmount = (TextView)menuDialog.findViewById(R.id.guidance_traffic_amount);
          trafficAmount.setText("" + travelDelay); }
      }
      catch (Exception e) {
        Log.d("GuidanceActivity", "Failed to get settings in guidance", e);
      }
      

      FlurryAgent.logEvent("Guidance menu clicked");
      this.menuDialog.show();
    } else {
      this.menuDialog.dismiss();
    }
  }

  @Override
  public final void onRequestFinished(BillingHelper req, int code, Object result)
  {
    // A null result is only logged, whatever the code. Note that the spinner stays up in that
    // case.
    if (result == null) {
      Logger.debugLog.log("Warning! No data has been received");
    }
    else {
      switch (code) {
      // Only code 24 is handled. response[5] is the suffix for the shared text.
      case 24: 
        if (progressDialog != null) {
          progressDialog.dismiss();
          progressDialog = null;
        }
        // response is read as an Object array and only its element 5 is used.
        Object[] response = (Object[])result;
        // Follow-me is marked active as soon as the share data arrives. onDestinationReached stops
        // it at arrival.
        navigator.followMe.active = true;
        Intent mailIntent = new Intent(Intent.ACTION_SEND);
        mailIntent.setType("text/plain");

        String destinationNameMailSubject = NameFormatter
          .getDisplayName(navigator.getRouteInfo()
          .getDestination());

        String driveToNameWithSuffix = NameFormatter.getDisplayNameWithSuffix(navigator
          .getRouteInfo().getDestination(), (String)response[5]);

        mailIntent.putExtra(Intent.EXTRA_SUBJECT, 
          destinationNameMailSubject);
        mailIntent.putExtra(Intent.EXTRA_TEXT, 
          driveToNameWithSuffix);

        // The chooser lets the user pick any app that accepts plain text, with the destination
        // name as subject and the suffixed name as body.
        startActivity(Intent.createChooser(mailIntent, 
          TextUtil.getText(938)));
        break;
      default:
        break;
      }
    }
  }
  
  @Override
  public void onRequestStatus(BillingHelper req, int code, byte status, Object data)
  {
    // Any status update closes the share spinner before the base class handles the event.
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }
    handleServiceEvent(req, code, status, data);
  }

  @Override
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    // A bare intent while no navigator is set runs the whole setup again through onCreate(null).
    // It then either restarts routing to settings.lastDestination or ends the trip and finishes.
    if ((intent.getExtras() == null) && (navigator == null)) {
      onCreate(null);
      if (settings.lastDestination != null) {
        // Simulation is requested only when traffic is available and routeMethod is not 7.
        boolean simulate = (AppSettings.getInstance().isTrafficAvailable()) && 
          (AppSettings.getInstance().routeMethod != 7);
        BillingHelper r = AppContext.getInstance().navigationState.createRouteRequest(null, 
          settings.lastDestination, settings.routeMethod, false, null, 
          simulate, false, 0, false);

        DetourController.getInstance().start(this, r);
      } else {
        navigator.setGuidanceActive(false);
        DetourController.getInstance().setHandler((Handler)null);
        endNavigation(false);
        finish();
      }
    }
    
    if ((this.menuDialog != null) && (this.menuDialog.isShowing())) {
      this.menuDialog.hide();
    }
    // A guidance request takes precedence over an overview request when both extras are set.
    if (intent.getBooleanExtra("guidance", false))
      setViewState(1, false);
    else if (intent.getBooleanExtra("overview", false)) {
      setViewState(2, false);
    }
    // For a detour extra, the DetourInfo is taken from ObjectRegistry by its key. If one is found,
    // the bottom bars are hidden and the detour is drawn on the overview engine.
    if (intent.getBooleanExtra("detour", false)) {
      int detourID = intent.getIntExtra("detourInfo", -1);
      DetourInfo detour = (DetourInfo)ObjectRegistry.release(detourID);
      this.detour = detour;
      if (detour != null) {
        if (this.mapController == null) {
          this.mapController = new NavigationGLEngine(this);
        }
        findViewById(R.id.bottom_bar).setVisibility(View.GONE);
        findViewById(R.id.bottom_bar_top_line).setVisibility(View.GONE);
        findViewById(R.id.bottom_bar_shadow).setVisibility(View.GONE);
        this.mapController.showDetour(detour);
      }
    }
  }

  /**
   * Runs on message 111. It tracks the arrival when route data exists, and if follow-me is active
   * it stops it with a notice. endNavigation shows the arrival dialog itself when a trip record
   * existed; otherwise the dialog is shown here, so this path shows it exactly once.
   */
  protected final void onDestinationReached()
  {
    FlurryAgent.logEvent("Destination reached");
    if (this.navigator.routeData != null) {
      AppContext.getInstance().tracker.track((short)5, null, this.navigator.routeData, AppContext.getInstance().positionManager.getPosition());
    }
    
    if (this.navigator.followMe.active) {
      this.navigator.followMe.stop();
      createDialogBuilder(null, getString(R.string.GUIDANCE_FOLLOW_ME_IS_TURNED_OFF_YOUR_POSITION_WILL_NO_LONGER_BE_SHARED)).show();
    }
    

    if (!endNavigation(true)) {
      showDestinationReached(getString(R.string.DRIVEINSTRUCTION_YOUR_DESTINATION_IS_REACHED));
    }
  }
  
  /**
   * Stops the trip. If a trip record remains, it clears the record, sends it as a trip report and,
   * when reached is true, shows the arrival dialog. It returns true only when a record existed.
   * The ended-trip text is chosen for reached false but shown only when reached is true.
   */
  private boolean endNavigation(boolean reached) {
    AppContext.getInstance().positionManager.stopTrip(reached);
    boolean success = false;
    if (AppContext.getInstance().positionManager.getTripRecord() != null) {
      TripRecord route = AppContext.getInstance().positionManager.getTripRecord();
      AppContext.getInstance().positionManager.clearTripRecord();

      BillingHelper.sendTripReport(route, this);
      String infoMsg = reached ? 
        getString(R.string.DRIVEINSTRUCTION_YOUR_DESTINATION_IS_REACHED) : 
        getString(R.string.TRIPREPORT_TRIP_ENDED);
      
      if (reached) {
        showDestinationReached(infoMsg);
      }
      
      success = true;
    }
    return success;
  }
  
  private void showDestinationReached(String message)
  {
    // The message is kept so onSaveInstanceState can store it and onCreate can reopen the same
    // text.
    this.reachedDestinationMessage = message;
    AlertDialog.Builder builder = createDialogBuilder(null, message);
    builder.setPositiveButton(R.string.BUTTON_OK, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        GuidanceActivity.this.exitToMap();
      }
    });
    // The dialog cannot be cancelled. OK exits to the map, and on non-embedded builds a second
    // button only finishes this activity.
    if (!Application.embedded) {
      builder.setNeutralButton(R.string.BUTTON_EXIT_APPNAME, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          GuidanceActivity.this.finish();
        }
      });
    }
    builder.setCancelable(false);
    this.reachedDestinationDialog = builder.show();
  }
  
  /**
   * Entry point for the menu, radio buttons and add-stop menu. It never forces the bottom bar
   * hidden.
   */
  public final void switchView(int newViewState) {
    setViewState(newViewState, false);
  }

  /**
   * Every call clears detour, and choosing 2 always checks radio1, even when the state is
   * unchanged. Only a real change hides the menu, re-enables it, hides the popup and swaps
   * engines. State 1 pauses the overview engine, puts renderer on mapView and restores the
   * guidance bars. State 2 pauses renderer, puts mapController on mapView and shows the map
   * buttons, plus the bottom bars unless forced hidden, in which case the menu is disabled.
   */
  private void setViewState(int newViewState, boolean forceHideBottomBar)
  {
    this.detour = null;
    
    if (newViewState == 2) {
      ((RadioButton)findViewById(R.id.radio1)).setChecked(true);
    }
    
    if (newViewState != viewState) {
      if ((this.menuDialog != null) && (this.menuDialog.isShowing())) {
        this.menuDialog.hide();
      }
      
      this.menuEnabled = true;
      
      if ((this.mapController != null) && 
        (this.mapController.getPopupView() != null)) {
        this.mapController.getPopupView().setVisibility(View.INVISIBLE);
      }
      
      if (newViewState == 1) {
        // viewState is set before setGuidancePanelVisible(true), which refuses to show the panel
        // while viewState is still 2.
        viewState = 1;
        this.mapController.setFollowPosition(false);
        this.mapController.pause();
        
        this.mapView.setMapRenderer(this.renderer);
        findViewById(R.id.avoidTrafficPanel).setVisibility(View.GONE);
        findViewById(R.id.acceptRouteButton).setVisibility(View.GONE);
        findViewById(R.id.bottom_bar).setVisibility(View.GONE);
        findViewById(R.id.bottom_bar_top_line).setVisibility(View.GONE);
        findViewById(R.id.bottom_bar_shadow).setVisibility(View.GONE);
        findViewById(R.id.guidance_top_bar).setVisibility(View.VISIBLE);
        setGuidancePanelVisible(true);
        
        setMapButtonsVisible(false);
      }
      else if (newViewState == 2) {
        this.renderer.pause();
        
        this.mapController.setFollowPosition(false);
        
        this.mapView.setMapRenderer(this.mapController);
        this.mapController.attach(this);
        if (!forceHideBottomBar) {
          findViewById(R.id.bottom_bar).setVisibility(View.VISIBLE);
          findViewById(R.id.bottom_bar_top_line).setVisibility(View.VISIBLE);
          findViewById(R.id.bottom_bar_shadow).setVisibility(View.VISIBLE);
          ((RadioButton)findViewById(R.id.radio1)).setChecked(true);
        } else {
          this.menuEnabled = false;
        }
        
        findViewById(R.id.guidance_top_bar).setVisibility(View.GONE);
        setGuidancePanelVisible(false);
        setMapButtonsVisible(true);
        
        RelativeLayout buttonLayout = (RelativeLayout)
          findViewById(R.id.mapButtonsLayout);
        
        if (buttonLayout != null) {
          RelativeLayout.LayoutParams layoutParams = 
            (RelativeLayout.LayoutParams)buttonLayout.getLayoutParams();
          // Only the bottom margin is reset to 0; the other three margins are kept.
          layoutParams.setMargins(layoutParams.leftMargin, 
            layoutParams.topMargin, layoutParams.rightMargin, 0);
        }

        // The zoom buttons are refreshed before viewState becomes 2, using the engine's current
        // zoom.
        this.updateZoomButtons();

        viewState = 2;
      }
    }
  }
  
  /**
   * Showing requires all three conditions: a request to show, not the overview and no
   * notification. Anything else hides the panel, so visible true while a notification is up still
   * leaves it GONE.
   */
  private void setGuidancePanelVisible(boolean visible) {
    if ((visible) && (viewState != 2) && 
      (!this.notificationShowing)) {
      findViewById(R.id.guidance_panel).setVisibility(View.VISIBLE);
    }
    else
      findViewById(R.id.guidance_panel).setVisibility(View.GONE);
  }
  
  /**
   * One listener serves both buttons. Only a click reported as BUTTON_NEGATIVE ends the trip as
   * not reached and finishes the activity, and every click dismisses the dialog.
   */
  final void confirmStopNavigation() {
    DialogInterface.OnClickListener l = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_NEGATIVE) {
          GuidanceActivity.this.endNavigation(false);
          GuidanceActivity.this.finish();
        }
        
        dialog.dismiss();
      }
    };
    createConfirmDialog(null, getString(R.string.INFO_DO_YOU_WISH_TO_STOP_NAVIGATION), R.string.BUTTON_YES, l, R.string.BUTTON_NO, l)
      .show();
  }

  @Override
  public final Context getContext()
  {
    return this;
  }

  /**
   * Clears notificationShowing and restores the lane strip's bottom margin for the orientation,
   * where 1 is portrait. It brings the guidance panel back unless the panel is already visible or
   * the overview is active.
   */
  @Override
  public final void dismissNotification()
  {
    this.notificationShowing = false;
    int oriantation = getResources().getConfiguration().orientation;
    boolean isPortrait = oriantation == 1;
    LinearLayout.LayoutParams p = 
      (LinearLayout.LayoutParams)this.laneView.getLayoutParams();
    

    int bottomMargin = (int)(isPortrait ? 
      getResources().getDimension(R.dimen.guidance_laneview_normal) : 
      getResources().getDimension(R.dimen.guidance_laneview_normal_landscape));
    
    p.setMargins(p.leftMargin, p.topMargin, p.rightMargin, bottomMargin);
    if ((findViewById(R.id.guidance_panel).getVisibility() != View.VISIBLE) && (viewState != 2)) {
      setGuidancePanelVisible(true);
    }
  }
  
  /**
   * Marks a notification as showing, hides the guidance panel and lifts the lane strip to the
   * notification margin. It then sets the renderer offset: the lane alert offset for id 7 with
   * lanes visible, the lane notification offset for other ids with lanes visible, and the plain
   * alert offset for id 7 without lanes. Other ids without lanes leave the offset unchanged, and
   * alertPending is set only in the id 7 cases.
   */
  @Override
  public final void setNotificationId(int id) {
    View guidancePanel = findViewById(R.id.guidance_panel);
    this.notificationShowing = true;
    this.alertPending = false;
    
    if (guidancePanel.getVisibility() != View.GONE) {
      setGuidancePanelVisible(false);
    }
    
    LinearLayout.LayoutParams p = 
      (LinearLayout.LayoutParams)this.laneView.getLayoutParams();
    int bottomMargin = (int) getResources().getDimension(R.dimen.guidance_laneview_notification);
    p.setMargins(p.leftMargin, p.topMargin, p.rightMargin, bottomMargin);
    if ((this.laneView.getVisibility() == View.VISIBLE) && (id == 7)) {
      this.alertPending = true;
      this.renderer.setLaneOffset(MapRenderer.LANE_OFFSET_ALERT);
    } else if (this.laneView.getVisibility() == View.VISIBLE) {
      this.renderer.setLaneOffset(MapRenderer.LANE_OFFSET_NOTIFICATION);
    } else if (id == 7) {
      this.alertPending = true;
      this.renderer.setLaneOffset(MapRenderer.OFFSET_ALERT);
    }
  }
  
  @Override
  public Object onRetainNonConfigurationInstance() {
    // A null center, or a point off the globe (a NaN value included), is replaced with the
    // current GPS position.
    GeoPoint center = this.mapController.getCenter();
    if ((center == null) || !center.isValid()) {
      center = AppContext.getInstance().positionManager.getPosition();
    }
    return center;
  }
}
