package se.pridatra.android.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import se.pridatra.route.GeoPoint;

/** The list of items under a tap on the map, shown at the place tapped. */
public class MapPopupView extends ListView {
	private GeoPoint position;

	public MapPopupView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public final void setPosition(GeoPoint position) {
		this.position = position;
	}

	public final GeoPoint getPosition() {
		return position;
	}
}
