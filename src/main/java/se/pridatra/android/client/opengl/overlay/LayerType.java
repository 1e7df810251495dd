package se.pridatra.android.client.opengl.overlay;

/** The kinds of layer the engine builds apart from its named ones. */
public enum LayerType {
	ROUTE_DESTINATIONS
}
