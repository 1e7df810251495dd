package se.pridatra.map;

import java.util.Vector;

import se.pridatra.route.GeoPoint;
import se.pridatra.sound.request.RequestListener;

/**
 * One request of a TileLoader, which listens to it: the tile keys still awaited, the layer, the view (zoom holds its
 * width in pixels, the view is square), the map url, and the scale and centre of the view.
 */
final class TileRequest {
	final RequestListener listener;
	final Vector tiles;
	final int layer;
	final int zoom;
	final int height;
	final String url;
	final float scale;
	final GeoPoint center;

	TileRequest(RequestListener listener, Vector tiles, int layer, int width, String url, float scale, GeoPoint center) {
		this.listener = listener;
		this.tiles = tiles;
		this.layer = layer;
		this.zoom = width;
		this.height = width;
		this.url = url;
		this.scale = scale;
		this.center = center;
	}
}
