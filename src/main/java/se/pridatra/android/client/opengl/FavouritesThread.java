/*
 * Rebuilds the engine's favourite layer on its own thread. It unloads the current tiles, adds a
 * highlighted tile for each favourite in the list, records the list's hash code as the layer
 * version, and clears the favourites busy flag in finally, even after an error.
 */
package se.pridatra.android.client.opengl;

import android.util.Log;

import se.pridatra.android.client.opengl.overlay.GlMarker;
import se.pridatra.android.client.opengl.overlay.GlTile;
import se.pridatra.android.client.opengl.transform.Matrix4;
import se.pridatra.route.Destination;
import se.pridatra.route.FavouritesList;

final class FavouritesThread extends Thread {
	
	final NavigationGLEngine engine;
	
	final FavouritesList list;
	
	FavouritesThread(NavigationGLEngine engine, String name, FavouritesList list) {
		super(name);
		this.engine = engine;
		this.list = list;
	}
	
	@Override
	public final void run() {
		try {
			engine.favouriteLayer.unloadAll(engine.textureCache);
			for (int i = 0; i < list.size(); i++) {
				GlMarker tile;
				Destination destination = list.get(i);
				
				tile = new GlTile(7, destination);
				tile.setPosition(NavigationGLEngine.toPosition(engine, destination.position, tile.getMatrix()));
				// Each favourite tile gets a rotation of -pi/2 as its transform, while destination
				// tiles get a style instead.
				tile.setTransform(new Matrix4().rotate(-1.570796F, 0.0F, 0.0F));
				tile.highlight = true;
				engine.favouriteLayer.add(tile);
			}
			engine.layerVersions.put("Favourites", list.hashCode());
		} catch (Exception e) {
			Log.e("NavigationGLEngine", "Failed to update favourites", e);
		} finally {
			NavigationGLEngine.setFavouritesBusy(engine, false);
		}
	}
}
