package se.pridatra.android.client.opengl;

import se.pridatra.android.client.opengl.transform.Position;

/** The region of a tap in world units: its centre and radius. */
public final class Viewport {
	public final Position center;
	public final float radius;

	public Viewport(Position center, float radius) {
		this.center = center;
		this.radius = radius;
	}
}
