package se.pridatra.sound;

import android.os.Handler;
import android.os.Looper;

import se.pridatra.route.GeoPoint;
import se.pridatra.sound.route.TripRecord;
import se.pridatra.route.PositionFix;

/** The device's last known position; until a fix comes, one with status 1 (Invalid). */
public final class PositionManager {
    public volatile PositionFix position = new PositionFix();

    {
        position.status = 1;
    }

    /** Whether the last position is a fix (status Valid, Simulated or Tunnel). */
    public boolean isFixed() {
        return position.isValid();
    }

    public PositionFix getPosition() {
        return position;
    }

    // setFix takes each new fix, keeps it in the trip record while a trip runs, and hands it to
    // the navigation; a simulated drive along the route feeds fixes of status 3 and holds back
    // the device's own meanwhile.

    /** Fix status of a simulated drive. */
    public static final int SIMULATED = 3;
    /** Metres a second and milliseconds a step of the simulated drive. */
    private static final float SIMULATION_SPEED = 13.9f;
    private static final int SIMULATION_STEP = 1000;

    private TripRecord trip;
    private boolean recording;
    private Runnable simulation;
    private final Handler main = new Handler(Looper.getMainLooper());

    /** A new fix of the given status (PositionFix.status). */
    public void setFix(PositionFix fix, int status) {
        if (simulation != null && status != SIMULATED) {
            return;
        }
        fix.status = (byte) status;
        position = fix;
        if (recording) {
            trip.fixes.add(fix);
        }
        AppContext.getInstance().navigationState.onPosition(fix);
    }

    /** Starts recording a trip for the trip report, when the user keeps trips. */
    public void startTrip() {
        if (!recording && AppSettings.getInstance().saveTrips) {
            trip = new TripRecord();
            recording = true;
        }
    }

    /** Ends the recording; the record stays until cleared. A trip without fixes is dropped. */
    public void stopTrip(boolean reached) {
        recording = false;
        setSimulating(false);
        if (trip != null && trip.fixes.isEmpty()) {
            trip = null;
        }
    }

    public TripRecord getTripRecord() {
        return recording ? null : trip;
    }

    public void clearTripRecord() {
        trip = null;
    }

    public boolean isSimulating() {
        return simulation != null;
    }

    /** Starts or stops driving the current route from its start, a fix each second. */
    public void setSimulating(boolean on) {
        if (simulation != null) {
            main.removeCallbacks(simulation);
            simulation = null;
        }
        final se.pridatra.sound.route.plan.Route route = AppContext.getInstance().navigationState.getRoute();
        if (!on || route == null || route.shadePoints.length < 2) {
            return;
        }
        simulation = new Runnable() {
            private int leg;
            private float metres;

            @Override
            public void run() {
                GeoPoint a = route.shadePoints[leg], b = route.shadePoints[leg + 1];
                float length = a.distanceTo(b);
                while (metres > length && leg + 2 < route.shadePoints.length) {
                    metres -= length;
                    a = route.shadePoints[++leg];
                    b = route.shadePoints[leg + 1];
                    length = a.distanceTo(b);
                }
                float t = length == 0 ? 1 : Math.min(1, metres / length);
                PositionFix fix = new PositionFix(a.lat + t * (b.lat - a.lat), a.lon + t * (b.lon - a.lon), 0);
                fix.speed = SIMULATION_SPEED;
                fix.timestamp = System.currentTimeMillis();
                setFix(fix, SIMULATED);
                metres += SIMULATION_SPEED * SIMULATION_STEP / 1000;
                if (simulation == this && t < 1) {
                    main.postDelayed(this, SIMULATION_STEP);
                } else if (simulation == this) {
                    simulation = null;
                }
            }
        };
        main.post(simulation);
    }
}
