package se.pridatra.android.client.opengl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;

import org.microemu.android.se.pridatra.lp.Navigation.R;
import se.pridatra.android.client.opengl.overlay.GlObject;
import se.pridatra.android.client.opengl.overlay.GlTile;
import se.pridatra.android.client.opengl.overlay.LayerType;
import se.pridatra.android.client.opengl.overlay.Polyline;
import se.pridatra.android.client.opengl.overlay.Style;
import se.pridatra.android.client.opengl.overlay.TextureCache;
import se.pridatra.android.client.opengl.overlay.TileEntry;
import se.pridatra.android.client.opengl.transform.Position;
import se.pridatra.android.client.util.BitmapTile;
import se.pridatra.android.client.widget.MapPopupView;
import se.pridatra.map.MapCallback;
import se.pridatra.map.MapViewport;
import se.pridatra.map.TileKey;
import se.pridatra.route.Destination;
import se.pridatra.route.FavouritesList;
import se.pridatra.route.GeoPoint;
import se.pridatra.route.ItemList;
import se.pridatra.route.MapLayer;
import se.pridatra.route.PositionFix;
import se.pridatra.route.RouteLeg;
import se.pridatra.route.TileData;
import se.pridatra.sound.AppContext;
import se.pridatra.sound.AppSettings;
import se.pridatra.sound.NavigationState;
import se.pridatra.sound.billing.PurchaseController;
import se.pridatra.sound.request.BillingHelper;
import se.pridatra.sound.request.RequestListener;
import se.pridatra.sound.route.RouteSummary;
import se.pridatra.sound.route.Waypoint;
import se.pridatra.sound.route.plan.Route;
import se.pridatra.sound.route.traffic.DetourInfo;
import se.pridatra.sound.route.traffic.Disruption;
import se.pridatra.sound.route.traffic.DisruptionList;

/**
 * The map. Its MapViewport keeps the view's centre and scale and asks the navigation server (or
 * the tile cache first) for the tiles and the traffic of the view; the engine attaches the tiles
 * that arrive and drops those out of view, and draws over them the route, traffic, favourites,
 * speed cameras, destinations, the selected item and the position. World units are degrees: x
 * the longitude, y the Mercator latitude; the viewport's scale is pixels per degree.
 *
 * Layer changes are handed to the GL thread as Callables (queueEvent) and run before the next
 * frame, so the layers only change between frames. A tap lists what lies under it in the popup.
 */
public class NavigationGLEngine extends MapRenderer implements MapCallback {
	private static final String TAG = "NavigationGLEngine";
	/** Radius of a tap, in pixels. */
	private static final float TAP_RADIUS = 24;
	/** Scale steps of zoomIn and zoomOut. */
	private static final float ZOOM_STEP = 2;

	/** Scale bounds (pixels per degree of longitude): the world, and street level. */
	public final float minZoom = 10.24F;
	public final float maxZoom = 41943.04F;

	// Tiles: those attached are drawn; new ones wait for the GL thread to attach them.
	final Polyline attachedTiles = new Polyline("Tiles");
	final Polyline newTiles = new Polyline("New tiles");
	/** Keys of the tiles the view needs now; tiles not among them are detached. */
	final HashMap<String, TileKey> activeKeys = new HashMap<String, TileKey>();
	/** The tiles held (new or attached) by key. */
	final HashMap<String, TileEntry> tileKeys = new HashMap<String, TileEntry>();
	final TextureCache textureCache = new TextureCache();

	// Layers over the tiles, drawn in this order; the overlay holds the destinations and the
	// selected item.
	final Polyline routeLayer = new Polyline("Route");
	final Polyline disruptionLayer = new Polyline("Disruptions");
	final Polyline cameraLayer = new Polyline("SpeedCams");
	final Polyline favouriteLayer = new Polyline("Favourites");
	Polyline destinationLayer = new Polyline("Destinations");
	final Polyline overlayLayer = new Polyline("Overlay");
	/** The list a layer was last built from, by layer name, as its hash. */
	final HashMap<String, Integer> layerVersions = new HashMap<String, Integer>();
	Style destinationStyle = new Style(0xFFE07000, 14);
	final GlTile positionMarker = new GlTile(1, null);

	// Selection: the marker of the item shown and the items under the last tap.
	GlTile selectedTile;
	final Vector selectedItems = new Vector();

	// View
	float bearing;
	/** The scale of the last frame. */
	float zoom;
	int mode;
	int viewMode;
	final Object lock = new Object();
	final AppSettings settings;

	// Route
	Route route;
	GeoPoint routeEndPoint;
	final Position routeOrigin = new Position();
	DetourInfo detourInfo;
	Route pendingRoute;
	/** The navigation, whose route the map draws (RouteUpdateTask). */
	final NavigationState routeState = AppContext.getInstance().navigationState;
	/** World units that, with RouteUpdateTask's margin, bound the route segments drawn around the position. */
	float mapThreshold, defaultThreshold;
	/** A detour's line, drawn beside the route. */
	RouteLeg detour;
	/** Mode 6: the raster view the route was drawn for. Mode 9: a route of legs to one destination. */
	RasterView rasterView;
	MultiRoute multiRoute;
	/** The route's work on the UI thread: 1 applies pendingRoute, 4 shows the detour panel. */
	final EngineHandler routeHandler = new EngineHandler(this);
	RouteItemsTask routeItemsTask;
	SpeedCamsTask speedCamsTask;
	ViewUpdateThread viewUpdateThread;
	/** Where a ViewUpdateThread moves the view. */
	GeoPoint viewCenter;
	float viewScale;
	/** The speed cameras the map shows. */
	final ItemList speedCams = new ItemList();

	/** The disruptions told to the user while navigating. */
	final Vector<Disruption> notifications = new Vector<Disruption>();
	boolean disruptionsLoading;
	/** Shows the popup (message 1) on the UI thread. */
	final Handler uiHandler;

	private final MapViewport viewport;
	private MapListener listener;
	private MapPopupView popupView;
	private boolean rendering = true;
	private boolean surfaceReady;
	private boolean destinationsBusy;
	private boolean favouritesBusy;
	private boolean camerasBusy;
	private Destination destination;
	private float density = 1;
	private boolean autoRotate;
	/** The scale of the tiles held. */
	private float tileScale;

	public NavigationGLEngine(Context context) {
		TextureFactory.context = context;
		settings = AppContext.getInstance().settings;
		density = context.getResources().getDisplayMetrics().density;
		viewport = new MapViewport(this, 0);
		overlayLayer.add(destinationLayer);
		uiHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					showPopup();
				}
			}
		};
		viewport.restorePosition();
		running = true;
		refresh();
	}

	/* Threads */

	/** Runs the callable on the GL thread before the next frame, with the renderer's tasks. */
	public void queueEvent(final Callable event) {
		runOnGLThread(new Task() {
			@Override
			public void execute(GL10 gl) {
				try {
					event.call();
				} catch (Exception e) {
					Log.e(TAG, "Map event failed", e);
				}
			}
		});
	}

	/* Screen side */

	public void setListener(MapListener listener) {
		this.listener = listener;
	}

	public void setPopupView(MapPopupView popupView) {
		this.popupView = popupView;
	}

	public MapPopupView getPopupView() {
		return popupView;
	}

	public MapPopupView getListView() {
		return popupView;
	}

	/** Sets the map's buttons to the view mode and follow state once the map is up (UI thread). */
	public void initialize() {
		if (TextureFactory.context instanceof Activity) {
			Activity host = (Activity) TextureFactory.context;
			if (host.findViewById(R.id.map_layer_button) != null) {
				new MapLayerButtonRunnable(this).run();
			}
			if (host.findViewById(R.id.myposition_button) != null) {
				new MyPositionRunnable(this, settings.followCar).run();
			}
		}
	}

	/** Stops drawing (the drawer covers the map) or starts again. */
	public void setRendering(boolean rendering) {
		this.rendering = rendering;
	}

	public void setMapVisible(boolean visible) {
		attachedTiles.visible = visible;
	}

	/** Keeps the view for the next start; the GL view stops drawing by itself. */
	@Override
	public void pause() {
		settings.save();
	}

	/** Frees the textures; call on the GL thread (queueEvent). */
	public void release() {
		attachedTiles.unloadAll(textureCache);
		newTiles.unloadAll(textureCache);
		tileKeys.clear();
	}

	@Override
	public void performShutdown(GL10 gl) {
		release();
		textureCache.flush(gl);
		super.performShutdown(gl);
	}

	/* Camera */

	public GeoPoint getCenter() {
		return viewport.currentPosition();
	}

	/** The view's centre, which zooming keeps in place. */
	@Override
	public GeoPoint getPosition() {
		return getCenter();
	}

	public void setCenter(GeoPoint center) {
		viewport.setPosition(center, viewport.getScale(), 0);
	}

	/** Centres the map there and stops following the position. */
	public void centerOn(GeoPoint center) {
		setFollowPosition(false);
		setCenter(center);
	}

	public float getZoom() {
		return viewport.getScale();
	}

	/** Zoom steps above the world view: 0 at minZoom, 12 at maxZoom. */
	public int getZoomLevel() {
		return Math.round((float) (Math.log(getZoom() / minZoom) / Math.log(ZOOM_STEP)));
	}

	public void setZoomScale(float scale) {
		viewport.zoomTo(adjustZoom(this, scale));
	}

	public void zoomIn() {
		setZoomScale(getZoom() * ZOOM_STEP);
	}

	public void zoomOut() {
		setZoomScale(getZoom() / ZOOM_STEP);
	}

	/** Starts a pinch: the preview zoom starts from the map's scale. */
	void startZoom() {
		viewport.zoom = viewport.getScale();
	}

	/** Scales the preview while the pinch goes on. */
	void zoomBy(float factor) {
		viewport.applyScaleFactor(factor);
	}

	/** Ends a pinch: the map takes the preview's scale. */
	void endZoom() {
		setZoomScale(viewport.zoom);
	}

	/** Moves the view by screen pixels; the map stops following the position. */
	void pan(int dx, int dy) {
		if (!viewport.canPanView()) {
			return;
		}
		if (settings.followCar) {
			setFollowPosition(false, true);
		}
		synchronized (viewport.lock) {
			viewport.targetTileX += dx;
			viewport.targetTileY = viewport.clampPan(viewport.targetTileY - dy);
		}
	}

	void setSize(int width, int height) {
		viewport.viewWidth = width;
		viewport.viewHeight = height;
		this.width = width;
		this.height = height;
	}

	public void setFollowPosition(boolean follow) {
		setFollowPosition(follow, false);
	}

	/** Follows the position or not; with updateButton the my-position toggle shows it. */
	public void setFollowPosition(boolean follow, boolean updateButton) {
		settings.followCar = follow;
		if (follow) {
			viewport.resumeLoading();
		}
		if (updateButton && TextureFactory.context instanceof Activity) {
			((Activity) TextureFactory.context).runOnUiThread(new MyPositionRunnable(this, follow));
		}
	}

	/** Turns the map with the heading while following, or keeps north up. */
	public void setAutoRotate(boolean rotate) {
		autoRotate = rotate;
		if (!rotate) {
			bearing = 0;
		}
	}

	/** The view mode (0 map, 6 raster route view, ...), which decides what the map shows. */
	public void setViewMode(int mode, boolean refresh) {
		this.mode = mode;
		this.viewMode = mode;
		viewport.state = mode;
		if (TextureFactory.context instanceof Activity
				&& ((Activity) TextureFactory.context).findViewById(R.id.map_layer_button) != null) {
			((Activity) TextureFactory.context).runOnUiThread(new MapLayerButtonRunnable(this));
		}
		if (refresh) {
			refresh();
		}
	}

	/** Shows or hides the traffic layer. */
	public void toggleMapLayer() {
		settings.mapLayerEnabled = !settings.mapLayerEnabled;
		settings.save();
		refresh();
	}

	/* Content */

	/** Redraws with fresh data: the layers follow the settings and the view asks again. */
	public void refresh() {
		disruptionLayer.visible = settings.mapLayerEnabled;
		favouriteLayer.visible = settings.showFavourites;
		// The favourites may have changed meanwhile: the next frame places them again.
		layerVersions.remove("Favourites");
		viewport.resumeLoading();
		refreshView();
	}

	public void refreshView() {
		viewport.dirty = true;
	}

	@Override
	public void requestRedraw() {
		viewport.dirty = true;
	}

	/** Centres on the destination, marks it and lists it in the popup. */
	public void showDestination(Destination destination) {
		uiHandler.post(new ProcessDestinationRunnable(this, destination));
	}

	static void processDestination(NavigationGLEngine engine, Destination destination) {
		engine.destination = destination;
		engine.centerOn(destination.position);
		engine.queueEvent(new PlaceDestinationCallable(engine, destination));
		engine.selectedItems.clear();
		engine.selectedItems.add(destination);
		engine.showPopup();
	}

	/** Centres on the destination and marks its place, without the popup. */
	public void previewDestination(Destination destination) {
		this.destination = destination;
		centerOn(destination.position);
		queueEvent(new PlaceTileCallable(this, destination.position));
	}

	/** The destination shown or previewed last, or null. */
	public Destination getDestination() {
		return destination;
	}

	public void showDisruption(Disruption disruption) {
		centerOn(disruption.getPosition());
		queueEvent(new PlaceDisruptionCallable(this, disruption));
	}

	/** The disruption marked on the map, or null. */
	public Disruption getTrafficMessage() {
		GlTile tile = selectedTile;
		return tile != null && tile.getItem() instanceof Disruption ? (Disruption) tile.getItem() : null;
	}

	/** Centres on a detour, marking where it leaves the route, with a note of its detail. */
	public void showDisruptionAt(DetourInfo detour, String detail) {
		showDetour(detour);
		if (detail != null) {
			showNote(detail);
		}
	}

	public void showDetour(DetourInfo detour) {
		detourInfo = detour;
		centerOn(detour.position);
		queueEvent(new PlaceTileCallable(this, detour.position));
		routeHandler.sendEmptyMessage(4);
	}

	/** The scale kept within the map's bounds. */
	static float adjustZoom(NavigationGLEngine engine, float zoom) {
		return Math.max(engine.minZoom, Math.min(engine.maxZoom, zoom));
	}

	/** Moves the view to the point at the scale, turned by the bearing. */
	static void moveCamera(NavigationGLEngine engine, GeoPoint target, float zoom, int bearing) {
		engine.bearing = bearing;
		engine.centerOn(target);
		engine.setZoomScale(zoom);
	}

	/** Places the disruptions of the lists as the traffic layer, then lets the next load start. */
	final class DisruptionsTask extends AsyncTask<DisruptionList, Void, Void> {
		@Override
		protected Void doInBackground(DisruptionList... lists) {
			for (DisruptionList list : lists) {
				showDisruptions(list);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			synchronized (lock) {
				disruptionsLoading = false;
			}
		}
	}

	/** Shows the whole of the navigation's route. */
	public void showRoute() {
		setViewMode(2, false);
		applyRoute(this, routeState.getRoute());
		if (route != null) {
			fit(route.shadePoints);
		}
	}

	/** Draws the map's route for the view's bearing and scale, off the UI thread. */
	void refreshRoute() {
		new RouteUpdateTask(this, bearing, zoom).start();
	}

	/** Takes the route as the map's and draws it. */
	static void applyRoute(NavigationGLEngine engine, Route route) {
		engine.route = route;
		engine.refreshRoute();
	}

	/** Where the position is on the route: the segment nearest to it; null without either. */
	static RouteSummary findSummary(NavigationGLEngine engine, Route route) {
		PositionFix here = AppContext.getInstance().positionManager.position;
		if (route == null || here == null) {
			return null;
		}
		RouteSummary summary = null;
		float best = Float.MAX_VALUE;
		for (short i = 0; i < route.segments.length; i++) {
			for (GeoPoint p : route.segments[i].points) {
				float distance = p.distanceTo(here);
				if (distance < best) {
					best = distance;
					summary = new RouteSummary();
					summary.segmentIndex = i;
				}
			}
		}
		return summary;
	}

	/** The route's stops from the segment on (segment i leads to stop i). */
	static Vector buildItemList(NavigationGLEngine engine, short segmentIndex) {
		Vector items = new Vector();
		Route r = engine.routeState.getRoute();
		for (int i = segmentIndex; r != null && i < r.waypoints.size(); i++) {
			items.add(r.waypoints.get(i));
		}
		return items;
	}

	/** Places the destinations as the route's destination layer. */
	private void placeRouteItems(Iterable<?> items) {
		final Polyline layer = new Polyline(LayerType.ROUTE_DESTINATIONS);
		layer.setOrder(destinationLayer.getOrder());
		layer.setTransform(destinationLayer.getTransform());
		for (Object item : items) {
			if (item instanceof Destination && ((Destination) item).position != null) {
				GlTile tile = new GlTile(10, item);
				tile.setPosition(projectPoint(((Destination) item).position, tile.getMatrix()));
				layer.add(tile);
			}
		}
		queueEvent(new Callable() {
			@Override
			public Object call() {
				overlayLayer.remove(destinationLayer);
				destinationLayer = layer;
				overlayLayer.add(layer);
				return null;
			}
		});
	}

	final class RouteItemsTask extends AsyncTask<Vector, Void, Void> {
		@Override
		protected Void doInBackground(Vector... items) {
			placeRouteItems(items[0]);
			return null;
		}
	}

	final class StopsTask extends AsyncTask<Waypoint[], Void, Void> {
		@Override
		protected Void doInBackground(Waypoint[]... stops) {
			placeRouteItems(Arrays.asList(stops[0]));
			return null;
		}
	}

	/** Rebuilds the speed camera layer. */
	final class SpeedCamsTask extends AsyncTask<Integer, Void, Void> {
		@Override
		protected Void doInBackground(Integer... from) {
			new SpeedCamsThread(NavigationGLEngine.this, "SpeedCams", speedCams).run();
			return null;
		}
	}

	/** Moves the view to a centre and scale. */
	final class ViewUpdateThread extends Thread {
		private final GeoPoint center;
		private final float scale;

		ViewUpdateThread(GeoPoint center, float scale) {
			this.center = center;
			this.scale = scale;
		}

		@Override
		public void run() {
			setCenter(center);
			setZoomScale(scale);
		}
	}

	/** The raster view's bearing (mode 6). */
	static final class RasterView {
		float bearing;
	}

	/** A route of several legs to one destination (mode 9). */
	static final class MultiRoute {
		RouteLeg[] legs;
		GeoPoint destination;
	}

	/** Shows the route and its alternatives, fitted together. */
	public void showAlternativeRoutes() {
		setViewMode(2, false);
		applyRoute(this, routeState.getRoute());
		if (route == null) {
			return;
		}
		Vector<GeoPoint> all = new Vector<GeoPoint>();
		for (GeoPoint p : route.shadePoints) {
			all.add(p);
		}
		for (Route alternative : route.alternatives) {
			for (GeoPoint p : alternative.shadePoints) {
				all.add(p);
			}
		}
		fit(all.toArray(new GeoPoint[all.size()]));
	}

	/** Centres on the points at the largest scale that shows them all. */
	private void fit(GeoPoint[] points) {
		if (points.length == 0) {
			return;
		}
		Position p = new Position();
		float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		for (GeoPoint point : points) {
			p.project(point);
			minX = Math.min(minX, p.x);
			maxX = Math.max(maxX, p.x);
			minY = Math.min(minY, p.y);
			maxY = Math.max(maxY, p.y);
		}
		centerOn(new GeoPoint((float) Math.toDegrees(Math.atan(Math.sinh(Math.toRadians((minY + maxY) / 2)))),
				(minX + maxX) / 2));
		if (viewport.viewWidth > 0) {
			setZoomScale(Math.min(viewport.viewWidth / Math.max(maxX - minX, 1e-4F),
					viewport.viewHeight / Math.max(maxY - minY, 1e-4F)) * 0.8F);
		}
	}

	/** Shows a line of text in the popup. */
	public void showNote(String text) {
		if (popupView == null) {
			return;
		}
		popupView.setAdapter(new ArrayAdapter<String>(popupView.getContext(), R.layout.composite_list_item_map,
				R.id.text1, new String[] {text}));
		popupView.setPosition(getCenter());
		popupView.setVisibility(View.VISIBLE);
	}

	/** Places the items of the list as the destination layer and fits the view to them. */
	public void showItems(ItemList list) {
		if (list == null || destinationsBusy) {
			return;
		}
		destinationsBusy = true;
		new DestinationsThread(this, "Destinations", list).start();
		Vector<GeoPoint> points = new Vector<GeoPoint>();
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).position != null) {
				points.add(list.get(i).position);
			}
		}
		fit(points.toArray(new GeoPoint[points.size()]));
	}

	static void setDestinationsBusy(NavigationGLEngine engine, boolean busy) {
		engine.destinationsBusy = busy;
	}

	static void setFavouritesBusy(NavigationGLEngine engine, boolean busy) {
		engine.favouritesBusy = busy;
	}

	static void setCamerasBusy(NavigationGLEngine engine, boolean busy) {
		engine.camerasBusy = busy;
	}

	/** A trip report has no track: its from and to show as a note. */
	public void showLayer(MapLayer layer) {
		showNote(layer.getFromText() + " - " + layer.getToText());
	}

	/** Places the disruptions of the list as the traffic layer. */
	public void showDisruptions(final DisruptionList list) {
		final List<GlTile> tiles = new ArrayList<GlTile>();
		for (Disruption d : list.disruptions) {
			GlTile tile = new GlTile(d.getPosition(), 4, d);
			tile.setPosition(projectPoint(d.getPosition(), tile.getMatrix()));
			tiles.add(tile);
		}
		queueEvent(new Callable() {
			@Override
			public Object call() {
				disruptionLayer.unloadAll(textureCache);
				for (GlTile tile : tiles) {
					disruptionLayer.add(tile);
				}
				layerVersions.put("Disruptions", list.hashCode());
				return null;
			}
		});
	}

	/** Removes the destinations, traffic, selection and popup. */
	public void clear() {
		destination = null;
		selectedItems.clear();
		if (popupView != null) {
			popupView.setVisibility(View.INVISIBLE);
		}
		queueEvent(new Callable() {
			@Override
			public Object call() {
				destinationLayer.unloadAll(textureCache);
				disruptionLayer.unloadAll(textureCache);
				overlayLayer.remove(selectedTile);
				selectedTile = null;
				return null;
			}
		});
	}

	/* Selection */

	/** Lists what lies under the screen point in the popup (UI thread). */
	void selectAt(float x, float y) {
		GeoPoint point = viewport.screenToLatLon((int) x, (int) y);
		selectedItems.clear();
		if (popupView != null) {
			popupView.setPosition(point);
		}
		queueEvent(new PopupCallable(this,
				new Viewport(projectPoint(point, new Position()), TAP_RADIUS * density / viewport.getScale())));
	}

	/**
	 * The position as a destination, for the popup. Its address is asked for (the destination
	 * info request's address part); when it comes, as the address near the position, the popup
	 * shows it in place of its pending text.
	 */
	static Destination currentDestination(final NavigationGLEngine engine) {
		PositionFix p = AppContext.getInstance().positionManager.position;
		final Destination position = new Destination((byte) 9, null, null, new GeoPoint(p.lat, p.lon));
		BillingHelper.create(position, 0, null, 0, false, false, true, false, 0, 0, 0, 0, 0, new RequestListener() {
			public void onRequestFinished(BillingHelper request, int code, Object result) {
				position.route = ((Destination) ((Object[]) result)[0]).address;
				if (engine.selectedItems.contains(position)) {
					engine.showPopup();
				}
			}

			public void onRequestStatus(BillingHelper request, int code, byte status, Object data) {
			}
		});
		return position;
	}

	/** Fills the popup with the items under the tap, or hides it when there are none. */
	void showPopup() {
		if (popupView == null) {
			return;
		}
		if (selectedItems.isEmpty()) {
			popupView.setVisibility(View.INVISIBLE);
			return;
		}
		ItemListAdapter adapter = new ItemListAdapter(this, popupView.getContext(), R.id.text1, popupView.getContext());
		adapter.addAll(selectedItems);
		popupView.setAdapter(adapter);
		popupView.setVisibility(View.VISIBLE);
	}

	/* Projection */

	Position projectPoint(GeoPoint point, Position position) {
		return position.project(point);
	}

	static Position toPosition(NavigationGLEngine engine, GeoPoint point, Position position) {
		return engine.projectPoint(point, position);
	}

	/* MapCallback: the viewport's tiles */

	@Override
	public void clearTiles() {
		queueEvent(new Callable() {
			@Override
			public Object call() {
				release();
				return null;
			}
		});
	}

	@Override
	public void onPosition(GeoPoint position) {
	}

	/**
	 * Takes the keys the view needs and the tiles that arrived. Tiles of those keys are attached;
	 * held tiles not needed any more are dropped; keys already held are taken out of rq, so only
	 * the others are asked for.
	 */
	@Override
	public boolean loadTiles(long now, Vector rq, Vector loaded, int layer) {
		if (rq == null) {
			return true;
		}
		float scale = viewport.getScale();
		if (scale != tileScale) {
			// Tiles of another scale are dropped all at once.
			tileScale = scale;
			tileKeys.clear();
			final List<GlObject> old = new ArrayList<GlObject>(attachedTiles.getItems());
			old.addAll(newTiles.getItems());
			queueEvent(new Callable() {
				@Override
				public Object call() {
					for (GlObject tile : old) {
						attachedTiles.remove(tile);
						newTiles.remove(tile);
						tile.unload(textureCache);
					}
					return null;
				}
			});
		}
		activeKeys.clear();
		for (int i = 0; i < rq.size(); i++) {
			TileKey key = (TileKey) rq.get(i);
			activeKeys.put(BitmapTile.keyOf(new TileKey(key.getX(), key.getY(), layer)), key);
		}
		for (int i = 0; i < loaded.size(); i++) {
			TileData tile = (TileData) loaded.get(i);
			String key = tile.tileX + "." + tile.tileY + "." + tile.zoom;
			if (activeKeys.containsKey(key)) {
				tile.lastUsed = now;
			}
			if (tile.scale == scale && activeKeys.containsKey(key) && !tileKeys.containsKey(key) && tile.raw != null) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(tile.raw, 0, tile.raw.length);
				if (bitmap != null) {
					TileEntry entry = new TileEntry(new BitmapTile(tile.tileX, tile.tileY, tile.zoom, tile.size,
							tile.scale, true, bitmap));
					tileKeys.put(key, entry);
					newTiles.add(entry);
				}
			}
		}
		// Arrived tiles beyond two screens' worth are dropped, the oldest first.
		viewport.trimReadyTiles();
		tileKeys.keySet().retainAll(activeKeys.keySet());
		for (String key : tileKeys.keySet()) {
			rq.remove(activeKeys.get(key));
		}
		queueEvent(new ClearTilesCallable(this));
		queueEvent(new TileCleanupCallable(this));
		return true;
	}

	@Override
	public void onTilesLoaded(long now, Vector tiles, int zoom) {
	}

	@Override
	public void onTilesAborted(long now, Vector tiles, int zoom) {
	}

	@Override
	public void onReset() {
	}

	/* GL */

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		super.onSurfaceCreated(gl, config);
		// A new surface has none of the old textures.
		for (TileEntry entry : tileKeys.values()) {
			textureCache.release(entry.getTile());
		}
		textureCache.flush(gl);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		if (!surfaceReady) {
			surfaceReady = true;
			if (listener != null) {
				listener.onMapInitialized();
			}
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		super.onSurfaceChanged(gl, width, height);
		setSize(width, height);
	}

	/**
	 * One frame: the GL work handed in, then the viewport's update (tiles and traffic asked for
	 * as the view needs them), then the drawing. Without a GL (under tests) only the state moves.
	 */
	@Override
	public void onDrawFrame(GL10 gl) {
		runTasks(gl);
		if (!running || !rendering || viewport.viewWidth <= 0) {
			return;
		}
		// The map is in use: its traffic may be asked for.
		viewport.lastRouteTime = System.currentTimeMillis();
		Route navigationRoute = routeState.getRoute();
		if (navigationRoute != route && navigationRoute != pendingRoute) {
			pendingRoute = navigationRoute;
			routeHandler.sendEmptyMessage(1);
		}
		boolean draw = viewport.update(route);
		runTasks(gl);
		Integer traffic = layerVersions.get("Disruptions");
		if (viewport.route != null && viewport.route.isLoaded() && (traffic == null || traffic != viewport.route.hashCode())) {
			showDisruptions(viewport.route);
		}
		FavouritesList favourites = PurchaseController.getFavouritesList();
		Integer placed = layerVersions.get("Favourites");
		if (favouriteLayer.visible && !favouritesBusy && (placed == null || placed != favourites.hashCode())) {
			favouritesBusy = true;
			new FavouritesThread(this, "Favourites", favourites).start();
		}
		PositionFix fix = AppContext.getInstance().positionManager.position;
		positionMarker.visible = fix.isValid();
		projectPoint(fix, positionMarker.getMatrix());
		if (autoRotate && settings.followCar && fix.isFast()) {
			bearing = fix.heading;
		}
		zoom = viewport.getScale();
		if (gl == null || !draw) {
			return;
		}
		textureCache.flush(gl);
		gl.glClearColor(0.93F, 0.92F, 0.88F, 1);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glOrthof(-width / 2F, width / 2F, -height / 2F, height / 2F, -1, 1);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glRotatef(bearing, 0, 0, 1);
		gl.glScalef(zoom, zoom, 1);
		gl.glTranslatef(-viewport.tileX / zoom, -viewport.tileY / zoom, 0);
		float pixel = 1 / zoom;
		attachedTiles.draw(gl, pixel);
		routeLayer.draw(gl, pixel);
		if (disruptionLayer.visible) {
			disruptionLayer.draw(gl, pixel);
		}
		cameraLayer.draw(gl, pixel);
		if (favouriteLayer.visible) {
			favouriteLayer.draw(gl, pixel);
		}
		overlayLayer.draw(gl, pixel);
		if (positionMarker.visible) {
			positionMarker.draw(gl, pixel);
		}
	}
}
