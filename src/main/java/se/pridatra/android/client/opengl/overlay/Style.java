package se.pridatra.android.client.opengl.overlay;

/** How a marker or line is drawn: its colour (ARGB) and size in pixels. */
public final class Style {
	public static final Style DEFAULT = new Style(0xFF2060C0, 12);

	public final int color;
	public final float size;

	public Style(int color, float size) {
		this.color = color;
		this.size = size;
	}
}
