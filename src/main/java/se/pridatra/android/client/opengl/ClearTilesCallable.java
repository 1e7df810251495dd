/*
 * Moves every tile queued in the engine's newTiles list into attachedTiles, front first, when run
 * as a Callable, and returns null.
 */
package se.pridatra.android.client.opengl;

import java.util.concurrent.Callable;

import se.pridatra.android.client.opengl.overlay.GlMarker;
import se.pridatra.android.client.opengl.overlay.GlObject;

final class ClearTilesCallable implements Callable {

	final NavigationGLEngine engine;
	
	ClearTilesCallable(NavigationGLEngine engine) {
		this.engine = engine;
	}
	
	@Override
	public final Object call() {
		// The count is read once, so tiles queued after this read stay in newTiles until a later
		// call; removing index 0 on each pass drains the queue from the front.
		int size = engine.newTiles.size();
		
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				/*
				 * Move all newly loaded tiles to the attached tile collection
				 */
				GlMarker tile = (GlMarker) engine.newTiles.remove(0);
				
				engine.attachedTiles.add(tile);
			}
		}
		
		return null;
	}
}
