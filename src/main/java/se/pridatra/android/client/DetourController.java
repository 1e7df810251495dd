package se.pridatra.android.client;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.android.client.activity.BaseActivity;
import se.pridatra.android.client.activity.ShowMapActivity;
import se.pridatra.route.Destination;
import se.pridatra.route.PositionFix;
import se.pridatra.sound.AppContext;
import se.pridatra.sound.AppSettings;
import se.pridatra.sound.NavigationState;
import se.pridatra.sound.request.BillingHelper;
import se.pridatra.sound.request.RequestListener;

/**
 * Follows a route request for the screen that sent it. It shows a progress dialog until the
 * navigation's request ends, and then opens what the route is for. While guidance is up (its
 * handler set), guidance takes the new route itself. A route to guide along opens the overview of
 * the route, whose navigate button starts guidance. A route only to view, or public transport
 * tracks, opens the map with the route shown. A failed request shows its status on the screen
 * that sent it.
 */
public final class DetourController implements RequestListener {
    /** Milliseconds between looks for a first position. */
    private static final int POSITION_POLL = 1000;

    private static DetourController instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    /** The guidance screen's handler while it is up, else null. */
    private Handler handler;
    /** The size of the guidance screen's map view. */
    private int viewWidth, viewHeight;
    private Activity activity;
    private BillingHelper request;
    private ProgressDialog progress;
    private Runnable positionWait;

    public static synchronized DetourController getInstance() {
        if (instance == null) {
            instance = new DetourController();
        }
        return instance;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    /** Follows request, a route request of the navigation, for activity. */
    public void start(final Activity activity, final BillingHelper request) {
        stopWaiting();
        this.activity = activity;
        this.request = request;
        AppContext.getInstance().navigationState.setRequestListener(this);
        showProgress(R.string.PROGRESSPOPUP_CALCULATING_ROUTE, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                request.cancel();
            }
        });
    }

    /**
     * Asks for a route to destination once the device has a position (on foot when pedestrian;
     * purpose as the navigation's createRouteRequest takes it), and follows it.
     */
    public void waitForPosition(final Activity activity, final Destination destination, final boolean pedestrian,
            final int purpose) {
        stopWaiting();
        this.activity = activity;
        this.request = null;
        if (activity instanceof BaseActivity) {
            // "View route" of the not-purchased prompt asks for a route to this place.
            ((BaseActivity) activity).destinationPlace = destination;
        }
        positionWait = new Runnable() {
            @Override
            public void run() {
                if (!AppContext.getInstance().positionManager.isFixed()) {
                    main.postDelayed(this, POSITION_POLL);
                    return;
                }
                PositionFix fix = AppContext.getInstance().positionManager.getPosition();
                positionWait = null;
                AppSettings settings = AppSettings.getInstance();
                int method = pedestrian ? NavigationState.WALK : settings.routeMethod;
                boolean traffic = settings.isTrafficEnabled() && method != NavigationState.PUBLIC_TRANSPORT;
                start(activity, AppContext.getInstance().navigationState.createRouteRequest(fix, destination, method,
                        false, null, traffic, false, purpose, false));
            }
        };
        showProgress(R.string.PROGRESSPOPUP_GETTING_POSITION, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                stopWaiting();
            }
        });
        positionWait.run();
    }

    /** The screen is going away: its progress closes; a request under way still sets the route. */
    public void unregister(Activity activity) {
        if (this.activity == activity) {
            stopWaiting();
            dismissProgress();
            this.activity = null;
        }
    }

    @Override
    public void onRequestFinished(BillingHelper request, int code, Object result) {
        if (request != this.request) {
            return;
        }
        this.request = null;
        dismissProgress();
        Activity activity = this.activity;
        if (activity == null || handler != null) {
            return;
        }
        Intent intent = new Intent(activity, ShowMapActivity.class);
        boolean guide = AppContext.getInstance().navigationState.isNavigating();
        intent.putExtra(guide ? "showAlternativeRouteOverview" : "showRoute", true);
        activity.startActivity(intent);
    }

    @Override
    public void onRequestStatus(BillingHelper request, int code, byte status, Object data) {
        if (request != this.request) {
            return;
        }
        this.request = null;
        dismissProgress();
        if (status == BillingHelper.STATUS_CANCELLED) {
            return;
        }
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).handleServiceEvent(request, code, status, data);
        } else {
            AppContext.getInstance().showError(status, data);
        }
    }

    private void showProgress(int message, DialogInterface.OnCancelListener onCancel) {
        dismissProgress();
        if (activity != null && !activity.isFinishing()) {
            progress = ProgressDialog.show(activity, null, activity.getString(message), true, true, onCancel);
        }
    }

    private void dismissProgress() {
        if (progress != null) {
            try {
                progress.dismiss();
            } catch (RuntimeException e) {
                // the window went with its activity
            }
            progress = null;
        }
    }

    private void stopWaiting() {
        if (positionWait != null) {
            main.removeCallbacks(positionWait);
            positionWait = null;
        }
    }
}
