/*
 * Rebuilds the engine's destination layer on its own thread from an ItemList. It unloads the
 * current tiles, adds a highlighted tile styled with destinationStyle for each destination that
 * has a position, and then records the list's hash code as the layer version. The busy flag is
 * cleared in finally, whether or not the rebuild failed.
 */
package se.pridatra.android.client.opengl;

import android.util.Log;

import se.pridatra.android.client.opengl.overlay.GlMarker;
import se.pridatra.android.client.opengl.overlay.GlTile;
import se.pridatra.route.Destination;
import se.pridatra.route.ItemList;

final class DestinationsThread extends Thread {
	
	final NavigationGLEngine engine;
	
	final ItemList list;

	DestinationsThread(NavigationGLEngine engine, String name, ItemList list) {
		super(name);
		this.engine = engine;
		this.list = list;
	}
	
	@Override
	public final void run() {
		try {
			// The layer is emptied before any new tile is added, so the rebuilt layer holds only
			// the tiles made from this list.
			engine.destinationLayer.unloadAll(engine.textureCache);
			for (int i = 0; i < this.list.size(); i++) {
				GlMarker tile;
				Destination destination = this.list.get(i);
				
				// Destinations without a position are skipped, so the layer can end up with fewer
				// tiles than the list has items.
				if (destination.position != null) {
					tile = new GlTile(3, destination);
					if (destination.position == null) {
						Log.w("NavigationGLEngine", "Destination has null position: " + destination.getLabel() + " " + destination.name);
					}
					tile.setPosition(NavigationGLEngine.toPosition(engine, destination.position, tile.getMatrix()));
					tile.setStyle(engine.destinationStyle);
					tile.highlight = true;
					engine.destinationLayer.add(tile);
				}
				
			}
			engine.layerVersions.put("Destinations", this.list.hashCode());
		} catch (Exception e) {
			Log.e("NavigationGLEngine", "Failed to update destinations", e);
		} finally {
			NavigationGLEngine.setDestinationsBusy(engine, false);
		}
	}
}
