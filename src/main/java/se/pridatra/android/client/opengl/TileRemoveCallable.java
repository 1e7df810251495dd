package se.pridatra.android.client.opengl;

import java.util.concurrent.Callable;

import se.pridatra.android.client.opengl.overlay.TileEntry;

/**
 * Removes tiles from the texture atlas
 */
final class TileRemoveCallable implements Callable {

	final NavigationGLEngine engine;
	
	final TileEntry tile;
	
	final String key;

	TileRemoveCallable(NavigationGLEngine engine, TileEntry tile, String key) {
		this.engine = engine;
		this.tile = tile;
		this.key = key;
	}

	@Override
	public final Object call() {
		/*
		 * Remove this tile from the cached atlas
		 */
		engine.textureCache.release(tile.getTile());
		
		// After its texture is released, the entry goes back to newTiles and its key is removed
		// from tileKeys.
		engine.newTiles.add(tile);
		engine.tileKeys.remove(key);
		
		return null;
	}
	
}
