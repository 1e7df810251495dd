/*
 * Pairs a Destination with the bitmap that marks it on the map, plus a Matrix for package code to
 * place it. getInfo returns the destination's position, or null when no destination is set.
 */
package se.pridatra.android.client.widget;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import se.pridatra.route.Destination;
import se.pridatra.route.GeoPoint;

public final class MapItem {

	private Destination item;
	private Bitmap bitmap;
	Matrix transform = new Matrix();

	public MapItem(Destination item, Bitmap bitmap) {
		this.item = item;
		this.bitmap = bitmap;

	}

	public final GeoPoint getInfo() {
		return item != null ? item.position : null;
	}

	public final Destination getItem() {
		return item;
	}

	public final Bitmap getBitmap() {
		return bitmap;
	}

}
