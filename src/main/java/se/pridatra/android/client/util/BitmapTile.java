package se.pridatra.android.client.util;

import android.graphics.Bitmap;

import java.io.IOException;

import se.pridatra.sound.io.ByteArrayReader;
import se.pridatra.map.TileKey;
import se.pridatra.route.TileData;

@SuppressWarnings("serial")
public final class BitmapTile extends TileData {
	
	public BitmapTile(ByteArrayReader reader) throws IOException {
		super(reader);
	}

	public BitmapTile(int tileX, int tileY, int zoom, int tileZoom, float tileSize, boolean complete, byte[] bdata) {
		super(tileX, tileY, zoom, tileZoom, tileSize, complete, bdata);
	}

	/**
	 * Raw data is null and the bitmap is wrapped unowned as data. recycle() below still recycles
	 * it.
	 */
	public BitmapTile(int tileX, int tileY, int zoom, int tileZoom, float tileSize, boolean complete, Bitmap bitmap) {
		super(tileX, tileY, zoom, tileZoom, tileSize, complete, null);
		setData(new RecyclableBitmap(bitmap));
	}

	/**
	 * Releases the bitmap that the Bitmap constructor wraps in data before the parent's cleanup. A
	 * tile read or built from raw bytes holds none.
	 */
	@Override
	public final void recycle() {
		if (data instanceof RecyclableBitmap) {
			((RecyclableBitmap) data).recycle();
		}
		super.recycle();
	}
	
	/**
	 * Tile 3,5 at zoom 12 gives "3.5.12". keyOf builds the same format, so the two can be
	 * compared.
	 */
	public final String getKey() {
		return this.tileX + "." + this.tileY + "." + this.zoom;
	}
	
	public static String keyOf(TileKey key) {
		return key.getX() + "." + key.getY() + "." + key.getZoom();
	}
}
