package se.pridatra.android.client.opengl;

import android.os.Debug;
import android.util.Log;

import java.util.concurrent.Callable;

import se.pridatra.android.client.config.AppConfig;
import se.pridatra.android.client.opengl.overlay.TileEntry;

final class TileCleanupCallable implements Callable {
	
	final NavigationGLEngine engine;
	
	TileCleanupCallable(NavigationGLEngine engine) {
		this.engine = engine;
	}

	/**
	 * Cleanup and remove tiles
	 */
	@Override
	public final Object call() {
		// Tiles whose key is missing from engine.activeKeys have their texture released and are
		// detached. The count shrinks with each removal so the loop stays within the list.
		int tiles = engine.attachedTiles.size();
		
		for (int i = 0; i < tiles; i++) {
			TileEntry entry = (TileEntry) engine.attachedTiles.getItems().get(i);
			
			String key = entry.getKey();
			/*
			 * Check if the tile is not refreshed since
			 * this indicates that it shouldn't be cached.
			 */
			if (engine.activeKeys.get(key) == null) {
				/*
				 * Remove this tile from the cached atlas
				 */
				engine.textureCache.release(entry.getTile().getTexture());
				engine.attachedTiles.remove(entry);
				
				i--;
				--tiles;
			}
		}
		
		// Debug builds log the tile counts and native heap use after cleanup.
		if (AppConfig.debug) {
			Log.d("NavigationGLEgine", "Tiles attached " + engine.attachedTiles.size() + " new tiles " + engine.newTiles.size() + " memory usage " + Debug.getNativeHeapAllocatedSize());
		}
		
		return null;
	}
}
