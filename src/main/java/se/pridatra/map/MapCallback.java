package se.pridatra.map;

import java.util.Vector;

import se.pridatra.route.GeoPoint;

public interface MapCallback
{
	// Clear lists of images
	void clearTiles();
	
	void onPosition(GeoPoint position);

	// Load the requested tiles
	boolean loadTiles(long now, Vector rq, Vector loadedTilesVisble, int layer);

	// Called with the loaded tiles when the preview zooms in.
	void onTilesLoaded(long now, Vector tiles, int zoom);

	// Called with the loaded tiles when the preview zooms out.
	void onTilesAborted(long now, Vector tiles, int zoom);

	void onReset();

	GeoPoint getPosition();

	// Marks the map as dirty.
	void requestRedraw();
}
