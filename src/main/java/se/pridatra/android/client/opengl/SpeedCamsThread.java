/*
 * Rebuilds the engine's speed camera layer on its own thread. It unloads the existing tiles and
 * drops the SpeedCams version entry, adds a non-highlighted tile with a -pi/2 rotation for each
 * list item, and then stores the list's hash code as the new version. The busy flag is cleared in
 * finally, even if building fails.
 */
package se.pridatra.android.client.opengl;

import android.util.Log;

import se.pridatra.android.client.opengl.overlay.GlMarker;
import se.pridatra.android.client.opengl.overlay.GlTile;
import se.pridatra.android.client.opengl.transform.Matrix4;
import se.pridatra.route.Destination;
import se.pridatra.route.ItemList;

final class SpeedCamsThread extends Thread {
	
	final NavigationGLEngine engine;
	
	final ItemList list;

	SpeedCamsThread(NavigationGLEngine engine, String name, ItemList list) {
		super(name);
		this.engine = engine;
		this.list = list;
	}
	
	@Override
	public final void run() {
		try {
			engine.cameraLayer.unloadAll(engine.textureCache);
			// Dropping the version first means a failure part-way through leaves no SpeedCams
			// entry at all, rather than an old one for tiles that were unloaded.
			engine.layerVersions.remove("SpeedCams");
			// The size is read once, before the loop.
			for (int i = 0, size = list.size(); i < size; i++) {
				GlMarker tile;
				Destination destination = list.get(i);
				
				tile = new GlTile(6, destination);
				tile.setPosition(NavigationGLEngine.toPosition(engine, destination.position, tile.getMatrix()));
				tile.setTransform(new Matrix4().rotate(-1.570796F, 0.0F, 0.0F));
				tile.highlight = false;
				engine.cameraLayer.add(tile);
			}
			engine.layerVersions.put("SpeedCams", list.hashCode());
		} catch (Exception e) {
			Log.e("NavigationGLEngine", "Failed to update cameras", e);
		} finally {
			NavigationGLEngine.setCamerasBusy(engine, false);
		}
	}
}
