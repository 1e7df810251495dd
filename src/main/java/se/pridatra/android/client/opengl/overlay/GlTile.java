package se.pridatra.android.client.opengl.overlay;

import se.pridatra.android.client.opengl.Viewport;
import se.pridatra.route.GeoPoint;

/**
 * A marker that stands for an item (a destination, favourite, camera or disruption). Its kind
 * tells them apart: 0 selected destination, 3 destination, 4 point or disruption, 6 speed camera,
 * 7 favourite, 10 route annotation, 11 hidden disruption.
 */
public class GlTile extends GlMarker implements Selectable {
	private static final int[] COLORS = {0xFFD02020, 0, 0, 0xFFE07000, 0xFFE0C000, 0, 0xFF8030A0, 0xFF20A040, 0, 0,
			0xFF2060C0, 0x00000000};

	private final int kind;
	private final Object item;
	/** The position the item stands at, when given. */
	public final GeoPoint point;

	public GlTile(int kind, Object item) {
		this(null, kind, item);
	}

	public GlTile(GeoPoint point, int kind, Object item) {
		this.point = point;
		this.kind = kind;
		this.item = item;
		visible = kind != 11;
	}

	public final Object getItem() {
		return item;
	}

	public final int getKind() {
		return kind;
	}

	@Override
	protected int getColor() {
		return kind < COLORS.length && COLORS[kind] != 0 ? COLORS[kind] : super.getColor();
	}

	@Override
	public boolean contains(Viewport viewport) {
		return visible && getMatrix().distanceTo(viewport.center) <= viewport.radius;
	}
}
