/*
 * Rebuilds the route graphics for a navigation OpenGL engine on a background thread, using the
 * bearing and zoom captured when the task was created. run picks its geometry by engine.mode:
 * route segments near the current position plus any detour (modes 2, 3, 5 and 11), one line over
 * the route's shade points (mode 6), or one line per leg of a multi-leg route (mode 9), and each
 * of these also rebuilds the destination markers. Geometry is built on this thread, and the layer
 * swaps are handed to engine.queueEvent as Callables. While building, the task compares its
 * captured view with the engine's current bearing and zoom and drops stale work. At the end, a
 * changed view triggers engine.refreshRoute().
 */
package se.pridatra.android.client.opengl;

import android.content.res.Resources;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.android.client.activity.GuidanceActivity;
import se.pridatra.android.client.config.AppConfig;
import se.pridatra.android.client.opengl.overlay.GlObject;
import se.pridatra.android.client.opengl.overlay.LayerType;
import se.pridatra.android.client.opengl.overlay.Polyline;
import se.pridatra.android.client.opengl.overlay.GlTile;
import se.pridatra.android.client.opengl.overlay.Segment;
import se.pridatra.android.client.opengl.overlay.Style;
import se.pridatra.android.client.opengl.transform.Matrix4;
import se.pridatra.android.client.opengl.transform.Position;
import se.pridatra.sound.AppContext;
import se.pridatra.sound.DisplayTheme;
import se.pridatra.sound.logging.Logger.DebugLog;
import se.pridatra.route.Destination;
import se.pridatra.route.GeoPoint;
import se.pridatra.route.RouteLeg;
import se.pridatra.sound.route.plan.Route;
import se.pridatra.sound.route.traffic.Disruption;

final class RouteUpdateTask extends Thread {

    final NavigationGLEngine engine;

    /**
     * Rows of route points. Each row's first two values give its start GeoPoint, and the whole row
     * becomes one Segment. Stays null until run fetches it.
     */
    private float[][] segmentPoints = null;

    /**
     * Ascending row indices chosen by the last run. isRouteUnchanged compares a fresh selection
     * against them.
     */
    private ArrayList segmentIndices = new ArrayList();

    private float bearing = 0.0F;

    private boolean routeChanged = false;

    private float zoom = 0.0F;

    /**
     * Scratch positions reused by findVisibleSegments and overwritten on every pass.
     */
    private Position startPoint = new Position();
    private Position currentPoint = new Position();

    /**
     * Field initializers run before this body, so this.bearing is still 0 when compared.
     * routeChanged is therefore true for any bearing other than 0: a bearing of 90 gives true, and
     * 0 gives false.
     */
    public RouteUpdateTask(NavigationGLEngine engine, float bearing, float zoom) {
        this.engine = engine;
        this.routeChanged = bearing != this.bearing;
        this.bearing = bearing;
        this.zoom = zoom;
    }

    /**
     * True only while the engine still shows the bearing and zoom this task was built for. The
     * check uses exact float equality, so any change, such as zoom going from 12.0 to 12.5, makes
     * this task's output stale.
     */
    private boolean isViewCurrent() {
        return engine.bearing == bearing && engine.zoom == zoom;
    }

    /**
     * Reports whether a fresh selection would match the last run's: with the view unchanged, it
     * recomputes the visible indices and compares them in order with segmentIndices. A changed
     * view, a different count or any differing index gives false. Before any run, both lists are
     * empty, so the result is true whenever the view is current.
     */
    public final boolean isRouteUnchanged() {
        if (isViewCurrent()) {
            ArrayList visibleSegments = this.findVisibleSegments();
            if (visibleSegments.size() == segmentIndices.size()) {
                int sz = visibleSegments.size();
                for (int i = 0; i < sz; i++) {
                    Integer x = (Integer) visibleSegments.get(i);
                    if (!x.equals(segmentIndices.get(i))) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a one-segment polyline over the whole point array, indices 0 to length - 1, anchored
     * at the first point projected against engine.routeOrigin. An empty array fails at
     * routePoint[0], and that exception ends up in run's catch.
     */
    private Polyline createRouteLine(String name, int color, GeoPoint[] routePoint) {
        Polyline pl = new Polyline(name);
        float density = TextureFactory.context.getResources().getDisplayMetrics().density;
        Segment segment = new Segment(routePoint, 0, routePoint.length - 1,
                bearing, density, color, engine.zoom, Style.DEFAULT);
        segment.setPosition(engine.projectPoint(routePoint[0], engine.routeOrigin));
        segment.setRotation(new Matrix4().rotate(0.0015707961F, 0.0f, 0.0f));
        // This check comes after the projection, so a view change during construction still
        // discards the line, and null tells callers to stop.
        if (isViewCurrent()) {
            pl.add(segment);
        } else {
            pl = null;
        }
        return pl;

    }

    /**
     * Selects rows whose start point lies near the engine's position, measured as the distance
     * between the two projected points. A row is kept when that distance is under mapThreshold +
     * defaultThreshold + 27000. For example, thresholds of 1000 and 500 give a limit of 28500, so
     * a distance of 28000 keeps the index and 29000 skips it. When segmentPoints is null, the
     * result is an empty list.
     */
    private ArrayList findVisibleSegments() {
        ArrayList segmentsSelected = new ArrayList();
        if (segmentPoints != null) {
            int sz = segmentPoints.length;
            for (int i = 0; i < sz; i++) {
                GeoPoint segment = new GeoPoint(segmentPoints[i][0], segmentPoints[i][1]);
                engine.projectPoint(segment, startPoint);
                engine.projectPoint(engine.getPosition(), currentPoint);
                float dist = startPoint.distanceTo(currentPoint);
                if (dist < engine.mapThreshold + engine.defaultThreshold + 27000) {
                    if (AppConfig.debug) {
                        Log.d("NavigationGLEngine", "Added segment " + i + " distance " + dist);
                    }
                    segmentsSelected.add(i);
                } else if (AppConfig.debug) {
                    Log.d("NavigationGLEngine", "Skipped " + i + " distance " + dist);

                }
            }
        }
        return segmentsSelected;
    }

    /**
     * Dispatches on engine.mode, and modes without a case do nothing. Every early return and every
     * exception still passes through the finally block.
     */
    @Override
    public void run() {
        try {
            switch (engine.mode) {
                case 2:
                case 3:
                case 5:
                case 11: {
                    // A null route from the shared navigation state ends the task without touching
                    // any layer or the detour.
                    Route route = AppContext.getInstance().navigationState.getRoute();
                    if (route != null) {
                        // The run stops here, before any geometry is built, if either is missing.
                        if (route.shadePoints == null
                                || route.getDestinations() == null) {
                            DebugLog.log("ERROR! shadePoints is NULL or getDestinations is NULL");
                            return;
                        }
                        // A new task starts with segmentPoints null, so the rows are fetched for
                        // its bearing. After that they are refetched only when the constructor
                        // flagged a bearing change.
                        if (routeChanged || segmentPoints == null) {
                            segmentPoints = route.getSegmentPoints(this.bearing);
                        }
                        // Stored so that a later isRouteUnchanged call can compare against this
                        // selection.
                        segmentIndices = findVisibleSegments();
                        int color =
                                DisplayTheme.night ? TextureFactory.context
                                        .getResources()
                                        .getColor(
                                                R.color.COL_MAP_ROUTE_NIGHT)
                                        : TextureFactory.context.getResources().getColor(
                                                R.color.COL_MAP_ROUTE);
                        ArrayList segmentsToAdd = segmentIndices;
                        // This is null when segmentPoints is null or the view changed while
                        // building. In that case the route layer, the markers and the
                        // notifications stay as they were, and the run continues with the detour.
                        // An empty index list still gives an empty polyline, which replaces the
                        // old line.
                        final Polyline routePolyline = createPolyline("Main Route", color, segmentsToAdd);
                        if (routePolyline != null) {
                            engine.queueEvent(new Callable() {

                                // Replaces any existing "Main Route" with the new line, or adds it
                                // if none exists, then flags routeLayer for redraw.
                                public final Object call() {
                                    GlObject old = engine.routeLayer
                                            .find("Main Route");
                                    if (old != null) {
                                        engine.routeLayer.remove(old);
                                        engine.routeLayer.add((GlObject) routePolyline);
                                    } else {
                                        engine.routeLayer.add(routePolyline);
                                    }
                                    engine.routeLayer.dirty = true;
                                    return null;
                                }
                            });
                            LayerType type = LayerType.ROUTE_DESTINATIONS;
                            // The new marker layer copies the order and transform of the current
                            // destinationLayer, so it takes the old layer's place in the swap
                            // below.
                            final Polyline routeDestinationPolyline = new Polyline(
                                    type);
                            routeDestinationPolyline
                                    .setOrder(engine.destinationLayer
                                            .getOrder());
                            routeDestinationPolyline.setTransform(engine.destinationLayer
                                    .getTransform());

                            Vector destinations = route.getDestinations() != null ? route
                                    .getDestinations() : new Vector();

                            // Elements that are not a Destination are skipped. Each Destination
                            // gets a GlTile placed at its projected position.
                            for (Iterator it = destinations.iterator(); it.hasNext(); ) {
                                Object next = it.next();
                                if (next instanceof Destination) {
                                    Destination destination = (Destination) next;

                                    GlTile tile = new GlTile(10, destination);
                                    tile.setPosition(engine.projectPoint(destination.position, tile.getMatrix()));
                                    tile.setTransform(new Matrix4().rotate(-1.570796F, 0.0f, 0.0f));
                                    tile.visible = true;

                                    routeDestinationPolyline.add(tile);
                                }
                            }
                            engine.route = route;
                            engine.queueEvent(new Callable() {

                                // Swaps the old destinationLayer out of overlayLayer for the newly
                                // built one.
                                public final Object call() {
                                    engine.overlayLayer
                                            .remove((GlObject) engine.destinationLayer);
                                    engine.destinationLayer = routeDestinationPolyline;
                                    engine.overlayLayer
                                            .add(engine.destinationLayer);
                                    return null;
                                }

                            });
                            // Carry the state of already known disruptions over to the notifications
                            if (route.getDisruptions() != null && engine.settings.isTrafficEnabled()) {
                                // Matching uses equals. A match takes the route disruption's
                                // status, and an unmatched disruption is appended. For example, if
                                // the route has A and B and the notifications hold only A, A's
                                // status is updated and B is added. When notifications is null,
                                // nothing is recorded.
                                int disruptionCount = route.getDisruptions().size();
                                for (int i = 0; i < disruptionCount; i++) {
                                    Disruption disruption = route.getDisruptions().get(i);
                                    boolean foundNotification = false;
                                    if (engine.notifications != null) {
                                        for (int j = 0; j < engine.notifications.size(); j++) {
                                            Disruption notification = engine.notifications.get(j);
                                            if (disruption.equals(notification)) {
                                                notification.status = disruption.status;
                                                foundNotification = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (!foundNotification && engine.notifications != null) {
                                        engine.notifications.add(disruption);
                                    }
                                }
                            }
                            engine.route = route;
                        } else {
                            return;
                        }


                    }
                    // The detour is drawn whether or not the main route was. A null detour line
                    // means the view changed, and the early return also skips the routeEndPoint
                    // update below.
                    if (engine.detour != null) {
                        GeoPoint detourPoints[] = engine.detour.points;
                        Resources resources = TextureFactory.context.getResources();
                        boolean defaultTheme = !DisplayTheme.night;

                        final Polyline detourPolyline = createRouteLine(
                                "Detour",
                                resources
                                        .getColor(R.color.COL_MAP_ROUTE_DETOUR_1),
                                detourPoints);

                        if (detourPolyline != null) {
                            engine.queueEvent(new Callable() {

                                public final Object call() {
                                    GlObject old = engine.routeLayer
                                            .find("Detour");
                                    if (old != null) {
                                        engine.routeLayer.remove(old);
                                        engine.routeLayer.add((GlObject) detourPolyline);
                                    } else {
                                        engine.routeLayer.add(detourPolyline);
                                    }
                                    engine.routeLayer.dirty = true;
                                    return null;
                                }

                            });
                        } else {
                            DebugLog.log("route: Not valid no more!");
                            return;
                        }
                    }

                    // routeEndPoint is copied for these modes except mode 2.
                    if (engine.route != null
                            && engine.mode != 2) {
                        engine.routeEndPoint = engine.route.endPoint;
                    }
                }
                break;
                case 6: {
                    Route rasterRoute = AppContext.getInstance().navigationState.getRoute();
                    // Nothing is redrawn when the engine already holds a route, the navigation
                    // state has none, and either there is no raster view or its bearing equals
                    // this task's.
                    if (engine.route != null && rasterRoute == null
                            && (engine.rasterView == null ||
                            (bearing == engine.rasterView.bearing))) {
                        return;
                    }
                    // Falls back to the route already held by the engine.
                    if (rasterRoute == null) {
                        rasterRoute = engine.route;
                    }
                    if (rasterRoute == null) {
                        return;
                    }

                    int color = TextureFactory.context.getResources().getColor(DisplayTheme.night ? R.color.COL_MAP_ROUTE_NIGHT : R.color.COL_MAP_ROUTE);
                    // The whole shade-point array becomes a single line, coloured for the current
                    // day or night theme.
                    final Polyline mainRoute = createRouteLine("Main Route",
                            color, rasterRoute.shadePoints);
                    if (mainRoute == null) {
                        return;
                    }
                    LayerType type = LayerType.ROUTE_DESTINATIONS;
                    final Polyline routeDestinationPolyline = new Polyline(type);
                    routeDestinationPolyline.setOrder(engine.destinationLayer.getOrder());
                    routeDestinationPolyline.setTransform(engine.destinationLayer.getTransform());

                    for (Object e : rasterRoute.getDestinations()) {
                        if (e instanceof Destination) {
                            GlTile tile = new GlTile(10, e);
                            tile.setPosition(engine.projectPoint(((Destination) e).position, tile.getMatrix()));
                            tile.setTransform(new Matrix4().rotate(-1.570796F, 0.0f, 0.0F));
                            tile.visible = true;
                            routeDestinationPolyline.add(tile);
                        }
                    }

                    engine.route = rasterRoute;
                    // One callable performs both swaps, the route line and the marker layer, and
                    // then dismisses GuidanceActivity's progress dialog if it is showing.
                    engine.queueEvent(new Callable() {

                        public final Object call() {
                            GlObject o = engine.routeLayer.find("Main Route");
                            if (o != null) {
                                engine.routeLayer.remove(o);
                                engine.routeLayer.add((GlObject) mainRoute);
                            } else {
                                engine.routeLayer.add(mainRoute);
                            }
                            engine.overlayLayer
                                    .remove((GlObject) engine.destinationLayer);
                            engine.destinationLayer = routeDestinationPolyline;
                            engine.overlayLayer
                                    .add(engine.destinationLayer);

                            engine.routeLayer.dirty = true;

                            if (GuidanceActivity.progressDialog != null
                                    && GuidanceActivity.progressDialog.isShowing()) {
                                GuidanceActivity.progressDialog.dismiss();
                            }
                            return null;
                        }
                    });
                    engine.route = rasterRoute;

                }
                break;
                case 9: {
                    // Runs only when both multiRoute and its legs exist. The colour here is always
                    // the day route colour.
                    if (engine.multiRoute != null && (engine.multiRoute.legs != null)) {
                        int color = TextureFactory.context.getResources().getColor(R.color.COL_MAP_ROUTE);
                        // Earlier "Main Route" polylines are removed first, then each leg adds its
                        // own. If any leg comes back null the method returns, and legs already
                        // queued stay queued.
                        engine.queueEvent(new Callable() {

                            public final Object call() {
                                GlObject old;
                                // A loop is needed because several legs each add a polyline named
                                // "Main Route", so a single find-and-remove would leave the others
                                // in place.
                                while ((old = engine.routeLayer.find("Main Route")) != null) {
                                    engine.routeLayer.remove(old);
                                }
                                return null;
                            }
                        });
                        for (final RouteLeg leg : engine.multiRoute.legs) {
                            Polyline mainRoute = createRouteLine("Main Route", color, leg.points);
                            if (mainRoute == null) {
                                return;
                            }
                            final Polyline pl = mainRoute;
                            // Each leg's add is queued as its own callable, after the removal
                            // callable above.
                            engine.queueEvent(new Callable() {

                                public final Object call() {
                                    engine.routeLayer.add(pl);
                                    engine.routeLayer.dirty = true;
                                    return null;
                                }
                            });
                        }
                        LayerType type = LayerType.ROUTE_DESTINATIONS;
                        final Polyline routeDestinationPolyline = new Polyline(type);
                        routeDestinationPolyline.setOrder(engine.destinationLayer.getOrder());
                        routeDestinationPolyline.setTransform(engine.destinationLayer.getTransform());

                        {
                            // multiRoute.destination is passed as both the source and the
                            // destination, giving one marker tile.
                            GeoPoint source = engine.multiRoute.destination;
                            GeoPoint destination = engine.multiRoute.destination;
                            GlTile tile = new GlTile(source, 10, destination);
                            tile.setPosition(engine.projectPoint(engine.multiRoute.destination, tile.getMatrix()));
                            tile.setTransform(new Matrix4().rotate(-1.570796F, 0.0f, 0.0f));
                            tile.visible = true;
                            routeDestinationPolyline.add(tile);
                        }


                        // Replaces the marker layer in overlayLayer with the one built from the
                        // multi-route destination.
                        engine.queueEvent(new Callable() {

                            public final Object call() {
                                engine.overlayLayer.remove((GlObject) engine.destinationLayer);
                                engine.destinationLayer = routeDestinationPolyline;
                                engine.overlayLayer.add(engine.destinationLayer);
                                engine.routeLayer.dirty = true;
                                return null;
                            }
                        });

                    }
                }
                break;
            }


        } catch (Exception e) {
            // Any exception ends the run with a logged warning, and the finally block still runs.
            Log.w("NavigationGLEngine",
                    "Error in UpdateRoute thread (NavigationGLEngine)", e);

        } finally {
            // Runs on every exit. If the engine's bearing or zoom moved since this task was
            // created, engine.refreshRoute() is called so the new view gets its route rebuilt.
            if (!isViewCurrent()) {
                engine.refreshRoute();
            }
        }
    }

    /**
     * Builds one Segment per selected index, each covering its whole row from 0 to the row's
     * length and anchored at the row's start projected against routeOrigin. Returns null when
     * segmentPoints is null or the view changes after any segment, so a partial polyline is never
     * returned.
     */
    @SuppressWarnings("static-access")
    private Polyline createPolyline(String name, int color,
                                    ArrayList segmentsToAdd) {
        Polyline pl = new Polyline(name);
        if (segmentPoints == null) {
            return null;
        }
        float density = TextureFactory.context.getResources().getDisplayMetrics().density;
        if (AppConfig.debug) {
            Log.d("NavigationGLEngine",
                    "createPolyline: nof segments " + segmentsToAdd.size());
        }

        for (Iterator iterator = segmentsToAdd.iterator(); iterator.hasNext(); ) {
            // The indices come from findVisibleSegments over this same array, so they are within
            // its bounds.
            Integer segmentIndex = (Integer) iterator.next();
            GeoPoint routePoint = new GeoPoint(segmentPoints[segmentIndex][0],
                    segmentPoints[segmentIndex][1]);

            Segment segment;
            if (AppConfig.debug) {
                Log.d("NavigationGLEngine",
                        "createPolyline: Creating route from segment "
                                + segmentIndex + " to "
                                + segmentPoints[segmentIndex].length);

            }
            segment = new Segment(segmentPoints[segmentIndex], 0,
                    segmentPoints[segmentIndex].length, bearing,
                    density,
                    color,
                    engine.zoom, Style.DEFAULT);

            segment.setPosition(engine.projectPoint(routePoint,
                    engine.routeOrigin));
            segment.setRotation(new Matrix4().rotate(0.0015707961F, 0.0f, 0.0f));

            // The view is checked after each segment's projection, so a stale polyline stops being
            // built as soon as the view moves.
            if (!isViewCurrent()) {
                return null;
            }

            pl.add(segment);
            // In debug builds each segment start gets a marker tile
            if (AppConfig.debug) {
                GeoPoint dest = new GeoPoint(segmentPoints[segmentIndex][0], segmentPoints[segmentIndex][1]);
                new Destination().position = dest;
                // One marker tile is placed at each segment's start point.
                GlTile tile = new GlTile(dest, 10, dest);
                tile.setPosition(engine.projectPoint(dest, tile
                        .getMatrix()));
                tile.setTransform(new Matrix4().rotate(-1.570796F, 0.0f, 0.0f));
                tile.visible = true;

                pl.add(tile);
            }

            // Checked a second time because the debug tile's projection runs after the first
            // check.
            if (!isViewCurrent()) {
                return null;
            }
        }

        // An empty index list reaches here with an empty polyline, not null.
        return pl;


    }


}
