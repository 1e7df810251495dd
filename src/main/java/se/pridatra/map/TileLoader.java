package se.pridatra.map;

import java.util.Vector;

import se.pridatra.sound.AppContext;
import se.pridatra.sound.AppSettings;
import se.pridatra.sound.request.BillingHelper;
import se.pridatra.sound.request.RequestListener;
import se.pridatra.sound.net.ShopEventListener;
import se.pridatra.sound.logging.Logger;
import se.pridatra.sound.route.CachedTileRequest;
import se.pridatra.route.GeoPoint;
import se.pridatra.route.MapCache;
import se.pridatra.route.PositionFix;
import se.pridatra.route.TileData;
import se.pridatra.sound.route.TileResponse;

/**
 * Runs one tile request at a time. A newer request waits in queuedRequest and replaces any older
 * queued one. Failed requests are retried by a timer while tiles are still awaited.
 */
public final class TileLoader implements RequestListener, ShopEventListener
{
	private RequestListener delegate = null;
	private TileRequest currentRequest;
	
	private MapCache tileSource = null;
	private TimerThread timer = new TimerThread();
	private BillingHelper activeLoad = null;
	private boolean waitingRetry = false;
	
	private TileRequest queuedRequest;
	private boolean cancelledFlag = false;
	
	public TileLoader(MapCache source, RequestListener delegate)
	{
		this.tileSource = source;
		this.delegate = delegate;
	}
	
	
	public final void setActive(boolean active)
	{
		if (!active)
		{
			currentRequest = null;
		}
	}
	
	
	public final synchronized void cancelLoad()
	{
		if (activeLoad != null)
		{
			activeLoad.cancel();
			activeLoad = null;
			currentRequest = null;
			queuedRequest = null;
			cancelledFlag = true; // the error reported for the cancelled request is ignored
		}
	}

	public final synchronized void requestTiles(Vector tiles, int layer, int map_w, String map, float scale, GeoPoint center)
	{
		startRequest(new TileRequest(this, tiles, layer, map_w, map, scale, center));
	}
	
	
	/**
	 * Reentered from onRequestFinished and onEvent. Java monitors are reentrant, so this does not block.
	 */
	private synchronized void startRequest(TileRequest rq)
	{
		if (rq != null)
		{
			// Starts the request, or queues it while another one is active.
			try
			{
				if (activeLoad == null)
				{ 
					currentRequest = rq;
					queuedRequest = null;
					
					PositionFix wpt = AppContext.getInstance().positionManager.position;
					AppSettings settings = AppContext.getInstance().settings;
					
					try
					{
						// Use the tile cache when online
						if (tileSource != null && ((Logger.network == null || (Logger.network != null && 
								!Logger.network.isOffline()))))
						{
							CachedTileRequest request = new CachedTileRequest(tileSource, settings.mapZoom);
							activeLoad = request;
							
							request.start(rq.center, rq.scale, rq.zoom, rq.height, Logger.Codec.current(),
									rq.tiles, settings.followCar, wpt.speed, rq.url, this);
						}
						else
						{
							activeLoad = BillingHelper.createRequest(rq.center, rq.scale, rq.zoom, rq.height, Logger.Codec.current(),
									rq.tiles, settings.followCar, wpt.speed, rq.url, this);
						}
					}
					catch (Exception error)
					{
						error.printStackTrace();
					}
				}
				else if (rq != null)
				{
					// Keep the latest request until the active one completes.
					queuedRequest = rq;
				}
			}
			catch (Exception error)
			{
				error.printStackTrace();
			}
		}
	}
	
	
	@Override
	public final synchronized void onRequestFinished(BillingHelper rq, int type, Object response)
	{
		if (delegate != null)
		{
			// notify client of completed request
			delegate.onRequestFinished(rq, type, response);
		}

		if (response == null)
		{
			// Request completed
			activeLoad = null;
			currentRequest = null;
			// The queued request starts after the active one reports completion with a null
			// response, or fails with no retry scheduled, or when the retry timer fires.
			if (queuedRequest != null)
			{
				startRequest(queuedRequest);
			}
		}
		else if (response instanceof TileResponse)
		{
			// Image was loaded. Remove that tile from the list of awaited tiles.
			TileData tile = (((TileResponse)response).tile());
			
			if (currentRequest != null && currentRequest.tiles != null)
			{
				// The tiles left in this list decide whether onRequestStatus schedules a retry.
				currentRequest.tiles.removeElement((Object) tile);
			}
		}
	}
	
	
	@Override
	public final synchronized void onRequestStatus(BillingHelper rq, int code, byte status, Object data)
	{
		activeLoad = null;
		// Retry after 7000 ms by default, or 500 ms for status 0. Status -10 gets no retry and no
		// error report. Errors are ignored while a retry is pending.
		int delay = 7000;
		
		if (cancelledFlag && status == -13)
		{
			cancelledFlag = false;
			return;
		}

		if (!waitingRetry && currentRequest != null)
		{
			if (status != -10)
			{
				if (status == 0)
				{
					delay = 500;
				}
				else
				{
					// Report other errors to the app
					AppContext.getInstance().showError(status, data);
				}

				// Retry later while tiles are still awaited
				if (currentRequest.tiles != null && currentRequest.tiles.size() > 0)
				{
					waitingRetry = true;
					timer.schedule(delay, (short)0, this);
				}
			}
		}

		if (!waitingRetry && queuedRequest != null)
		{
			startRequest(queuedRequest);
		}
	}
	

	@Override
	public final synchronized void onEvent(short code, Object o)
	{
		// Cleared first, so a failure of the retried request can schedule another retry.
		waitingRetry = false;
		// Runs on the timer thread. A queued newer request starts in place of the retried one; with
		// neither, nothing starts.
		startRequest(queuedRequest != null ? queuedRequest : currentRequest);
	}
}
