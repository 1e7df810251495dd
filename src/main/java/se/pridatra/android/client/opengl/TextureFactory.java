package se.pridatra.android.client.opengl;

import android.content.Context;

/** What the map's drawing shares: the activity it draws for and the lift of a selected marker. */
public final class TextureFactory {
	/** The activity the map engine or the guidance renderer was last attached to. */
	public static Context context;
	/** How far a selected marker is lifted towards the viewer, in world units. */
	public static float DEPTH_OFFSET = 0.001F;

	private TextureFactory() {
	}
}
