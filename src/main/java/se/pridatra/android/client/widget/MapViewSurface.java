package se.pridatra.android.client.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import se.pridatra.android.client.util.BitmapTile;
import se.pridatra.android.client.util.TiledMapHelper;
import se.pridatra.map.MapCallback;
import se.pridatra.map.TileKey;
import se.pridatra.route.GeoPoint;
import se.pridatra.route.TileData;

/**
 * The map drawn on a canvas: while its surface exists, a MapDrawThread steps the renderer (a
 * TiledMapHelper, the map's viewport) and draws its frame. The tiles the viewport loads come back
 * here and are kept, decoded, as the renderer's tiles.
 */
public class MapViewSurface extends SurfaceView implements SurfaceHolder.Callback, MapCallback {
	final TiledMapHelper renderer;
	private MapDrawThread thread;

	public MapViewSurface(Context context, AttributeSet attrs) {
		super(context, attrs);
		renderer = new TiledMapHelper(this, context, context.getResources());
		renderer.restorePosition();
		getHolder().addCallback(this);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		thread = new MapDrawThread(this, holder, getContext());
		thread.setRunning(true);
		thread.start();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		renderer.viewWidth = width;
		renderer.viewHeight = height;
		renderer.dirty = true;
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		thread.setRunning(false);
		try {
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		thread = null;
	}

	public void clearTiles() {
		synchronized (renderer.tiles) {
			for (int i = 0; i < renderer.tiles.size(); i++) {
				((BitmapTile) renderer.tiles.get(i)).recycle();
			}
			renderer.tiles.clear();
		}
	}

	public void onPosition(GeoPoint position) {
	}

	/**
	 * Keeps the tiles of the keys asked for at the current scale and decodes those that arrived;
	 * keys already held are taken out of rq, so only the others are asked for.
	 */
	public boolean loadTiles(long now, Vector rq, Vector loaded, int layer) {
		if (rq == null) {
			return true;
		}
		Hashtable<String, Object> wanted = new Hashtable<String, Object>();
		for (int i = 0; i < rq.size(); i++) {
			TileKey key = (TileKey) rq.get(i);
			wanted.put(BitmapTile.keyOf(new TileKey(key.getX(), key.getY(), layer)), key);
		}
		synchronized (renderer.tiles) {
			for (Iterator it = renderer.tiles.iterator(); it.hasNext();) {
				BitmapTile tile = (BitmapTile) it.next();
				if (tile.scale != renderer.getScale() || !wanted.containsKey(tile.getKey())) {
					tile.recycle();
					it.remove();
				} else {
					rq.remove(wanted.remove(tile.getKey()));
				}
			}
			for (int i = 0; i < loaded.size(); i++) {
				TileData tile = (TileData) loaded.get(i);
				String key = tile.tileX + "." + tile.tileY + "." + tile.zoom;
				if (tile.scale == renderer.getScale() && wanted.containsKey(key) && tile.raw != null) {
					Bitmap bitmap = BitmapFactory.decodeByteArray(tile.raw, 0, tile.raw.length);
					if (bitmap != null) {
						renderer.tiles.add(new BitmapTile(tile.tileX, tile.tileY, tile.zoom, tile.size, tile.scale, true, bitmap));
						rq.remove(wanted.remove(key));
					}
				}
			}
		}
		return true;
	}

	public void onTilesLoaded(long now, Vector tiles, int zoom) {
	}

	public void onTilesAborted(long now, Vector tiles, int zoom) {
	}

	public void onReset() {
	}

	public GeoPoint getPosition() {
		return renderer.currentPosition();
	}

	public void requestRedraw() {
		renderer.dirty = true;
	}
}
