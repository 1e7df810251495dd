package se.pridatra.map;

import java.util.Vector;

import se.pridatra.sound.AppContext;
import se.pridatra.sound.AppSettings;
import se.pridatra.sound.request.BillingHelper;
import se.pridatra.sound.request.RequestListener;
import se.pridatra.sound.logging.Logger;
import se.pridatra.sound.route.BoundingBox;
import se.pridatra.sound.route.CachedTileRequest;
import se.pridatra.route.Destination;
import se.pridatra.route.GeoPoint;
import se.pridatra.route.ItemList;
import se.pridatra.route.MapCache;
import se.pridatra.route.PositionFix;
import se.pridatra.route.TileData;
import se.pridatra.sound.route.TileResponse;
import se.pridatra.sound.route.ZoomLevel;
import se.pridatra.sound.route.plan.Route;
import se.pridatra.sound.route.traffic.DisruptionList;

/**
 * Keeps the map center in pixels at the current scale. It queues received tiles for the render
 * thread and requests tiles and traffic disruptions as the view moves. Tile responses arrive as
 * type 32 and disruption responses as type 10.
 */
public class MapViewport implements RequestListener
{
	/* ************************************************************************************
	 * BUFFERING AND TILE SYSTEM
	 **************************************************************************************/

	// map center in pixels
	public int tileX;
	public int tileY;

	// map center to use on the next update
	public int targetTileX;
	public int targetTileY;
	public GeoPoint lastPosition; // anchor position of the zoom preview
	public ItemList renderer;
	public String mapUrl;
	
	private Vector pendingTiles = new Vector();
	public Destination overlay = null;
	
	public int viewWidth = -1;
	public int viewHeight = -1;
	public boolean hasPosition = false;

	private boolean loadCancelled;
	private BillingHelper pendingLoad;
	private boolean loadAborted;
	private String attribution = null;

	/**
	 * Shared by all viewports. Scale, last center, zoom level and follow mode are kept here, so
	 * they outlive one viewport.
	 */
	private static AppSettings settings = AppSettings.getInstance();

	public int mode;

	protected MapCallback callback;
	private float scale;
	private float tileScale = 756; // fixed scale of tiles
	private float tileRatio = 2.56f;

	public boolean panEnabled = true;
	private boolean forceRecenter = false;

	// scale of the zoom preview
	public float zoom = 8534.f;
	public boolean following = false;
	public boolean frozen = false;
	public Object lock = new Object();
	public boolean dirty = true;

	public int state = 0;
	public DisruptionList route = null;
	private long lastRequestTime = 0;
	private BillingHelper routeRequest = null;
	public long lastRouteTime = 0;
	// the route of the last update
	private Route activeRoute;
	
	// viewport for positioning on screen
	public TilePoint viewport = new TilePoint();
	private MapCache gpsSource = null;

	
	/**
	 * Create map viewport 
	 * @param callback - the map callback
	 * @param zoom - not used
	 */
	public MapViewport(MapCallback callback, int zoom)
	{	
		this.callback = callback;
		mode = 0;

		// Set up map scale
		if (settings.scalePercent == 0)
		{
			// Start at maximum level if GPS position is fixed
			if (AppContext.getInstance().positionManager.isFixed())
			{
				// scalePercent is 100 times the scale, so this starts at scale 41943.04.
				settings.scalePercent = 4194304;
			}
			else
			{
				// Gives scale 10.24, which does not pass the "scale > 10.24f" checks for the tile
				// cache and disruptions.
				settings.scalePercent = 1024;
			}
		}
		
		// Use the tile cache when the feature is enabled
		if (gpsSource == null && Logger.Features.isEnabled())
		{
			gpsSource = MapCache.getInstance();
		}
		
		// For example, 1024 becomes 10.24.
		this.scale = settings.scalePercent / 100f;

		// The zoom id equals settings.mapZoom here, so this only loads tileScale and tileRatio
		// from the matching zoom level. No tiles are dropped.
		applyTileSet(settings.mapZoom);
	}
	

	/**
	 * X pixels are degrees times scale. For example, lon 10 at scale 100 gives 1000 before
	 * rounding.
	 */
	public static int scaleToPixels(float lon, float scale)
	{
		return Logger.Geometry.roundToPixel(lon * scale);
	}
	
	
	public static int latToPixelY(float lat, float scale)
	{
		// latitude derivative for Mercator
		double rad = Math.toRadians(lat);
		double latD = Logger.Geometry.ln((1 + Math.sin(rad)) / Math.cos(rad));
		return Logger.Geometry.roundToPixel((float) (Math.toDegrees(latD) * scale));
	}
	
	
	/**
	 * Integer percent of the zoom-factor difference, relative to the smaller factor. Factors 100
	 * and 104 give 4. zoomTo and update use 5 as the cutoff.
	 */
	public static int scaleDifferencePercent(float scale, float scale2)
	{
		float zf1 = Logger.Geometry.zoomFactor(scale);
		float zf2 = Logger.Geometry.zoomFactor(scale2);
		return (int) (100 * Math.abs(zf1 - zf2) / Math.min(zf1, zf2));
	}
	
	
	public final boolean isNotState6()
	{
		return state != 6;
	}

	
	public final boolean isNotState4()
	{
		return state != 4;
	}
	
	
	/**
	 * Needs tiles, an active route, a scale above 10.24, and state outside 4 to 7.
	 */
	public final boolean canUseTileCache()
	{
		return settings.hasTiles() && activeRoute != null 
			&& scale > 10.24f
			&& state != 4 && state != 5 && state != 6 && state != 7 && state != 5;

	}
	
	
	public final boolean canShowCompass()
	{
		return settings.showCompass && state != 4 && state != 5 && state != 6 && state != 7 && state != 9 && state != 3;
	}

	
	public final boolean canPanView()
	{
		return panEnabled && state != 4 && state != 5 && state != 7 && state !=9;
	}
	
		
	/* ************************************************************************************
	 * MAIN APP CALLBACKS
	 **************************************************************************************/

	// releases all server requests
	private void releaseRequests()
	{
		if (pendingLoad != null)
		{
			// Set before cancel() so that onRequestStatus swallows the -13 error from this cancel. Without
			// it, loadAborted would be set.
			loadCancelled = true;
			pendingLoad.cancel();
			pendingLoad = null;
		}
		
		if (routeRequest != null)
		{
			routeRequest.cancel();
			routeRequest = null;
		}
	}
	
	
	/** Centres the view where the last viewport left it, or on the position the first time. */
	public final void restorePosition()
	{
		GeoPoint start = settings.lastCenterX != 0 || settings.lastCenterY != 0
				? new GeoPoint(settings.lastCenterY, settings.lastCenterX) : AppContext.getInstance().positionManager.position;
		setPosition(start, scale, 0);
	}
	
	
	// position adjustment from user drag or after reload
	public final void setPosition(GeoPoint pos, float newScale, int vOffset)
	{
		// remember last map position and scale
		settings.scalePercent = (int)(100 * newScale);
		settings.lastCenterX = pos.getX();
		settings.lastCenterY = pos.getY();
		
		// The center and the target are set together, so the next update() sees no pending move.
		synchronized (lock)
		{
			if (scale != newScale)
			{
				scale = newScale;
			}
			
			hasPosition = true;
			tileX = scaleToPixels(pos.lon, scale);
			// Clamped to the pixel Y of ±80 degrees latitude before vOffset is added.
			tileY = clampPan(latToPixelY(pos.lat, scale)) + vOffset;
			targetTileX = tileX;
			targetTileY = tileY;
		}
		
		callback.requestRedraw();
	}
	
	
	@Override
	public final void onRequestFinished(BillingHelper rq, int type, Object r)
	{
		if (type == 32)
		{
			// Clears the disruption throttle, so the next update may request disruptions at once.
			lastRequestTime = 0;
			
			if (r == null)
			{
				// Request finished. Keep the attribution of a cached request.
				if (pendingLoad instanceof CachedTileRequest)
				{
					// Read before pendingLoad is cleared.
					attribution = ((CachedTileRequest) pendingLoad).getAttribution();
				}
				pendingLoad = null;
				mapUrl = null;
				callback.requestRedraw();
			}
			else if(r instanceof Object[])
			{
				Object[] params = (Object[])r;
		
				// Expected layout: [0] tile zoom id, [1] traffic flag, [2] attribution, [5]
				// pattern, [9] zoom levels. Any other layout fails on the casts.
				int tileZoom = (Integer)params[0]; 
				boolean hasTraffic = (Boolean)params[1];
				
				// Received list of tile sets and meta attributes.
				attribution = (String)params[2];
				((Integer) params[3]).intValue();
				String pattern = (String) params[5];

				ZoomLevel[] zlevels = (ZoomLevel[]) params[9];
				// Stored before applyTileSet, so findTileSet searches the new list.
				settings.zoomLevels = zlevels;

				if (settings.followCar && !hasTraffic)
				{
					settings.followCar = false;
					settings.followCar = false;
				}

				// A zoom id different from settings.mapZoom drops all tiles and cancels running
				// requests.
				applyTileSet(tileZoom);
			}
			else if (r instanceof TileResponse)
			{
				// single tile loaded
				TileResponse response = (TileResponse)r;
				TileData tile = response.tile();
				tile.loadedAt = System.currentTimeMillis();
	
				// Number of tiles to keep cached for the current viewport.
				int tileWidth = tile.getTileSize();
				// add 2 for partial tiles at borders
				int xTiles = (viewWidth / tileWidth) + 2;
				// Example: a 480x800 view with 256-pixel tiles gives 3 by 5 tiles, so
				// cachedTileCount is 30.
				int yTiles = (viewHeight / tileWidth) + 2;
				
				// keep enough tiles to fill two screens
				cachedTileCount = xTiles * yTiles * 2;
				
				ZoomLevel level = findTileSet(settings.mapZoom);
				
				// A tile from another zoom step empties the file cache, but the tile is still
				// queued below.
				if (level != null && tile.getZoom() != level.step)
				{
					// Tile did not match the current zoom level.
					if (gpsSource != null)
					{
						MapCache.clearFiles(null, null);
					}
				}
				if (tile.scale != scale)
				{
					// The tile's scale is adopted only if the map scale has not changed since the
					// request, or no position exists yet. forceRecenter makes the next update()
					// center on the GPS position even when car following is off.
					if (scale == response.scale() || !hasPosition)
					{
						// Take over the scale of the received tile
						scale = tile.scale;
						settings.scalePercent = (int)(scale * 100);
						forceRecenter = true;
					}
				}
				// Handed to update(), which moves it into readyTiles.
				pendingTiles.addElement(tile);
				callback.requestRedraw();
			}
		}
		else if (type == 10)
		{
			// Replaces the disruption list and reopens the throttle.
			route = (DisruptionList) r;
			lastRequestTime = 0;
			routeRequest = null;
			callback.requestRedraw();
		}
	}

	
	// Updates the map position and tile requests. Returns false if nothing is to be drawn.
	public final boolean update(Route activeRoute)
	{
		boolean fixed = AppContext.getInstance().positionManager.isFixed();
		boolean posChanged = false;
		this.activeRoute = activeRoute;
		
		// hasPosition is only set by setPosition().
		if (!hasPosition)
		{
			// No position set yet.
			return false;
		}

		PositionFix pos = AppContext.getInstance().positionManager.position;
		boolean fastpsn = pos.isFast();
		if (fastpsn)
		{
			int heading = pos.heading;
		}
		 
		synchronized (lock)
		{
			boolean trackPosition = settings.followCar;

			// Recenters on GPS when fixed, following and not frozen, or once after a tile scale
			// takeover. Unlike setPosition, this path does not clamp.
			if ((fixed && trackPosition && !frozen) || forceRecenter)
			{
				Logger.DebugLog.log("Following car");
				targetTileX = scaleToPixels(pos.lon, scale);
				targetTileY = latToPixelY(pos.lat, scale);
				forceRecenter = false;
			}
			// Taken before the jump. The center moves straight to the target.
			posChanged = (tileX != targetTileX || tileY != targetTileY);
			tileX = targetTileX; // no smoothing
			tileY = targetTileY; // no smoothing
		}
	
		BoundingBox box = new BoundingBox();
		box.add(screenToLatLon(0, 0));
		box.add(screenToLatLon(this.viewWidth, this.viewHeight));
		
		GeoPoint center = screenToLatLon(this.viewWidth / 2, this.viewHeight / 2);
		// A center beyond ±180 is wrapped by 360, so 181 becomes -179. setPosition stores the
		// wrapped center and this frame is skipped.
		if (Math.abs(center.lon) > 180)
		{
			// We passed datum line. Wrap the longitude and reset the position.
			if (center.lon > 180)
			{
				center.lon = center.lon - 360;
			}
			else
			{
				center.lon = center.lon + 360;
			}
			setPosition(center, scale, 0);
			Logger.DebugLog.log("passed datum line");
			
			return false;
		}
		
		if (posChanged)
		{
			if (following)
			{
				// While previewing, the preview anchor moves with the map.
				lastPosition = currentPosition();
			}
		}
		
		if (following)
		{
			dirty = false;
		}

		callback.onReset();

		// Whether the zoom preview scale is close to the map scale
		boolean sameScale = scaleDifferencePercent(scale, zoom) < 5;
		
		long now = System.currentTimeMillis();
		boolean primaryDone = pendingLoad == null; 

		// Move tiles to render queue in the main thread.
		for (int i = pendingTiles.size() - 1; i >= 0; i--)
		{
			// The loop walks backwards, so removeElementAt does not shift entries not yet visited.
			readyTiles.addElement(pendingTiles.elementAt(i));
			pendingTiles.removeElementAt(i);
		}
		Vector tiles = readyTiles;
		
		if (following && !sameScale)
		{
			// ZOOM PREVIEW
			
			for (int i = 0; i < tiles.size(); i++)
			{
				// The body runs at most once, and only when a tile exists. The zoom of the first
				// tile is passed on.
				if (zoom > scale)
				{
					callback.onTilesLoaded(now, tiles, ((TileData)tiles.elementAt(0)).getZoom());
				}
				else
				{
					callback.onTilesAborted(now, tiles, ((TileData)tiles.elementAt(0)).getZoom());
				}
				break;
			}
	
			PositionFix gp = getRoute();
			
			// position the car on the preview
			if (gp != null)
			{
				// The car is placed relative to the preview anchor at the preview zoom.
				updateViewportAt(viewport, gp.lat, gp.lon);
			}
		}
		else
		{
			// Free browser mode.
			int zoomLevelStep = 0;
			Vector rq = null;
			
			ZoomLevel zoomLevel = findTileSet(settings.mapZoom);
			if (zoomLevel != null)
			{
				zoomLevelStep = zoomLevel.step;
			}

			// Step 0 means no zoom level is known. rq stays null, which still starts a request
			// below.
			if (zoomLevelStep > 0)
			{
				// Collect the keys of all tiles covering the view.
				rq = new Vector();
	
				// Example: tileX 1000 and width 480 give x from 760 to 1240. With step 256 that
				// covers tile columns 2 to 4.
				int startX = tileX - this.viewWidth / 2;
				int endX = tileX + this.viewWidth / 2;
				int startY = tileY - this.viewHeight / 2;
				int endY = tileY + this.viewHeight / 2;
	
				int startXTile = tileIndex(startX, zoomLevelStep);
				int endXTile = tileIndex(endX, zoomLevelStep);
				int startYTile = tileIndex(startY, zoomLevelStep);
				int endYTile = tileIndex(endY, zoomLevelStep);
	
				for (int x = startXTile; x <= endXTile; ++x)
				{
					for (int y = startYTile; y <= endYTile; ++y)
					{
						rq.addElement(new TileKey(x, y));
					}
				}
			}
			
			// The result gates the disruption request below. rq may be null.
			boolean ready = callback.loadTiles(now, rq, tiles, zoomLevelStep);
			// New loads start only with none pending, and not after an error until resumeLoading,
			// zoomTo or a tile set change.
			if (primaryDone)
			{
				if (!loadAborted && !following)
				{
					if ((rq == null || rq.size() != 0) && settings.followCar)
					{
						float minScale = tileScale;
						// When following the car above the tile scale, the map zooms out to
						// tileScale instead of requesting tiles.
						if (minScale < scale)
						{
							// Car tracking is on and current scale is higher than tile scale.
							zoomTo(minScale);
							callback.requestRedraw();
							// No server request performed. Return to caller.
							return false;
						}
					}
					if (rq == null || rq.size() > 0)
					{
						int width = this.viewWidth;
						String map = mapUrl;
			
						PositionFix wpt = AppContext.getInstance().positionManager.position;
						// start a new image request for the pending set
						Logger.DebugLog.log("Requesting tiles around position: " + currentPosition().lat + ", " + currentPosition().lon + ", tiles: " + rq);
						// A null network counts as online.
						if (gpsSource != null && Logger.Features.isEnabled() && 
								((Logger.network == null || (Logger.network != null && !Logger.network.isOffline()))))
						{
							CachedTileRequest request = new CachedTileRequest(gpsSource, settings.mapZoom);
							// Set before start(), so onRequestFinished can read this request for its
							// attribution.
							pendingLoad = request;
							request.start(currentPosition(), scale, width, this.viewHeight, Logger.Codec.current(),
								rq, settings.followCar, wpt.speed, map, this);
						}
						else
						{
							pendingLoad = BillingHelper.createRequest(currentPosition(), scale, width, this.viewHeight, Logger.Codec.current(), 
									rq, settings.followCar, wpt.speed, map, this);
						}
					}
				}

				// State 3 skips disruptions. When the callback is not ready, the current list is
				// dropped.
				if (ready && state != 3)
				{
					boolean sessionActive = frozen;
					
					if (scale > 10.24f 
						&& state != 4 && state != 5 && state != 7 && state !=9)
					{
						// Download the disruptions for the area around the viewport
						int layer = settings.trafficLayer();
						
						if (layer != 0)
						{
							// Refetch when there is no list, or the list was made at another
							// scale, misses the layer, is not loaded, or does not overlap the
							// view. Never refetch while frozen.
							if ((route == null || (route.REST_REGION != scale)
									|| !route.covers(layer, 0) || !route.isLoaded() || !route.getBounds().overlaps(box))
										&& (!sessionActive))
							{
								long lastVisible = System.currentTimeMillis();
								// 300000 ms is 5 minutes. While lastRouteTime is still 0, every
								// request is held back.
								boolean routeStale = lastVisible - lastRouteTime > 300000;
								// At most one request per REFRESH_INTERVAL. 0 means the previous
								// one was answered.
								if ((lastRequestTime == 0 || lastVisible - lastRequestTime > DisruptionList.REFRESH_INTERVAL)
										&& !routeStale)
								{
									lastRequestTime = lastVisible;
					
									BoundingBox bbRoute = new BoundingBox();
									// Twice the view in each direction, around the same center. A
									// 480x800 view gives 960x1600 pixels.
									bbRoute.add(screenToLatLon(-this.viewWidth / 2, -this.viewHeight / 2));
									bbRoute.add(screenToLatLon(3 * this.viewWidth / 2, 3 * this.viewHeight / 2));
					
									DisruptionList disruptions = new DisruptionList(bbRoute, scale, layer, 0);
									
									float mscale = scale / (float) Math.cos(Math.toRadians(box.center().lat));
					
									routeRequest = BillingHelper.createRequest
					                         (disruptions, bbRoute, mscale, null, -1, Logger.Codec.shared(), Logger.Codec.current(), this);
								}
							}
						}
						else if (route != null)
						{
							// Traffic layer 0 drops the list.
							route.cancel();
							route = null;
						}
					}
				}
				else if (route != null)
				{
					route.cancel();
					route = null;
				}
			}

			PositionFix wpt = getRoute();
			if (wpt != null)
			{
				updateViewport(wpt, viewport);
			}
		}

		callback.onPosition(center);

		return true;
	}
	
	public final GeoPoint currentPosition()
	{
		return screenToLatLon(this.viewWidth / 2, this.viewHeight / 2);
	}

	/**
	 * Linear search by id. Returns null when no list is loaded or the id is absent.
	 */
	private static ZoomLevel findTileSet(int tileZoom)
	{
		ZoomLevel[] zoomLevels = settings.zoomLevels;
		if (zoomLevels != null)
		{
			for (int i = 0; i < zoomLevels.length; ++i)
			{
				ZoomLevel tiles = zoomLevels[i];
				if (tiles.id == tileZoom)
				{
					return tiles;
				}
			}
		}
		
		return null;
	}
	
	
	public final float getTileScale()
	{
		return tileScale;
	}
	

	public final float getTileRatio()
	{
		return tileRatio;
	}

	
	public final float getScale()
	{
		return scale;
	}

	
	// map coordinates relative to buffer center
	public final void updateViewport(GeoPoint pt, TilePoint vwpt)
	{
		// Screen Y grows downward while map Y grows north, hence -py + tileY. A point at the map
		// center lands at (w/2, h/2).
		vwpt.anchor = 0;
		int px = scaleToPixels(pt.lon, scale);
		int py = latToPixelY(pt.lat, scale);
		// flip buffer Y direction for drawing

		vwpt.setX(px - tileX + this.viewWidth / 2, this.viewWidth);
		vwpt.setY(-py + tileY + this.viewHeight / 2, this.viewHeight);
	}
	
	
	public final GeoPoint screenToLatLon(int x, int y)
	{
		// convert screen coordinates to map pixel coordinates
		int pixelTop = tileY + viewHeight / 2;
		int pixelLeft = tileX - viewWidth / 2;
		int px = pixelLeft + x; 
		int py = pixelTop - y;

		// calculate back to geographic coordinates
		float lon = (px / scale);
		double latD = Math.toRadians(py) / scale;
		// Inverse of the Mercator mapping in latToPixelY.
		float lat = (float)Math.toDegrees((Logger.Geometry.atan((double)(float)Logger.Geometry.exp(latD)) * 2) - Math.PI / 2);
		return new GeoPoint(lat, lon);
	}
	
	
	public final GeoPoint screenToLatLonZoomed(int x, int y)
	{
		// this x, y is the screen coordinate
		
		// calculate current geographic pixel position
		int px0 = scaleToPixels(lastPosition.lon, zoom);
		int py0 = latToPixelY(lastPosition.lat, zoom);
		
		// convert screen coordinates to absolute map pixel coordinates
		int px = px0 + x - viewWidth / 2;
		int py = py0 - y + viewHeight / 2;

		// calculate back to geographic coordinates
		float lon = (px / zoom);
		double latD = Math.toRadians(py) / zoom;
		float lat = (float)Math.toDegrees((Logger.Geometry.atan((double)(float)Logger.Geometry.exp(latD)) * 2) - Math.PI / 2);
		return new GeoPoint(lat, lon);
	}

	
	public final void updateViewportAt(TilePoint vwpt, float plat, float plon)
	{
		vwpt.anchor = 0;
		int px0 = scaleToPixels(lastPosition.lon, zoom);
		int py0 = latToPixelY(lastPosition.lat, zoom);
		int px = scaleToPixels(plon, zoom);
		int py = latToPixelY(plat, zoom);
		// flip buffer Y direction for drawing

		vwpt.setX(px - px0 + viewWidth / 2, viewWidth);
		vwpt.setY(py0 - py + viewHeight / 2, viewHeight);
	}

	
	// returns the GPS position if it is fixed or the state needs it
	public final PositionFix getRoute()
	{
		// state 3 and state 10 use the GPS position even without a fix.
		return (AppContext.getInstance().positionManager.isFixed() || state == 3 || state == 10) ? AppContext.getInstance().positionManager.position : null;
	}

	
	/* ************************************************************************************
	 * CALLBACK OPERATIONS
	 **************************************************************************************/

	// Tiles cached in memory
	private Vector readyTiles = new Vector();
	
	/**
	 * Stays 0 until the first tile arrives, so trimming before that releases every ready tile.
	 */
	private int cachedTileCount;
	
	// Sorts the cached tiles and releases those beyond the cache limit from the end.
	public final void trimReadyTiles()
	{
		// Same monitor that applyTileSet holds while emptying readyTiles.
		synchronized(this) // sync content and ui-update thread
		{
			Vector rq = readyTiles;
			Vector loadedTilesVisble = rq;
			// Tiles sorted last are released first. A negative removeCount removes nothing.
			TextUtil.sortVector(loadedTilesVisble, 0);
			int i;
			int removeStart = loadedTilesVisble.size();
			int removeCount = removeStart - cachedTileCount;
			for (i = 0; i < removeCount; i++)
			{
				removeStart--;
				TileData rc = (TileData)loadedTilesVisble.elementAt(removeStart);
				rc.release();
				// remove from sorted list
				loadedTilesVisble.removeElementAt(removeStart);
			}
		}
	}
	

	@Override
	public final void onRequestStatus(BillingHelper rq, int type, byte status, Object debugInfo)
	{
		if (type == 32)
		{
			// The -13 error that follows a cancel is consumed once. Any other error stops loading
			// until resumeLoading, zoomTo or a tile set change.
			if (loadCancelled && status == -13)
			{
				loadCancelled = false;
			}
			else
			{
				loadAborted = true;
				pendingLoad = null;
			}
		}
		else if (type == 10)
		{
			// lastRequestTime stays set, so the throttle still applies after a failed disruption
			// request.
			routeRequest = null;
		}
	}

	
	public final void resumeLoading()
	{
		loadAborted = false;
	}
	
	
	public final void clearRouteHold(boolean recenter)
	{
		// Only car following is cleared.
		settings.followCar = false;
	}

	
	private void applyTileSet(int tileZoom)
	{
		// Only a change of tile set id drops tiles and requests.
		if (settings.mapZoom != tileZoom)
		{
			loadAborted = false; // resume loading tiles for new zoom level
			settings.mapZoom = tileZoom;
			// Old-set requests are cancelled so their tiles stop arriving.
			releaseRequests();

			int i;
			// Each tile is released before the lists are emptied.
			for (i = 0; i < readyTiles.size(); ++i)
			{
				((TileData)readyTiles.elementAt(i)).release();
			}

			synchronized (this)
			{
				readyTiles.removeAllElements();
			}
			
			for (i = 0; i < pendingTiles.size(); ++i)
			{
				((TileData)pendingTiles.elementAt(i)).release();
			}
			pendingTiles.removeAllElements();
			
			callback.clearTiles();

			// remember zoom level for next session
			settings.save();
		}

		// Runs even without an id change. The old tileScale and tileRatio stay when the id is
		// absent.
		ZoomLevel level = findTileSet(settings.mapZoom);
		if (level != null)
		{
			tileScale = level.scale;
			tileRatio = level.ratio;
		}
	}
	

	public final void zoomTo(float mapScale)
	{
		// A change of 5 percent or less is ignored, but preview mode still ends.
		int dp = scaleDifferencePercent(scale, mapScale);
		if (dp > 5)
		{
			// zoom into current position at new scale
			GeoPoint pos = callback.getPosition();

			if (frozen)
			{
				settings.followCar = false;
			}
			releaseRequests();

			following = false;

			setPosition(pos, mapScale, 0);

			// Cleared after setPosition, so the next update() requests tiles at the new scale.
			loadAborted = false;
		}
		following = false;
	}
	
	
	/**
	 * Floor division for any step above 0. Java division truncates toward zero, so -1 would
	 * otherwise fall into tile 0. Here -1 and -256 give -1, and -257 gives -2.
	 */
	private static int tileIndex(int pixelPosition, int zoomLevelStep)
	{
		int tileIndex = pixelPosition;
		if (tileIndex < 0)
		{
			tileIndex -= zoomLevelStep - 1;
		}
		tileIndex /= zoomLevelStep;
		return tileIndex;
	}
	
	
	public final int clampPan(int tileY)
	{
		// Limits the center to about ±80 degrees latitude at the current scale.
		int latMax = latToPixelY(80, scale);
		if (Math.abs(tileY) >= latMax)
		{
			return tileY > 0 ? latMax : -latMax;
		}
		return tileY;
	}
	
	
	/**
	 * Scales only the preview zoom, so 8534 times 2 gives 17068. The preview is re-anchored at the
	 * current position, and the map scale is kept until zoomTo.
	 */
	public final void applyScaleFactor(float factor)
	{
		zoom *= factor;
		lastPosition = callback.getPosition();
		following = true;
	}
}
