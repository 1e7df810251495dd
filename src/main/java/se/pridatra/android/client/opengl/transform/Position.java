package se.pridatra.android.client.opengl.transform;

import se.pridatra.route.GeoPoint;

/**
 * A point of the map's world: x is the longitude, y the Mercator latitude (both in degrees), z
 * the height above the map. The engine's camera turns it into screen pixels.
 */
public class Position {
	public float x;
	public float y;
	public float z;

	/** Sets this to the world point of a position and returns it. */
	public final Position project(GeoPoint point) {
		x = point.lon;
		double rad = Math.toRadians(point.lat);
		y = (float) Math.toDegrees(Math.log((1 + Math.sin(rad)) / Math.cos(rad)));
		z = 0;
		return this;
	}

	/** Distance on the map, heights left out. */
	public final float distanceTo(Position p) {
		float dx = p.x - x, dy = p.y - y;
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	public final Position translate(float dx, float dy, float dz) {
		x += dx;
		y += dy;
		z += dz;
		return this;
	}
}
