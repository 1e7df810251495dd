package se.pridatra.android.client.opengl.overlay;

import se.pridatra.android.client.opengl.Viewport;

/** An object a tap can select. */
public interface Selectable {
	boolean contains(Viewport viewport);
}
