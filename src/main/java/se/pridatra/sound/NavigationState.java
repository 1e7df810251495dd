package se.pridatra.sound;

import java.util.HashSet;
import java.util.Vector;

import android.os.Handler;

import se.pridatra.core.route.NotificationBase;
import se.pridatra.route.Destination;
import se.pridatra.route.GeoPoint;
import se.pridatra.route.PositionFix;
import se.pridatra.sound.request.BillingHelper;
import se.pridatra.sound.request.RequestListener;
import se.pridatra.sound.route.AdDestination;
import se.pridatra.sound.route.guidance.Maneuver;
import se.pridatra.sound.route.guidance.RouteInfo;
import se.pridatra.sound.route.plan.Route;
import se.pridatra.sound.route.traffic.Disruption;
import se.pridatra.sound.route.traffic.DisruptionList;

/**
 * The navigation (AppContext.navigationState): asks the server for routes, holds the current
 * one with its maneuvers, and follows the positions the device reports (onPosition) along it.
 * On the way it keeps the next maneuver and the distance to it, the remaining distance and time,
 * announces each maneuver through Sound, asks for a new route when the device leaves the route,
 * and tells the guidance screen's handler: 100 new figures, 101 a new maneuver or distance,
 * 104 a via point missed and 105 reached (obj the stop), 111 the destination reached.
 * The outcome of each route request also goes to the request listener (DetourController).
 */
public final class NavigationState implements RequestListener {
    /** Farther than this many metres from the route line the device is off the route. */
    static final int OFF_ROUTE_METRES = 50;
    /** A maneuver, via point or the destination counts as reached within this many metres. */
    static final int REACHED_METRES = 25;
    /** A maneuver is announced with its distance from this far, and again without it this near. */
    static final int ANNOUNCE_FAR = 500, ANNOUNCE_NEAR = 60;
    /** Traffic on the route is told as a notification from this many metres ahead. */
    static final int TRAFFIC_AHEAD = 1000;
    /** Route methods: walking; public transport. */
    public static final int WALK = 2, PUBLIC_TRANSPORT = 7;

    /** Sharing the position with others while driving (follow me). */
    public static final class FollowMe {
        public boolean active;

        public void stop() {
            active = false;
        }
    }

    public final FollowMe followMe = new FollowMe();
    /** The tracking id of an advertised destination the route leads to, or null. */
    public String routeData;
    private final RouteInfo routeInfo = new RouteInfo();
    private final Sound sound = new Sound(AppSettings.getInstance().getCapabilities());
    private Route currentRoute;
    private int routeMethod;
    private boolean pendingGuidance;
    private RequestListener requestListener;
    private Handler handler;
    private BillingHelper pending;
    private boolean guiding;
    private Maneuver[] maneuvers = new Maneuver[0];
    /** Per maneuver: metres and seconds from the start, speed limit (km/h) before it. */
    private int[] maneuverMetres = new int[0], maneuverSeconds = new int[0], speedLimits = new int[0];
    private int next;
    /** Per maneuver: 0 not announced, 1 announced with distance, 2 announced at it. */
    private int[] announced = new int[0];
    private int routeLength, routeTime, routePosition;
    /** The disruptions already told on this trip (a new route to the same place keeps them told). */
    private final HashSet<Disruption> told = new HashSet<Disruption>();

    /** The listener that hears each route request's outcome after this state took it (DetourController). */
    public void setRequestListener(RequestListener listener) {
        requestListener = listener;
    }

    /** The guidance screen's handler, or null. */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /** Drops the handler when it is still this one. */
    public void removeHandler(Handler handler) {
        if (this.handler == handler) {
            this.handler = null;
        }
    }

    /**
     * Asks the server for a route from from (null: the device's position) to destinations (a
     * Vector of stops, the last the destination, or one Destination), through via first when
     * given. reroute keeps the guidance going; trackOnly shows public transport tracks; purpose
     * 1 asks to view the route only, without turn-by-turn guidance, which otherwise has to be
     * purchased (status 16). Callers also wrote it requestRoute and requestTracks.
     */
    public BillingHelper createRouteRequest(GeoPoint from, Object destinations, int routeMethod, boolean reroute,
            Vector<Destination> via, boolean traffic, boolean trackOnly, int purpose, boolean roundTrip) {
        Vector<Destination> stops = new Vector<Destination>();
        if (via != null) {
            stops.addAll(via);
        }
        if (destinations instanceof Destination) {
            stops.add((Destination) destinations);
        } else if (destinations != null) {
            stops.addAll((Vector<Destination>) destinations);
        }
        PositionFix here = AppContext.getInstance().positionManager.getPosition();
        if (from == null && here != null && here.isValid()) {
            from = here;
        }
        if (pending != null) {
            pending.cancel();
        }
        this.routeMethod = routeMethod;
        pendingGuidance = purpose != 1 && !trackOnly;
        routeInfo.offRoute = reroute && routeInfo.offRoute;
        if (!stops.isEmpty()) {
            AppSettings.getInstance().lastDestination = stops.lastElement();
        }
        pending = BillingHelper.createRouteRequest(from, stops, routeMethod, pendingGuidance, this);
        return pending;
    }

    /** The route again with another route type, to the destination through the same stops. */
    public BillingHelper calculateRoute(GeoPoint from, Destination destination, int routeType, boolean reroute,
            Vector<Destination> waypoints, int flags, int options, int purpose, boolean roundTrip) {
        Vector<Destination> stops = new Vector<Destination>(waypoints);
        if (!stops.contains(destination)) {
            stops.add(destination);
        }
        return createRouteRequest(from, stops, routeType, reroute, null, false, false, purpose, roundTrip);
    }

    /**
     * A new route from here to the stops not yet passed: through via (a detour) when given, else
     * the same stops asked for again (with traffic when avoidTraffic).
     */
    public BillingHelper createRoute(Destination via, boolean avoidTraffic, boolean trackOnly) {
        Vector<Destination> stops = remainingStops();
        return createRouteRequest(null, stops, routeMethod, true, via == null ? null : single(via), avoidTraffic,
                trackOnly, 0, false);
    }

    private static Vector<Destination> single(Destination d) {
        Vector<Destination> v = new Vector<Destination>();
        v.add(d);
        return v;
    }

    /** The stops of the route after the last via point passed. */
    private Vector<Destination> remainingStops() {
        Vector<Destination> stops = new Vector<Destination>();
        if (currentRoute != null) {
            Vector<Destination> all = currentRoute.getStops();
            int passed = Math.max(0, Math.min(next, all.size() - 1));
            stops.addAll(all.subList(passed, all.size()));
        }
        return stops;
    }

    @Override
    public void onRequestFinished(BillingHelper request, int code, Object result) {
        if (request == pending && code == BillingHelper.OP_ROUTE) {
            pending = null;
            setRoute((Object[]) result);
            guiding = pendingGuidance;
            NotificationBase notifications = AppContext.getInstance().notifications;
            if (guiding) {
                AppContext.getInstance().positionManager.startTrip();
                if (notifications != null) {
                    notifications.insertTripStatus();
                }
            }
            post(100, null);
            post(101, null);
        }
        if (requestListener != null) {
            requestListener.onRequestFinished(request, code, result);
        }
    }

    @Override
    public void onRequestStatus(BillingHelper request, int code, byte status, Object data) {
        if (request == pending) {
            pending = null;
            routeInfo.offRoute = false;
        }
        if (requestListener != null) {
            requestListener.onRequestStatus(request, code, status, data);
        }
    }

    /** Takes the server's reply {Route, metres, seconds, maneuvers[, disruptions]}. */
    private void setRoute(Object[] reply) {
        Route route = (Route) reply[0];
        routeLength = (Integer) reply[1];
        routeTime = (Integer) reply[2];
        Object[] m = (Object[]) reply[3];
        maneuvers = new Maneuver[m.length];
        maneuverMetres = new int[m.length];
        maneuverSeconds = new int[m.length];
        speedLimits = new int[m.length];
        announced = new int[m.length];
        for (int i = 0; i < m.length; i++) {
            Object[] f = (Object[]) m[i];
            int kind = (Integer) f[0], turn = (Integer) f[1];
            Maneuver man = new Maneuver();
            // 44 the destination; a turn of 45 degrees or more (4), else bear (8); 2 is right
            man.type = kind == 3 ? 44 : Math.abs(turn) >= 45 ? 4 : 8;
            man.direction = turn > 0 ? 2 : 1;
            man.side = turn < 0 ? 1 : 0;
            man.streetName = i < route.waypoints.size() ? route.waypoints.get(i).getName() : (String) f[4];
            maneuvers[i] = man;
            maneuverMetres[i] = (Integer) f[2];
            maneuverSeconds[i] = (Integer) f[3];
            speedLimits[i] = f.length > 5 ? (Integer) f[5] : 0;
        }
        if (reply.length > 4 && reply[4] != null) {
            DisruptionList list = new DisruptionList(null, 0, 0, 0);
            list.setLoaded((Vector<Disruption>) reply[4]);
            route.setDisruptions(list);
        }
        Destination destination = route.getDestination();
        routeData = destination instanceof AdDestination ? ((AdDestination) destination).trackingId : null;
        routeInfo.destination = destination;
        routeInfo.offRoute = false;
        routeInfo.pedestrianInfo = routeMethod == WALK ? route.description : null;
        currentRoute = route;
        next = 0;
        routePosition = 0;
    }

    /** Follows a new position of the device along the route. */
    public void onPosition(PositionFix fix) {
        if (!guiding || currentRoute == null || fix == null || currentRoute.shadePoints.length < 2) {
            return;
        }
        float[] onRoute = project(currentRoute.shadePoints, fix);
        if (onRoute[1] > OFF_ROUTE_METRES) {
            if (!routeInfo.offRoute) {
                routeInfo.offRoute = true;
                createRoute(null, false, false);
            }
            post(101, null);
            return;
        }
        routeInfo.offRoute = false;
        routePosition = (int) onRoute[0];
        while (next < maneuvers.length && routePosition >= maneuverMetres[next] - REACHED_METRES) {
            boolean last = next == maneuvers.length - 1;
            Destination stop = next < currentRoute.waypoints.size() ? currentRoute.waypoints.get(next) : null;
            next++;
            if (last) {
                guiding = false;
                currentRoute.setFinished(true);
                post(111, null);
                return;
            }
            if (stop != null && stop.position != null) {
                post(stop.position.distanceTo(fix) <= OFF_ROUTE_METRES ? 105 : 104, stop);
            }
        }
        announce();
        tellTraffic();
        post(100, null);
        post(101, null);
    }

    private void announce() {
        if (next >= maneuvers.length) {
            return;
        }
        int distance = getDistanceToManeuver();
        if (distance <= ANNOUNCE_NEAR && announced[next] < 2) {
            announced[next] = 2;
            sound.playSound(maneuvers[next]);
        } else if (distance <= ANNOUNCE_FAR && announced[next] < 1) {
            announced[next] = 1;
            sound.playSound(maneuvers[next], distance);
        }
    }

    /** Tells the notifications of each disruption on the route once it is less than TRAFFIC_AHEAD ahead. */
    private void tellTraffic() {
        NotificationBase notifications = AppContext.getInstance().notifications;
        DisruptionList list = currentRoute.getDisruptions();
        for (int i = 0; notifications != null && list != null && i < list.size(); i++) {
            Disruption d = list.get(i);
            if (d.order >= routePosition && d.order - routePosition <= TRAFFIC_AHEAD && told.add(d)) {
                if (d.type == Disruption.TYPE_FLOW) {
                    notifications.insertFlowMessage(d);
                } else {
                    notifications.insertRouteMessage(d);
                }
            }
        }
    }

    /** {metres along the line to the nearest point on it, metres from the line}. */
    static float[] project(GeoPoint[] line, GeoPoint p) {
        float[] best = {0, Float.MAX_VALUE};
        float start = 0;
        double k = Math.cos(Math.toRadians(p.lat));
        for (int i = 0; i + 1 < line.length; i++) {
            GeoPoint a = line[i], b = line[i + 1];
            double bx = (b.lon - a.lon) * k, by = b.lat - a.lat, px = (p.lon - a.lon) * k, py = p.lat - a.lat;
            double len2 = bx * bx + by * by;
            double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, (px * bx + py * by) / len2));
            GeoPoint q = new GeoPoint((float) (a.lat + t * (b.lat - a.lat)), (float) (a.lon + t * (b.lon - a.lon)));
            float legLength = a.distanceTo(b);
            float off = q.distanceTo(p);
            if (off < best[1]) {
                best[0] = start + (float) t * legLength;
                best[1] = off;
            }
            start += legLength;
        }
        return best;
    }

    private void post(int what, Object obj) {
        Handler h = handler;
        if (h != null) {
            h.obtainMessage(what, obj).sendToTarget();
        }
    }

    public Route getRoute() {
        return currentRoute;
    }

    public boolean hasRoute() {
        return currentRoute != null;
    }

    /** A route request is under way. */
    public boolean isLoading() {
        return pending != null;
    }

    public boolean isNavigating() {
        return guiding;
    }

    /** Guiding along a route with a street to name where the device goes. */
    public boolean isActive() {
        return guiding && getStreetName() != null;
    }

    /** The street the device is heading along (NameFormatter's "near" part). */
    public String getLocationName() {
        return getStreetName();
    }

    /** Starts or ends following the route; ending drops the route. */
    public void setGuidanceActive(boolean active) {
        guiding = active && currentRoute != null;
        if (!active) {
            currentRoute = null;
            routeInfo.destination = null;
            told.clear();
        }
    }

    public RouteInfo getRouteInfo() {
        return routeInfo;
    }

    /** 0 no guidance; 3 maneuvers with icons and signs. */
    public int getGuidanceMode() {
        return currentRoute == null ? 0 : 3;
    }

    public Maneuver getCurrentManeuver() {
        return next < maneuvers.length ? maneuvers[next] : null;
    }

    /** The maneuver after the current one, or null. */
    public Maneuver getNextManeuver() {
        return next + 1 < maneuvers.length ? maneuvers[next + 1] : null;
    }

    public int getDistanceToManeuver() {
        return next < maneuvers.length ? Math.max(0, maneuverMetres[next] - routePosition) : 0;
    }

    /** Metres from the start of the route to the device. */
    public int getRoutePosition() {
        return routePosition;
    }

    /** The distance shown before the instruction, in metres. */
    public int getInstructionDistance() {
        return getDistanceToManeuver();
    }

    /** 0 an ordinary road: the routes carry no other road types. */
    public int getRoadType() {
        return 0;
    }

    public String getStreetName() {
        Maneuver m = getCurrentManeuver();
        return m == null ? null : m.streetName;
    }

    /** The text of the direction sign at the maneuver and a sign string, or null without one. */
    public String[] getSignInfo() {
        return null;
    }

    /** The speed limit in km/h where the device is, 0 when none is known. */
    public int getSpeedLimit() {
        return next < speedLimits.length ? speedLimits[next] : 0;
    }

    public int getRemainingDistance() {
        return Math.max(0, routeLength - routePosition);
    }

    /** Seconds left, at the pace the server planned, plus the traffic delay. */
    public int getRemainingTime() {
        if (routeLength == 0) {
            return 0;
        }
        return (int) ((long) routeTime * getRemainingDistance() / routeLength) + getTrafficDelay();
    }

    /** The route method of the route asked for last. */
    public int getTransportMode() {
        return routeMethod;
    }

    public int getRouteMode() {
        return routeMethod;
    }

    public boolean isPedestrian() {
        return routeMethod == WALK;
    }

    /** Seconds of traffic delay on the route. */
    public int getTrafficDelay() {
        int delay = 0;
        if (currentRoute != null) {
            for (int i = 0; i < currentRoute.segments.length; i++) {
                delay += currentRoute.segments[i].delay;
            }
        }
        return delay;
    }

    /** Seconds since the route's traffic was loaded. */
    public int getTrafficAge() {
        DisruptionList d = currentRoute == null ? null : currentRoute.getDisruptions();
        return d == null || d.getTimestamp() == 0 ? 0 : (int) ((System.currentTimeMillis() - d.getTimestamp()) / 1000);
    }

    /** Disruptions of this severity or less are not listed. */
    public float getMinSeverity() {
        return 0;
    }

    /** Traffic messages (not slow traffic) on the route of at least this severity. */
    public int getMessageCount(int severity) {
        int n = 0;
        DisruptionList d = currentRoute == null ? null : currentRoute.getDisruptions();
        for (int i = 0; d != null && i < d.size(); i++) {
            n += d.get(i).type != Disruption.TYPE_FLOW && d.get(i).severity >= severity ? 1 : 0;
        }
        return n;
    }

    /** Stretches of slow traffic on the route of at least this level. */
    public int getJamCount(int level) {
        int n = 0;
        DisruptionList d = currentRoute == null ? null : currentRoute.getDisruptions();
        for (int i = 0; d != null && i < d.size(); i++) {
            n += d.get(i).type == Disruption.TYPE_FLOW && d.get(i).level >= level ? 1 : 0;
        }
        return n;
    }

    public int getFlowCount() {
        return getJamCount(0);
    }
}
