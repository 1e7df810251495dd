package se.pridatra.android.client.opengl;

/** Told by the map engine when its GL surface is ready, on the GL thread. */
public interface MapListener {
	void onMapInitialized();
}
